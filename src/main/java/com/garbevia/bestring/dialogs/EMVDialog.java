/*
 * Runs one card payment for the current shopping cart through a card reader and submits the
 * resulting order. On resume it checks server health, and startWalker then chooses swipe, chip/tap
 * or both from that result and the menu's credit settings. Reader events come back through the
 * listener methods: swipes go through validateTracks and chip or tap reads through
 * onRequestOnlineProcess, with an optional SignatureDialog step in between. Both paths build a
 * payment, and doOnlineVerification adds it to an order built from the cart; processOrder submits
 * that order. Outcomes go to the host activity, which must implement EMVDialogListener. The
 * callbacks coordinate through the shared fields inputType, currentMode, processingStarted and
 * internetAvailable.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.util.Base16;
import com.android.volley.Request;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.OrderSource;
import com.garbevia.bestring.enums.PANCaptureMethod;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.EMVData;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.ByteUtils;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.ServerHealthResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Registers itself as the reader's listener and as the signature dialog's listener, so reader and
 * signature callbacks all arrive on this instance.
 */
public class EMVDialog extends DialogFragment implements EmvSwipeReader.BestRingEMVListener, SignatureDialog.SignatureDialogListener {

    /**
     * Argument key for the template payment, whose amount, tip, surcharge, email and signature are
     * copied into each payment built from a card read.
     */
    protected static final String ARG_PAYMENT = "payment";

    /**
     * APPROVED_RESULT is sent to the reader after a successful order that is neither dip nor
     * swipe. DECLINED_RESULT is null and is passed to sendOnlineProcessResult whenever the reader
     * must be told that the online step did not succeed.
     */
    protected static final String
            APPROVED_RESULT = "8A023030",
            DECLINED_RESULT = null;

    /**
     * Argument key for the tip, which createOrderFromCart adds to the cart total without tip and
     * also stores on the order.
     */
    protected static final String ARG_TIP = "tip";

    /**
     * Shared dismissal handler for card error alerts. It restarts the reader so another card can
     * be presented without reopening this dialog.
     */
    protected DialogInterface.OnClickListener ccErrorDialogDismissListener = (dialog, which) -> startWalker();
    /**
     * The flow type is stored as its enum ordinal and decoded with FlowType.values() in onCreate,
     * so both depend on the declaration order of FlowType.
     */
    private static final String ARG_FLOW_TYPE = "flow_type";
    private static final String ARG_OTHER_PAYMENTS = "other_payments";

    private static final String TAG = EMVDialog.class.getName();

    /**
     * Host activity, set in onAttach by a cast. Any activity that shows this dialog must implement
     * EMVDialogListener, or onAttach throws a ClassCastException.
     */
    protected EMVDialogListener mListener;

    /**
     * Starts as the template payment from the arguments. validateTracks replaces it with the swipe
     * payment when a signature is needed, so that onSignatureEntered submits the right payment.
     */
    protected OrderPayment mPayment;

    protected BigDecimal mTip;

    /**
     * Set at the start of processOrder. While it is true, onError ignores reader errors so that
     * the order result controls the UI. It is reset only on the no-connection path that falls back
     * to swipe.
     */
    protected boolean processingStarted;

    private FlowType flowType;

    /**
     * Read only by createOrderFromCart, and only for STANDALONE orders. It stays null unless
     * setDiningPreference is called first.
     */
    private DiningPreference diningPreference;

    @BindView(R.id.display_text) TextView displayTextView;
    @BindView(R.id.btn_cancel) Button negativeButton;
    @BindView(R.id.image) ImageView imageView;
    @BindView(R.id.progress_bar) ProgressBar progressBar;

    /**
     * Set by startWalker to match the reader that was started. It selects the prompt text in
     * onWaitingForCard and for the PRESENT_CARD display request.
     */
    protected CurrentMode currentMode;

    /**
     * Which kinds of card entry the reader was started to accept.
     */
    protected enum CurrentMode {
        SWIPE_DIP_TAP,
        SWIPE,
        DIP_TAP
    }

    /**
     * How the current card was read. This decides what onSignatureEntered does, which order
     * sending type processOrder uses, and which result, if any, is sent back to the reader.
     */
    protected enum InputType {
        DIP,
        TAP,
        SWIPE
    }

    /**
     * Payments collected earlier in the same checkout. doOnlineVerification adds them to the order
     * before this dialog's payment. onCreate makes sure the field is never null.
     */
    private ArrayList<OrderPayment> otherPayments;

