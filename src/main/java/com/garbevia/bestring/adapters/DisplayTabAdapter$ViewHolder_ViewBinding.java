/*
 * Stores a tab row's payment type icon, cloud icon, name and description views in the holder's
 * fields, finding each by id in the row's view. The binding holds the holder until unbind, which
 * nulls every field and leaves the binding unusable.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds each field of a tab list row's ViewHolder to its view by id. Row clicks are handled by
 * TabsHomeActivity's list, so nothing here takes a listener.
 */
public class DisplayTabAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Null after unbind; its null check is what rejects a second unbind.
   */
  private DisplayTabAdapter.ViewHolder target;

  public DisplayTabAdapter$ViewHolder_ViewBinding(DisplayTabAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has another type.
    target.paymentType = Utils.findRequiredViewAsType(source, R.id.payment_type, "field 'paymentType'", ImageView.class);
    // Both icon fields must be ImageViews and both text fields TextViews in the row layout.
    target.cloudTabIcon = Utils.findRequiredViewAsType(source, R.id.cloud_tab_icon, "field 'cloudTabIcon'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.tab_name, "field 'name'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.tab_description, "field 'description'", TextView.class);
  }

  @Override
  public void unbind() {
    DisplayTabAdapter.ViewHolder target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.paymentType = null;
    target.cloudTabIcon = null;
    target.name = null;
    target.description = null;
  }
}
