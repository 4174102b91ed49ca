/*
 * Shows a list of menu categories in which the row at selectedIndex is drawn activated, and a
 * category with more than one page gets back and next buttons for moving through its pages. Page
 * moves change the selected page index stored on the Category itself, update the row's buttons and
 * label in place, and report the category to the OnPageSelectedListener; tapping the category area
 * reports it too. Every click also records the row position as the selected index, which shows in
 * the activated state the next time rows are bound.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.listeners.OnPageSelectedListener;
import com.garbevia.bestring.models.Category;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {

  private int resourceId;
  private OnPageSelectedListener listener;
  /**
   * Position of the highlighted row, starting at 0; setSelectedIndex changes it without redrawing,
   * so a new highlight appears on the next bind.
   */
  private int selectedIndex;

  public CategoryAdapter(Context context, int resource, List<Category> objects, OnPageSelectedListener listener) {
    super(context, resource, objects);

    this.resourceId = resource;
    this.listener = listener;
    selectedIndex = 0;
  }

  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
      view.setTag(new ViewHolder(view));
    }

    final Category category = getItem(position);

    final ViewHolder holder = (ViewHolder) view.getTag();
    holder.categoryName.setText(category.getName());

    if (selectedIndex == position) {
      holder.mainLayout.setActivated(true);
    } else {
      holder.mainLayout.setActivated(false);
    }

    // Only categories with two or more pages show paging controls; one page or none hides them and
    // clears the page label.
    if (category.getPages().size() > 1) {
      holder.btnPageBack.setVisibility(View.VISIBLE);
      holder.btnPageNext.setVisibility(View.VISIBLE);

      // The selected page index must lie between 0 and the page count minus one here, since it
      // indexes the page list directly.
      holder.pageName.setText(category.getPages().get(category.getSelectedPageIndex()).getName());

      // The first page disables back and the last page disables next, and a middle page enables
      // both, since a recycled row keeps the states of its last bind. With 3 pages, index 2 gives
      // 2 + 1 == 3, so next is turned off.
      if (category.getSelectedPageIndex() == 0) {
        holder.btnPageBack.setEnabled(false);
        holder.btnPageNext.setEnabled(true);
      } else if (category.getSelectedPageIndex() + 1 == category.getPages().size()) {
        holder.btnPageNext.setEnabled(false);
        holder.btnPageBack.setEnabled(true);
      } else {
        holder.btnPageBack.setEnabled(true);
        holder.btnPageNext.setEnabled(true);
      }

      // Listeners are set on every bind, replacing those of the row's earlier item, and capture
      // this position, category and holder.
      holder.btnPageBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          selectedIndex = position;
          holder.btnPageNext.setEnabled(true);
          category.setSelectedPageIndex(category.getSelectedPageIndex() - 1); // update the page index to display the previous screen
          // Back can only be clicked while enabled, and the states above keep it off at index 0,
          // so the decrement stays at or above 0; moving from 1 to 0 turns back off.
          if (category.getSelectedPageIndex() == 0) {
            holder.btnPageBack.setEnabled(false);
          }
          holder.pageName.setText(category.getPages().get(category.getSelectedPageIndex()).getName());
          listener.onPageSelected(category);
        }
      });

      holder.btnPageNext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          selectedIndex = position;
          holder.btnPageBack.setEnabled(true);
          category.setSelectedPageIndex(category.getSelectedPageIndex() + 1); // update the page index to display the next screen
          // Next turns itself off on reaching the last page, matching the check made at bind time,
          // and back is re-enabled because a next move always leaves page 0.
          if (category.getSelectedPageIndex() + 1 == category.getPages().size()) {
            holder.btnPageNext.setEnabled(false);
          }
          holder.pageName.setText(category.getPages().get(category.getSelectedPageIndex()).getName());
          listener.onPageSelected(category);
        }
      });

    } else {
      holder.btnPageBack.setVisibility(View.GONE);
      holder.btnPageNext.setVisibility(View.GONE);
      holder.pageName.setText("");
    }

    // Tapping the category body reports the category without changing its page index.
    holder.btnCategory.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectedIndex = position;
        listener.onPageSelected(category);
      }
    });

    return view;
  }

  class ViewHolder {
    @BindView(R.id.main_layout)
    LinearLayout mainLayout;
    @BindView(R.id.btn_category)
    LinearLayout btnCategory;
    @BindView(R.id.btn_page_back)
    Button btnPageBack;
    @BindView(R.id.btn_page_next)
    Button btnPageNext;
    @BindView(R.id.category_name)
    TextView categoryName;
    @BindView(R.id.page_name)
    TextView pageName;

    public ViewHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }
}