    /**
     * Builds the fragment with its arguments and marks it not cancelable. Back presses and outside
     * touches cannot close it, so closing goes through the cancel button, the result handlers or
     * the error alerts. A null otherPayments list is allowed and becomes an empty list in
     * onCreate.
     */
    public static EMVDialog newInstance(BigDecimal tip, OrderPayment payment, ArrayList<OrderPayment> otherPayments, FlowType flowType) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TIP, tip);
        args.putParcelable(ARG_PAYMENT, payment);
        args.putInt(ARG_FLOW_TYPE, flowType.ordinal());
        args.putParcelableArrayList(ARG_OTHER_PAYMENTS, otherPayments);

        EMVDialog fragment = new EMVDialog();
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * onWaitingForCard clears it before each new card. validateTracks sets SWIPE,
     * onRequestFinalConfirm sets DIP, and onRequestOnlineProcess sets TAP unless DIP is already
     * set.
     */
    protected InputType inputType;

    /**
     * Must be called before the order is created to have any effect, because only
     * createOrderFromCart reads the value.
     */
    public void setDiningPreference(DiningPreference diningPreference) {
        this.diningPreference = diningPreference;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
        mTip = (BigDecimal) getArguments().getSerializable(ARG_TIP);
        // Turns the stored ordinal back into the enum. An ordinal outside FlowType's range would
        // throw here.
        flowType = FlowType.values()[getArguments().getInt(ARG_FLOW_TYPE)];
        otherPayments = getArguments().getParcelableArrayList(ARG_OTHER_PAYMENTS);
        if (otherPayments == null) {
            otherPayments = new ArrayList<>();
        }
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflates with a null parent because the AlertDialog hosts the view. ButterKnife binds
        // the view fields that every reader callback writes to, so those fields exist only after
        // this runs.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_emv, null);
        ButterKnife.bind(this, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_title_use_emv)
                .setView(view);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (EMVDialogListener) activity;
    }

    /**
     * Set by the health check in onResume, and cleared when an order fails for lack of connection.
     * startWalker offers chip and tap only when it is true.
     */
    protected boolean internetAvailable;

    @Override
    public void onResume() {
        super.onResume();
        // afterOnPause is set in onPause and never cleared. After the first pause, resuming does
        // not repeat the health check: it re-attaches the listener and restarts the reader that
        // onPause stopped.
        if (!afterOnPause) {
            FCSDeviceManager.getEmvSwipeReader().setEMVListener(this);
            // Any status other than UP, or any request failure, leaves the dialog swipe-only.
            // Either way the reader starts only after the health request completes, not when the
            // dialog first appears.
            VolleyManager.executeOrderServerRequest(Request.Method.GET, Constants.API_PATH_UPLOAD_ORDER_HEALTH, ServerHealthResponse.class,
                    response -> {
                        internetAvailable = response.status == ServerStatus.UP;
                        startWalker();
                    },
                    error -> {
                        internetAvailable = false;
                        startWalker();
                    });
        } else {
            FCSDeviceManager.getEmvSwipeReader().setEMVListener(this);
            startWalker();
        }
    }

    /**
     * Tells onResume whether a health check was already done. onPause sets it, and nothing resets
     * it.
     */
    protected boolean afterOnPause;

    @Override
    public void onPause() {
        afterOnPause = true;
        FCSDeviceManager.stopEMVReader();
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
        EmvSwipeReader.getEmvSwipeController().cancelSetAmount();
        EmvSwipeReader.getEmvSwipeController().cancelCheckCard();
        super.onPause();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        if (flowType == FlowType.STANDALONE) {
            mListener.onEMVCancelled();
            dismiss();
        } else {
            AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(),
                    R.string.dlg_title_admin_code, getString(R.string.admin_code),
                    fragment -> {
                        mListener.onEMVCancelled();
                        dismiss();
                    }
            ).show(getFragmentManager(), "CancelEMVDialog");
        }
    }

    @Override
    public void onSignatureEntered(DialogFragment dialog, String signature) {
        mPayment.setSignature(signature);
        dialog.dismiss();
        if (inputType == InputType.SWIPE || inputType == InputType.TAP) {
            doOnlineVerification(mPayment);
        } else {
            EmvSwipeReader.getEmvSwipeController().sendFinalConfirmResult(true);
        }
    }

    @Override
    public void onSignatureCancelled(DialogFragment dialog) {
        FCSDeviceManager.stopEMVReader();
        EmvSwipeReader.getEmvSwipeController().sendFinalConfirmResult(false);
        dialog.dismiss();
        DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_remove_card, R.string.emv_remove_card,
                (alertDialog, which) -> {
                    mListener.onEMVCancelled();
                    dismiss();
                });
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        inputType = null;
        if (currentMode == CurrentMode.SWIPE_DIP_TAP) {
            displayTextView.setText(R.string.emv_swipe_insert_or_tap_card);
        } else if (currentMode == CurrentMode.DIP_TAP) {
            displayTextView.setText(R.string.emv_insert_or_tap_card);
        } else {
            displayTextView.setText(R.string.emv_swipe_card);
        }
        progressBar.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        // Magnetic-stripe data goes to track validation. A bad swipe stops the reader and shows an
        // error whose dismissal restarts it, and any other result restarts the reader.
        if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
            validateTracks(new EmvSwipeData(decodeData));
        } else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
            FCSDeviceManager.stopEMVReader();
            DialogHelper.showCreditCardErrorDialog(getActivity(), CreditCardValidationResult.BAD_SWIPE, ccErrorDialogDismissListener);
        } else {
            startWalker();
        }
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        // Nothing specific handled here
    }

    @Override
    public void onRequestSetAmount() {
        String amount = DisplayPriceFormatter.formatNoCurrency(mPayment.getAmount());
        Log.d("@@@@@@@@@@@@@@", "Amount: " + amount);

        if (EmvSwipeReader.getEmvSwipeController().setAmount(
                amount,
                "",
                "840",
                BBDeviceController.TransactionType.GOODS,
                new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.DOLLAR}
        )) {
            Log.i(TAG, "Set amount succeeded. Amount: " + amount);
        } else {
            Log.i(TAG, "Set amount failed. Amount: " + amount);
            displayTextView.setText(getString(R.string.error_unable_to_set_amount, amount));
        }
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        if (inputType != InputType.DIP) {
            inputType = InputType.TAP;
        }
        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        displayTextView.setText(R.string.dlg_msg_processing_order);
        // Decodes the TLV string into a map keyed by tag. The value the code uses as the
        // expiration date is looked up under both the lowercase and the uppercase spelling of its
        // tag.
        Hashtable<String, String> decodedData = BBDeviceController.decodeTlv(tlv);
        String expirationDate = decodedData.get("5f24");

        if (expirationDate == null) {
            expirationDate = decodedData.get("5F24");
        }

        if (expirationDate != null) {
            // A six-digit value is cut to its first four digits, for example "271231" becomes
            // "2712". A value of any other length is passed on unchanged.
            if (expirationDate.length() == 6) {
                expirationDate = expirationDate.substring(0, 4);
            }

            // Anything other than VALID leads to the else branch below, which declines the read on
            // the reader and shows the reason.
            CreditCardValidationResult validationResult = CreditCardUtils.isExpirationDateValid(expirationDate);

            if (validationResult == CreditCardValidationResult.VALID) {
                EMVData emvData = new EMVData();
                emvData.setOnlineMessageKsn(decodedData.get("onlineMessageKsn"));
                // The hex string under "encOnlineMessage" is decoded to bytes and re-encoded as
                // Base64 for the payment.
                emvData.setEncOnlineMessage(Base64.encodeToString(Base16.decode(decodedData.get("encOnlineMessage")), Base64.DEFAULT));

                String maskedPAN = decodedData.get("maskedPAN");
                // The masked PAN is kept only if it is longer than 10 characters. Without it the
                // payment has no PAN or card type, and a decline does not record the card in
                // processOrder. This also guarantees the substrings taken there are in range.
                if (maskedPAN != null && maskedPAN.length() > 10) {
                    emvData.setMaskedPAN(maskedPAN);
                    emvData.setType(CreditCardUtils.getCreditCardType(maskedPAN));
                }

                // The first two digits are the year and the next two the month. For "2712" that
                // gives year "27" and month "12".
                emvData.setExpirationMonth(expirationDate.substring(2, 4));
                emvData.setExpirationYear(expirationDate.substring(0, 2));
                String serviceCode = decodedData.get("82");
                // Only non-dip reads get a capture method. It is chosen from characters 2 to 4 of
                // the value under key "82": "3980" gives "80" and CONTACTLESS_CHIP, while "3900"
                // gives CONTACTLESS_SWIPE. A missing value, or one shorter than four characters,
                // leaves the method unset.
                if (inputType != InputType.DIP && serviceCode != null && serviceCode.length() >= 4) {
                    if (serviceCode.substring(2, 4).equals("80")) {
                        emvData.setPanCaptureMethod(PANCaptureMethod.CONTACTLESS_CHIP);
                    } else {
                        emvData.setPanCaptureMethod(PANCaptureMethod.CONTACTLESS_SWIPE);
                    }
                }
                // CREDIT_DIP is the tender type for both dipped and tapped cards. The amounts are
                // copied from the template payment so that the chip payment charges the same
                // totals.
                OrderPaymentEMV payment = new OrderPaymentEMV();
                payment.setType(TenderType.CREDIT_DIP);
                payment.setAmount(mPayment.getAmount());
                payment.setTip(mPayment.getTip());
                payment.setAmountBeforeTip(mPayment.getAmountBeforeTip());
                payment.setSurchargeAmount(mPayment.getSurchargeAmount());
                payment.setSurchargePercentage(mPayment.getSurchargePercentage());
                payment.setEmail(mPayment.getEmail());
                payment.setEmvData(emvData);
                // For a dip, this is the signature saved by onSignatureEntered before final
                // confirmation. Otherwise it is whatever the template payment already carried.
                payment.setSignature(mPayment.getSignature());
                doOnlineVerification(payment);
            } else {
                // On an invalid expiration date the reader is stopped and told the online step
                // failed, and the specific validation result is shown. Dismissing the alert
                // restarts the reader.
                FCSDeviceManager.stopEMVReader();
                EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(DECLINED_RESULT);
                DialogHelper.showCreditCardErrorDialog(getActivity(), validationResult, (dialog, which) -> startWalker());
            }
        } else {
            // A read with no expiration value at all is reported as BAD_READ, with the same stop,
            // decline and restart handling.
            FCSDeviceManager.stopEMVReader();
            EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(DECLINED_RESULT);
            DialogHelper.showCreditCardErrorDialog(getActivity(), CreditCardValidationResult.BAD_READ, (dialog, which) -> startWalker());
        }
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText, String message) {
        String text;
        switch (displayText) {
            case APPROVED: {
                text = getString(R.string.emv_approved);
                break;
            }
            case APPROVED_PLEASE_SIGN: {
                text = getString(R.string.emv_approved_please_sign);
                break;
            }
            case CALL_YOUR_BANK: {
                text = getString(R.string.emv_call_your_bank);
                break;
            }
            case CARD_INSERTED: {
                text = getString(R.string.emv_card_inserted);
                break;
            }
            case CARD_REMOVED: {
                text = getString(R.string.emv_card_removed);
                break;
            }
            case DECLINED: {
                text = getString(R.string.emv_decline);
                break;
            }
            case ENTER_AMOUNT: {
                text = getString(R.string.emv_enter_amount);
                break;
            }
            case ENTER_PIN: {
                text = getString(R.string.emv_enter_pin);
                break;
            }
            case INCORRECT_PIN: {
                text = getString(R.string.emv_incorrect_pin);
                break;
            }
            case INSERT_CARD: {
                text = getString(R.string.msg_emv_use_card);
                break;
            }
            case NOT_ACCEPTED: {
                text = getString(R.string.emv_not_accepted);
                break;
            }
            case PIN_OK: {
                text = getString(R.string.emv_pin_ok);
                break;
            }
            case PLEASE_WAIT: {
                text = getString(R.string.emv_wait);
                break;
            }
            case REMOVE_CARD: {
                text = getString(R.string.emv_remove_card);
                break;
            }
            case USE_MAG_STRIPE: {
                text = getString(R.string.emv_use_mag_stripe);
                break;
            }
            case TRY_AGAIN: {
                text = getString(R.string.emv_try_again);
                break;
            }
            case REFER_TO_YOUR_PAYMENT_DEVICE: {
                text = getString(R.string.emv_refer_payment_device);
                break;
            }
            case TRANSACTION_TERMINATED: {
                text = getString(R.string.emv_transaction_terminated);
                break;
            }
            case PROCESSING: {
                text = getString(R.string.emv_processing);
                break;
            }
            case LAST_PIN_TRY: {
                text = getString(R.string.emv_last_pin_try);
                break;
            }
            case SELECT_ACCOUNT: {
                text = getString(R.string.emv_select_account);
                break;
            }
            case AUTHORISING: {
                text = getString(R.string.emv_authorising);
                break;
            }
            case INSERT_OR_SWIPE_CARD: {
                text = getString(R.string.emv_insert_or_swipe_card);
                break;
            }
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD: {
                // This prompt also opens an alert whose dismissal restarts the reader, while the
                // on-screen text is cleared.
                DialogHelper.showOKAlert(getActivity(),
                        R.string.emv_insert_swipe_or_try_another_card,
                        R.string.dlg_title_card_error,
                        ccErrorDialogDismissListener);
                text = "";
                break;
            }
            case MULTIPLE_CARDS_DETECTED: {
                text = getString(R.string.emv_multiple_cards_detected);
                break;
            }
            case TIMEOUT: {
                text = getString(R.string.emv_emv_timeout);
                break;
            }
            case APPLICATION_EXPIRED: {
                text = getString(R.string.emv_application_expired);
                break;
            }
            case FINAL_CONFIRM: {
                text = getString(R.string.emv_final_confirm);
                break;
            }
            case SHOW_THANK_YOU: {
                text = getString(R.string.emv_show_thank_you);
                break;
            }
            case NOT_ICC_CARD: {
                text = getString(R.string.emv_not_icc_card);
                break;
            }
            case PIN_TRY_LIMIT_EXCEEDED: {
                text = getString(R.string.emv_pin_try_limit_exceeded);
                break;
            }
            case PRESENT_CARD: {
                // Uses the same mode-based prompt as onWaitingForCard, so the wording matches the
                // kinds of card entry that were started.
                if (currentMode == CurrentMode.SWIPE_DIP_TAP) {
                    text = getString(R.string.emv_swipe_insert_or_tap_card);
                } else if (currentMode == CurrentMode.DIP_TAP) {
                    text = getString(R.string.emv_insert_or_tap_card);
                } else {
                    text = getString(R.string.emv_swipe_card);
                }

                break;
            }
            case PRESENT_CARD_AGAIN: {
                text = getString(R.string.emv_tap_card_again);
                break;
            }
            default: {
                text = "";
                break;
            }
        }
        displayTextView.setText(text);
    }

    @Override
    public void onRequestClearDisplay() {
        displayTextView.setText("");
    }

    @Override
    public void onRequestFinalConfirm() {
        inputType = InputType.DIP;
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        LocationGroup lookup = new LocationGroup();
        // The location group id is read from shared preferences and defaults to 0 when none is
        // stored. If no group is found, signatures stay enabled.
        lookup.setId(sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0));
        LocationGroup locationGroup = new LocationGroupDao(getActivity()).findOneByExample(lookup);
        boolean disableSig = locationGroup != null && locationGroup.isForceDisableSignature();

        if (disableSig) {
            // Confirms on the reader right away when the location forces signatures off. Otherwise
            // the answer waits for onSignatureEntered or onSignatureCancelled.
            EmvSwipeReader.getEmvSwipeController().sendFinalConfirmResult(true);
        } else {
            SignatureDialog signatureDialog = SignatureDialog.newInstance(mPayment.getAmount());
            signatureDialog.setSignatureDialogListener(this);
            signatureDialog.show(getFragmentManager(), "SignatureDialog");
        }
    }

    @Override
    public void onError(BBDeviceController.Error error, String errorMessage) {
        if (!processingStarted) {
            FCSDeviceManager.stopEMVReader();
            FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
            // A busy reader also gets its pending amount request and card check cancelled, on top
            // of the stop that every handled error gets.
            if (error == BBDeviceController.Error.DEVICE_BUSY) {
                Log.i(TAG, "Calling cancelSetAmount()");
                EmvSwipeReader.getEmvSwipeController().cancelSetAmount();
                Log.i(TAG, "Calling cancelCheckCard()");
                EmvSwipeReader.getEmvSwipeController().cancelCheckCard();
            }
            switch (error) {
                case BLUETOOTH_PERMISSION_DENIED:
                    errorMessage = getString(R.string.bluetooth_permission_denied);
                    break;
                case CASHBACK_NOT_SUPPORTED:
                    errorMessage = getString(R.string.cashback_not_supported);
                    break;
                case CHANNEL_BUFFER_FULL:
                    errorMessage = getString(R.string.channel_buffer_full);
                    break;
                case CMD_NOT_AVAILABLE:
                    errorMessage = getString(R.string.command_not_available);
                    break;
                case COMM_LINK_UNINITIALIZED:
                    errorMessage = getString(R.string.comm_link_uninitialized);
                    break;
                case DEVICE_BUSY:
                    errorMessage = getString(R.string.device_busy);
                    break;
                case FAIL_TO_START_AUDIO:
                    errorMessage = getString(R.string.fail_to_start_audio);
                    break;
                case FAIL_TO_START_BT:
                    errorMessage = getString(R.string.fail_to_start_bluetooth);
                    break;
                case FAIL_TO_START_SERIAL:
                    errorMessage = getString(R.string.fail_to_start_serial);
                    break;
                case HARDWARE_NOT_SUPPORTED:
                    // HARDWARE_NOT_SUPPORTED gets an empty message. Error values not listed keep
                    // the message text supplied by the reader.
                    errorMessage = "";
                    break;
                case INPUT_INVALID:
                    errorMessage = getString(R.string.input_invalid);
                    break;
                case INPUT_INVALID_FORMAT:
                    errorMessage = getString(R.string.invalid_format);
                    break;
                case INPUT_OUT_OF_RANGE:
                    errorMessage = getString(R.string.out_of_range);
                    break;
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    errorMessage = getString(R.string.invalid_function);
                    break;
                case COMM_ERROR:
                    errorMessage = getString(R.string.device_no_response);
                    break;
                case UNKNOWN:
                    errorMessage = getString(R.string.unknown_error);
                    break;
                case USB_DEVICE_NOT_FOUND:
                    errorMessage = getString(R.string.usb_device_not_found);
                    break;
                case USB_DEVICE_PERMISSION_DENIED:
                    errorMessage = getString(R.string.usb_device_permission_denied);
                    break;
                case USB_NOT_SUPPORTED:
                    errorMessage = getString(R.string.usb_not_supported);
                    break;
                case VOLUME_WARNING_NOT_ACCEPTED:
                    errorMessage = getString(R.string.volume_warning_not_accepted);
                    break;
            }

            // Retry clears any saved signature, re-attaches the listener and starts the reader in
            // its full mode, whatever currentMode was. Cancel only closes the alert, so this
            // dialog stays open with the reader stopped and no listener attached.
            DialogHelper.showRetryCancelAlert(getActivity(),
                    getString(R.string.error_from_walker, errorMessage),
                    R.string.dialog_error_title,
                    (dialog, which) -> {
                        mPayment.setSignature(null);
                        FCSDeviceManager.getEmvSwipeReader().setEMVListener(this);
                        FCSDeviceManager.startEmvReader();
                    }, (dialog, which) -> dialog.dismiss());
        }
    }

    protected void startWalker() {
        // With internet, swipe enabled and chip enabled locally, it starts the swipe/dip/tap
        // reader. With internet and only chip, it starts dip/tap. With internet and no chip, it
        // starts swipe. Offline, swipe starts only if swipe is enabled; otherwise no reader starts
        // and a message says no card payment is available.
        displayTextView.setText(R.string.dlg_msg_starting_credit_card_reader);
        if (internetAvailable) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_walker_dip));
            imageView.setVisibility(View.VISIBLE);
            if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled() &&
                    ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getChip().isLocallyEnabled(getActivity())) {
                currentMode = CurrentMode.SWIPE_DIP_TAP;
                FCSDeviceManager.startEmvReader();
            } else if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getChip().isLocallyEnabled(getActivity())) {
                currentMode = CurrentMode.DIP_TAP;
                FCSDeviceManager.startEmvDipTapReader();
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_walker_swipe));
                imageView.setVisibility(View.VISIBLE);
                currentMode = CurrentMode.SWIPE;
                FCSDeviceManager.startEmvSwipeReader();
            }
        } else if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled()) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_walker_swipe));
            imageView.setVisibility(View.VISIBLE);
            currentMode = CurrentMode.SWIPE;
            FCSDeviceManager.startEmvSwipeReader();
        } else {
            displayTextView.setText(R.string.dlg_msg_no_cc_payment_available);
            imageView.setVisibility(View.INVISIBLE);
        }
        // The cancel button is re-enabled here because processOrder disables it while an order is
        // in flight.
        progressBar.setVisibility(View.INVISIBLE);
        displayTextView.setVisibility(View.VISIBLE);
        negativeButton.setEnabled(true);
    }

    /**
     * Handles a swipe. After the track data validates, the card is looked up among saved cards for
     * this location group. A card saved as DECLINED is rejected without being submitted. In
     * SPLIT_PAYMENT the data and any saved email go back to the host and the dialog closes without
     * charging anything.
     */
    protected void validateTracks(EmvSwipeData decodeData) {
        CreditCardValidationResult validationResult = CreditCardUtils.validateWalkerC2XData(decodeData);
        if (validationResult == CreditCardValidationResult.VALID) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
            CreditCard creditCard = CreditCardUtils.findCreditCard(
                    getActivity(), sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0), decodeData
            );
            if (creditCard != null && creditCard.getStatus() == CreditCardStatus.DECLINED) {
                DialogHelper.showCreditCardErrorDialog(getActivity(), CreditCardValidationResult.DECLINED,
                        ccErrorDialogDismissListener);
            } else if (flowType == FlowType.SPLIT_PAYMENT) {
                mListener.onCreditCardSwiped(decodeData, creditCard != null ? creditCard.getEmail() : null);
                dismiss();
            } else {
                // Setting SWIPE here makes processOrder use the local sending type and send no
                // result back to the reader.
                inputType = InputType.SWIPE;
                OrderPaymentAnywhereCommerce payment = new OrderPaymentAnywhereCommerce();
                payment.setType(TenderType.CREDIT_SWIPE);
                payment.setAmount(mPayment.getAmount());
                payment.setTip(mPayment.getTip());
                payment.setAmountBeforeTip(mPayment.getAmountBeforeTip());
                payment.setSurchargeAmount(mPayment.getSurchargeAmount());
                payment.setSurchargePercentage(mPayment.getSurchargePercentage());
                payment.setEmail(mPayment.getEmail());
                payment.setEmvSwipeData(decodeData);

                LocationGroup lookup = new LocationGroup();
                lookup.setId(sharedPreferences.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0));
                LocationGroup locationGroup = new LocationGroupDao(getActivity()).findOneByExample(lookup);
                boolean disableSig = locationGroup != null && locationGroup.isForceDisableSignature();

                // A signature is requested unless the location forces signatures off or swipe
                // signatures are disabled in the menu. mPayment is replaced first so that
                // onSignatureEntered submits this swipe payment.
                if (!disableSig &&
                        ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isSignatureEnabled()) {
                    mPayment = payment;
                    SignatureDialog signatureDialog = SignatureDialog.newInstance(payment.getAmount());
                    signatureDialog.setSignatureDialogListener(this);
                    signatureDialog.show(getFragmentManager(), "SignatureDialog");
                } else {
                    doOnlineVerification(payment);
                }
            }
        } else {
            // On invalid track data the validation result is shown, and dismissing it restarts the
            // reader.
            DialogHelper.showCreditCardErrorDialog(getActivity(), validationResult, ccErrorDialogDismissListener);
        }
    }

    /**
     * Locks the UI for processing by setting processingStarted and disabling cancel. The surcharge
     * total is adjusted before sending. Swipes use the locally configured sending type, while chip
     * and tap orders are always sent in real time because the reader waits for the online result.
     */
    protected void processOrder(final Order order) {
        processingStarted = true;
        displayTextView.setText(R.string.dlg_msg_processing_order);
        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        negativeButton.setEnabled(false);

        CreditCardUtils.adjustSurchargeTotal(order);

        OrderManager orderManager = new OrderManager(getActivity());

        OrderSendingType sendingType;

        if (inputType == InputType.SWIPE) {
            sendingType = ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity());
        } else {
            sendingType = OrderSendingType.REAL_TIME;
        }

        // Results are observed on the main thread because both handlers update views and show
        // dialogs.
        orderManager.processOrder(getActivity(), order, sendingType).observeOn(AndroidSchedulers.mainThread()).subscribe(
                result -> {
                    // Both processed and batched orders count as success. The listener is detached
                    // before the reader is stopped so no further reader callbacks reach this
                    // dialog.
                    if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED ||
                            result.getType() == ProcessOrderResultType.RESPONSE_ORDER_BATCHED) {
                        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);

                        FCSDeviceManager.stopEMVReader();

                        // A paid tab is deleted from local storage along with its successful
                        // order.
                        if (order.isTab()) {
                            new TabDao(getActivity()).delete(ShoppingCart.getInstance().getTab());
                        }

                        String emvData = null;

                        // For a dip, the server's Base64 message is converted to a hex string and
                        // returned to the reader. If the message is missing or cannot be decoded,
                        // null is sent instead.
                        if (inputType == InputType.DIP) {
                            if (result.getMessage() != null) {
                                try {
                                    byte[] bytes = Base64.decode(result.getMessage(), Base64.DEFAULT);
                                    emvData = ByteUtils.byteArrayToHexString(bytes, bytes.length);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Failed to decode the emv data from the response", ex);
                                }
                            }

                            EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(emvData);
                        } else if (inputType != InputType.SWIPE) {
                            EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(APPROVED_RESULT);
                        }

                        // The dialog is dismissed before the host is told the order was approved.
                        dismiss();
                        mListener.onEMVOrderApproved(order);
                    } else {
                        // For a non-swipe read the reader is stopped and told the online step
                        // failed, whatever the failure type.
                        if (inputType != InputType.SWIPE) {
                            FCSDeviceManager.stopEMVReader();
                            EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(DECLINED_RESULT);
                        }
                        // Every chip payment with a masked PAN, and every swipe payment, in the
                        // order (including earlier split payments) is saved as a DECLINED card for
                        // this location group. validateTracks then rejects the same swiped card.
                        // For example, "123456XXXXXX7890" is stored as first six "123456" and last
                        // four "7890".
                        if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                            CreditCardDao dao = new CreditCardDao(getActivity());
                            for (OrderPayment orderPayment : order.getPayments()) {
                                // A chip read without a usable masked PAN has no card to
                                // record.
                                if (orderPayment instanceof OrderPaymentEMV
                                        && ((OrderPaymentEMV) orderPayment).getEmvData().getMaskedPAN() != null) {
                                    OrderPaymentEMV emvPayment = (OrderPaymentEMV) orderPayment;
                                    CreditCard cc = new CreditCard();
                                    String maskedPAN = emvPayment.getEmvData().getMaskedPAN();
                                    cc.setFirstSix(maskedPAN.substring(0, 6));
                                    cc.setLastFour(maskedPAN.substring(maskedPAN.length() - 4));
                                    cc.setExpiryMonth(emvPayment.getEmvData().getExpirationMonth());
                                    cc.setExpiryYear(emvPayment.getEmvData().getExpirationYear());
                                    cc.setEmail(orderPayment.getEmail());
                                    cc.setLocationGroupId(getActivity()
                                            .getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE)
                                            .getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0));
                                    cc.setStatus(CreditCardStatus.DECLINED);
                                    dao.save(cc);
                                } else if (orderPayment instanceof OrderPaymentAnywhereCommerce) {
                                    OrderPaymentAnywhereCommerce emvPayment = (OrderPaymentAnywhereCommerce) orderPayment;
                                    CreditCard cc = new CreditCard();
                                    String maskedPAN = emvPayment.getEmvSwipeData().getMaskedPAN();
                                    cc.setFirstSix(maskedPAN.substring(0, 6));
                                    cc.setLastFour(maskedPAN.substring(maskedPAN.length() - 4));
                                    cc.setExpiryMonth(emvPayment.getEmvSwipeData().getExpiryMonth());
                                    cc.setExpiryYear(emvPayment.getEmvSwipeData().getExpiryYear());
                                    cc.setEmail(orderPayment.getEmail());
                                    cc.setLocationGroupId(getActivity()
                                            .getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE)
                                            .getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0));
                                    cc.setStatus(CreditCardStatus.DECLINED);
                                    dao.save(cc);
                                }
                            }
                            DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_card_declined,
                                    R.string.dlg_title_card_declined, (dialog, which) -> {
                                dismiss();
                                mListener.onEMVCancelled();
                            });
                        } else if (result.getType() == ProcessOrderResultType.RESPONSE_NO_INTERNET ||
                                result.getType() == ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT ||
                                result.getType() == ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED) {
                            String msg;
                            boolean abort = true;

                            // With swipe enabled and orders sent in BATCH or AUTO mode, the retry
                            // path can accept a swipe offline. Otherwise the payment is aborted.
                            if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled() &&
                                    (ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity()) == OrderSendingType.BATCH ||
                                            ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity()) == OrderSendingType.AUTO)) {
                                msg = getString(R.string.dlg_msg_no_connection_for_emv_swipe);
                                abort = false;
                            } else {
                                msg = getString(R.string.dlg_msg_no_connection_for_emv);
                            }

                            final boolean finalAbort = abort;

                            DialogHelper.showOKAlert(getActivity(), msg,
                                    R.string.title_error_no_connection, (dialog, which) -> {
                                if (finalAbort) {
                                    dismiss();
                                    mListener.onEMVCancelled();
                                } else {
                                    // Clears processingStarted so reader errors are handled again,
                                    // and clears internetAvailable so startWalker restarts the
                                    // reader in swipe-only mode.
                                    processingStarted = false;
                                    internetAvailable = false;
                                    startWalker();
                                }
                            });
                        } else {
                            // Any other result type is reported as a generic failure that closes
                            // the dialog.
                            orderNotProcessed();
                        }
                    }
                },
                error -> {
                    // A failure of the processing stream itself stops the reader and is reported
                    // the same way as an unprocessed order.
                    Log.wtf(TAG, "Order not processed", error);
                    FCSDeviceManager.stopEMVReader();
                    orderNotProcessed();
                });
    }

    /**
     * For a dip, the message also asks for the card to be removed. In either case, acknowledging
     * it closes the dialog and reports a cancellation.
     */
    protected void orderNotProcessed() {
        DialogHelper.showOKAlert(getActivity(),
                inputType == InputType.DIP ? R.string.dlg_msg_order_not_processed_remove : R.string.dlg_msg_order_not_processed,
                R.string.dlg_title_order_not_processed, (dialog, which) -> {
            dismiss();
            mListener.onEMVCancelled();
        });
    }

    /**
     * The grand total is the cart total without tip plus mTip, so mTip must not be null. For
     * example, 20.00 plus a 3.00 tip gives 23.00. Only STANDALONE orders get the dining preference
     * and the STANDALONE source; the others are NORMAL.
     */
    protected Order createOrderFromCart() throws DataIntegrityException {
        Order order = ShoppingCart.getInstance().generateOrder(getActivity().getApplicationContext());
        order.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(mTip));
        if (flowType == FlowType.STANDALONE) {
            order.setSource(OrderSource.STANDALONE);
            order.setDiningPreference(diningPreference);
        } else {
            order.setSource(OrderSource.NORMAL);
        }
        order.setTip(mTip);
        return order;
    }

    /**
     * A new order is built from the cart on every call. The earlier split payments are appended
     * first and this payment last. If the cart data is inconsistent, an error is shown and
     * processOrder is not called, so processingStarted stays false.
     */
    protected void doOnlineVerification(OrderPayment payment) {
        try {
            Order order = createOrderFromCart();
            order.getPayments().addAll(otherPayments);
            order.getPayments().add(payment);
            processOrder(order);
        } catch (DataIntegrityException ex) {
            DialogHelper.showDataIntegrityErrorDialog(getActivity());
        }
    }

    /**
     * STANDALONE lets cancel skip the admin code and tags the order's source. SPLIT_PAYMENT
     * returns swiped data to the host instead of charging it. NORMAL charges the card through the
     * full order path.
     */
    public enum FlowType {
        NORMAL,
        SPLIT_PAYMENT,
        STANDALONE
    }

    /**
     * onCreditCardSwiped is called only in the SPLIT_PAYMENT flow. onEMVCancelled covers
     * cancellation, declines and failures. onEMVOrderApproved is called after a successful order,
     * once the dialog has been dismissed.
     */
    public interface EMVDialogListener {
        void onCreditCardSwiped(EmvSwipeData data, String email);

        void onEMVCancelled();

        void onEMVOrderApproved(Order order);
    }
}
