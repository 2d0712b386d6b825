/*
 * Stand-in for androidx viewbinding, which the package registries do not serve: just the part
 * that the app's binding classes call.
 */
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one inflated layout. */
public interface ViewBinding {
    View getRoot();
}
