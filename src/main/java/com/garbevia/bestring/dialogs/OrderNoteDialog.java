/*
 * Shows the current order note in an editable field and passes the trimmed text to the hosting
 * activity when OK is pressed; Cancel only closes. The activity must implement
 * OrderNoteDialogListener, since onAttach casts it.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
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

public class OrderNoteDialog extends DialogFragment {

    private static final String ARG_CURRENT_ORDER_NOTE = "current_order_note";
    private OrderNoteDialogListener mListener;
    @BindView(R.id.order_note) EditText orderNoteInput;

    /**
     * A null note is allowed and leaves the field empty; the dialog cannot be dismissed except
     * through its buttons.
     */
    public static OrderNoteDialog newInstance(String currentOrderNote) {
        OrderNoteDialog orderNoteDialog = new OrderNoteDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CURRENT_ORDER_NOTE, currentOrderNote);
        orderNoteDialog.setArguments(args);
        orderNoteDialog.setCancelable(false);
        return orderNoteDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflated layout must contain order_note, btn_ok and btn_cancel, since the binding
        // requires all three.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_order_name, null);
        ButterKnife.bind(this, view);

        String currentOrderNote = getArguments().getString(ARG_CURRENT_ORDER_NOTE);
        if (currentOrderNote != null) {
            orderNoteInput.setText(currentOrderNote);
            // Places the cursor at the end of the restored text so typing continues the note.
            orderNoteInput.setSelection(currentOrderNote.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_order_note).setView(view);
        return builder.create();
    }

    public interface OrderNoteDialogListener {
        void onOrderNoteEntered(String orderNote);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the listener.
        mListener = (OrderNoteDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The text is trimmed, so an all-space entry reaches the listener as an empty string; the
        // dialog closes after the listener returns.
        mListener.onOrderNoteEntered(orderNoteInput.getText().toString().trim());
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }
}
