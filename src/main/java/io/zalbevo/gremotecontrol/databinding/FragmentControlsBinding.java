/*
 * Binds the views of the fragment_controls layout to typed final fields, so callers reach the
 * drive buttons, camera view, speed and steer pads, tool controls and status texts without
 * repeated lookups. Both inflate overloads end in bind, which finds every child id in a fixed
 * order and only then calls the private constructor, so a binding is built only when every
 * required view was found. A missing view stops construction with a NullPointerException that
 * names the resource. The fields are never reassigned after construction, and getRoot returns the
 * FrameLayout at the top of the layout.
 */
package io.zalbevo.gremotecontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.zalbevo.gremotecontrol.CameraLiveView;
import io.zalbevo.gremotecontrol.R;
import io.zalbevo.gremotecontrol.SpeedPadView;
import io.zalbevo.gremotecontrol.ToolButtonView;

/**
 * Holds one reference per required view; each field is final and non-null once an instance exists,
 * because only bind creates instances and it checks every lookup first.
 */
public final class FragmentControlsBinding implements ViewBinding {
  /**
   * The top view of the layout, kept private and exposed through getRoot to satisfy ViewBinding.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnForward;

  @NonNull
  public final Button btnReverse;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final CameraLiveView cameraView;

  @NonNull
  public final CheckBox checkLock;

  @NonNull
  public final CheckBox checkTrim;

  @NonNull
  public final TextView controlsStatus;

  @NonNull
  public final TextView controlsStatusDesc;

  @NonNull
  public final FrameLayout dashBox;

  @NonNull
  public final TextView followLink;

  @NonNull
  public final TextView onOffLabel;

  @NonNull
  public final MaterialSwitch onOffSwitch;

  @NonNull
  public final Button rangeHigh;

  @NonNull
  public final Button rangeLow;

  @NonNull
  public final TextView speedLabel;

  @NonNull
  public final SpeedPadView speedPad;

  @NonNull
  public final MaterialButtonToggleGroup speedRange;

  @NonNull
  public final TextView steerLabel;

  @NonNull
  public final FrameLayout steerPad;

  @NonNull
  public final ToolButtonView toolButton;

  @NonNull
  public final LinearLayout toolHud;

  @NonNull
  public final ProgressBar toolHudBar;

  @NonNull
  public final TextView toolHudPercent;

  /**
   * Private so that the null checks in bind cannot be bypassed; it only stores the views it is
   * given.
   */
  private FragmentControlsBinding(@NonNull FrameLayout rootView, @NonNull Button btnForward,
      @NonNull Button btnReverse, @NonNull Button btnStop, @NonNull CameraLiveView cameraView,
      @NonNull CheckBox checkLock, @NonNull CheckBox checkTrim, @NonNull TextView controlsStatus,
      @NonNull TextView controlsStatusDesc, @NonNull FrameLayout dashBox,
      @NonNull TextView followLink, @NonNull TextView onOffLabel,
      @NonNull MaterialSwitch onOffSwitch, @NonNull Button rangeHigh, @NonNull Button rangeLow,
      @NonNull TextView speedLabel, @NonNull SpeedPadView speedPad,
      @NonNull MaterialButtonToggleGroup speedRange, @NonNull TextView steerLabel,
      @NonNull FrameLayout steerPad, @NonNull ToolButtonView toolButton,
      @NonNull LinearLayout toolHud, @NonNull ProgressBar toolHudBar,
      @NonNull TextView toolHudPercent) {
    this.rootView = rootView;
    this.btnForward = btnForward;
    this.btnReverse = btnReverse;
    this.btnStop = btnStop;
    this.cameraView = cameraView;
    this.checkLock = checkLock;
    this.checkTrim = checkTrim;
    this.controlsStatus = controlsStatus;
    this.controlsStatusDesc = controlsStatusDesc;
    this.dashBox = dashBox;
    this.followLink = followLink;
    this.onOffLabel = onOffLabel;
    this.onOffSwitch = onOffSwitch;
    this.rangeHigh = rangeHigh;
    this.rangeLow = rangeLow;
    this.speedLabel = speedLabel;
    this.speedPad = speedPad;
    this.speedRange = speedRange;
    this.steerLabel = steerLabel;
    this.steerPad = steerPad;
    this.toolButton = toolButton;
    this.toolHud = toolHud;
    this.toolHudBar = toolHudBar;
    this.toolHudPercent = toolHudPercent;
  }

  /**
   * Returns the same FrameLayout that bind received, so a fragment can hand it back as its content
   * view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the returned root gets no layout parameters from
   * a container.
   */
  @NonNull
  public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is used for layout parameters; attachToParent true needs a non-null
   * parent, since parent.addView is then called on it.
   */
  @NonNull
  public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, and attaching happens afterwards with addView,
    // so root is always the layout's own top view. Had the inflater attached it, the parent would
    // be returned instead, and bind would fail on it.
    View root = inflater.inflate(R.layout.fragment_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Hands the freshly inflated root to the same lookup path used for views inflated elsewhere.
    return bind(root);
  }

