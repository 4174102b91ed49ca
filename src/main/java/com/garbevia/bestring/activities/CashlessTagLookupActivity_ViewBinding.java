/*
 * Connects the four view fields of CashlessTagLookupActivity to views found by id, and sets them
 * back to null on unbind.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CashlessTagLookupActivity_ViewBinding implements Unbinder {
  private CashlessTagLookupActivity target;

  public CashlessTagLookupActivity_ViewBinding(CashlessTagLookupActivity target) {
    // Searches the window's whole decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public CashlessTagLookupActivity_ViewBinding(CashlessTagLookupActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or the view has another type, so a
    // layout that drops one of these views fails at bind time.
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
    target.detailsListView = Utils.findRequiredViewAsType(source, R.id.cashless_details, "field 'detailsListView'", ListView.class);
    target.imgLeftBranding = Utils.findRequiredViewAsType(source, R.id.left_branding, "field 'imgLeftBranding'", ImageView.class);
    target.imgRightBranding = Utils.findRequiredViewAsType(source, R.id.right_branding, "field 'imgRightBranding'", ImageView.class);
  }

  @Override
  public void unbind() {
    CashlessTagLookupActivity target = this.target;
    // unbind works once. A second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageView = null;
    target.detailsListView = null;
    target.imgLeftBranding = null;
    target.imgRightBranding = null;
  }
}
