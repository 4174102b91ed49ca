/*
 * Binds MenuListActivity's menuListView field to the ListView with id list_menu, and sets the
 * field back to null on unbind.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class MenuListActivity_ViewBinding implements Unbinder {
  private MenuListActivity target;

  public MenuListActivity_ViewBinding(MenuListActivity target) {
    // With no view given, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public MenuListActivity_ViewBinding(MenuListActivity target, View source) {
    this.target = target;

    // Fails if the view is missing or not a ListView; the text names the field in that error.
    target.menuListView = Utils.findRequiredViewAsType(source, R.id.list_menu, "field 'menuListView'", ListView.class);
  }

  @Override
  public void unbind() {
    MenuListActivity target = this.target;
    // A second unbind is rejected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuListView = null;
  }
}
