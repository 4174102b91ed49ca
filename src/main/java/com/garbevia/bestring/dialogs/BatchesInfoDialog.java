/*
 * Builds a dialog that reads the number of stored orders from BatchedOrderDao and the number of
 * stored voids from VoidedOrderDao, and shows both as plain numbers.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;

/**
 * Shows how many orders and voids are stored on the tablet, waiting for the upload services to
 * send them. Opened from the batched orders badge in the action bar.
 */
public class BatchesInfoDialog extends DialogFragment {

    public static BatchesInfoDialog newInstance() {
        return new BatchesInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_batches_info, null);

        TextView batchedOrdersView = view.findViewById(R.id.batched_orders_total);
        TextView batchedVoidsView = view.findViewById(R.id.batched_voids_total);

        // Both counts are read once, on the calling thread, when the dialog is built; they do not
        // change while it stays open.
        batchedOrdersView.setText(String.valueOf(new BatchedOrderDao(getActivity()).getBatchedOrdersCount()));
        batchedVoidsView.setText(String.valueOf(new VoidedOrderDao(getActivity()).getBatchedVoidsCount()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_batches_info)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
