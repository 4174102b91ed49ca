/*
 * Builds one text row per tab product and lets the user check several rows in a multiple-choice
 * ListView. On OK it maps the checked positions back to the tab's products by index and calls the
 * host's printItems. Row positions match product indexes because the rows are built in order from
 * the same list. The tab is held in a plain field set by newInstance, not in the arguments.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a tab's items with check boxes and hands the checked ones, in list order, to the host for
 * printing. The tab (local or cloud) is kept by reference, as given. Only its buttons close it.
 */
public class SelectPrintItemsDialog extends DialogFragment {

    public interface SelectPrintItemsListener {
        void printItems(Tab tab, List<ShoppingCartItem> selectedItems);
    }

    private SelectPrintItemsListener listener;
    /**
     * Set only by newInstance and read directly in onCreateDialog, so the dialog must be created
     * through newInstance.
     */
    private Tab tab;

    public static SelectPrintItemsDialog newInstance(Tab tab) {
        SelectPrintItemsDialog dialog = new SelectPrintItemsDialog();
        dialog.tab = tab;
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_print_items, null);
        final ListView itemList = view.findViewById(R.id.print_items_list);
        final Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        // Each row reads "quantity x name", for example "2 x Beer".
        List<String> rows = new ArrayList<>();
        for (TabProduct tabProduct : tab.getTabProducts()) {
            rows.add(getString(R.string.print_item_quantity_name, tabProduct.getQuantity(),
                    tabProduct.getProduct().getDisplayName()));
        }
        // In CHOICE_MODE_MULTIPLE the ListView tracks the checks itself; OK reads them back
        // through getCheckedItemPositions.
        itemList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        itemList.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, rows));
        // OK is on while at least one item is checked.
        btnOk.setEnabled(false);
        // Runs after the list has toggled the clicked row, so the count already includes it:
        // checking and then unchecking the only item turns OK back off.
        itemList.setOnItemClickListener((parent, v, position, id) ->
                btnOk.setEnabled(itemList.getCheckedItemCount() > 0));

        btnOk.setOnClickListener(v -> {
            List<ShoppingCartItem> selectedItems = new ArrayList<>();
            SparseBooleanArray checked = itemList.getCheckedItemPositions();
            // Walks the products rather than the checked array, so the selection keeps list order.
            // A position never touched reads false from SparseBooleanArray.get. The products must
            // be unchanged since the rows were built.
            for (int i = 0; i < tab.getTabProducts().size(); i++) {
                if (checked.get(i)) {
                    selectedItems.add(tab.getTabProducts().get(i));
                }
            }
            // The dialog is dismissed before the listener gets the same tab object it was given.
            dismiss();
            listener.printItems(tab, selectedItems);
        });
        // Cancel tells the host nothing.
        btnCancel.setOnClickListener(v -> dismiss());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_select_print_items).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SelectPrintItemsListener, or this cast throws.
        listener = (SelectPrintItemsListener) activity;
    }
}
