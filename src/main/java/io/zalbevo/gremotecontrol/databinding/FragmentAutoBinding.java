/*
 * Gives the auto-path screen typed access to its views: inflate expands the fragment_auto layout
 * and bind looks up ten child views by ID, throwing as soon as one is absent. The six path choices
 * are all PathIconView, a view class from this app's package, alongside a slider, its value label,
 * a start/stop button and a note text. Every field is final, so a binding reflects one inflated
 * tree and a fresh binding is needed after re-inflating.
 */
package io.zalbevo.gremotecontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.zalbevo.gremotecontrol.PathIconView;
import io.zalbevo.gremotecontrol.R;

public final class FragmentAutoBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView noMotorNote;

    public final PathIconView pathCompass;

    public final SeekBar pathSlider;

    public final Button pathStartStop;

    public final PathIconView pathSurveyLeft;

    public final PathIconView pathSurveyRight;

    public final PathIconView pathUturnLeft;

    public final PathIconView pathUturnRight;

    public final TextView pathValue;

    public final PathIconView pathZamboni;

    /**
     * Private, so the only way to get an instance is through bind, which passes in views it has
     * already checked for null.
     */
    private FragmentAutoBinding(LinearLayout rootView, TextView noMotorNote, PathIconView pathCompass,
            SeekBar pathSlider, Button pathStartStop, PathIconView pathSurveyLeft,
            PathIconView pathSurveyRight, PathIconView pathUturnLeft, PathIconView pathUturnRight,
            TextView pathValue, PathIconView pathZamboni) {
        this.rootView = rootView;
        this.noMotorNote = noMotorNote;
        this.pathCompass = pathCompass;
        this.pathSlider = pathSlider;
        this.pathStartStop = pathStartStop;
        this.pathSurveyLeft = pathSurveyLeft;
        this.pathSurveyRight = pathSurveyRight;
        this.pathUturnLeft = pathUturnLeft;
        this.pathUturnRight = pathUturnRight;
        this.pathValue = pathValue;
        this.pathZamboni = pathZamboni;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is left
     * unattached.
     */
    public static FragmentAutoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Giving parent to the inflater lets it build the root's layout params while attachment is
     * done here by hand; parent must be non-null when attachToParent is true.
     */
    public static FragmentAutoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_auto, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAutoBinding bind(View rootView) {
        int id;
        // Lookups run in alphabetical field order and stop at the first miss. For example, if
        // pathSlider is absent, noMotorNote and pathCompass are found, the third lookup breaks out
        // with id set to R.id.pathSlider, and the exception names pathSlider even if later views
        // are also missing.
        missingId: {
            id = R.id.noMotorNote;
            TextView noMotorNote = ViewBindings.findChildViewById(rootView, id);
            if (noMotorNote == null) {
                break missingId;
            }

            id = R.id.pathCompass;
            PathIconView pathCompass = ViewBindings.findChildViewById(rootView, id);
            if (pathCompass == null) {
                break missingId;
            }

            id = R.id.pathSlider;
            SeekBar pathSlider = ViewBindings.findChildViewById(rootView, id);
            if (pathSlider == null) {
                break missingId;
            }

            id = R.id.pathStartStop;
            Button pathStartStop = ViewBindings.findChildViewById(rootView, id);
            if (pathStartStop == null) {
                break missingId;
            }

            id = R.id.pathSurveyLeft;
            PathIconView pathSurveyLeft = ViewBindings.findChildViewById(rootView, id);
            if (pathSurveyLeft == null) {
                break missingId;
            }

            id = R.id.pathSurveyRight;
            PathIconView pathSurveyRight = ViewBindings.findChildViewById(rootView, id);
            if (pathSurveyRight == null) {
                break missingId;
            }

            id = R.id.pathUturnLeft;
            PathIconView pathUturnLeft = ViewBindings.findChildViewById(rootView, id);
            if (pathUturnLeft == null) {
                break missingId;
            }

            id = R.id.pathUturnRight;
            PathIconView pathUturnRight = ViewBindings.findChildViewById(rootView, id);
            if (pathUturnRight == null) {
                break missingId;
            }

            id = R.id.pathValue;
            TextView pathValue = ViewBindings.findChildViewById(rootView, id);
            if (pathValue == null) {
                break missingId;
            }

            id = R.id.pathZamboni;
            PathIconView pathZamboni = ViewBindings.findChildViewById(rootView, id);
            if (pathZamboni == null) {
                break missingId;
            }

            // Reached only when all ten lookups succeed; the cast requires the layout root itself
            // to be a LinearLayout.
            return new FragmentAutoBinding((LinearLayout) rootView, noMotorNote, pathCompass, pathSlider,
                    pathStartStop, pathSurveyLeft, pathSurveyRight, pathUturnLeft, pathUturnRight,
                    pathValue, pathZamboni);
        }
        // getResourceName turns the numeric ID back into its package-qualified resource name so
        // the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
