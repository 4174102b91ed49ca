/*
 * Binds everything the ShoppingCartActivity binding does, then adds a debounced click handler on
 * btn_save_tab that calls onSaveTabClick.
 */
package com.garbevia.bestring.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CloudTabActivity_ViewBinding extends ShoppingCartActivity_ViewBinding {
  private CloudTabActivity target;

  private View btnSaveTabView;

  public CloudTabActivity_ViewBinding(CloudTabActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CloudTabActivity_ViewBinding(final CloudTabActivity target, View source) {
    // The parent bindings are made first, and this class keeps its own target reference apart from
    // the parent's.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_save_tab, "method 'onSaveTabClick'");
    btnSaveTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSaveTabClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // This class's listener is detached before super.unbind clears the parent's bindings.
    btnSaveTabView.setOnClickListener(null);
    btnSaveTabView = null;

    super.unbind();
  }
}
