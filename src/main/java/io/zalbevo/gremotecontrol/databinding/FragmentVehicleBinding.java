/*
 * Holds typed references to the views of the fragment_vehicle layout, whose root must be a
 * LinearLayout, so callers reach each control through a field instead of calling findViewById.
 * Control runs one way: inflate builds the view tree from the layout resource and hands its root
 * to bind. bind looks up each of the 60 required child IDs, then passes the root and every found
 * view to the private constructor. Because that constructor is reached only after all lookups
 * succeed, a finished instance has no null view field. Instances share no state, and the tree is
 * never searched again, so the fields keep pointing at the views found at bind time.
 */
package io.zalbevo.gremotecontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButtonToggleGroup;

import io.zalbevo.gremotecontrol.R;

/**
 * Implements ViewBinding so generic code can get the root view through getRoot. The class is final
 * and its constructor private, so inside this class bind is the only path that creates an
 * instance.
 */
public final class FragmentVehicleBinding implements ViewBinding {
    /**
     * Root of the bound tree, kept private and returned by getRoot. It is typed LinearLayout
     * because bind casts the given root to that type before constructing.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Like every public view field below, this is set once in the constructor and is non-null once
     * bind returns. The reference is final, but the view it points at stays mutable and belongs to
     * the same tree as rootView.
     */
    @NonNull
    public final LinearLayout bodyAdmin;

    @NonNull
    public final LinearLayout bodyConfig;

    @NonNull
    public final LinearLayout bodyControl;

    @NonNull
    public final LinearLayout bodyTandem;

    /**
     * Button fields are declared as plain Button. If the layout uses a subclass, these fields
     * still expose only the Button type, so subclass features need a cast.
     */
    @NonNull
    public final Button btnCalibrate;

    @NonNull
    public final Button btnClearLog;

    @NonNull
    public final Button camFlip;

    @NonNull
    public final Button camNormal;

    @NonNull
    public final Button ctrlCan;

    @NonNull
    public final Button ctrlHBridge;

    @NonNull
    public final Button ctrlPpm;

    @NonNull
    public final Button ctrlUart;

    @NonNull
    public final Button dirNatural;

    @NonNull
    public final Button dirReverse;

    /**
     * The EditText fields are exposed as they are. Nothing in this class reads, parses or checks
     * their text, so any numeric handling and validation happens wherever these fields are used.
     */
    @NonNull
    public final EditText fieldGearRatio;

    @NonNull
    public final EditText fieldHingeFront;

    @NonNull
    public final EditText fieldHingeRear;

    @NonNull
    public final EditText fieldMaxSpeed;

    @NonNull
    public final EditText fieldName;

    @NonNull
    public final EditText fieldTrackWidth;

    @NonNull
    public final EditText fieldTurnRadius;

    @NonNull
    public final EditText fieldWheelBase;

    @NonNull
    public final EditText fieldWheelDiam;

    @NonNull
    public final TextView headerAdmin;

    @NonNull
    public final TextView headerConfig;

    @NonNull
    public final TextView headerControl;

    @NonNull
    public final TextView headerTandem;

    /**
     * logPane, logScroll and logText are three independent lookups by ID. The binding records
     * nothing about how they nest in the layout.
     */
    @NonNull
    public final LinearLayout logPane;

    @NonNull
    public final ScrollView logScroll;

    @NonNull
    public final TextView logText;

    @NonNull
    public final Button masterLeft;

    @NonNull
    public final Button masterRight;

    @NonNull
    public final TextView otaFooter;

    @NonNull
    public final Button paneLog;

    @NonNull
    public final Button paneSettings;

    /**
     * Toggle groups are typed as MaterialButtonToggleGroup, so callers can use its checked-button
     * API without a cast. Which buttons belong to which group is decided by the layout, not by
     * this class.
     */
    @NonNull
    public final MaterialButtonToggleGroup paneToggle;

    @NonNull
    public final Button roleFollow;

    @NonNull
    public final Button roleLead;

    @NonNull
    public final Button rotateFlip;

    @NonNull
    public final Button rotateSame;

    /**
     * The row* fields are LinearLayout containers. Any children they hold have no fields here and
     * must be reached through the container.
     */
    @NonNull
    public final LinearLayout rowAbout;

    @NonNull
    public final LinearLayout rowFactoryReset;

