/*
 * Lets the user edit a custom tablet id stored in the app's private SharedPreferences file.
 * onCreateDialog fills the field from the stored value. OK writes the trimmed text back, dismisses
 * the dialog and calls the host's onCustomTabletIdEntered; cancel only dismisses. onAttach sets
 * the listener before onCreateDialog runs, so it is in place before any click.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.utils.Constants;

/**
 * Dialog of the standalone (kiosk) mode for the tablet's custom id. OK stores the trimmed text in
 * pref TABLET_CUSTOM_ID (String) and tells the hosting activity, which then starts the standalone
 * mode; cancel closes without either. Nothing in this version opens it; MenuActivity implements
 * its listener.
 */
public class CustomTabletIdDialog extends DialogFragment {

    /**
     * Set in onAttach; only the OK handler uses it.
     */
    private CustomTabletIdDialogListener listener;

    /**
     * Back press and outside touch are turned off, so the two layout buttons are the only ways to
     * close the dialog.
     */
    public static CustomTabletIdDialog newInstance() {
        CustomTabletIdDialog dialogFragment = new CustomTabletIdDialog();
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_standalone_custom_tablet_id, null);

        // Fetched once and captured by the OK lambda, which writes through this same object.
        final SharedPreferences preferences = getActivity().getSharedPreferences(
                Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        final EditText customTabletIdInput = view.findViewById(R.id.custom_tablet_id);
        // The id stored before, if any, is offered for editing.
        String currentId = preferences.getString(Constants.SHARED_PREF_CUSTOM_TABLET_ID, null);
        if (currentId != null) {
            customTabletIdInput.setText(currentId);
            // Puts the cursor after the last character; for example, a stored "TAB-07" puts it at
            // index 6.
            customTabletIdInput.setSelection(currentId.length());
        }

        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // apply writes to disk in the background and returns at once, so the listener below
            // may run before the file is updated, though reads through SharedPreferences already
            // see the new value.
            preferences.edit()
                    .putString(Constants.SHARED_PREF_CUSTOM_TABLET_ID,
                            customTabletIdInput.getText().toString().trim())
                    .apply();
            dismiss();
            // Called after dismiss, so the host acts while the dialog is already closing.
            listener.onCustomTabletIdEntered();
        });
        // Cancel leaves the stored id unchanged and does not call the host.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());

        // Unlike the tab-discount and update dialogs, no AppDialogTheme style is passed, so the
        // activity's default alert theme applies.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_custom_tablet_id).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CustomTabletIdDialogListener, or this cast throws
        // ClassCastException.
        listener = (CustomTabletIdDialogListener) activity;
    }

    public interface CustomTabletIdDialogListener {
        void onCustomTabletIdEntered();
    }
}
