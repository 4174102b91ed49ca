/*
 * Shows a warning title, a given message and one OK button. The message is passed in the arguments
 * bundle, so it is still there when the dialog is rebuilt after the activity is recreated.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;

/**
 * Shows the message behind an action-bar warning icon (i.e. the menu screen's sync warning) with
 * a single OK button.
 */
public class TopBarMessageDialog extends DialogFragment {

    /**
     * Key under which newInstance stores the message and onCreateDialog reads it back.
     */
    private static final String ARG_MESSAGE = "message";

    public static TopBarMessageDialog newInstance(String message) {
        TopBarMessageDialog topBarMessageDialog = new TopBarMessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        topBarMessageDialog.setArguments(args);
        return topBarMessageDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_warning)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
