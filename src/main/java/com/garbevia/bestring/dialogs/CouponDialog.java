/*
 * Shows the coupons passed to newInstance as a single-choice list, each row pairing a name with
 * its amount in the cart's currency. The list travels in the fragment's arguments and is read back
 * in onCreate. onCreateDialog then builds one row per coupon in the same order, so a checked row
 * position indexes straight into coupons. OK stays disabled until a row is tapped, then passes the
 * coupon at the checked position to the listener set in onAttach. Cancel tells the listener and
 * dismisses.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the coupons valid for this menu and location group and hands the one picked to the host.
 * The host dismisses the dialog after a pick; Cancel dismisses it here. Only its buttons close it.
 */
public class CouponDialog extends DialogFragment {

    /**
     * Key under which newInstance stores the coupon list and onCreate reads it back.
     */
    private static final String ARG_COUPONS = "coupons";

    public interface CouponDialogListener {
        void onCouponPositiveClick(DialogFragment dialog, Coupon coupon);

        void onCouponNegativeClick();
    }

    private CouponDialogListener mListener;
    /**
     * Filled in onCreate, which runs before onCreateDialog reads it. Row i of the list shows
     * coupons.get(i).
     */
    private ArrayList<Coupon> coupons;

    public static CouponDialog newInstance(ArrayList<Coupon> coupons) {
        CouponDialog dialog = new CouponDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_COUPONS, coupons);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment came from newInstance; without arguments getArguments() returns
        // null and this line throws.
        coupons = getArguments().getParcelableArrayList(ARG_COUPONS);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon, null);
        final ListView couponList = view.findViewById(R.id.coupon_list);
        final Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        // Each row reads "name - amount", for example "Welcome - $5.00".
        List<String> rows = new ArrayList<>();
        // With an empty coupon list no row can be tapped, so OK is never enabled and only Cancel
        // remains.
        for (Coupon coupon : coupons) {
            rows.add(getString(R.string.coupon_name_amount, coupon.getName(),
                    DisplayPriceFormatter.format(coupon.getAmount(), ShoppingCart.getInstance().getShoppingCartCurrency())));
        }
        couponList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        couponList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, rows));
        // OK is enabled once a coupon is picked.
        btnOk.setEnabled(false);
        // Any row tap enables OK. In single-choice mode the tapped row also becomes the checked
        // one that OK reads.
        couponList.setOnItemClickListener((parent, v, position, id) -> btnOk.setEnabled(true));

        btnOk.setOnClickListener(v -> {
            int position = couponList.getCheckedItemPosition();
            // When no row is checked, the OK click does nothing.
            if (position != ListView.INVALID_POSITION) {
                // Rows were built one per coupon in list order, so the position maps directly; the
                // third row yields coupons.get(2).
                mListener.onCouponPositiveClick(this, coupons.get(position));
            }
        });
        btnCancel.setOnClickListener(v -> {
            // The listener hears of the cancel before the dialog is dismissed.
            mListener.onCouponNegativeClick();
            dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_coupon).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CouponDialogListener, or this cast throws.
        mListener = (CouponDialogListener) activity;
    }
}
