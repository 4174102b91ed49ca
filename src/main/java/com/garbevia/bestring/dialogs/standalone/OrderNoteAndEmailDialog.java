/*
 * Collects an order note and an optional email, both trimmed, and reports them to the host
 * activity. ButterKnife binds the three views in onCreateDialog. The fragment itself is the
 * TextWatcher on both inputs, so any edit to either field reruns the same check in
 * afterTextChanged, which turns OK on or off. onOKClick calls the listener and then dismisses the
 * dialog.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Standalone (kiosk) dialog where the customer enters the name the order is called by (the order
 * note) and, optionally, an email for the receipt. OK is the only way out; it is enabled while a
 * name is entered and the email is empty or valid. The trimmed texts go to the hosting activity.
 */
public class OrderNoteAndEmailDialog extends DialogFragment implements TextWatcher {

    /**
     * Filled by ButterKnife.bind in onCreateDialog and null before that; these fields are not
     * private because the generated binding assigns them directly.
     */
    @BindView(R.id.btn_ok) Button btnOK;
    @BindView(R.id.order_note) EditText orderNoteInput;
    @BindView(R.id.email) EditText emailInput;

    private OrderNoteAndEmailDialogListener listener;

    public static OrderNoteAndEmailDialog newInstance() {
        OrderNoteAndEmailDialog dialogFragment = new OrderNoteAndEmailDialog();
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_standalone_order_note_and_email, null);
        // Must come before the lines below, which use the bound fields.
        ButterKnife.bind(this, view);

        // The same watcher is added to both fields, so afterTextChanged ignores which field
        // changed and re-checks both.
        orderNoteInput.addTextChangedListener(this);
        emailInput.addTextChangedListener(this);
        // Starts disabled and stays so until an edit runs the check in afterTextChanged.
        btnOK.setEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_standalone_order_note_and_email).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OrderNoteAndEmailDialogListener, or this cast throws
        // ClassCastException.
        listener = (OrderNoteAndEmailDialogListener) activity;
    }

    /**
     * Wired by ButterKnife.bind; the method is not private because the generated binding calls it
     * directly.
     */
    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The listener runs while the dialog is still showing, and dismiss follows.
        listener.onOrderNoteAndEmailEntered(orderNoteInput.getText().toString().trim(),
                emailInput.getText().toString().trim());
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String email = emailInput.getText().toString().trim();
        boolean emailValid = email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches();
        // A note of only spaces counts as empty, so "   " keeps OK disabled.
        btnOK.setEnabled(!orderNoteInput.getText().toString().trim().isEmpty() && emailValid);
    }

    /**
     * The email argument is an empty string when none was entered, never null.
     */
    public interface OrderNoteAndEmailDialogListener {
        void onOrderNoteAndEmailEntered(String orderNote, String email);
    }
}
