/*
 * Shows a product's modifiers as a multi-choice list and reports which ones are ticked.
 * newInstance puts the title and both lists in the arguments and keeps the listener in a field.
 * onCreateDialog builds an initial tick array from the two lists, updates it from the choice
 * callback, and builds the result from it when OK is pressed. Both buttons call the listener, and
 * AlertDialog then dismisses itself.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.models.Modifier;

import java.util.ArrayList;

/**
 * Lets the customer tick the modifiers of one product. The modifiers already selected start
 * ticked (matched by id). OK hands the ticked modifiers, in the product's order, to the listener,
 * or null when none is ticked; cancel tells the listener nothing was changed. The listener is kept
 * only in a field, not in the arguments bundle.
 */
public class ModifiersDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MODIFIERS = "modifiers";
    /**
     * May map to null when newInstance is given no selection; onCreateDialog checks for that case.
     */
    private static final String ARG_SELECTED_MODIFIERS = "selected_modifiers";

    private ModifiersDialogListener listener;

    /**
     * @param title             the product name shown as the title
     * @param modifiers         all modifiers of the product
     * @param selectedModifiers the modifiers selected so far, or null
     * @param listener          told the outcome
     */
    public static ModifiersDialog newInstance(String title, ArrayList<Modifier> modifiers,
                                              ArrayList<Modifier> selectedModifiers,
                                              ModifiersDialogListener listener) {
        ModifiersDialog modifiersDialog = new ModifiersDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArrayList(ARG_MODIFIERS, modifiers);
        args.putParcelableArrayList(ARG_SELECTED_MODIFIERS, selectedModifiers);
        modifiersDialog.setArguments(args);
        modifiersDialog.listener = listener;
        // Only the buttons close it, so the listener always hears the outcome.
        modifiersDialog.setCancelable(false);
        return modifiersDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Modifier> modifiers = getArguments().getParcelableArrayList(ARG_MODIFIERS);
        ArrayList<Modifier> selectedModifiers =
                getArguments().getParcelableArrayList(ARG_SELECTED_MODIFIERS);

        // One flag per modifier, all false at first; index i refers both to modifiers.get(i) and
        // to the position reported by the choice callback.
        final boolean[] checkedItems = new boolean[modifiers.size()];
        if (selectedModifiers != null) {
            // Checks each modifier against every selected one and stops at the first match; a
            // selected modifier that matches none is ignored. For example, modifiers [A, B, C]
            // with selected [C] give flags [false, false, true].
            for (int i = 0; i < modifiers.size(); i++) {
                for (Modifier selectedModifier : selectedModifiers) {
                    if (modifiers.get(i).compareTo(selectedModifier) == 0) {
                        checkedItems[i] = true;
                        break;
                    }
                }
            }
        }

        // Modifier is a CharSequence, so the modifiers are the item texts themselves.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The same checkedItems array holds both the initial state and the live state: the lambda
        // writes each toggle back into it, and the OK handler reads it.
        builder.setTitle(getArguments().getString(ARG_TITLE))
                .setMultiChoiceItems(modifiers.toArray(new Modifier[0]), checkedItems,
                        (dialog, which, isChecked) -> checkedItems[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<Modifier> acceptedModifiers = new ArrayList<>();
                    // Walks in list order, so the result keeps the product's order whatever order
                    // the boxes were ticked in; ticking C and then A yields [A, C].
                    for (int i = 0; i < modifiers.size(); i++) {
                        if (checkedItems[i]) {
                            acceptedModifiers.add(modifiers.get(i));
                        }
                    }
                    // An empty list is never passed; the listener must treat null as meaning no
                    // modifiers.
                    listener.onModifierAccepted(acceptedModifiers.isEmpty() ? null : acceptedModifiers);
                })
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> listener.onModifiersCancelled());
        return builder.create();
    }

    /**
     * Both callbacks are called from the AlertDialog's button click handlers, so they run on the
     * UI thread.
     */
    public interface ModifiersDialogListener {
        void onModifiersCancelled();

        void onModifierAccepted(ArrayList<Modifier> selectedModifiers);
    }
}
