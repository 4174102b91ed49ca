/*
 * Inflates dialog_update_required inside an AlertDialog and sends every btn_update click to
 * DownloadUtils.checkAppStatus with the host activity. Each click calls it again. The dialog holds
 * no arguments or fields, so newInstance only wraps the constructor.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.utils.DownloadUtils;

/**
 * Blocks the app when the server requires a newer version. It cannot be cancelled, and its button
 * only starts the update check and download; the dialog stays open, so the app cannot be used
 * until the new version is installed.
 */
public class UpdateRequiredDialog extends DialogFragment {

    public static UpdateRequiredDialog newInstance() {
        return new UpdateRequiredDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_update_required, null);

        // A plain view button (not an AlertDialog button), so a click does not dismiss the dialog.
        view.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read at click time, so each click uses the activity the
                // fragment is attached to at that moment.
                DownloadUtils.checkAppStatus(getActivity());
            }
        });

        // DialogFragment applies its own cancelable flag to the dialog, so it is set here.
        setCancelable(false);

        // No positive or negative button is added, so the dialog has no built-in button that would
        // close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_update_required)
                .setView(view);

        return builder.create();
    }
}
