/*
 * Inflates the layout and binds its fields and click handlers with ButterKnife. The dialog
 * implements TextWatcher itself, so every edit re-runs the email pattern check on the Send button.
 * OK hides the soft keyboard, dismisses, then hands the typed text to the host. Cancel hides the
 * keyboard and dismisses without a callback.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Asks for the address to send a past order's receipt to, prefilled with the order's email when
 * it has one. Send is enabled only while the text is a valid email address. The host activity
 * must implement SendEmailOrderDialogListener.
 */
public class SendEmailOrderDialog extends DialogFragment implements TextWatcher {

    private static final String ARG_EMAIL = "email";

    public interface SendEmailOrderDialogListener {
        void onSendEmailOrderClick(String email);
    }

    /**
     * Package-private so the generated binding can assign it; null until ButterKnife.bind runs in
     * onCreateDialog.
     */
    @BindView(R.id.email_address_text)
    EditText inputEmail;

    @BindView(R.id.btn_ok)
    Button positiveButton;

    private SendEmailOrderDialogListener mListener;

    /**
     * The framework recreates fragments through this empty constructor; newInstance supplies the
     * email.
     */
    public SendEmailOrderDialog() { }

    /**
     * @param email the address to start with; null leaves the field empty
     */
    public static SendEmailOrderDialog newInstance(String email) {
        SendEmailOrderDialog f = new SendEmailOrderDialog();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        f.setArguments(args);
        f.setCancelable(false);
        return f;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_email_order, null);
        // Must run before the fields below are used; it also wires onOKClick and onCancelClick.
        ButterKnife.bind(this, dialogLayout);

        // Attached before the prefill, so setText triggers afterTextChanged and the button state
        // is updated.
        inputEmail.addTextChangedListener(this);

        String email = getArguments().getString(ARG_EMAIL);
        if (email != null) {
            inputEmail.setText(email);
        }
        // Covers a null email, where no text is set and the watcher never fires. OK then starts
        // disabled for the empty field.
        updatePositiveButton(inputEmail.getText());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_send_email_order)
                .setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SendEmailOrderDialogListener, or this cast throws.
        mListener = (SendEmailOrderDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The keyboard is hidden while the field still has a window token, before dismiss takes
        // the window down.
        hideKeyboard();
        dismiss();
        // Sends the raw field text. OK is enabled only while that text matches the pattern.
        mListener.onSendEmailOrderClick(inputEmail.getText().toString());
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideKeyboard();
        dismiss();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
        }
    }

    /**
     * matches() needs the whole text to fit, so a trailing space after a valid address disables
     * Send.
     */
    private void updatePositiveButton(CharSequence text) {
        positiveButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(text).matches());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updatePositiveButton(s);
    }
}
