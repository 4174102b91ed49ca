/*
 * Fills the activity's list and message fields by looking up their required ids in a root view,
 * which is the window's decor view by default. unbind clears both fields and may run only once.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class LocationGroupListActivity_ViewBinding implements Unbinder {
  private LocationGroupListActivity target;

  public LocationGroupListActivity_ViewBinding(LocationGroupListActivity target) {
    // The single-argument form searches the whole window, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public LocationGroupListActivity_ViewBinding(LocationGroupListActivity target, View source) {
    this.target = target;

    target.locationGroupListView = Utils.findRequiredViewAsType(source, R.id.list_location_group, "field 'locationGroupListView'", ListView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
  }

  @Override
  public void unbind() {
    LocationGroupListActivity target = this.target;
    // A second unbind throws, because the first one nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.locationGroupListView = null;
    target.messageView = null;
  }
}
