/*
 * Wraps a progress dialog built by DialogHelper in a DialogFragment and passes its message through
 * the arguments bundle.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.garbevia.bestring.utils.DialogHelper;

/**
 * A non-cancelable progress dialog kept by the fragment manager, so it survives a configuration
 * change while a long job (i.e. printing) runs. The caller dismisses it when the job ends.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    /**
     * The message goes into the arguments rather than a field, so it is still there when the
     * system recreates the fragment. setCancelable(false) keeps back presses and outside taps from
     * closing the dialog.
     */
    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        progressDialogFragment.setArguments(args);
        progressDialogFragment.setCancelable(false);
        return progressDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on newInstance having set the arguments; an instance made with the bare
        // constructor has none.
        return DialogHelper.getProgressDialog(getActivity(), getArguments().getString(ARG_MESSAGE));
    }
}
