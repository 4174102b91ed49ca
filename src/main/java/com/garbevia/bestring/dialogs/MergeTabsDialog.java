/*
 * Lists the given tabs by name in a single-choice list. On OK it splits them into the picked
 * destination and every other tab as sources, then hands both to the host activity. The tabs exist
 * only in the field that newInstance sets, and onCreateDialog reads them from there. The listener
 * is the activity captured in onAttach, and only the OK handler calls it.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.DisplayTab;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges the checked tabs: the user picks the tab that receives the items (the destination), and
 * the host gets the other tabs (the sources, never including the destination) and the
 * destination. The tabs are kept by reference, as given. Only its buttons close it.
 */
public class MergeTabsDialog extends DialogFragment {

    public interface MergeTabsDialogListener {
        void onMergeTabsPositiveClick(ArrayList<DisplayTab> sourceTabs, DisplayTab destinationTab);
    }

    private MergeTabsDialogListener listener;
    private ArrayList<DisplayTab> tabs;

    /**
     * @param tabs the tabs to merge, two or more
     */
    public static MergeTabsDialog newInstance(ArrayList<DisplayTab> tabs) {
        MergeTabsDialog dialog = new MergeTabsDialog();
        dialog.tabs = tabs;
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_merge_tabs, null);
        final ListView tabList = view.findViewById(R.id.merge_tabs_list);
        final Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        // Row positions match indices in tabs, which is how the OK handler maps the checked row
        // back to a tab.
        List<String> rows = new ArrayList<>();
        for (DisplayTab tab : tabs) {
            rows.add(tab.getTabName());
        }
        tabList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tabList.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, rows));
        // OK is enabled once a destination is picked.
        btnOk.setEnabled(false);
        // In single-choice mode a click always leaves a row checked and clicking cannot clear it,
        // so enabling OK once is enough.
        tabList.setOnItemClickListener((parent, v, position, id) -> btnOk.setEnabled(true));

        btnOk.setOnClickListener(v -> {
            DisplayTab destinationTab = tabs.get(tabList.getCheckedItemPosition());
            ArrayList<DisplayTab> sourceTabs = new ArrayList<>();
            for (DisplayTab tab : tabs) {
                // Tabs are compared by identity, so an equal but distinct object still counts as a
                // source. With 3 tabs and the second picked, the sources are the first and third,
                // in list order.
                if (tab != destinationTab) {
                    sourceTabs.add(tab);
                }
            }
            // The dialog is dismissed before the listener runs, so the host's callback finds it
            // already closing.
            dismiss();
            listener.onMergeTabsPositiveClick(sourceTabs, destinationTab);
        });
        btnCancel.setOnClickListener(v -> dismiss());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_merge_tabs).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MergeTabsDialogListener, or this cast throws.
        listener = (MergeTabsDialogListener) activity;
    }
}
