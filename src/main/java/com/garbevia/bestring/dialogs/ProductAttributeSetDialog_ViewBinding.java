/*
 * Connects a ProductAttributeSetDialog to its inflated layout. The constructor fills the dialog's
 * name and list fields from the source view and wires the cancel button to onCancelClick. unbind
 * later nulls those fields and detaches the listener, and may run only once, after the
 * constructor.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds ProductAttributeSetDialog's set name and attribute list and its cancel handler. A missing
 * view makes binding throw.
 */
public class ProductAttributeSetDialog_ViewBinding implements Unbinder {
  private ProductAttributeSetDialog target;

  /**
   * Kept so unbind can remove its click listener.
   */
  private View btnCancelView;

  /**
   * Lookups run in order, so if a later id is absent the earlier fields are already assigned when
   * the exception leaves.
   */
  public ProductAttributeSetDialog_ViewBinding(final ProductAttributeSetDialog target, View source) {
    this.target = target;

    View view;
    target.attributeSetNameView = Utils.findRequiredViewAsType(source, R.id.attribute_set_name, "field 'attributeSetNameView'", TextView.class);
    target.attributesView = Utils.findRequiredViewAsType(source, R.id.attribute_list, "field 'attributesView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    btnCancelView = view;
    // DebouncingOnClickListener drops a click that arrives right after one it has just handled, so
    // a double tap calls onCancelClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    ProductAttributeSetDialog target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.attributeSetNameView = null;
    target.attributesView = null;

    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
