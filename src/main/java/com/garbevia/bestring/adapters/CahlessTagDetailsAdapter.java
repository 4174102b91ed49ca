/*
 * Renders a mixed list of cashless records in one row layout, where each row holds six tables and
 * getView shows only the table that matches the item's runtime type, hiding the rest. The
 * constructor captures the cart currency and a map of promotions for the location group stored in
 * shared preferences. getView uses these to format amounts and to turn sponsor and promotion ids
 * into names. Items of any other type render with every table hidden.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.PromotionDao;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashless.ItemToken;
import com.garbevia.bestring.models.cashless.OpenLoop;
import com.garbevia.bestring.models.cashless.Patron;
import com.garbevia.bestring.models.cashless.PatronLoadedFunds;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

/**
 * Items are typed as Object because one list mixes tags, patrons, open loops, funds and item
 * tokens, and getView dispatches on instanceof in that order.
 */
public class CahlessTagDetailsAdapter extends ArrayAdapter<Object> {

  private static final String TAG = CahlessTagDetailsAdapter.class.getName();

  /**
   * Caches the view lookups for one inflated row; it is created once per inflation and stored as
   * the row's tag, so recycled rows skip the binding step.
   */
  static class ViewHolder {

    @BindView(R.id.cashless_tag)
    TableLayout cashlessTagView;
    @BindView(R.id.status)
    TextView statusView;
    @BindView(R.id.human_readable_number)
    TextView humanReadableNumberView;
    @BindView(R.id.pin)
    TextView pinTextView;

    @BindView(R.id.patron)
    TableLayout patronView;
    @BindView(R.id.email)
    TextView emailTextView;

    @BindView(R.id.open_loop)
    TableLayout openLoopView;
    @BindView(R.id.ol_status)
    TextView olStatusTextView;

    @BindView(R.id.patron_loaded_funds)
    TableLayout patronLoadedFundsView;
    @BindView(R.id.plf_balance)
    TextView plfBalanceTextView;

    @BindView(R.id.sponsor_loaded_funds)
    TableLayout sponsorLoadedFundsView;
    @BindView(R.id.cls_sponsor)
    TextView clsSponsorTextView;
    @BindView(R.id.cls_original_amount)
    TextView clsOriginalAmountTextView;
    @BindView(R.id.cls_balance)
    TextView clsBalanceTextView;
    @BindView(R.id.cls_email)
    TextView clsEmailTextView;

    @BindView(R.id.item_token)
    TableLayout itemTokenView;
    @BindView(R.id.cli_promotion)
    TextView cliPromotionTextView;
    @BindView(R.id.cli_quantity)
    TextView cliQuantityTextView;
    @BindView(R.id.cli_email)
    TextView cliEmailTextView;

    public ViewHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }

  /**
   * Layout inflated for every new row; it must contain all six tables and their text views, since
   * ButterKnife binds every annotated field of the holder.
   */
  private int resourceId;
  private MenuCurrency currency;
  /**
   * Promotions keyed by id for the stored location group, loaded once at construction; getView
   * falls back to the raw id when this map is null or lacks the id.
   */
  private Map<Long, Promotion> promotionsMap;

  public CahlessTagDetailsAdapter(Context context, int resource, List<Object> objects) {
    super(context, resource, objects);

    this.resourceId = resource;

    // The currency is read once here, so rows keep formatting in it even if the cart currency
    // changes while this adapter is in use.
    currency = ShoppingCart.getInstance().getShoppingCartCurrency();

    PromotionDao promotionDao = new PromotionDao(context);
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    // Falls back to 0 when no location group id has been stored.
    long locationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
    promotionsMap = promotionDao.getPromotionsByLocationGroupIdAsMap(locationGroupId);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // Inflating with a null parent and attachToRoot false returns the row root itself, so the
      // holder can be attached to it as a tag.
      view = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
      view.setTag(new ViewHolder(view));
    }