  /**
   * Accepts a view inflated from this layout and returns a binding, or throws if any required
   * child id is absent.
   */
  @NonNull
  public static FragmentControlsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block early when a required view is missing.
    int id;
    // The labelled block gathers the lookups so that every failure exits to one shared error path
    // after the block, and success returns from inside it.
    missingId: {
      // The id is set before each lookup so that, after a break, it still holds the id that
      // failed. For example, if checkLock is missing, id equals R.id.checkLock when the block
      // exits.
      id = R.id.btnForward;
      // ViewBindings.findChildViewById searches beneath rootView and returns null when nothing
      // there has the id; the result is cast to the declared view type.
      Button btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnReverse;
      Button btnReverse = ViewBindings.findChildViewById(rootView, id);
      if (btnReverse == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.cameraView;
      CameraLiveView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.checkLock;
      CheckBox checkLock = ViewBindings.findChildViewById(rootView, id);
      if (checkLock == null) {
        break missingId;
      }

      id = R.id.checkTrim;
      CheckBox checkTrim = ViewBindings.findChildViewById(rootView, id);
      if (checkTrim == null) {
        break missingId;
      }

      id = R.id.controlsStatus;
      TextView controlsStatus = ViewBindings.findChildViewById(rootView, id);
      if (controlsStatus == null) {
        break missingId;
      }

      id = R.id.controlsStatusDesc;
      TextView controlsStatusDesc = ViewBindings.findChildViewById(rootView, id);
      if (controlsStatusDesc == null) {
        break missingId;
      }

      id = R.id.dashBox;
      FrameLayout dashBox = ViewBindings.findChildViewById(rootView, id);
      if (dashBox == null) {
        break missingId;
      }

      id = R.id.followLink;
      TextView followLink = ViewBindings.findChildViewById(rootView, id);
      if (followLink == null) {
        break missingId;
      }

      id = R.id.onOffLabel;
      TextView onOffLabel = ViewBindings.findChildViewById(rootView, id);
      if (onOffLabel == null) {
        break missingId;
      }

      id = R.id.onOffSwitch;
      MaterialSwitch onOffSwitch = ViewBindings.findChildViewById(rootView, id);
      if (onOffSwitch == null) {
        break missingId;
      }

      id = R.id.rangeHigh;
      Button rangeHigh = ViewBindings.findChildViewById(rootView, id);
      if (rangeHigh == null) {
        break missingId;
      }

      id = R.id.rangeLow;
      Button rangeLow = ViewBindings.findChildViewById(rootView, id);
      if (rangeLow == null) {
        break missingId;
      }

      id = R.id.speedLabel;
      TextView speedLabel = ViewBindings.findChildViewById(rootView, id);
      if (speedLabel == null) {
        break missingId;
      }

      id = R.id.speedPad;
      SpeedPadView speedPad = ViewBindings.findChildViewById(rootView, id);
      if (speedPad == null) {
        break missingId;
      }

      id = R.id.speedRange;
      MaterialButtonToggleGroup speedRange = ViewBindings.findChildViewById(rootView, id);
      if (speedRange == null) {
        break missingId;
      }

      id = R.id.steerLabel;
      TextView steerLabel = ViewBindings.findChildViewById(rootView, id);
      if (steerLabel == null) {
        break missingId;
      }

      id = R.id.steerPad;
      FrameLayout steerPad = ViewBindings.findChildViewById(rootView, id);
      if (steerPad == null) {
        break missingId;
      }

      id = R.id.toolButton;
      ToolButtonView toolButton = ViewBindings.findChildViewById(rootView, id);
      if (toolButton == null) {
        break missingId;
      }

      id = R.id.toolHud;
      LinearLayout toolHud = ViewBindings.findChildViewById(rootView, id);
      if (toolHud == null) {
        break missingId;
      }

      id = R.id.toolHudBar;
      ProgressBar toolHudBar = ViewBindings.findChildViewById(rootView, id);
      if (toolHudBar == null) {
        break missingId;
      }

      id = R.id.toolHudPercent;
      TextView toolHudPercent = ViewBindings.findChildViewById(rootView, id);
      if (toolHudPercent == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups succeeded. The cast requires the root to be a
      // FrameLayout, and any other root type throws a ClassCastException here.
      return new FragmentControlsBinding((FrameLayout) rootView, btnForward, btnReverse, btnStop,
          cameraView, checkLock, checkTrim, controlsStatus, controlsStatusDesc, dashBox,
          followLink, onOffLabel, onOffSwitch, rangeHigh, rangeLow, speedLabel, speedPad,
          speedRange, steerLabel, steerPad, toolButton, toolHud, toolHudBar, toolHudPercent);
    }
    // Turns the numeric id left by the failed lookup into its resource name, so the message names
    // the view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, matching the non-null contract on the fields that could not
    // be filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
