/*
 * Looks up a combo selection row's text view and product grid in the inflated source view and
 * stores them in the holder's fields. The binding keeps the holder until unbind clears it, so it
 * must be created after the row is inflated and unbound only once.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;
import com.garbevia.bestring.widgets.ExpandedGridView;

/**
 * Binds a combo selection row's text and its product grid. unbind() sets both back to null.
 */
public class ComboSelectionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ComboSelectionsAdapter.ViewHolder target;

  public ComboSelectionsAdapter$ViewHolder_ViewBinding(ComboSelectionsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has another type.
    target.textView = Utils.findRequiredViewAsType(source, R.id.selection_text, "field 'textView'", TextView.class);
    target.selectionItemsView = Utils.findRequiredViewAsType(source, R.id.selection_items, "field 'selectionItemsView'", ExpandedGridView.class);
  }

  @Override
  public void unbind() {
    ComboSelectionsAdapter.ViewHolder target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later call fails at the null check above.
    this.target = null;

    target.textView = null;
    target.selectionItemsView = null;
  }
}
