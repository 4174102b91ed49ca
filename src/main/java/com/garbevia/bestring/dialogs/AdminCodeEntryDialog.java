/*
 * Shows a code field, with title and hint taken from the arguments Bundle, and checks the typed
 * text against the expected code when OK is pressed. ButterKnife, through the binding class, fills
 * adminCodeInput and routes the OK and cancel buttons to the click methods here. The expected code
 * travels in the arguments, while newInstance sets the listener directly on the instance.
 */
package com.garbevia.bestring.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Asks for an admin or manager code. The listener, given to newInstance, is called with this
 * dialog only when the entered code matches the expected one, so a host that opens several of
 * these can tell them apart by tag. A wrong code is cleared and marked on the field; cancel closes
 * without calling the listener.
 */
public class AdminCodeEntryDialog extends DialogFragment {

    private static final String ARG_CODE = "code";
    private static final String ARG_TITLE = "title";
    private static final String ARG_HINT = "hint";

    /**
     * Set by ButterKnife.bind in onCreateDialog; null before that and again after the binding is
     * undone.
     */
    @BindView(R.id.admin_code) EditText adminCodeInput;

    private AdminCodeEntryDialogListener listener;

    /**
     * @param code     the code that must be entered
     * @param title    the string resource id of the dialog title
     * @param hint     the hint shown in the empty code field
     * @param listener called when the entered code matches
     */
    public static AdminCodeEntryDialog newInstance(String code, int title, String hint,
                                                   AdminCodeEntryDialogListener listener) {
        AdminCodeEntryDialog adminCodeEntryDialog = new AdminCodeEntryDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        args.putInt(ARG_TITLE, title);
        args.putString(ARG_HINT, hint);
        adminCodeEntryDialog.setArguments(args);
        adminCodeEntryDialog.listener = listener;
        // Back presses and taps outside do not close it; only its two buttons do.
        adminCodeEntryDialog.setCancelable(false);
        return adminCodeEntryDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_admin_code_entry, null);
        // Runs the binding class, which assigns adminCodeInput and wires onOKClick and
        // onCancelClick, so it must come before the field is used below.
        ButterKnife.bind(this, view);

        adminCodeInput.setHint(getArguments().getString(ARG_HINT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getInt(ARG_TITLE)).setView(view);
        return builder.create();
    }

    public interface AdminCodeEntryDialogListener {
        void onAdminCodeEntered(DialogFragment dialog);
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        String enteredCode = adminCodeInput.getText().toString();
        // Compares with String.equals, so the match is exact and case-sensitive, and a null
        // expected code never matches.
        if (enteredCode.equals(getArguments().getString(ARG_CODE))) {
            // Dismissed first, so a listener that opens another dialog shows it on top.
            dismiss();
            listener.onAdminCodeEntered(this);
        } else {
            // Clears the wrong entry and shows the invalid-code message on the field; the dialog
            // stays open and the listener is not called.
            adminCodeInput.setText("");
            adminCodeInput.setError(getString(R.string.err_admin_code_invalid));
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }
}
