/*
 * Wraps the main screen's view tree in typed references: inflate expands the activity_main layout
 * and passes its root to bind, which finds the bottom navigation bar and the fragment container by
 * ID. If either is absent, bind throws instead of returning a partial binding.
 */
package io.zalbevo.gremotecontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.zalbevo.gremotecontrol.R;

public final class ActivityMainBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final BottomNavigationView bottomNav;

    public final FrameLayout fragmentContainer;

    private ActivityMainBinding(LinearLayout rootView, BottomNavigationView bottomNav,
            FrameLayout fragmentContainer) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.fragmentContainer = fragmentContainer;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is given to the inflater only for layout params; the root is attached afterwards
     * by hand, so parent must be non-null when attachToParent is true.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // A failed lookup breaks here with id still holding the view that was missing, which the
        // message below reports.
        missingId: {
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }

            id = R.id.fragmentContainer;
            FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentContainer == null) {
                break missingId;
            }

            // Requires the layout root itself to be a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, bottomNav, fragmentContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
