/*
 * Binds a cashless look-up row's ViewHolder fields from the row's root view. There are six
 * TableLayout groups: tag, patron, open loop, patron loaded funds, sponsor loaded funds and item
 * token. Each group is followed by the text views that show its values. No listeners are attached,
 * so unbind only releases the field references, and it works once.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds a cashless look-up row's six record tables and their value views. unbind() sets them back
 * to null.
 */
public class CahlessTagDetailsAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Cleared by the first unbind; a null here marks the binding as already released.
   */
  private CahlessTagDetailsAdapter.ViewHolder target;

  /**
   * source is the row's root view, and every id below is looked up under it.
   */
  public CahlessTagDetailsAdapter$ViewHolder_ViewBinding(CahlessTagDetailsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has another type.
    target.cashlessTagView = Utils.findRequiredViewAsType(source, R.id.cashless_tag, "field 'cashlessTagView'", TableLayout.class);
    // The tag table holds the status, human-readable number and PIN views.
    target.statusView = Utils.findRequiredViewAsType(source, R.id.status, "field 'statusView'", TextView.class);
    target.humanReadableNumberView = Utils.findRequiredViewAsType(source, R.id.human_readable_number, "field 'humanReadableNumberView'", TextView.class);
    target.pinTextView = Utils.findRequiredViewAsType(source, R.id.pin, "field 'pinTextView'", TextView.class);
    // The patron table holds only an email view.
    target.patronView = Utils.findRequiredViewAsType(source, R.id.patron, "field 'patronView'", TableLayout.class);
    target.emailTextView = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailTextView'", TextView.class);
    target.openLoopView = Utils.findRequiredViewAsType(source, R.id.open_loop, "field 'openLoopView'", TableLayout.class);
    target.olStatusTextView = Utils.findRequiredViewAsType(source, R.id.ol_status, "field 'olStatusTextView'", TextView.class);
    // Patron loaded funds show only a balance.
    target.patronLoadedFundsView = Utils.findRequiredViewAsType(source, R.id.patron_loaded_funds, "field 'patronLoadedFundsView'", TableLayout.class);
    target.plfBalanceTextView = Utils.findRequiredViewAsType(source, R.id.plf_balance, "field 'plfBalanceTextView'", TextView.class);
    // The sponsor table holds four values: sponsor, original amount, balance and email.
    target.sponsorLoadedFundsView = Utils.findRequiredViewAsType(source, R.id.sponsor_loaded_funds, "field 'sponsorLoadedFundsView'", TableLayout.class);
    target.clsSponsorTextView = Utils.findRequiredViewAsType(source, R.id.cls_sponsor, "field 'clsSponsorTextView'", TextView.class);
    target.clsOriginalAmountTextView = Utils.findRequiredViewAsType(source, R.id.cls_original_amount, "field 'clsOriginalAmountTextView'", TextView.class);
    target.clsBalanceTextView = Utils.findRequiredViewAsType(source, R.id.cls_balance, "field 'clsBalanceTextView'", TextView.class);
    target.clsEmailTextView = Utils.findRequiredViewAsType(source, R.id.cls_email, "field 'clsEmailTextView'", TextView.class);
    // The item-token table holds a promotion, a quantity and an email view.
    target.itemTokenView = Utils.findRequiredViewAsType(source, R.id.item_token, "field 'itemTokenView'", TableLayout.class);
    target.cliPromotionTextView = Utils.findRequiredViewAsType(source, R.id.cli_promotion, "field 'cliPromotionTextView'", TextView.class);
    target.cliQuantityTextView = Utils.findRequiredViewAsType(source, R.id.cli_quantity, "field 'cliQuantityTextView'", TextView.class);
    target.cliEmailTextView = Utils.findRequiredViewAsType(source, R.id.cli_email, "field 'cliEmailTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CahlessTagDetailsAdapter.ViewHolder target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the field before the views makes any later unbind fail the null check above.
    this.target = null;

    // Nulling every field means the holder keeps no reference to the row's views after unbind.
    target.cashlessTagView = null;
    target.statusView = null;
    target.humanReadableNumberView = null;
    target.pinTextView = null;
    target.patronView = null;
    target.emailTextView = null;
    target.openLoopView = null;
    target.olStatusTextView = null;
    target.patronLoadedFundsView = null;
    target.plfBalanceTextView = null;
    target.sponsorLoadedFundsView = null;
    target.clsSponsorTextView = null;
    target.clsOriginalAmountTextView = null;
    target.clsBalanceTextView = null;
    target.clsEmailTextView = null;
    target.itemTokenView = null;
    target.cliPromotionTextView = null;
    target.cliQuantityTextView = null;
    target.cliEmailTextView = null;
  }
}
