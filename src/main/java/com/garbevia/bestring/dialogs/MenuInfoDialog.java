/*
 * Shows a dialog with the current menu's version, order sending type and whether cashless payment
 * is on, plus the reverse-UID setting and a live cashless tag count when it is on. onCreateDialog
 * inflates and binds the views, reads the menu from the ShoppingCart singleton and stores the
 * cashless flag. onResume and onPause read that same flag, so registering and unregistering the
 * broadcast receiver stay paired. onResume sets the first count from the DAO, and later broadcasts
 * replace it.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.Constants;

public class MenuInfoDialog extends DialogFragment {

    @BindView(R.id.menu_version)
    TextView menuVersionView;
    @BindView(R.id.order_sending_type)
    TextView orderSendingTypeView;
    @BindView(R.id.cashless_enabled)
    TextView cashlessEnabledView;
    @BindView(R.id.cashless_tag_count_label)
    TextView labelCashlessTagCount;
    @BindView(R.id.cashless_tag_count)
    TextView cashlessTagCountView;
    @BindView(R.id.reverse_uid_label)
    TextView reverseUidLabel;
    @BindView(R.id.reverse_uid)
    TextView reverseUidView;

    /**
     * Set in onCreateDialog, which the fragment lifecycle runs before onResume, so both onResume
     * and onPause read the same value.
     */
    boolean cashlessEnabled;

    public static MenuInfoDialog newInstance() {
        return new MenuInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the AlertDialog builder gives the view its container through
        // setView.
        View view = inflater.inflate(R.layout.dialog_menu_info, null);
        ButterKnife.bind(this, view);

        cashlessEnabled = ShoppingCart.getInstance().getMenu().getTenderTypes().getCashless().isEnabled();

        menuVersionView.setText(String.valueOf(ShoppingCart.getInstance().getMenu().getVersion()));
        orderSendingTypeView.setText(ShoppingCart.getInstance().getMenu().getOrderSendingType().toString());

        cashlessEnabledView.setText(cashlessEnabled ? R.string.yes : R.string.no);

        // The count and reverse-UID rows become visible only here; when cashless is off they keep
        // whatever visibility the layout gives them.
        if (cashlessEnabled) {
            labelCashlessTagCount.setVisibility(View.VISIBLE);
            cashlessTagCountView.setVisibility(View.VISIBLE);

            reverseUidLabel.setVisibility(View.VISIBLE);
            reverseUidView.setVisibility(View.VISIBLE);

            SharedPreferences preferences = getActivity().getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
            // A missing preference counts as false and shows "no".
            boolean reverseUid = preferences.getBoolean(Constants.SHARED_PREF_REVERSE_UID_ENABLED, false);
            reverseUidView.setText(reverseUid ? R.string.yes : R.string.no);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (cashlessEnabled) {
            CashlessTagDao cashlessTagDao = new CashlessTagDao(getActivity());
            SharedPreferences preferences = getActivity().getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

            // Falls back to 0 when no location group id is stored, and the count query then runs
            // with 0.
            long locationGroupId = preferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0L);
            long cashlessTagCount = cashlessTagDao.getCashlessTagCountByLocationGroupId(locationGroupId);

            cashlessTagCountView.setText(String.valueOf(cashlessTagCount));

            // Registered on every resume and removed in onPause under the same flag; unregistering
            // a receiver that was never registered would throw IllegalArgumentException.
            getActivity().registerReceiver(cashlessTagCountListener, new IntentFilter(Constants.BROADCAST_CASHLESS_TAG_COUNT_CHANGED));
        }
    }

    @Override
    public void onPause() {
        if (cashlessEnabled) {
            getActivity().unregisterReceiver(cashlessTagCountListener);
        }

        super.onPause();
    }

    /**
     * Created with the fragment, so it exists before onResume first registers it.
     */
    private BroadcastReceiver cashlessTagCountListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra shows a count of 0.
            long tagCount = intent.getLongExtra(Constants.EXTRA_CASHLESS_TAGS_COUNT, 0L);
            cashlessTagCountView.setText(String.valueOf(tagCount));
            cashlessTagCountView.setVisibility(View.VISIBLE);
        }
    };
}
