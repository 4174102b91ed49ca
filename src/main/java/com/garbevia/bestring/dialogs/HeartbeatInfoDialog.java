/*
 * Builds a read-only dialog from three statuses held as statics in BaseActivity: an internet flag
 * and two ServerStatus values, each turned into one line of text. Nothing is passed in or
 * returned. The values are read once, when the dialog is created, so it shows a snapshot and does
 * not update while open.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.enums.ServerStatus;

/**
 * Shows the connectivity seen by the last heartbeat: whether the internet is reachable and the
 * status of the order server and of the POS services. Opened from the wifi action bar item.
 */
public class HeartbeatInfoDialog extends DialogFragment {

    /**
     * Takes no arguments, since every value shown is read from BaseActivity at creation time.
     */
    public static HeartbeatInfoDialog newInstance() {
        return new HeartbeatInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_heartbeat_info, null);

        TextView internetView = view.findViewById(R.id.internet_status);
        TextView orderHandlerView = view.findViewById(R.id.order_handler_status);
        TextView posServicesView = view.findViewById(R.id.pos_services_status);

        // The statuses are the statics HeartbeatService last stored in BaseActivity.
        internetView.setText(BaseActivity.isInternetConnected()
                ? R.string.heartbeat_internet_connected : R.string.heartbeat_internet_not_connected);
        orderHandlerView.setText(getStatusText(BaseActivity.getOrderHandlerStatus()));
        posServicesView.setText(getStatusText(BaseActivity.getPosServicesStatus()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_heartbeat_info)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null);

        // The OK button has a null listener, so tapping it only closes the dialog through
        // AlertDialog's default button handling.
        return builder.create();
    }

    /**
     * A status is null until the first heartbeat has answered (or when the server was unreachable).
     */
    private String getStatusText(ServerStatus status) {
        // A non-null status is shown through ServerStatus.toString(), so any change to that text
        // shows up here as well.
        return status == null ? getString(R.string.heartbeat_status_unreachable) : status.toString();
    }
}
