/*
 * Reads a cashless tag either from a UHF RFID broadcast or through NFC foreground dispatch, and
 * lists what the local database holds for it. Both read paths pass a UID into findCashlessTagInfo.
 * That method normalizes the UID, looks up the tag within the stored location group, and refills
 * the list shown by the adapter. Readers and the RFID receiver start in onResume and stop in
 * onPause, after the base class has done its own setup and cleanup.
 */
package com.garbevia.bestring.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.CahlessTagDetailsAdapter;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.utils.BrandingUtils;
import com.garbevia.bestring.utils.ByteUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.tools.devices.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide a utility interface for looking up a tag by UID.
 */
public class CashlessTagLookupActivity extends BaseActivity {

    private final static String TAG = CashlessTagLookupActivity.class.getName();

    @BindView(R.id.left_branding)
    ImageView imgLeftBranding;

    @BindView(R.id.right_branding)
    ImageView imgRightBranding;

    @BindView(R.id.message)
    TextView messageView;

    @BindView(R.id.cashless_details)
    ListView detailsListView;

    /**
     * details is the same list instance the adapter was built with, so it is cleared and refilled
     * in place. Assigning a new list would leave the adapter showing the old one.
     */
    private CahlessTagDetailsAdapter adapter;
    private List<Object> details;

    /**
     * Null on devices without NFC, so every use checks it first.
     */
    private NfcAdapter mNfcAdapter;

    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String uid =  intent.getStringExtra("com.garbevia.tools.device.EXTRA_UID");
            // UIDs of four characters or fewer, such as "1A2B", get the bad-read dialog instead of
            // a lookup.
            if (uid != null && uid.length() > 4){
               findCashlessTagInfo(uid);
            }
            else {
                DialogHelper.showOKAlert(CashlessTagLookupActivity.this, R.string.dlg_msg_bad_tag_read, R.string.dlg_title_bad_tag_read);
            }
        }
    };

    @Override
    protected void buildScreen() {
        // Must come first, because the bound view fields are null until this call.
        ButterKnife.bind(this);

        // Setup for NFC reads
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Set branding images
        int branding = BrandingUtils.getLeftBrandingImage(this);
        // A value of 0 or less means no branding image is configured, and the image view is left
        // unchanged.
        if (branding > 0) {
            imgLeftBranding.setImageResource(branding);
        }
        branding = BrandingUtils.getRightBrandingImage(this);
        if (branding > 0) {
            imgRightBranding.setImageResource(branding);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            // The subtitle is set only when a Location with this id is found. The id is 0 when
            // none is stored.
            long locationId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);

            actionBar.setTitle(R.string.title_cashless_tag_lookup);
            LocationDao locationDao = new LocationDao(this);
            Location search = new Location();
            search.setId(locationId);
            Location location = locationDao.findOneByExample(search);
            if (location != null) {
                actionBar.setSubtitle(location.getName());
            }
        }

        details = new ArrayList<>();

        adapter = new CahlessTagDetailsAdapter(this, R.layout.item_cashless_tag_lookup, details);
        detailsListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after super.onResume, which has already started the services and the base
        // receivers.
        FCSDeviceManager.refresh(false);

        if (mNfcAdapter != null) {
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
        }
        FCSDeviceManager.startUHFReader();

        ContextCompat.registerReceiver(this, rfidReceiver,
                new IntentFilter("com.garbevia.tools.device.RFID_TAG_READ"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // super.onPause runs first and removes the base receivers. The rfidReceiver unregister
        // below must stay paired with its registration in onResume.
        super.onPause();

        if (mNfcAdapter != null) {
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
        }

        unregisterReceiver(rfidReceiver);

        FCSDeviceManager.stopUHFReader();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Do not handle the new intent if the activity is finishing
        if (!isFinishing()) {
            // While foreground dispatch is active, NFC tag intents reach this running activity
            // here instead of starting a new one.
            findCashlessTagInfo(DeviceNFCReader.handleIntent(intent));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item from the back-only menu behaves like the system back button.
        if (item.getItemId() == R.id.action_back) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Searches by UID together with the stored location group id (0 if unset). The list is filled
     * in a fixed order: the tag, patron, open loop, patron-loaded funds, item tokens, then sponsor
     * funds, each only when present. Null or empty collections add nothing.
     */
    private void findCashlessTagInfo(String uid){
        // If the UID reverse preference is set, reverse it
        uid = reverseUid(uid);

        messageView.setText(uid);

        CashlessTagDao cashlessTagDao = new CashlessTagDao(this, FetchType.EAGER);

        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        long locationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        CashlessTag searchTag = new CashlessTag();
        searchTag.setUid(uid);
        searchTag.setLocationGroupId(locationGroupId);

        // Look up the tag by UID
        CashlessTag cashlessTag = cashlessTagDao.findOneByExample(searchTag);

        // Cleared even when the lookup fails, so an earlier tag's details never stay under a
        // not-found message.
        details.clear();
        if (cashlessTag != null) {
            messageView.setText(uid);
            details.add(cashlessTag);
            if (cashlessTag.getPatron() != null){
               details.add(cashlessTag.getPatron());
            }
            if (cashlessTag.getOpenLoop() != null){
                details.add(cashlessTag.getOpenLoop());
            }
            if (cashlessTag.getClosedLoop() != null) {
                if (cashlessTag.getClosedLoop().getPatronLoadedFunds() != null) {
                    details.add(cashlessTag.getClosedLoop().getPatronLoadedFunds());
                }
                if (cashlessTag.getClosedLoop().getItemTokens() != null && cashlessTag.getClosedLoop().getItemTokens().size() > 0) {
                    details.addAll(cashlessTag.getClosedLoop().getItemTokens());
                }
                if (cashlessTag.getClosedLoop().getSponsorLoadedFunds() != null
                        && cashlessTag.getClosedLoop().getSponsorLoadedFunds().size() > 0) {
                    details.addAll(cashlessTag.getClosedLoop().getSponsorLoadedFunds());
                }
            }
        } else {
            messageView.setText(getString(R.string.uid_not_found, uid));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Both paths upper-case the result, so "ab12cd" and "AB12CD" search the same. Byte reversal
     * happens only when the preference is set, and it is off by default.
     */
    private String reverseUid(String uid) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        if (preferences.getBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", false)) {
            return ByteUtils.reverseByteString(uid).toUpperCase();
        }

        return uid.toUpperCase();
    }

    /**
     * Return the layout resource ID.
     *
     * @return the layout resource ID
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_cashless_tag_lookup;
    }

    /**
     * Return the menu resource ID for the action bar menu.
     *
     * @return the menu resource ID
     */
    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }
}
