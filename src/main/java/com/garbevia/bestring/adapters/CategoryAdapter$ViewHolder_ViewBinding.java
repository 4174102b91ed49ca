/*
 * Binds a category row's ViewHolder to its main layout, its category and page buttons, and its two
 * name labels, all found by id under the row's root view. unbind nulls the same fields and can run
 * only once.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds each field of a category row's ViewHolder to its view by id. The row's clicks are set by
 * CategoryAdapter itself, so nothing here takes a listener.
 */
public class CategoryAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Null after the first unbind, which is what makes a second unbind throw.
   */
  private CategoryAdapter.ViewHolder target;

  public CategoryAdapter$ViewHolder_ViewBinding(CategoryAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has another type.
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mainLayout'", LinearLayout.class);
    // btnCategory is bound as a LinearLayout, not a Button, so its id must name a LinearLayout in
    // the row layout.
    target.btnCategory = Utils.findRequiredViewAsType(source, R.id.btn_category, "field 'btnCategory'", LinearLayout.class);
    // Both page buttons must be present in every row, because each lookup throws when its id is
    // missing.
    target.btnPageBack = Utils.findRequiredViewAsType(source, R.id.btn_page_back, "field 'btnPageBack'", Button.class);
    target.btnPageNext = Utils.findRequiredViewAsType(source, R.id.btn_page_next, "field 'btnPageNext'", Button.class);
    target.categoryName = Utils.findRequiredViewAsType(source, R.id.category_name, "field 'categoryName'", TextView.class);
    target.pageName = Utils.findRequiredViewAsType(source, R.id.page_name, "field 'pageName'", TextView.class);
  }

  @Override
  public void unbind() {
    CategoryAdapter.ViewHolder target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the field first makes any repeat call fail the null check.
    this.target = null;

    // Releases all six view references, so the holder keeps none of the row's views after unbind.
    target.mainLayout = null;
    target.btnCategory = null;
    target.btnPageBack = null;
    target.btnPageNext = null;
    target.categoryName = null;
    target.pageName = null;
  }
}
