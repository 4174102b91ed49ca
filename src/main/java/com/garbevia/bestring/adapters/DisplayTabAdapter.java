/*
 * Renders tabs as rows with a payment icon, a name and a one-line summary of item count, price
 * status and grand total. Local tabs derive the icon from the card data on their Magtek or EMV
 * payment and hide the cloud marker, while other tabs use their own icon and show the cloud
 * marker. A checked tab switches the text to white and the cloud marker to its selected variants,
 * locked or unlocked.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

public class DisplayTabAdapter extends ArrayAdapter<DisplayTab> {

  private static final String TAG = DisplayTabAdapter.class.getName();

  static class ViewHolder {

    @BindView(R.id.payment_type)
    ImageView paymentType;
    @BindView(R.id.cloud_tab_icon)
    ImageView cloudTabIcon;
    @BindView(R.id.tab_name)
    TextView name;
    @BindView(R.id.tab_description)
    TextView description;

    public ViewHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }

  private int resourceId;

  public DisplayTabAdapter(Context context, int resource, List<DisplayTab> objects) {
    super(context, resource, objects);

    this.resourceId = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
      view.setTag(new ViewHolder(view));
    }

    ViewHolder holder = (ViewHolder) view.getTag();

    DisplayTab displayTab = getItem(position);

    if (displayTab != null) {
      holder.name.setText(displayTab.getTabName());

      String status = "";
      // A missing status counts as regular price and shows the total label; any other status shows
      // the discounted label.
      if (displayTab.getStatus() == null || displayTab.getStatus() == TabStatus.REGULAR_PRICE) {
        status = getContext().getString(R.string.text_total);
      } else {
        status = getContext().getString(R.string.text_discounted);
      }

      CreditCardType creditCardType = null;
      // A Magtek payment is checked before an EMV one, using its first six digits, while EMV uses
      // the masked PAN; if neither exists or no card type is found, the cash icon is shown.
      if (displayTab.isLocal()) {
        if (displayTab.getMagtekPayment() != null) {
          creditCardType = CreditCardUtils.getCreditCardType(displayTab.getMagtekPayment().getFirstSix());
        } else if (displayTab.getEmvPayment() != null) {
          creditCardType = CreditCardUtils.getCreditCardType(displayTab.getEmvPayment().getMaskedPAN());
        }
        if (creditCardType != null) {
          holder.paymentType.setImageResource(creditCardType.getIconResourceId());
        } else {
          holder.paymentType.setImageResource(R.drawable.ic_cash);
        }
      } else {
        // Non-local tabs take their icon from the tab itself, so getIcon must be set for them.
        holder.paymentType.setImageResource(displayTab.getIcon().getIconResourceId());
      }

      if ( displayTab.isLocal() )
        holder.cloudTabIcon.setVisibility(View.GONE);
      else
        holder.cloudTabIcon.setVisibility(View.VISIBLE);

      // The item count goes both into the plural selection and in as the format argument, so 1
      // picks the singular form and 3 the plural; the total is formatted in the cart's current
      // currency.
      holder.description.setText(getContext().getString(R.string.tab_details, getContext().getResources().getQuantityString(R.plurals.items_counter, displayTab.getTotalItemsCount(), displayTab.getTotalItemsCount()), status, DisplayPriceFormatter.format(displayTab.getGrandTotal(), ShoppingCart.getInstance().getShoppingCartCurrency())));

      // Both text colors and the cloud icon are set on every bind, so a recycled row does not keep
      // the checked look of its earlier tab.
      if (displayTab.isChecked()) {
        holder.name.setTextColor(getContext().getResources().getColor(android.R.color.white));
        holder.description.setTextColor(getContext().getResources().getColor(android.R.color.white));
        if (displayTab.isLocked()) {
          holder.cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_locked_selected);
        } else {
          holder.cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_unlocked_selected);
        }
      } else {
        holder.name.setTextColor(getContext().getResources().getColor(android.R.color.black));
        holder.description.setTextColor(getContext().getResources().getColor(android.R.color.black));
        if (displayTab.isLocked()) {
          holder.cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_locked);
        } else {
          holder.cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_unlocked);
        }
      }
    }

    return view;
  }
}
