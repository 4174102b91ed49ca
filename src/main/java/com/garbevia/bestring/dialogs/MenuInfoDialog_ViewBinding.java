/*
 * Looks up each @BindView field of MenuInfoDialog in the inflated view and assigns it, and unbind
 * clears them all again. ButterKnife.bind(this, view) in MenuInfoDialog reaches this class's
 * constructor.
 */
package com.garbevia.bestring.dialogs;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class MenuInfoDialog_ViewBinding implements Unbinder {
  private MenuInfoDialog target;

  @UiThread
  public MenuInfoDialog_ViewBinding(MenuInfoDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not a TextView. The quoted
    // field name goes into that error message.
    target.menuVersionView = Utils.findRequiredViewAsType(source, R.id.menu_version, "field 'menuVersionView'", TextView.class);
    target.orderSendingTypeView = Utils.findRequiredViewAsType(source, R.id.order_sending_type, "field 'orderSendingTypeView'", TextView.class);
    target.cashlessEnabledView = Utils.findRequiredViewAsType(source, R.id.cashless_enabled, "field 'cashlessEnabledView'", TextView.class);
    target.labelCashlessTagCount = Utils.findRequiredViewAsType(source, R.id.cashless_tag_count_label, "field 'labelCashlessTagCount'", TextView.class);
    target.cashlessTagCountView = Utils.findRequiredViewAsType(source, R.id.cashless_tag_count, "field 'cashlessTagCountView'", TextView.class);
    target.reverseUidLabel = Utils.findRequiredViewAsType(source, R.id.reverse_uid_label, "field 'reverseUidLabel'", TextView.class);
    target.reverseUidView = Utils.findRequiredViewAsType(source, R.id.reverse_uid, "field 'reverseUidView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MenuInfoDialog target = this.target;
    // A second unbind call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fields to null releases the dialog's references to the views.
    target.menuVersionView = null;
    target.orderSendingTypeView = null;
    target.cashlessEnabledView = null;
    target.labelCashlessTagCount = null;
    target.cashlessTagCountView = null;
    target.reverseUidLabel = null;
    target.reverseUidView = null;
  }
}