    // Every row that reaches this point was tagged in the branch above or on an earlier call, so
    // the cast holds for views created by this adapter.
    ViewHolder holder = (ViewHolder) view.getTag();

    Object obj = getItem(position);

    // Each branch sets all six visibilities, not only its own, because a recycled row may still
    // show the table of the item it held before.
    if (obj instanceof CashlessTag) {
      holder.cashlessTagView.setVisibility(View.VISIBLE);
      holder.patronView.setVisibility(View.GONE);
      holder.openLoopView.setVisibility(View.GONE);
      holder.patronLoadedFundsView.setVisibility(View.GONE);
      holder.sponsorLoadedFundsView.setVisibility(View.GONE);
      holder.itemTokenView.setVisibility(View.GONE);

      CashlessTag cashlessTag = (CashlessTag) obj;

      holder.statusView.setText(cashlessTag.getStatus().toString());

      holder.humanReadableNumberView.setText(cashlessTag.getHumanReadableNumber());

      // The stored pin is ciphertext; a null or empty value skips decryption and shows the
      // no-response text.
      if (cashlessTag.getPin() != null && !cashlessTag.getPin().isEmpty()) {
        try {
          // The reader and crypter are built again on every bind of a tag row, from the app
          // resources with the keys name.
          KeyczarReader reader = new AndroidKeyczarReader(getContext().getResources(), "keys");
          Crypter crypter = new Crypter(reader);
          String decryptedPin = crypter.decrypt(cashlessTag.getPin());
          // Only the last two characters are shown, through the masked_pin format: for a decrypted
          // 1234 the substring runs from 2 to 4 and yields 34. A one-character pin is shown as is,
          // and an empty one as no response.
          if (decryptedPin.isEmpty()) {
            holder.pinTextView.setText(R.string.text_no_response);
          } else if (decryptedPin.length() >= 2) {
            holder.pinTextView.setText(getContext().getString(R.string.masked_pin, decryptedPin.substring(decryptedPin.length() - 2, decryptedPin.length())));
          } else {
            holder.pinTextView.setText(decryptedPin);
          }

        } catch (KeyczarException e) {
          // A failed decryption is logged and the row shows an error text in place of the pin, so
          // one bad value does not stop the list from drawing.
          Log.e(TAG, "Unable to decrypt the pin", e);
          holder.pinTextView.setText(R.string.error_unable_to_decrypt_pin);
        }
      } else {
        holder.pinTextView.setText(R.string.text_no_response);
      }

    } else if (obj instanceof Patron) {
      holder.cashlessTagView.setVisibility(View.GONE);
      holder.patronView.setVisibility(View.VISIBLE);
      holder.openLoopView.setVisibility(View.GONE);
      holder.patronLoadedFundsView.setVisibility(View.GONE);
      holder.sponsorLoadedFundsView.setVisibility(View.GONE);
      holder.itemTokenView.setVisibility(View.GONE);

      Patron patron = (Patron) obj;
      holder.emailTextView.setText(patron.getEmail());
    } else if (obj instanceof OpenLoop) {
      holder.cashlessTagView.setVisibility(View.GONE);
      holder.patronView.setVisibility(View.GONE);
      holder.openLoopView.setVisibility(View.VISIBLE);
      holder.patronLoadedFundsView.setVisibility(View.GONE);
      holder.sponsorLoadedFundsView.setVisibility(View.GONE);
      holder.itemTokenView.setVisibility(View.GONE);

      OpenLoop openLoop = (OpenLoop) obj;
      holder.olStatusTextView.setText(openLoop.getStatus().toString());
    } else if (obj instanceof PatronLoadedFunds) {
      holder.cashlessTagView.setVisibility(View.GONE);
      holder.patronView.setVisibility(View.GONE);
      holder.openLoopView.setVisibility(View.GONE);
      holder.patronLoadedFundsView.setVisibility(View.VISIBLE);
      holder.sponsorLoadedFundsView.setVisibility(View.GONE);
      holder.itemTokenView.setVisibility(View.GONE);

      PatronLoadedFunds patronLoadedFunds = (PatronLoadedFunds) obj;
      // Balances go through DisplayPriceFormatter with the currency captured in the constructor.
      holder.plfBalanceTextView.setText(DisplayPriceFormatter.format(patronLoadedFunds.getBalance(), currency));
    } else if (obj instanceof SponsorLoadedFunds) {
      holder.cashlessTagView.setVisibility(View.GONE);
      holder.patronView.setVisibility(View.GONE);
      holder.openLoopView.setVisibility(View.GONE);
      holder.patronLoadedFundsView.setVisibility(View.GONE);
      holder.sponsorLoadedFundsView.setVisibility(View.VISIBLE);
      holder.itemTokenView.setVisibility(View.GONE);

      SponsorLoadedFunds sponsorLoadedFunds = (SponsorLoadedFunds) obj;

      // The sponsor id is looked up in the promotion map; with no map or no matching promotion,
      // the numeric id itself is shown, so an id of 42 displays as 42.
      if (promotionsMap != null && promotionsMap.get(sponsorLoadedFunds.getSponsorId()) != null) {
        holder.clsSponsorTextView.setText(promotionsMap.get(sponsorLoadedFunds.getSponsorId()).getName());
      } else {
        holder.clsSponsorTextView.setText(String.valueOf(sponsorLoadedFunds.getSponsorId()));
      }

      holder.clsOriginalAmountTextView.setText(DisplayPriceFormatter.format(sponsorLoadedFunds.getOriginalAmount(), currency));
      holder.clsBalanceTextView.setText(DisplayPriceFormatter.format(sponsorLoadedFunds.getBalance(), currency));

      // Null and empty emails both show the no-response text.
      if (sponsorLoadedFunds.getEmail() != null && !sponsorLoadedFunds.getEmail().isEmpty()) {
        holder.clsEmailTextView.setText(sponsorLoadedFunds.getEmail());
      } else {
        holder.clsEmailTextView.setText(R.string.text_no_response);
      }

    } else if (obj instanceof ItemToken) {
      holder.cashlessTagView.setVisibility(View.GONE);
      holder.patronView.setVisibility(View.GONE);
      holder.openLoopView.setVisibility(View.GONE);
      holder.patronLoadedFundsView.setVisibility(View.GONE);
      holder.sponsorLoadedFundsView.setVisibility(View.GONE);
      holder.itemTokenView.setVisibility(View.VISIBLE);

      ItemToken itemToken = (ItemToken) obj;

      // Promotion ids resolve to names the same way as sponsor ids above, falling back to the
      // number.
      if (promotionsMap != null && promotionsMap.get(itemToken.getPromotionId()) != null) {
        holder.cliPromotionTextView.setText(promotionsMap.get(itemToken.getPromotionId()).getName());
      } else {
        holder.cliPromotionTextView.setText(String.valueOf(itemToken.getPromotionId()));
      }

      holder.cliQuantityTextView.setText(String.valueOf(itemToken.getQuantity()));

      if (itemToken.getEmail() != null && !itemToken.getEmail().isEmpty()) {
        holder.cliEmailTextView.setText(itemToken.getEmail());
      } else {
        holder.cliEmailTextView.setText(R.string.text_no_response);
      }
    } else {
      // Unknown item types leave every table hidden, so the row shows no content but still takes a
      // slot in the list.
      holder.cashlessTagView.setVisibility(View.GONE);
      holder.patronView.setVisibility(View.GONE);
      holder.openLoopView.setVisibility(View.GONE);
      holder.patronLoadedFundsView.setVisibility(View.GONE);
      holder.sponsorLoadedFundsView.setVisibility(View.GONE);
      holder.itemTokenView.setVisibility(View.GONE);
    }

    return view;
  }
}