    @NonNull
    public final LinearLayout rowNetwork;

    @NonNull
    public final LinearLayout rowRestart;

    @NonNull
    public final LinearLayout rowUpdates;

    @NonNull
    public final MaterialButtonToggleGroup segCamera;

    @NonNull
    public final MaterialButtonToggleGroup segControl;

    @NonNull
    public final MaterialButtonToggleGroup segDirection;

    @NonNull
    public final MaterialButtonToggleGroup segMaster;

    @NonNull
    public final MaterialButtonToggleGroup segRole;

    @NonNull
    public final MaterialButtonToggleGroup segRotate;

    @NonNull
    public final MaterialButtonToggleGroup segTool;

    /**
     * settingsPane is typed ScrollView while logPane is a LinearLayout. Code that treats the two
     * panes alike, for example when switching visibility, can rely only on their common View
     * methods.
     */
    @NonNull
    public final ScrollView settingsPane;

    @NonNull
    public final Button toolBoard;

    @NonNull
    public final Button toolNone;

    @NonNull
    public final Button toolVesc;

    /**
     * The value* TextViews are bound but never filled or formatted here. Their text is whatever
     * the layout set until other code changes it.
     */
    @NonNull
    public final TextView valueFirmware;

    @NonNull
    public final TextView valueLastChecked;

    @NonNull
    public final TextView valueMeasured;

    @NonNull
    public final TextView valueNetwork;

