/*
 * Shows a text field seeded with the tab's current name. OK normalizes the text and checks it with
 * CreateTabDialog.validateTabName against the other tabs' names. On failure the error appears on
 * the field; on success the dialog closes and hands the tab id and new name to the host. Every
 * input travels in the arguments bundle, so each one survives recreation.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;

import java.util.ArrayList;

/**
 * Renames a local tab, starting from its current name. The new name follows the same rule as a
 * new tab's name (see CreateTabDialog): upper-cased, not blank, and not the name of another tab.
 * Only its buttons close it.
 */
public class RenameTabDialog extends DialogFragment {

    private static final String ARG_TAB_ID = "tab_id";
    private static final String ARG_OTHER_NAMES = "other_names";
    private static final String ARG_CURRENT_NAME = "current_name";

    public interface RenameTabDialogListener {
        void onNewTabName(long tabId, String tabName);
    }

    private RenameTabDialogListener listener;

    /**
     * @param tabId       the id of the tab to rename, handed back with the new name
     * @param otherNames  the names of the other tabs
     * @param currentName the tab's name now, shown in the field
     */
    public static RenameTabDialog newInstance(long tabId, ArrayList<String> otherNames,
            String currentName) {
        RenameTabDialog dialog = new RenameTabDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_TAB_ID, tabId);
        args.putStringArrayList(ARG_OTHER_NAMES, otherNames);
        args.putString(ARG_CURRENT_NAME, currentName);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_tab, null);
        final EditText tabNameInput = view.findViewById(R.id.tab_name_input);
        Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        tabNameInput.setText(getArguments().getString(ARG_CURRENT_NAME));
        // Puts the cursor after the prefilled name instead of before it.
        tabNameInput.setSelection(tabNameInput.getText().length());

        btnOk.setOnClickListener(v -> {
            // Normalized before it is validated and before it is passed on, so " my tab " is both
            // checked and saved as "MY TAB".
            String tabName = tabNameInput.getText().toString().trim().toUpperCase();
            String error = CreateTabDialog.validateTabName(getActivity(), tabName,
                    getArguments().getStringArrayList(ARG_OTHER_NAMES));
            // A non-null result is the message to show; the dialog stays open so the user can
            // retry.
            if (error != null) {
                tabNameInput.setError(error);
            } else {
                // The dialog is dismissed first and the listener told after; the arguments bundle
                // is still on the fragment, so the id can still be read.
                dismiss();
                listener.onNewTabName(getArguments().getLong(ARG_TAB_ID), tabName);
            }
        });
        // Cancel reports nothing to the listener.
        btnCancel.setOnClickListener(v -> dismiss());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_rename_tab).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RenameTabDialogListener, or this cast throws.
        listener = (RenameTabDialogListener) activity;
    }
}
