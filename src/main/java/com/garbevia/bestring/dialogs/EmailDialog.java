package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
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
 * Dialog that asks for an email address. The address reaches the listener only through the OK
 * button.
 */
public class EmailDialog extends DialogFragment implements TextWatcher {

    public interface EmailDialogListener {
        void onEmailEntered(String email);
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps do not close it; only OK or
     * Cancel dismiss it. A listener that is a fragment is also kept as the target fragment, which
     * the system restores when it recreates this dialog.
     */
    public static EmailDialog newInstance(EmailDialogListener listener) {
        EmailDialog f = new EmailDialog();
        f.setListener(listener);
        if (listener instanceof Fragment) {
            f.setTargetFragment((Fragment) listener, 0);
        }
        f.setCancelable(false);
        return f;
    }

    private void setListener(EmailDialogListener listener) {
        mListener = listener;
    }

    private EmailDialogListener mListener;

    @BindView(R.id.email_address_text)
    EditText inputEmail;

    @BindView(R.id.btn_ok)
    Button positiveButton;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_email, null);

        // Binding must happen before the text watcher is attached, since it is what fills
        // inputEmail.
        ButterKnife.bind(this, dialogLayout);

        inputEmail.addTextChangedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_email_title)
                .setView(dialogLayout);

        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The text goes to the listener exactly as typed, with no trimming. A recreated dialog
        // has lost the listener field and finds it as its target fragment.
        if (mListener == null) {
            mListener = (EmailDialogListener) getTargetFragment();
        }
        mListener.onEmailEntered(inputEmail.getText().toString());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
        }
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        // Cancel closes the dialog without calling the listener.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
        }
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
        // OK is enabled only while the whole text matches Patterns.EMAIL_ADDRESS, and empty text
        // disables it. Before the first edit the button keeps whatever state the layout gives it.
        if (s.length() == 0) {
            positiveButton.setEnabled(false);
        } else {
            positiveButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches());
        }
    }
}
