/*
 * Gives the connect screen typed access to its views: inflate expands the fragment_connect layout
 * and bind finds the disconnect and scan buttons, the status text and the device list by ID. bind
 * returns a binding only when all four are found and otherwise throws, naming the first missing
 * one.
 */
package io.zalbevo.gremotecontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.zalbevo.gremotecontrol.R;

public final class FragmentConnectBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button btnDisconnect;

    public final Button btnScan;

    public final TextView connectStatus;

    public final ListView deviceList;

    private FragmentConnectBinding(LinearLayout rootView, Button btnDisconnect, Button btnScan,
            TextView connectStatus, ListView deviceList) {
        this.rootView = rootView;
        this.btnDisconnect = btnDisconnect;
        this.btnScan = btnScan;
        this.connectStatus = connectStatus;
        this.deviceList = deviceList;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflated root is unattached and has no layout params from a container.
     */
    public static FragmentConnectBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToParent is true, since the root is added to it here
     * rather than by the inflater.
     */
    public static FragmentConnectBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_connect, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentConnectBinding bind(View rootView) {
        int id;
        // Lookups run in field order; if, say, connectStatus is absent, the two buttons are found
        // first and id holds R.id.connectStatus when the block is left.
        missingId: {
            id = R.id.btnDisconnect;
            Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnDisconnect == null) {
                break missingId;
            }

            id = R.id.btnScan;
            Button btnScan = ViewBindings.findChildViewById(rootView, id);
            if (btnScan == null) {
                break missingId;
            }

            id = R.id.connectStatus;
            TextView connectStatus = ViewBindings.findChildViewById(rootView, id);
            if (connectStatus == null) {
                break missingId;
            }

            id = R.id.deviceList;
            ListView deviceList = ViewBindings.findChildViewById(rootView, id);
            if (deviceList == null) {
                break missingId;
            }

            // The cast needs the layout root to be a LinearLayout.
            return new FragmentConnectBinding((LinearLayout) rootView, btnDisconnect, btnScan,
                    connectStatus, deviceList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
