/*
 * Runs a single text field through validateTabName when OK is clicked. The input is trimmed and
 * upper-cased first, then compared with the names list that newInstance stored in the arguments.
 * On failure the message appears on the field and the dialog stays open. On success the dialog
 * dismisses and hands the normalised name, with getTag(), to the listener attached in onAttach.
 * Cancel dismisses and reports the cancel.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the name of a new tab. The name is upper-cased, and a blank name or the name of an
 * existing tab (ignoring case) is refused on the field. The host gets the name together with this
 * dialog's tag, which tells it which kind of tab to create, or hears of a cancel. Only its buttons
 * close it.
 */
public class CreateTabDialog extends DialogFragment {

    /**
     * Key for the list of existing names, stored by newInstance and read again on each OK click.
     */
    private static final String ARG_EXISTING_NAMES = "existing_names";

    public interface CreateTabDialogListener {
        void onCreateTabPositiveClick(String tag, String tabName);

        void onCreateTabCancelled();
    }

    private CreateTabDialogListener listener;

    /**
     * @param existingNames the names of the tabs that already exist
     */
    public static CreateTabDialog newInstance(ArrayList<String> existingNames) {
        CreateTabDialog dialog = new CreateTabDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_EXISTING_NAMES, existingNames);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_tab, null);
        final EditText tabNameInput = view.findViewById(R.id.tab_name_input);
        Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        btnOk.setOnClickListener(v -> {
            // Normalised before validation, so "  bar " is checked and passed on as "BAR". Input
            // of spaces alone trims to empty and is refused as required.
            String tabName = tabNameInput.getText().toString().trim().toUpperCase();
            // The names come from the fragment arguments, so they are the list newInstance was
            // given.
            String error = validateTabName(getActivity(), tabName,
                    getArguments().getStringArrayList(ARG_EXISTING_NAMES));
            if (error != null) {
                tabNameInput.setError(error);
            } else {
                dismiss();
                listener.onCreateTabPositiveClick(getTag(), tabName);
            }
        });
        btnCancel.setOnClickListener(v -> {
            dismiss();
            listener.onCreateTabCancelled();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_create_tab).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CreateTabDialogListener, or this cast throws.
        listener = (CreateTabDialogListener) activity;
    }

    /**
     * The error to show for an upper-cased tab name, or null when it can be used: it must not be
     * blank nor equal, ignoring case, to one of the other names. RenameTabDialog uses the same
     * rule.
     */
    static String validateTabName(Context context, String tabName, List<String> otherNames) {
        // Only emptiness is checked here. The caller trims first, so whitespace-only input ends up
        // here too.
        if (tabName.isEmpty()) {
            return context.getString(R.string.err_tab_name_required);
        }
        // A linear scan with no early match on an empty list, so with no existing names any
        // non-empty name passes. "BAR" against ["Bar"] fails because the comparison ignores case.
        for (String otherName : otherNames) {
            if (tabName.equalsIgnoreCase(otherName)) {
                return context.getString(R.string.err_tab_name_exists);
            }
        }
        return null;
    }
}
