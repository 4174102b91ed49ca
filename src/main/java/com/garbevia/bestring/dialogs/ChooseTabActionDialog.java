/*
 * Shows a dialog that cannot be cancelled, asking whether a tab was spilled or walked, and reports
 * the choice to the hosting activity through ChooseTabActionListener. The activity is captured as
 * the listener in onAttach. The OK button then calls the callback that matches the checked radio
 * option and dismisses the dialog.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

public class ChooseTabActionDialog extends DialogFragment {
    public interface ChooseTabActionListener {
        void onSpillSelected();
        void onWalkedSelected();
    }

    @BindView(R.id.btn_ok)
    Button positiveButton;
    @BindView(R.id.options)
    RadioGroup optionsView;

    private ChooseTabActionListener mListener;

    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate it.
     */
    public ChooseTabActionDialog() { }

    public static ChooseTabActionDialog newInstance() {
        return new ChooseTabActionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The only ways out are the layout's own OK and Cancel buttons; back presses and touches
        // outside the dialog do not close it.
        setCancelable(false);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_tab_action, null);
        // Must run before optionsView is used below, since binding is what fills that field.
        ButterKnife.bind(this, rootView);

        optionsView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any change of checked option turns OK on, and nothing in this class turns it off
                // again.
                positiveButton.setEnabled(true);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_chose_tab_action)
               .setView(rootView);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // ChooseTabActionListener.
        mListener = (ChooseTabActionListener)activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // With no option checked, neither callback runs and the dialog just closes.
        if(optionsView.getCheckedRadioButtonId() == R.id.option_spill) {
            mListener.onSpillSelected();
        } else if(optionsView.getCheckedRadioButtonId() == R.id.option_walked) {
            mListener.onWalkedSelected();
        }

        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }
}
