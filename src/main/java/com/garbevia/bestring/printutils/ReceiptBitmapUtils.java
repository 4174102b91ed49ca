/*
 * Turns an order into printable bitmaps by inflating the receipt_template layout, filling its
 * views through a ReceiptViewHolder, then measuring, laying out and drawing the unattached view
 * into a Bitmap. buildBitmapReceipt makes the full priced receipt for merchant, customer and tab
 * copies, including amounts, per-payment details and a total that may be reduced by coin rounding.
 * buildSortedItemsBitmap and buildKitchenOrBarBitmap reuse the same template for kitchen or bar
 * printers, hiding logo, header, addresses, amounts, totals and footer so that only identifying
 * lines and item rows remain. Every builder reads the company name from shared preferences and
 * formats the order timestamp in the US locale. All methods are static and keep nothing between
 * calls.
 */
package com.garbevia.bestring.printutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.PrinterType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderItemModifier;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.OrderPaymentMagTek;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.PrintSortedOrderItem;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.SubOrderItem;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Package-private, so only code in the printutils package can call these builders.
 */
class ReceiptBitmapUtils {

    /**
     * Log tag used when the receipt logo cannot be decoded.
     */
    private static final String TAG = ReceiptBitmapUtils.class.getName();

    /**
     * Builds a priced receipt in a fixed order: logo, header and address lines, then item rows,
     * then amounts, then one row per payment, then total, ids, notes, footer and copy label, and
     * finally renders the view. The header, address and footer values from receiptOptions are
     * trimmed, so they must not be null; order.getTip() and order.getSurchargeTotal() are compared
     * with zero and must not be null either.
     */
    static Bitmap buildBitmapReceipt(Context context, ReceiptOptions receiptOptions, Order order, ReceiptCopyType copyType) {
        View inflatedView = View.inflate(context, R.layout.receipt_template, null);
        ReceiptViewHolder holder = new ReceiptViewHolder(inflatedView);

        // Looks up the location group by an example object that carries only the order's location
        // group id. The result may be null, and every later read of the logo or a display name
        // checks for that first.
        LocationGroupDao locationGroupDao = new LocationGroupDao(context);
        LocationGroup locationGroupExample = new LocationGroup();
        locationGroupExample.setId(order.getLocationGroupId());
        LocationGroup locationGroup = locationGroupDao.findOneByExample(locationGroupExample);

        // Logo choice falls through three steps: the receipt options logo, then the location group
        // logo, then hiding the logo view. A decode failure reported as IOException also hides the
        // logo, so the receipt still prints without it.
        try {
            Bitmap bitmap = getBase64AsBitmap(receiptOptions.getLogo());
            if (bitmap != null) {
                holder.logo.setImageBitmap(bitmap);
            } else if (locationGroup != null) {
                bitmap = getBase64AsBitmap(locationGroup.getLogo());

                if (bitmap != null) {
                    holder.logo.setImageBitmap(bitmap);
                } else {
                    holder.logo.setVisibility(View.GONE);
                }
            } else {
                holder.logo.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to print logo", e);
            holder.logo.setVisibility(View.GONE);
        }

        // TAB_ITEMS copies never show the header. A header made only of whitespace, such as "   ",
        // trims to empty and is hidden too.
        if (copyType != ReceiptCopyType.TAB_ITEMS && !receiptOptions.getHeader().trim().isEmpty()) {
            holder.header.setText(receiptOptions.getHeader());
        } else {
            holder.header.setVisibility(View.GONE);
        }

        // An empty string is the default, so an unset company name prints as a blank line instead
        // of failing.
        SharedPreferences preferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        holder.companyName.setText(preferences.getString("com.garbevia.bestring.pref.COMPANY_NAME", ""));

        if (receiptOptions.getAddress1().trim().isEmpty()) {
            holder.address1.setVisibility(View.GONE);
        } else {
            holder.address1.setText(receiptOptions.getAddress1());
        }

        if (receiptOptions.getAddress2().trim().isEmpty()) {
            holder.address2.setVisibility(View.GONE);
        } else {
            holder.address2.setText(receiptOptions.getAddress2());
        }

        holder.clerkId.setText(context.getString(R.string.receipt_clerk_username, order.getUsername()));

        // The dining preference row is only made visible when the order has a preference. Any
        // value other than DINE_IN prints the "to go" text.
        if (order.getDiningPreference() != null) {
            holder.diningPreference.setVisibility(View.VISIBLE);
            holder.diningPreference.setText(order.getDiningPreference() == DiningPreference.DINE_IN ? R.string.btn_dine_in
                    : R.string.btn_to_go);
        }

        // The timestamp is read as epoch milliseconds and formatted in the device's default time
        // zone. Locale.US fixes the digits and the AM/PM markers whatever the device language; for
        // example 14:05 prints as "02:05 PM".
        Date date = new Date(order.getTimestamp());
        String dateString = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
        holder.date.setText(context.getString(R.string.receipt_date, dateString));

        String timeString = new SimpleDateFormat("hh:mm a", Locale.US).format(date);
        holder.time.setText(context.getString(R.string.receipt_time, timeString));

        // Rows are appended to one table in nesting order: the item row, then its modifiers at the
        // first indentation, then each sub-item at the first indentation followed by that
        // sub-item's modifiers at the second indentation. Items print in list order.
        for (OrderItem item : order.getItems()) {
            View itemView = View.inflate(context, R.layout.receipt_product, null);

            TextView productName = itemView.findViewById(R.id.product_name);
            TextView productPrice = itemView.findViewById(R.id.product_price);
            TextView productPriceType = itemView.findViewById(R.id.price_type);

            productName.setText(context.getString(R.string.receipt_product_description, item.getQuantity(), item.getCustomDescription()));
            productPrice.setText(DisplayPriceFormatter.formatNoCurrency(item.getTotalPrice()));
            // The price type column shows the item's status through the string resource that the
            // status carries.
            productPriceType.setText(context.getString(item.getStatus().getStringResourceId()));

            // Only DISCOUNTED items get a discount line. The label passed for cash discounts is
            // the location group's custom name when that group exists and has the option enabled,
            // otherwise the default cash discount string.
            if (item.getStatus() == ProductStatus.DISCOUNTED) {
                TextView productDiscount = itemView.findViewById(R.id.discounts);
                productDiscount.setVisibility(View.VISIBLE);
                if (locationGroup != null && locationGroup.isCashDiscountDisplayNameEnabled()) {
                    productDiscount.setText(item.getDiscountsAsString(context, locationGroup.getCashDiscountDisplayName()));
                } else {
                    productDiscount.setText(item.getDiscountsAsString(context, context.getString(R.string.discount_type_cash_discount)));
                }
            }

            holder.productsTable.addView(itemView);

            if (item.getModifiers() != null && item.getModifiers().size() > 0) {
                for (OrderItemModifier modifier : item.getModifiers()) {
                    // The cast works only because the indentation layouts have a TableRow as their
                    // root.
                    TableRow modifierView = (TableRow) View.inflate(context, R.layout.receipt_product_first_indentation, null);

                    TextView modifierName = modifierView.findViewById(R.id.text);
                    modifierName.setText(modifier.getDescriptionToPrint());

                    holder.productsTable.addView(modifierView);
                }
            }

            if (item.getSubItems() != null && item.getSubItems().size() > 0) {
                for (SubOrderItem subItem : item.getSubItems()) {
                    TableRow subItemView = (TableRow) View.inflate(context, R.layout.receipt_product_first_indentation, null);

                    TextView subItemName = subItemView.findViewById(R.id.text);
                    subItemName.setText(subItem.getDescriptionToPrint());

                    holder.productsTable.addView(subItemView);

                    if (subItem.getModifiers() != null && subItem.getModifiers().size() > 0) {
                        for (OrderItemModifier modifier : subItem.getModifiers()) {
                            TableRow modifierView = (TableRow) View.inflate(context, R.layout.receipt_product_second_indentation, null);

                            TextView modifierName = modifierView.findViewById(R.id.text);
                            modifierName.setText(modifier.getDescriptionToPrint());

                            holder.productsTable.addView(modifierView);
                        }
                    }
                }
            }
        }

        // Subtotal and tax print without a currency symbol. Only the total and the payment lines
        // use the order currency.
        holder.subtotal.setText(DisplayPriceFormatter.formatNoCurrency(order.getSubtotal()));
        holder.tax.setText(DisplayPriceFormatter.formatNoCurrency(order.getTaxesTotal()));

        // compareTo ignores BigDecimal scale, so a tip of 0.00 counts as zero and keeps the tips
        // row at its layout default.
        if (order.getTip().compareTo(BigDecimal.ZERO) > 0) {
            holder.tipsRow.setVisibility(View.VISIBLE);
            holder.tips.setText(DisplayPriceFormatter.formatNoCurrency(order.getTip()));
        }

        // The label is formatted with the rate and the row shows the computed fee amount; a rate
        // of zero or below leaves the row alone.
        if (order.getServiceFeeRate() > 0) {
            holder.serviceFeeRow.setVisibility(View.VISIBLE);
            holder.serviceFeeLabel.setText(context.getString(R.string.receipt_service_fee, order.getServiceFeeRate()));
            holder.serviceFee.setText(DisplayPriceFormatter.formatNoCurrency(order.getServiceFee()));
        }

        // Without an enabled custom surcharge name, the label keeps the text from the layout.
        if (order.getSurchargeTotal().compareTo(BigDecimal.ZERO) > 0) {
            holder.surchargeTotalRow.setVisibility(View.VISIBLE);
            if (locationGroup != null && locationGroup.isSurchargeDisplayNameEnabled()) {
                holder.surchargeTotalLabel.setText(locationGroup.getSurchargeDisplayName());
            }
            holder.surchargeTotal.setText(DisplayPriceFormatter.formatNoCurrency(order.getSurchargeTotal()));
        }

        // total starts at the grand total and is reduced by the coin rounding loss of each cash
        // payment in the loop below. For example, a grand total of 10.02 with a cash payment that
        // lost 0.02 to rounding leaves 10.00, which later switches the label to the rounded total.
        BigDecimal total = order.getGrandTotal();

        holder.itemsCount.setText(context.getString(R.string.receipt_items_count, order.getItemsCounter()));

        // The payments container is shown only when the order has at least one payment.
        if (order.getPayments() != null && order.getPayments().size() > 0) {
            holder.payments.setVisibility(View.VISIBLE);
            for (OrderPayment payment : order.getPayments()) {
                // NO_PAYMENT_NEEDED payments get no row at all, and their amounts are not shown
                // anywhere.
                if (payment.getType() == TenderType.NO_PAYMENT_NEEDED) {
                    continue;
                }
                View paymentView = View.inflate(context, R.layout.receipt_payment, null);

                TextView tender = paymentView.findViewById(R.id.tender);
                TextView amount = paymentView.findViewById(R.id.amount);

                // Every payment row carries the tender name and the amount with currency. Tender
                // types with no case in the switch below get only these lines and the optional
                // email.
                tender.setText(context.getString(R.string.receipt_tender_type, payment.getType().getDisplayName()));
                amount.setText(context.getString(R.string.receipt_amount, DisplayPriceFormatter.format(payment.getAmount(), order.getCurrency())));

                if (payment.getEmail() != null && !payment.getEmail().isEmpty()) {
                    TextView email = paymentView.findViewById(R.id.email);
                    email.setVisibility(View.VISIBLE);
                    email.setText(context.getString(R.string.receipt_email, payment.getEmail()));
                }

                // Each case reveals the extra lines of its tender type inside this payment's own
                // row.
                switch (payment.getType()) {
                    case FAST_CASH:
                    case CASH:
                        TextView changeDue = paymentView.findViewById(R.id.change_due);
                        changeDue.setVisibility(View.VISIBLE);
                        changeDue.setText(context.getString(R.string.receipt_change_due, DisplayPriceFormatter.format(payment.getChangeDue(), order.getCurrency())));
                        // The displayed total drops the amount lost to coin rounding
                        total = total.subtract(payment.getCoinRoundedAmountLoss());
                        break;
                    case CREDIT_MANUAL:
                    case CREDIT_SWIPE:
                    case CREDIT_DIP:
                    case CREDIT_TAP:
                        // For card tenders the last-four line is always made visible, but its text
                        // is set only for the three payment subclasses checked below; any other
                        // subclass keeps the layout's text.
                        TextView cardholderName = paymentView.findViewById(R.id.cardholder_name);
                        TextView lastFour = paymentView.findViewById(R.id.last_four);

                        lastFour.setVisibility(View.VISIBLE);
                        if (payment instanceof OrderPaymentMagTek) {
                            OrderPaymentMagTek creditCard = (OrderPaymentMagTek) payment;
                            try {
                                // The MagTek cardholder name is stored encrypted and is decrypted
                                // with a Keyczar key set read from the app resources under "keys".
                                // The name line is made visible only after decryption succeeds; on
                                // KeyczarException the exception goes to Crashlytics and the
                                // receipt carries on with the last four digits.
                                Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
                                cardholderName.setText(context.getString(R.string.receipt_cardholder,
                                        crypter.decrypt(creditCard.getCreditCardInfo().getCardholderName())));
                                cardholderName.setVisibility(View.VISIBLE);
                            } catch (KeyczarException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            lastFour.setText(context.getString(R.string.receipt_last_four, creditCard.getCreditCardInfo().getLastFour()));
                        } else if (payment instanceof OrderPaymentAnywhereCommerce) {
                            OrderPaymentAnywhereCommerce creditCard = (OrderPaymentAnywhereCommerce) payment;
                            cardholderName.setText(context.getString(R.string.receipt_cardholder, creditCard.getEmvSwipeData().getCardholderName()));
                            cardholderName.setVisibility(View.VISIBLE);

                            String maskedPAN = creditCard.getEmvSwipeData().getMaskedPAN();
                            // The last four digits are the final four characters of the masked
                            // PAN, so "************1234" prints "1234". A masked PAN shorter than
                            // four characters would make substring throw.
                            lastFour.setText(context.getString(R.string.receipt_last_four, maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length())));
                        } else if (payment instanceof OrderPaymentEMV) {
                            String maskedPAN = ((OrderPaymentEMV) payment).getEmvData().getMaskedPAN();
                            lastFour.setText(context.getString(R.string.receipt_last_four, maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length())));
                        }

                        // The signature is a base64 image, decoded to bytes and then into a bitmap
                        // shown under the card details.
                        if (payment.getSignature() != null && !payment.getSignature().isEmpty()) {
                            ImageView signature = paymentView.findViewById(R.id.signature);
                            byte[] bitmapAsBytes = Base64.decode(payment.getSignature(), Base64.DEFAULT);
                            signature.setImageBitmap(BitmapFactory.decodeByteArray(bitmapAsBytes, 0, bitmapAsBytes.length));
                            signature.setVisibility(View.VISIBLE);
                        }

                        // The per-payment surcharge line uses the same label choice as the
                        // surcharge total row: the custom location group name when enabled,
                        // otherwise the default wording.
                        if (payment.getSurchargeAmount().compareTo(BigDecimal.ZERO) > 0) {
                            TextView surcharge = paymentView.findViewById(R.id.surcharge);
                            surcharge.setVisibility(View.VISIBLE);
                            if (locationGroup != null && locationGroup.isSurchargeDisplayNameEnabled()) {
                                surcharge.setText(context.getString(R.string.receipt_payment_surcharge_custom, locationGroup.getSurchargeDisplayName(),
                                        DisplayPriceFormatter.format(payment.getSurchargeAmount(), order.getCurrency())));
                            } else {
                                surcharge.setText(context.getString(R.string.receipt_payment_surcharge,
                                        DisplayPriceFormatter.format(payment.getSurchargeAmount(), order.getCurrency())));
                            }
                        }
                        break;
                    // The payment is cast to OrderPaymentOpenLoop without an instanceof check, so
                    // OPEN_LOOP payments must be of that class.
                    case OPEN_LOOP:
                        TextView uidView = paymentView.findViewById(R.id.uid);
                        uidView.setVisibility(View.VISIBLE);
                        uidView.setText(context.getString(R.string.receipt_uid, ((OrderPaymentOpenLoop) payment).getOpenLoopInformation().getUid()));

                        if (payment.getSurchargeAmount().compareTo(BigDecimal.ZERO) > 0) {
                            TextView surcharge = paymentView.findViewById(R.id.surcharge);
                            surcharge.setVisibility(View.VISIBLE);
                            if (locationGroup != null && locationGroup.isSurchargeDisplayNameEnabled()) {
                                surcharge.setText(context.getString(R.string.receipt_payment_surcharge_custom, locationGroup.getSurchargeDisplayName(),
                                        DisplayPriceFormatter.format(payment.getSurchargeAmount(), order.getCurrency())));
                            } else {
                                surcharge.setText(context.getString(R.string.receipt_payment_surcharge,
                                        DisplayPriceFormatter.format(payment.getSurchargeAmount(), order.getCurrency())));
                            }
                        }
                        break;
                    // As with open loop, the cast assumes every PATRON_LOADED_FUNDS payment is an
                    // OrderPaymentPatronLoadedFunds.
                    case PATRON_LOADED_FUNDS:
                        TextView patronUid = paymentView.findViewById(R.id.uid);
                        patronUid.setVisibility(View.VISIBLE);
                        patronUid.setText(context.getString(R.string.receipt_uid, ((OrderPaymentPatronLoadedFunds) payment).getPatronLoadedFundsInformation().getUid()));
                        break;
                    // Both the uid and sponsor lines are made visible before the type check, and
                    // their text is filled only when the payment is an
                    // OrderPaymentSponsorLoadedFunds.
                    case SPONSOR_LOADED_FUNDS:
                        TextView sponsorUid = paymentView.findViewById(R.id.uid);
                        sponsorUid.setVisibility(View.VISIBLE);

                        TextView sponsor = paymentView.findViewById(R.id.sponsor);
                        sponsor.setVisibility(View.VISIBLE);

                        if (payment instanceof OrderPaymentSponsorLoadedFunds) {
                            OrderPaymentSponsorLoadedFunds sponsorPayment = (OrderPaymentSponsorLoadedFunds) payment;
                            String sponsorName = sponsorPayment.getSponsorLoadedFundsInformation().getSponsorName();
                            // Without a sponsor name, the numeric sponsor id is printed in its
                            // place.
                            if (sponsorName != null) {
                                sponsor.setText(context.getString(R.string.receipt_sponsor, sponsorName));
                            } else {
                                sponsor.setText(context.getString(R.string.receipt_sponsor, String.valueOf(sponsorPayment.getSponsorLoadedFundsInformation().getSponsorId())));
                            }

                            sponsorUid.setText(context.getString(R.string.receipt_uid, sponsorPayment.getSponsorLoadedFundsInformation().getUid()));
                        }
                }

                // The row is added after all tender-specific lines are set, so each payment prints
                // as one block.
                holder.payments.addView(paymentView);
            }
        }

        // With no rounding loss the grand total prints under the default label. Otherwise the
        // reduced total prints and the label changes to the rounded total wording.
        if (order.getGrandTotal().compareTo(total) == 0) {
            holder.total.setText(DisplayPriceFormatter.format(order.getGrandTotal(), order.getCurrency()));
        } else {
            holder.total.setText(DisplayPriceFormatter.format(total, order.getCurrency()));
            holder.labelTotal.setText(R.string.label_rounded_total);
        }

        // Tab copies show the tab name in place of the order id, so order.getTab() must not be
        // null for TAB_SUMMARY or TAB_ITEMS.
        if (copyType == ReceiptCopyType.TAB_SUMMARY || copyType == ReceiptCopyType.TAB_ITEMS) {
            holder.orderId.setText(context.getString(R.string.receipt_tab_id, order.getTab().getName()));
        } else {
            holder.orderId.setText(context.getString(R.string.receipt_order_id, order.getOrderId()));
        }

        if (order.getOrderNote() != null && !order.getOrderNote().isEmpty()) {
            holder.orderNote.setText(context.getString(R.string.receipt_order_note, order.getOrderNote()));
            holder.orderNote.setVisibility(View.VISIBLE);
        }

        // The serving number is shown only when it is present and not empty.
        if (order.getUniqueServingNumber() != null && !order.getUniqueServingNumber().isEmpty()) {
            holder.uniqueServingNumber.setText(order.getUniqueServingNumber());
            holder.uniqueServingNumber.setVisibility(View.VISIBLE);
        }

        // The tab tip area appears only on the tab summary copy.
        if (copyType == ReceiptCopyType.TAB_SUMMARY) {
            holder.tabTipView.setVisibility(View.VISIBLE);
        }

        // The footer follows the same rule as the header: hidden on TAB_ITEMS copies or when it is
        // blank after trimming.
        if (copyType == ReceiptCopyType.TAB_ITEMS || receiptOptions.getFooter().trim().isEmpty()) {
            holder.footer.setVisibility(View.GONE);
        } else {
            holder.footer.setText(receiptOptions.getFooter());
        }

        // Each known copy type gets its own label line; any other value hides the line.
        if (copyType == ReceiptCopyType.MERCHANT_COPY) {
            holder.copyType.setText(R.string.receipt_merchant_copy);
        } else if (copyType == ReceiptCopyType.CUSTOMER_COPY) {
            holder.copyType.setText(R.string.receipt_customer_copy);
        } else if (copyType == ReceiptCopyType.TAB_SUMMARY) {
            holder.copyType.setText(R.string.receipt_tab_summary);
        } else if (copyType == ReceiptCopyType.TAB_ITEMS) {
            holder.copyType.setText(R.string.receipt_tab_items);
        } else {
            holder.copyType.setVisibility(View.GONE);
        }

        // Rendering depends on this order. Measuring with UNSPECIFIED in both directions lets the
        // unattached view take the size of its content, layout fixes that size, and only then does
        // the drawing cache hold the drawn receipt, so the bitmap's width and height come from the
        // content and not from any printer width.
        inflatedView.setDrawingCacheEnabled(true);
        inflatedView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        inflatedView.layout(0, 0, inflatedView.getMeasuredWidth(), inflatedView.getMeasuredHeight());
        inflatedView.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(inflatedView.getDrawingCache());
        inflatedView.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Builds a ticket with one row per sorted entry, with no prices, modifiers, sub-items, dining
     * preference or serving number. The order id line uses the tab name when order.isTab() is
     * true.
     */
    static Bitmap buildSortedItemsBitmap(Context context, Order order, List<PrintSortedOrderItem> items, PrinterType printerType) {
        View inflatedView = View.inflate(context, R.layout.receipt_template, null);
        ReceiptViewHolder holder = new ReceiptViewHolder(inflatedView);

        holder.logo.setVisibility(View.GONE);
        holder.header.setVisibility(View.GONE);

        SharedPreferences preferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        holder.companyName.setText(preferences.getString("com.garbevia.bestring.pref.COMPANY_NAME", ""));

        holder.address1.setVisibility(View.GONE);
        holder.address2.setVisibility(View.GONE);

        holder.clerkId.setText(context.getString(R.string.receipt_clerk_username, order.getUsername()));

        Date date = new Date(order.getTimestamp());
        String dateString = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
        holder.date.setText(context.getString(R.string.receipt_date, dateString));

        String timeString = new SimpleDateFormat("hh:mm a", Locale.US).format(date);
        holder.time.setText(context.getString(R.string.receipt_time, timeString));


        for (PrintSortedOrderItem item : items) {
            View itemView = View.inflate(context, R.layout.receipt_kitchen_product, null);

            TextView productName = itemView.findViewById(R.id.product_name);
            TextView productPriceType = itemView.findViewById(R.id.price_type);

            // The quantity is always printed as 1, so each sorted entry stands for a single unit
            // whatever the item's own quantity.
            productName.setText(context.getString(R.string.receipt_product_description, 1, item.getOrderItem().getCustomDescription()));
            // Regular-priced entries leave the price type column empty; any other status prints
            // its label.
            if (item.getOrderItem().getStatus() != ProductStatus.REGULAR_PRICE) {
                productPriceType.setText(context.getString(item.getOrderItem().getStatus().getStringResourceId()));
            }

            holder.productsTable.addView(itemView);
        }

        // INVISIBLE keeps the price title's space in the layout, while the amount, total, divider
        // and count blocks are removed with GONE.
        holder.priceTitleView.setVisibility(View.INVISIBLE);
        holder.amountsLayout.setVisibility(View.GONE);
        holder.totalLayout.setVisibility(View.GONE);
        holder.totalBottomDivider.setVisibility(View.GONE);
        holder.itemsCount.setVisibility(View.GONE);

        if (order.isTab()) {
            holder.orderId.setText(context.getString(R.string.receipt_tab_id, order.getTab().getName()));
        } else {
            holder.orderId.setText(context.getString(R.string.receipt_order_id, order.getOrderId()));
        }

        if (order.getOrderNote() != null && !order.getOrderNote().isEmpty()) {
            holder.orderNote.setText(context.getString(R.string.receipt_order_note, order.getOrderNote()));
            holder.orderNote.setVisibility(View.VISIBLE);
        }

        holder.footer.setVisibility(View.GONE);

        // The copy label names the target printer; printer types other than KITCHEN and BAR hide
        // it.
        if (printerType == PrinterType.KITCHEN) {
            holder.copyType.setText(R.string.receipt_kitchen_copy);
        } else if (printerType == PrinterType.BAR) {
            holder.copyType.setText(R.string.receipt_bar_copy);
        } else {
            holder.copyType.setVisibility(View.GONE);
        }

        // Same measure, layout and drawing cache sequence as the full receipt, so the ticket is
        // sized by its content.
        inflatedView.setDrawingCacheEnabled(true);
        inflatedView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        inflatedView.layout(0, 0, inflatedView.getMeasuredWidth(), inflatedView.getMeasuredHeight());
        inflatedView.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(inflatedView.getDrawingCache());
        inflatedView.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Builds a kitchen or bar ticket from the given items with their quantities, modifiers and
     * sub-items, using the kitchen row layouts and no prices or status labels. Unlike the sorted
     * ticket it also shows the dining preference and the unique serving number.
     */
    static Bitmap buildKitchenOrBarBitmap(Context context, Order order, List<OrderItem> orderItems, PrinterType printerType) {
        View inflatedView = View.inflate(context, R.layout.receipt_template, null);
        ReceiptViewHolder holder = new ReceiptViewHolder(inflatedView);

        holder.logo.setVisibility(View.GONE);
        holder.header.setVisibility(View.GONE);

        SharedPreferences preferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        holder.companyName.setText(preferences.getString("com.garbevia.bestring.pref.COMPANY_NAME", ""));

        holder.address1.setVisibility(View.GONE);
        holder.address2.setVisibility(View.GONE);

        holder.clerkId.setText(context.getString(R.string.receipt_clerk_username, order.getUsername()));

        if (order.getDiningPreference() != null) {
            holder.diningPreference.setVisibility(View.VISIBLE);
            holder.diningPreference.setText(order.getDiningPreference() == DiningPreference.DINE_IN ? R.string.btn_dine_in
                    : R.string.btn_to_go);
        }

        Date date = new Date(order.getTimestamp());
        String dateString = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
        holder.date.setText(context.getString(R.string.receipt_date, dateString));

        String timeString = new SimpleDateFormat("hh:mm a", Locale.US).format(date);
        holder.time.setText(context.getString(R.string.receipt_time, timeString));

        // Nesting matches the full receipt: item, its modifiers at the first indentation, each
        // sub-item at the first indentation followed by its modifiers at the second.
        for (OrderItem item : orderItems) {
            View itemView = View.inflate(context, R.layout.receipt_kitchen_product, null);

            TextView productName = itemView.findViewById(R.id.product_name);
            productName.setText(context.getString(R.string.receipt_product_description, item.getQuantity(), item.getCustomDescription()));
            holder.productsTable.addView(itemView);

            if (item.getModifiers() != null && item.getModifiers().size() > 0) {
                for (OrderItemModifier modifier : item.getModifiers()) {
                    // The kitchen indentation layouts must have a TableRow root for this cast to
                    // work.
                    TableRow modifierView = (TableRow) View.inflate(context, R.layout.receipt_kitchen_product_first_indentation, null);

                    TextView modifierName = modifierView.findViewById(R.id.text);
                    modifierName.setText(modifier.getDescriptionToPrint());

                    holder.productsTable.addView(modifierView);
                }
            }

            if (item.getSubItems() != null && item.getSubItems().size() > 0) {
                for (SubOrderItem subItem : item.getSubItems()) {
                    TableRow subItemView = (TableRow) View.inflate(context, R.layout.receipt_kitchen_product_first_indentation, null);

                    TextView subItemName = subItemView.findViewById(R.id.text);
                    subItemName.setText(subItem.getDescriptionToPrint());

                    holder.productsTable.addView(subItemView);

                    if (subItem.getModifiers() != null && subItem.getModifiers().size() > 0) {
                        for (OrderItemModifier modifier : subItem.getModifiers()) {
                            TableRow modifierView = (TableRow) View.inflate(context, R.layout.receipt_kitchen_product_second_indentation, null);

                            TextView modifierName = modifierView.findViewById(R.id.text);
                            modifierName.setText(modifier.getDescriptionToPrint());

                            holder.productsTable.addView(modifierView);
                        }
                    }
                }
            }
        }

        // Price title space is kept with INVISIBLE while all amount and total blocks are removed.
        holder.priceTitleView.setVisibility(View.INVISIBLE);
        holder.amountsLayout.setVisibility(View.GONE);
        holder.totalLayout.setVisibility(View.GONE);
        holder.totalBottomDivider.setVisibility(View.GONE);
        holder.itemsCount.setVisibility(View.GONE);

        // Tab orders are identified by tab name and other orders by order id.
        if (order.isTab()) {
            holder.orderId.setText(context.getString(R.string.receipt_tab_id, order.getTab().getName()));
        } else {
            holder.orderId.setText(context.getString(R.string.receipt_order_id, order.getOrderId()));
        }

        if (order.getOrderNote() != null && !order.getOrderNote().isEmpty()) {
            holder.orderNote.setText(context.getString(R.string.receipt_order_note, order.getOrderNote()));
            holder.orderNote.setVisibility(View.VISIBLE);
        }

        if (order.getUniqueServingNumber() != null && !order.getUniqueServingNumber().isEmpty()) {
            holder.uniqueServingNumber.setText(order.getUniqueServingNumber());
            holder.uniqueServingNumber.setVisibility(View.VISIBLE);
        }

        holder.footer.setVisibility(View.GONE);

        // Printer types other than KITCHEN and BAR hide the copy label.
        if (printerType == PrinterType.KITCHEN) {
            holder.copyType.setText(R.string.receipt_kitchen_copy);
        } else if (printerType == PrinterType.BAR) {
            holder.copyType.setText(R.string.receipt_bar_copy);
        } else {
            holder.copyType.setVisibility(View.GONE);
        }

        // Same rendering sequence as the other builders; the result's size comes from the content.
        inflatedView.setDrawingCacheEnabled(true);
        inflatedView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        inflatedView.layout(0, 0, inflatedView.getMeasuredWidth(), inflatedView.getMeasuredHeight());
        inflatedView.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(inflatedView.getDrawingCache());
        inflatedView.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Returns null for a null or empty value, which the caller treats as "no logo". Otherwise the
     * value must hold a comma: everything before the first comma is dropped as a prefix, so
     * "data:image/png;base64,<data>" decodes only "<data>". A value without a comma makes the
     * index [1] fail, and the limit of 2 keeps any later commas inside the payload.
     */
    private static Bitmap getBase64AsBitmap(String value) throws IOException {
        if (value == null || value.isEmpty()) {
            return null;
        }

        byte[] decodedImg = Base64.decode(value.split(",", 2)[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedImg, 0, decodedImg.length);
    }

    /**
     * Holds the views of receipt_template that the three builders fill or hide. Each builder
     * creates its own holder for its own freshly inflated view.
     */
    static class ReceiptViewHolder {

        @BindView(R.id.logo) ImageView logo;
        @BindView(R.id.header) TextView header;
        @BindView(R.id.company_name) TextView companyName;
        @BindView(R.id.address1) TextView address1;
        @BindView(R.id.address2) TextView address2;
        @BindView(R.id.date) TextView date;
        @BindView(R.id.time) TextView time;
        @BindView(R.id.order_id) TextView orderId;
        @BindView(R.id.order_note) TextView orderNote;
        @BindView(R.id.clerk_id) TextView clerkId;
        @BindView(R.id.unique_serving_number) TextView uniqueServingNumber;
        @BindView(R.id.dining_preference) TextView diningPreference;
        @BindView(R.id.products_table) TableLayout productsTable;
        @BindView(R.id.title_price) TextView priceTitleView;
        @BindView(R.id.amounts_layout) TableLayout amountsLayout;
        @BindView(R.id.subtotal) TextView subtotal;
        /**
         * The tips, service fee and surcharge rows are only made visible by buildBitmapReceipt,
         * and only when their amounts are positive.
         */
        @BindView(R.id.tips_row) TableRow tipsRow;
        @BindView(R.id.tips) TextView tips;
        @BindView(R.id.service_fee_row) TableRow serviceFeeRow;
        @BindView(R.id.service_fee_label) TextView serviceFeeLabel;
        @BindView(R.id.service_fee) TextView serviceFee;
        @BindView(R.id.surcharge_total_row) TableRow surchargeTotalRow;
        @BindView(R.id.surcharge_label) TextView surchargeTotalLabel;
        @BindView(R.id.surcharge_total) TextView surchargeTotal;
        @BindView(R.id.tax) TextView tax;
        @BindView(R.id.total_layout) LinearLayout totalLayout;
        /**
         * Its text is replaced with the rounded total wording when cash rounding has changed the
         * total.
         */
        @BindView(R.id.label_total) TextView labelTotal;
        @BindView(R.id.total) TextView total;
        @BindView(R.id.total_bottom_divider) View totalBottomDivider;
        @BindView(R.id.items_count) TextView itemsCount;
        /**
         * Container that receives one inflated receipt_payment row per printed payment.
         */
        @BindView(R.id.payments) LinearLayout payments;
        @BindView(R.id.footer) TextView footer;
        @BindView(R.id.copy_type) TextView copyType;
        /**
         * Shown only on TAB_SUMMARY copies.
         */
        @BindView(R.id.tab_tip_layout) GridLayout tabTipView;

        /**
         * Binding looks up each annotated id in the inflated view, so every id above must exist in
         * receipt_template.
         */
        ReceiptViewHolder(View inflatedView) {
            ButterKnife.bind(this, inflatedView);
        }
    }
}