    /**
     * Private and called only from bind, after every lookup has returned a non-null view. Many
     * neighbouring parameters share a type, so a swapped argument in bind would still compile. The
     * argument list in bind must therefore follow this parameter order exactly.
     */
    private FragmentVehicleBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bodyAdmin,
            @NonNull LinearLayout bodyConfig, @NonNull LinearLayout bodyControl,
            @NonNull LinearLayout bodyTandem, @NonNull Button btnCalibrate,
            @NonNull Button btnClearLog, @NonNull Button camFlip, @NonNull Button camNormal,
            @NonNull Button ctrlCan, @NonNull Button ctrlHBridge, @NonNull Button ctrlPpm,
            @NonNull Button ctrlUart, @NonNull Button dirNatural, @NonNull Button dirReverse,
            @NonNull EditText fieldGearRatio, @NonNull EditText fieldHingeFront,
            @NonNull EditText fieldHingeRear, @NonNull EditText fieldMaxSpeed,
            @NonNull EditText fieldName, @NonNull EditText fieldTrackWidth,
            @NonNull EditText fieldTurnRadius, @NonNull EditText fieldWheelBase,
            @NonNull EditText fieldWheelDiam, @NonNull TextView headerAdmin,
            @NonNull TextView headerConfig, @NonNull TextView headerControl,
            @NonNull TextView headerTandem, @NonNull LinearLayout logPane,
            @NonNull ScrollView logScroll, @NonNull TextView logText, @NonNull Button masterLeft,
            @NonNull Button masterRight, @NonNull TextView otaFooter, @NonNull Button paneLog,
            @NonNull Button paneSettings, @NonNull MaterialButtonToggleGroup paneToggle,
            @NonNull Button roleFollow, @NonNull Button roleLead, @NonNull Button rotateFlip,
            @NonNull Button rotateSame, @NonNull LinearLayout rowAbout,
            @NonNull LinearLayout rowFactoryReset, @NonNull LinearLayout rowNetwork,
            @NonNull LinearLayout rowRestart, @NonNull LinearLayout rowUpdates,
            @NonNull MaterialButtonToggleGroup segCamera,
            @NonNull MaterialButtonToggleGroup segControl,
            @NonNull MaterialButtonToggleGroup segDirection,
            @NonNull MaterialButtonToggleGroup segMaster, @NonNull MaterialButtonToggleGroup segRole,
            @NonNull MaterialButtonToggleGroup segRotate, @NonNull MaterialButtonToggleGroup segTool,
            @NonNull ScrollView settingsPane, @NonNull Button toolBoard, @NonNull Button toolNone,
            @NonNull Button toolVesc, @NonNull TextView valueFirmware,
            @NonNull TextView valueLastChecked, @NonNull TextView valueMeasured,
            @NonNull TextView valueNetwork) {
        // Plain assignments with no null checks; the @NonNull promise rests on bind having already
        // rejected every missing view.
        this.rootView = rootView;
        this.bodyAdmin = bodyAdmin;
        this.bodyConfig = bodyConfig;
        this.bodyControl = bodyControl;
        this.bodyTandem = bodyTandem;
        this.btnCalibrate = btnCalibrate;
        this.btnClearLog = btnClearLog;
        this.camFlip = camFlip;
        this.camNormal = camNormal;
        this.ctrlCan = ctrlCan;
        this.ctrlHBridge = ctrlHBridge;
        this.ctrlPpm = ctrlPpm;
        this.ctrlUart = ctrlUart;
        this.dirNatural = dirNatural;
        this.dirReverse = dirReverse;
        this.fieldGearRatio = fieldGearRatio;
        this.fieldHingeFront = fieldHingeFront;
        this.fieldHingeRear = fieldHingeRear;
        this.fieldMaxSpeed = fieldMaxSpeed;
        this.fieldName = fieldName;
        this.fieldTrackWidth = fieldTrackWidth;
        this.fieldTurnRadius = fieldTurnRadius;
        this.fieldWheelBase = fieldWheelBase;
        this.fieldWheelDiam = fieldWheelDiam;
        this.headerAdmin = headerAdmin;
        this.headerConfig = headerConfig;
        this.headerControl = headerControl;
        this.headerTandem = headerTandem;
        this.logPane = logPane;
        this.logScroll = logScroll;
        this.logText = logText;
        this.masterLeft = masterLeft;
        this.masterRight = masterRight;
        this.otaFooter = otaFooter;
        this.paneLog = paneLog;
        this.paneSettings = paneSettings;
        this.paneToggle = paneToggle;
        this.roleFollow = roleFollow;
        this.roleLead = roleLead;
        this.rotateFlip = rotateFlip;
        this.rotateSame = rotateSame;
        this.rowAbout = rowAbout;
        this.rowFactoryReset = rowFactoryReset;
        this.rowNetwork = rowNetwork;
        this.rowRestart = rowRestart;
        this.rowUpdates = rowUpdates;
        this.segCamera = segCamera;
        this.segControl = segControl;
        this.segDirection = segDirection;
        this.segMaster = segMaster;
        this.segRole = segRole;
        this.segRotate = segRotate;
        this.segTool = segTool;
        this.settingsPane = settingsPane;
        this.toolBoard = toolBoard;
        this.toolNone = toolNone;
        this.toolVesc = toolVesc;
        this.valueFirmware = valueFirmware;
        this.valueLastChecked = valueLastChecked;
        this.valueMeasured = valueMeasured;
        this.valueNetwork = valueNetwork;
    }

    /**
     * Returns the same LinearLayout that bind received. When inflate was called with
     * attachToParent false, this root is not attached anywhere, and the caller must place it in a
     * hierarchy.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No-parent form. The inflated root is neither attached nor given a parent to derive layout
     * parameters from.
     */
    @NonNull
    public static FragmentVehicleBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing false keeps the three-argument version from calling addView on the null parent,
        // which would throw NullPointerException.
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: if attachToParent is true, parent must be non-null, because addView is called
     * on it directly. When attachToParent is false, parent may be null.
     */
    @NonNull
    public static FragmentVehicleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, even when the caller asked to. parent is
        // still passed so the inflater can create layout parameters for the root that suit that
        // parent. Attaching is done separately, once inflation has finished.
        View root = inflater.inflate(R.layout.fragment_vehicle, parent, false);
        // The root is attached before bind runs. If bind then throws for a missing view, the root
        // has already been added to parent and stays there.
        if (attachToParent) {
            parent.addView(root);
        }
        // Both inflate forms end here, so inflated and externally supplied trees go through the
        // same lookups and the same failure path.
        return bind(root);
    }

    /**
     * Works on any view tree whose root is a LinearLayout, not only one built by inflate here. A
     * different root type fails with ClassCastException at the cast in the final return, and only
     * after every child lookup has passed.
     */
    @NonNull
    public static FragmentVehicleBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one leaves the block
        // with its ID still in "id".
        int id;
        // The labeled block ends in a return. Code after it is therefore reachable only through a
        // break, which makes the lines after the block purely the failure path.
        missingId: {
            // Lookups run in alphabetical order of field name, and the first miss stops the
            // search. For example, if bodyConfig and valueNetwork are both absent, the message
            // names bodyConfig, and valueNetwork is never checked.
            id = R.id.bodyAdmin;
            // The generic result of findChildViewById is cast to the declared type at this
            // assignment. A view with the right ID but an incompatible class therefore throws
            // ClassCastException here, not the missing-view error below.
            LinearLayout bodyAdmin = ViewBindings.findChildViewById(rootView, id);
            if (bodyAdmin == null) {
                break missingId;
            }

            id = R.id.bodyConfig;
            LinearLayout bodyConfig = ViewBindings.findChildViewById(rootView, id);
            if (bodyConfig == null) {
                break missingId;
            }

            id = R.id.bodyControl;
            LinearLayout bodyControl = ViewBindings.findChildViewById(rootView, id);
            if (bodyControl == null) {
                break missingId;
            }

            id = R.id.bodyTandem;
            LinearLayout bodyTandem = ViewBindings.findChildViewById(rootView, id);
            if (bodyTandem == null) {
                break missingId;
            }

            id = R.id.btnCalibrate;
            Button btnCalibrate = ViewBindings.findChildViewById(rootView, id);
            if (btnCalibrate == null) {
                break missingId;
            }

            id = R.id.btnClearLog;
            Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
            if (btnClearLog == null) {
                break missingId;
            }

            id = R.id.camFlip;
            Button camFlip = ViewBindings.findChildViewById(rootView, id);
            if (camFlip == null) {
                break missingId;
            }

            id = R.id.camNormal;
            Button camNormal = ViewBindings.findChildViewById(rootView, id);
            if (camNormal == null) {
                break missingId;
            }

            id = R.id.ctrlCan;
            Button ctrlCan = ViewBindings.findChildViewById(rootView, id);
            if (ctrlCan == null) {
                break missingId;
            }

            id = R.id.ctrlHBridge;
            Button ctrlHBridge = ViewBindings.findChildViewById(rootView, id);
            if (ctrlHBridge == null) {
                break missingId;
            }

            id = R.id.ctrlPpm;
            Button ctrlPpm = ViewBindings.findChildViewById(rootView, id);
            if (ctrlPpm == null) {
                break missingId;
            }

            id = R.id.ctrlUart;
            Button ctrlUart = ViewBindings.findChildViewById(rootView, id);
            if (ctrlUart == null) {
                break missingId;
            }

            id = R.id.dirNatural;
            Button dirNatural = ViewBindings.findChildViewById(rootView, id);
            if (dirNatural == null) {
                break missingId;
            }

            id = R.id.dirReverse;
            Button dirReverse = ViewBindings.findChildViewById(rootView, id);
            if (dirReverse == null) {
                break missingId;
            }

            // The EditText lookups need views of class EditText or a subclass. A plain TextView
            // carrying one of these IDs passes the null check's lookup but fails the cast at the
            // assignment.
            id = R.id.fieldGearRatio;
            EditText fieldGearRatio = ViewBindings.findChildViewById(rootView, id);
            if (fieldGearRatio == null) {
                break missingId;
            }

            id = R.id.fieldHingeFront;
            EditText fieldHingeFront = ViewBindings.findChildViewById(rootView, id);
            if (fieldHingeFront == null) {
                break missingId;
            }

            id = R.id.fieldHingeRear;
            EditText fieldHingeRear = ViewBindings.findChildViewById(rootView, id);
            if (fieldHingeRear == null) {
                break missingId;
            }

            id = R.id.fieldMaxSpeed;
            EditText fieldMaxSpeed = ViewBindings.findChildViewById(rootView, id);
            if (fieldMaxSpeed == null) {
                break missingId;
            }

            id = R.id.fieldName;
            EditText fieldName = ViewBindings.findChildViewById(rootView, id);
            if (fieldName == null) {
                break missingId;
            }

            id = R.id.fieldTrackWidth;
            EditText fieldTrackWidth = ViewBindings.findChildViewById(rootView, id);
            if (fieldTrackWidth == null) {
                break missingId;
            }

            id = R.id.fieldTurnRadius;
            EditText fieldTurnRadius = ViewBindings.findChildViewById(rootView, id);
            if (fieldTurnRadius == null) {
                break missingId;
            }

            id = R.id.fieldWheelBase;
            EditText fieldWheelBase = ViewBindings.findChildViewById(rootView, id);
            if (fieldWheelBase == null) {
                break missingId;
            }

            id = R.id.fieldWheelDiam;
            EditText fieldWheelDiam = ViewBindings.findChildViewById(rootView, id);
            if (fieldWheelDiam == null) {
                break missingId;
            }

            id = R.id.headerAdmin;
            TextView headerAdmin = ViewBindings.findChildViewById(rootView, id);
            if (headerAdmin == null) {
                break missingId;
            }

            id = R.id.headerConfig;
            TextView headerConfig = ViewBindings.findChildViewById(rootView, id);
            if (headerConfig == null) {
                break missingId;
            }

            id = R.id.headerControl;
            TextView headerControl = ViewBindings.findChildViewById(rootView, id);
            if (headerControl == null) {
                break missingId;
            }

            id = R.id.headerTandem;
            TextView headerTandem = ViewBindings.findChildViewById(rootView, id);
            if (headerTandem == null) {
                break missingId;
            }

            id = R.id.logPane;
            LinearLayout logPane = ViewBindings.findChildViewById(rootView, id);
            if (logPane == null) {
                break missingId;
            }

            id = R.id.logScroll;
            ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
            if (logScroll == null) {
                break missingId;
            }

            id = R.id.logText;
            TextView logText = ViewBindings.findChildViewById(rootView, id);
            if (logText == null) {
                break missingId;
            }

            id = R.id.masterLeft;
            Button masterLeft = ViewBindings.findChildViewById(rootView, id);
            if (masterLeft == null) {
                break missingId;
            }

            id = R.id.masterRight;
            Button masterRight = ViewBindings.findChildViewById(rootView, id);
            if (masterRight == null) {
                break missingId;
            }

            id = R.id.otaFooter;
            TextView otaFooter = ViewBindings.findChildViewById(rootView, id);
            if (otaFooter == null) {
                break missingId;
            }

            id = R.id.paneLog;
            Button paneLog = ViewBindings.findChildViewById(rootView, id);
            if (paneLog == null) {
                break missingId;
            }

            id = R.id.paneSettings;
            Button paneSettings = ViewBindings.findChildViewById(rootView, id);
            if (paneSettings == null) {
                break missingId;
            }

            id = R.id.paneToggle;
            MaterialButtonToggleGroup paneToggle = ViewBindings.findChildViewById(rootView, id);
            if (paneToggle == null) {
                break missingId;
            }

            id = R.id.roleFollow;
            Button roleFollow = ViewBindings.findChildViewById(rootView, id);
            if (roleFollow == null) {
                break missingId;
            }

            id = R.id.roleLead;
            Button roleLead = ViewBindings.findChildViewById(rootView, id);
            if (roleLead == null) {
                break missingId;
            }

            id = R.id.rotateFlip;
            Button rotateFlip = ViewBindings.findChildViewById(rootView, id);
            if (rotateFlip == null) {
                break missingId;
            }

            id = R.id.rotateSame;
            Button rotateSame = ViewBindings.findChildViewById(rootView, id);
            if (rotateSame == null) {
                break missingId;
            }

            id = R.id.rowAbout;
            LinearLayout rowAbout = ViewBindings.findChildViewById(rootView, id);
            if (rowAbout == null) {
                break missingId;
            }

            id = R.id.rowFactoryReset;
            LinearLayout rowFactoryReset = ViewBindings.findChildViewById(rootView, id);
            if (rowFactoryReset == null) {
                break missingId;
            }

            id = R.id.rowNetwork;
            LinearLayout rowNetwork = ViewBindings.findChildViewById(rootView, id);
            if (rowNetwork == null) {
                break missingId;
            }

            id = R.id.rowRestart;
            LinearLayout rowRestart = ViewBindings.findChildViewById(rootView, id);
            if (rowRestart == null) {
                break missingId;
            }

            id = R.id.rowUpdates;
            LinearLayout rowUpdates = ViewBindings.findChildViewById(rootView, id);
            if (rowUpdates == null) {
                break missingId;
            }

            // The seven seg* groups plus paneToggle make eight toggle-group lookups. Each is only
            // found by ID, and its checked state is left exactly as the layout set it.
            id = R.id.segCamera;
            MaterialButtonToggleGroup segCamera = ViewBindings.findChildViewById(rootView, id);
            if (segCamera == null) {
                break missingId;
            }

            id = R.id.segControl;
            MaterialButtonToggleGroup segControl = ViewBindings.findChildViewById(rootView, id);
            if (segControl == null) {
                break missingId;
            }

            id = R.id.segDirection;
            MaterialButtonToggleGroup segDirection = ViewBindings.findChildViewById(rootView, id);
            if (segDirection == null) {
                break missingId;
            }

            id = R.id.segMaster;
            MaterialButtonToggleGroup segMaster = ViewBindings.findChildViewById(rootView, id);
            if (segMaster == null) {
                break missingId;
            }

            id = R.id.segRole;
            MaterialButtonToggleGroup segRole = ViewBindings.findChildViewById(rootView, id);
            if (segRole == null) {
                break missingId;
            }

            id = R.id.segRotate;
            MaterialButtonToggleGroup segRotate = ViewBindings.findChildViewById(rootView, id);
            if (segRotate == null) {
                break missingId;
            }

            id = R.id.segTool;
            MaterialButtonToggleGroup segTool = ViewBindings.findChildViewById(rootView, id);
            if (segTool == null) {
                break missingId;
            }

            id = R.id.settingsPane;
            ScrollView settingsPane = ViewBindings.findChildViewById(rootView, id);
            if (settingsPane == null) {
                break missingId;
            }

            id = R.id.toolBoard;
            Button toolBoard = ViewBindings.findChildViewById(rootView, id);
            if (toolBoard == null) {
                break missingId;
            }

            id = R.id.toolNone;
            Button toolNone = ViewBindings.findChildViewById(rootView, id);
            if (toolNone == null) {
                break missingId;
            }

            id = R.id.toolVesc;
            Button toolVesc = ViewBindings.findChildViewById(rootView, id);
            if (toolVesc == null) {
                break missingId;
            }

            id = R.id.valueFirmware;
            TextView valueFirmware = ViewBindings.findChildViewById(rootView, id);
            if (valueFirmware == null) {
                break missingId;
            }

            id = R.id.valueLastChecked;
            TextView valueLastChecked = ViewBindings.findChildViewById(rootView, id);
            if (valueLastChecked == null) {
                break missingId;
            }

            id = R.id.valueMeasured;
            TextView valueMeasured = ViewBindings.findChildViewById(rootView, id);
            if (valueMeasured == null) {
                break missingId;
            }

            // Last lookup. Getting past this check means all 60 required IDs resolved to non-null
            // views of the declared types.
            id = R.id.valueNetwork;
            TextView valueNetwork = ViewBindings.findChildViewById(rootView, id);
            if (valueNetwork == null) {
                break missingId;
            }

            // rootView is cast only here, after every child was found. A wrong root type therefore
            // surfaces as ClassCastException instead of a missing-view message. The arguments must
            // match the constructor's parameter order one for one.
            return new FragmentVehicleBinding((LinearLayout) rootView, bodyAdmin, bodyConfig,
                    bodyControl, bodyTandem, btnCalibrate, btnClearLog, camFlip, camNormal, ctrlCan,
                    ctrlHBridge, ctrlPpm, ctrlUart, dirNatural, dirReverse, fieldGearRatio,
                    fieldHingeFront, fieldHingeRear, fieldMaxSpeed, fieldName, fieldTrackWidth,
                    fieldTurnRadius, fieldWheelBase, fieldWheelDiam, headerAdmin, headerConfig,
                    headerControl, headerTandem, logPane, logScroll, logText, masterLeft,
                    masterRight, otaFooter, paneLog, paneSettings, paneToggle, roleFollow, roleLead,
                    rotateFlip, rotateSame, rowAbout, rowFactoryReset, rowNetwork, rowRestart,
                    rowUpdates, segCamera, segControl, segDirection, segMaster, segRole, segRotate,
                    segTool, settingsPane, toolBoard, toolNone, toolVesc, valueFirmware,
                    valueLastChecked, valueMeasured, valueNetwork);
        }
        // id still holds the ID of the first view that was not found. getResourceName turns that
        // number into a readable package:type/entry string for the message, such as one ending in
        // id/bodyAdmin when bodyAdmin is absent.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means callers never receive a partly bound instance. A layout that lacks a
        // required view fails at inflate or bind time, not later at a null dereference.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
