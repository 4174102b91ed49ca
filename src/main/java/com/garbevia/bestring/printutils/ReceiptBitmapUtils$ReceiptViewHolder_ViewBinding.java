/*
 * Connects a ReceiptBitmapUtils.ReceiptViewHolder to the views of one inflated receipt and later
 * detaches them. The constructor keeps the holder, then looks up each view in source by its id and
 * stores it in the matching holder field. Once it returns, every bound field is non-null and of
 * its declared widget type. unbind() reverses this one field at a time. The binding keeps only the
 * holder, not source, and adds no listeners.
 */
package com.garbevia.bestring.printutils;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds each ReceiptViewHolder field to its view in the inflated receipt_template layout. unbind()
 * sets the fields back to null so the holder releases those views.
 */
public class ReceiptBitmapUtils$ReceiptViewHolder_ViewBinding
        implements Unbinder
{
    /**
     * The binding's only state: non-null from construction until the first unbind(), which relies
     * on null to tell that the bindings are gone.
     */
    private ReceiptBitmapUtils.ReceiptViewHolder target;

    /**
     * source must contain every id looked up below, since each lookup starts from it.
     */
    public ReceiptBitmapUtils$ReceiptViewHolder_ViewBinding(ReceiptBitmapUtils.ReceiptViewHolder target,
                                                          View source
    )
    {
        // Stored before any lookup, so if a later lookup throws, the holder fields already bound
        // stay set, and this binding is lost along with the exception.
        this.target = target;

        // findRequiredViewAsType throws, naming the field, if the id is missing from source or the
        // view is not of the given type. Layout ids and field types must stay in step.
        target.logo = Utils.findRequiredViewAsType(source,
                                           R.id.logo,
                                           "field 'logo'",
                                           ImageView.class
        );
        // header, companyName and the two address lines must be TextViews or subclasses of
        // TextView; a layout that swaps one for another kind of widget fails here when binding,
        // not later when text is set.
        target.header = Utils.findRequiredViewAsType(source,
                                           R.id.header,
                                           "field 'header'",
                                           TextView.class
        );
        target.companyName = Utils.findRequiredViewAsType(source,
                                           R.id.company_name,
                                           "field 'companyName'",
                                           TextView.class
        );
        target.address1 = Utils.findRequiredViewAsType(source,
                                           R.id.address1,
                                           "field 'address1'",
                                           TextView.class
        );
        target.address2 = Utils.findRequiredViewAsType(source,
                                           R.id.address2,
                                           "field 'address2'",
                                           TextView.class
        );
        // date and time are separate TextViews, one for each id.
        target.date = Utils.findRequiredViewAsType(source,
                                           R.id.date,
                                           "field 'date'",
                                           TextView.class
        );
        target.time = Utils.findRequiredViewAsType(source,
                                           R.id.time,
                                           "field 'time'",
                                           TextView.class
        );
        target.orderId = Utils.findRequiredViewAsType(source,
                                           R.id.order_id,
                                           "field 'orderId'",
                                           TextView.class
        );
        // orderNote, clerkId, uniqueServingNumber and diningPreference follow the same pattern: a
        // camel-case field bound to a snake-case id.
        target.orderNote = Utils.findRequiredViewAsType(source,
                                           R.id.order_note,
                                           "field 'orderNote'",
                                           TextView.class
        );
        target.clerkId = Utils.findRequiredViewAsType(source,
                                           R.id.clerk_id,
                                           "field 'clerkId'",
                                           TextView.class
        );
        target.uniqueServingNumber = Utils.findRequiredViewAsType(source,
                                           R.id.unique_serving_number,
                                           "field 'uniqueServingNumber'",
                                           TextView.class
        );
        target.diningPreference = Utils.findRequiredViewAsType(source,
                                           R.id.dining_preference,
                                           "field 'diningPreference'",
                                           TextView.class
        );
        // Bound as a TableLayout container; the binding only finds it and adds no rows, so it
        // holds just what the layout declares until other code changes it.
        target.productsTable = Utils.findRequiredViewAsType(source,
                                           R.id.products_table,
                                           "field 'productsTable'",
                                           TableLayout.class
        );
        // The id is title_price while the field is priceTitleView, and the error message names the
        // field, so search for R.id.title_price when editing the layout.
        target.priceTitleView = Utils.findRequiredViewAsType(source,
                                           R.id.title_price,
                                           "field 'priceTitleView'",
                                           TextView.class
        );
        // The tips, service fee and surcharge rows below are looked up from source, not from this
        // table, so they are found wherever they sit under source.
        target.amountsLayout = Utils.findRequiredViewAsType(source,
                                           R.id.amounts_layout,
                                           "field 'amountsLayout'",
                                           TableLayout.class
        );
        target.subtotal = Utils.findRequiredViewAsType(source,
                                           R.id.subtotal,
                                           "field 'subtotal'",
                                           TextView.class
        );
        // tipsRow, serviceFeeRow and surchargeTotalRow must be TableRow elements; their labels and
        // amounts are bound as separate fields.
        target.tipsRow = Utils.findRequiredViewAsType(source,
                                           R.id.tips_row,
                                           "field 'tipsRow'",
                                           TableRow.class
        );
        target.tips = Utils.findRequiredViewAsType(source,
                                           R.id.tips,
                                           "field 'tips'",
                                           TextView.class
        );
        target.serviceFeeRow = Utils.findRequiredViewAsType(source,
                                           R.id.service_fee_row,
                                           "field 'serviceFeeRow'",
                                           TableRow.class
        );
        target.serviceFeeLabel = Utils.findRequiredViewAsType(source,
                                           R.id.service_fee_label,
                                           "field 'serviceFeeLabel'",
                                           TextView.class
        );
        target.serviceFee = Utils.findRequiredViewAsType(source,
                                           R.id.service_fee,
                                           "field 'serviceFee'",
                                           TextView.class
        );
        target.surchargeTotalRow = Utils.findRequiredViewAsType(source,
                                           R.id.surcharge_total_row,
                                           "field 'surchargeTotalRow'",
                                           TableRow.class
        );
        // The id is surcharge_label, shorter than the field name surchargeTotalLabel.
        target.surchargeTotalLabel = Utils.findRequiredViewAsType(source,
                                           R.id.surcharge_label,
                                           "field 'surchargeTotalLabel'",
                                           TextView.class
        );
        target.surchargeTotal = Utils.findRequiredViewAsType(source,
                                           R.id.surcharge_total,
                                           "field 'surchargeTotal'",
                                           TextView.class
        );
        // tax is a single TextView; unlike tips, service fee and surcharge, no row is bound for
        // it.
        target.tax = Utils.findRequiredViewAsType(source,
                                           R.id.tax,
                                           "field 'tax'",
                                           TextView.class
        );
        // totalLayout must be a LinearLayout; labelTotal and total are looked up from source on
        // their own, not from inside it.
        target.totalLayout = Utils.findRequiredViewAsType(source,
                                           R.id.total_layout,
                                           "field 'totalLayout'",
                                           LinearLayout.class
        );
        target.labelTotal = Utils.findRequiredViewAsType(source,
                                           R.id.label_total,
                                           "field 'labelTotal'",
                                           TextView.class
        );
        target.total = Utils.findRequiredViewAsType(source,
                                           R.id.total,
                                           "field 'total'",
                                           TextView.class
        );
        // findRequiredView takes no type, so total_bottom_divider may be any View; only that it
        // exists is checked.
        target.totalBottomDivider = Utils.findRequiredView(source,
                                           R.id.total_bottom_divider,
                                           "field 'totalBottomDivider'"
        );
        target.itemsCount = Utils.findRequiredViewAsType(source,
                                           R.id.items_count,
                                           "field 'itemsCount'",
                                           TextView.class
        );
        // payments must be a LinearLayout; like productsTable, it is a container the binding finds
        // but does not fill.
        target.payments = Utils.findRequiredViewAsType(source,
                                           R.id.payments,
                                           "field 'payments'",
                                           LinearLayout.class
        );
        target.footer = Utils.findRequiredViewAsType(source,
                                           R.id.footer,
                                           "field 'footer'",
                                           TextView.class
        );
        target.copyType = Utils.findRequiredViewAsType(source,
                                           R.id.copy_type,
                                           "field 'copyType'",
                                           TextView.class
        );
        // The id is tab_tip_layout while the field is tabTipView, and the type is
        // android.widget.GridLayout, so the layout element must be that class or a subclass of it.
        target.tabTipView = Utils.findRequiredViewAsType(source,
                                           R.id.tab_tip_layout,
                                           "field 'tabTipView'",
                                           GridLayout.class
        );
    }

    /**
     * Can be called only once. A second call finds target already null and throws.
     */
    @Override
    public void unbind()
    {
        // Read into a local first, so the null check and the clearing below work on the same
        // reference.
        ReceiptBitmapUtils.ReceiptViewHolder target = this.target;
        // A null target means unbind already ran, and throwing makes a second call show up instead
        // of passing unnoticed.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the holder fields, so this binding gives up its reference to the holder
        // at once.
        this.target = null;

        // Each field set in the constructor is nulled here in the same order. A field bound above
        // but left out here would keep its view reachable from the holder after unbind, so the two
        // lists must stay in step.
        target.logo = null;
        target.header = null;
        target.companyName = null;
        target.address1 = null;
        target.address2 = null;
        target.date = null;
        target.time = null;
        target.orderId = null;
        target.orderNote = null;
        target.clerkId = null;
        target.uniqueServingNumber = null;
        target.diningPreference = null;
        target.productsTable = null;
        target.priceTitleView = null;
        target.amountsLayout = null;
        target.subtotal = null;
        target.tipsRow = null;
        target.tips = null;
        target.serviceFeeRow = null;
        target.serviceFeeLabel = null;
        target.serviceFee = null;
        target.surchargeTotalRow = null;
        target.surchargeTotalLabel = null;
        target.surchargeTotal = null;
        target.tax = null;
        target.totalLayout = null;
        target.labelTotal = null;
        target.total = null;
        target.totalBottomDivider = null;
        target.itemsCount = null;
        target.payments = null;
        target.footer = null;
        target.copyType = null;
        // After this every view field on the holder is null, so holder code that uses them must
        // not run after unbind.
        target.tabTipView = null;
    }
}
