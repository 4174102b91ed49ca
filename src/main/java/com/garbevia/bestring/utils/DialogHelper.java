/*
 * Builds every dialog fresh through static calls and keeps no state between calls. The alert
 * overloads resolve message ids to text and pass the text to showAlertDialog, which applies the
 * shared theme and adds the title or negative button only for nonzero ids. The error helpers first
 * map a Volley error, a card validation result or a printing job type to a string resource, then
 * hand it to an OK or Retry-Cancel overload. Progress dialogs share one private step that enlarges
 * the whole message with a span.
 */
package com.garbevia.bestring.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;

/**
 * Builds and shows the app's common dialogs: progress dialogs, OK / OK-Cancel / Retry-Cancel
 * alerts and the error alerts for network, data, card and printer failures. A title id of 0 means
 * no title. The alerts are not cancelable, so one of their buttons always closes them.
 */
public class DialogHelper {

    /**
     * Progress dialog messages are shown a little larger than the default text.
     */
    private static final float DIALOG_MESSAGE_SCALE = 1.3f;

    /**
     * Creates an indeterminate, non-cancelable progress dialog without showing it.
     *
     * @param context a context to use
     * @param message the message to show
     * @return the progress dialog
     */
    public static ProgressDialog getProgressDialog(Context context, String message) {
        // The caller owns the returned dialog and must call dismiss() on it, because the next
        // lines leave the user no way to close it.
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Goes through the same private styling step as getSpannableForDialog(Context, int), so a
        // message swapped in later keeps the same size.
        progressDialog.setMessage(getSpannableForDialog(message));
        // Indeterminate mode shows only a spinner, so no progress value ever needs updating.
        progressDialog.setIndeterminate(true);
        // Blocks the back button.
        progressDialog.setCancelable(false);
        // Blocks taps outside the dialog as well; with only setCancelable(false), an outside touch
        // could still close it.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * Creates and shows an indeterminate, non-cancelable progress dialog.
     *
     * @param context a context to use
     * @param message the message to show
     * @return the progress dialog, already showing
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        // Reuses the builder above so both entry points produce the same configuration.
        ProgressDialog progressDialog = getProgressDialog(context, message);
        // Showing needs a context that can host a window, such as an Activity.
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Returns the string with the given id styled as a progress dialog message, for
     * ProgressDialog#setMessage when a running dialog moves to its next step.
     *
     * @param context  a context to use
     * @param stringId the string resource id
     * @return the styled message
     */
    public static CharSequence getSpannableForDialog(Context context, int stringId) {
        // Resolves the id here so callers can pass a resource id straight to setMessage; an
        // unknown id makes getString throw Resources.NotFoundException.
        return getSpannableForDialog(context.getString(stringId));
    }

    /**
     * Shared by both progress paths, so the message size is defined in one place.
     */
    private static CharSequence getSpannableForDialog(String message) {
        SpannableString spannable = new SpannableString(message);
        // The span covers index 0 to length, so the whole text is scaled, e.g. 16sp text shows at
        // about 20.8sp. The inclusive flags also stretch it over text inserted at either end; an
        // empty message gets a zero-length span.
        spannable.setSpan(new RelativeSizeSpan(DIALOG_MESSAGE_SCALE), 0, spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    /**
     * The null listener means pressing OK only closes the alert.
     */
    public static void showOKAlert(Context context, int messageId, int titleId) {
        showOKAlert(context, context.getString(messageId), titleId, null);
    }

    /**
     * Same as the id variant, for text that is already built, such as a formatted error.
     */
    public static void showOKAlert(Context context, String message, int titleId) {
        showOKAlert(context, message, titleId, null);
    }

    /**
     * Resolves the message id, then defers to the String variant so all OK alerts share one path.
     */
    public static void showOKAlert(Context context, int messageId, int titleId,
                                   DialogInterface.OnClickListener okListener) {
        showOKAlert(context, context.getString(messageId), titleId, okListener);
    }

    /**
     * Shows an alert with a single OK button.
     *
     * @param context    a context to use
     * @param message    the message
     * @param titleId    the title string id, or 0 for none
     * @param okListener runs when OK is pressed; may be null
     */
    public static void showOKAlert(Context context, String message, int titleId,
                                   DialogInterface.OnClickListener okListener) {
        // A negativeTextId of 0 tells showAlertDialog to skip the negative button, leaving OK as
        // the only way out of the non-cancelable alert.
        showAlertDialog(context, message, titleId, okListener, android.R.string.ok, null, 0);
    }

    /**
     * Passes a null cancel listener, so Cancel only closes the alert.
     */
    public static void showOKCancelAlert(Context context, int messageId, int titleId,
                                         DialogInterface.OnClickListener okListener) {
        showOKCancelAlert(context, messageId, titleId, okListener, null);
    }

    /**
     * Shows an alert with OK and Cancel buttons.
     *
     * @param context        a context to use
     * @param messageId      the message string id
     * @param titleId        the title string id, or 0 for none
     * @param okListener     runs when OK is pressed; may be null
     * @param cancelListener runs when Cancel is pressed; may be null
     */
    public static void showOKCancelAlert(Context context, int messageId, int titleId,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        // Both button labels come from platform string ids, so they follow the system language.
        showAlertDialog(context, context.getString(messageId), titleId, okListener, android.R.string.ok,
                cancelListener, android.R.string.cancel);
    }

    /**
     * Shows an alert with Retry and Cancel buttons.
     */
    public static void showRetryCancelAlert(Context context, String message, int titleId,
                                            DialogInterface.OnClickListener retryListener,
                                            DialogInterface.OnClickListener cancelListener) {
        // Retry's label comes from the app's resources, while Cancel uses the platform string.
        showAlertDialog(context, message, titleId, retryListener, R.string.btn_dialog_retry,
                cancelListener, android.R.string.cancel);
    }

    /**
     * Shows an alert with a positive button and, when negativeTextId is not 0, a negative button.
     *
     * @param context          a context to use
     * @param message          the message
     * @param titleId          the title string id, or 0 for none
     * @param positiveListener runs when the positive button is pressed; may be null
     * @param positiveTextId   the positive button text
     * @param negativeListener runs when the negative button is pressed; may be null
     * @param negativeTextId   the negative button text, or 0 for no negative button
     */
    public static void showAlertDialog(Context context, String message, int titleId,
                                       DialogInterface.OnClickListener positiveListener, int positiveTextId,
                                       DialogInterface.OnClickListener negativeListener, int negativeTextId) {
        // Every alert goes through this builder, so R.style.AppDialogTheme gives all of them the
        // same look.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
        // The positive button is always added, so positiveTextId must be a valid string id;
        // setCancelable(false) means the back button cannot close the alert.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveTextId, positiveListener);

        // A title id of 0 is the no-title marker, since 0 is never a valid resource id.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        // The same 0 marker means OK-only alerts get no negative button.
        if (negativeTextId != 0) {
            builder.setNegativeButton(negativeTextId, negativeListener);
        }

        // show() both creates and shows the dialog; nothing is returned, so callers react only
        // through the button listeners.
        builder.show();
    }

    /**
     * Uses the generic error title.
     */
    public static void showVolleyError(Context context, VolleyError error) {
        showVolleyError(context, R.string.dialog_error_title, error);
    }

    /**
     * Shows an OK alert that explains a failed network request by its error type.
     *
     * @param context a context to use
     * @param titleId the title string id
     * @param error   the Volley error
     */
    public static void showVolleyError(Context context, int titleId, VolleyError error) {
        // Gets its text from the first instanceof branch that matches, so branch order decides the
        // text for subclasses.
        String message;

        // TimeoutError and NoConnectionError extend NetworkError, so they are tested first.
        if (error instanceof TimeoutError) {
            // Timeouts get their own text even though they are NetworkError subclasses.
            message = context.getString(R.string.dlg_msg_volley_timeout);
        } else if (error instanceof NoConnectionError) {
            // No connection is tested before NetworkError for the same reason.
            message = context.getString(R.string.dlg_msg_volley_no_connection);
        } else if (error instanceof NetworkError) {
            // Only network failures that are neither timeouts nor missing connections reach here.
            message = context.getString(R.string.dlg_msg_volley_network_error);
        } else if (error instanceof AuthFailureError) {
            // An authentication failure gets its own text.
            message = context.getString(R.string.dlg_msg_volley_auth_failure);
        } else if (error instanceof ServerError) {
            // networkResponse can be null, and 0 is then passed as the status; a 503 response, for
            // example, puts 503 into the formatted message.
            int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            message = context.getString(R.string.dlg_msg_volley_server_error, statusCode);
        } else if (error instanceof ParseError) {
            // A ParseError, such as the one GsonRequest returns for a body it cannot read.
            message = context.getString(R.string.dlg_msg_volley_parse_error);
        } else {
            // Catches any other subclass and also a null error; a null error or a missing message
            // becomes an empty argument, so the text never shows the word null.
            message = context.getString(R.string.dlg_msg_volley_unknown_error,
                    error != null && error.getMessage() != null ? error.getMessage() : "");
        }

        // No listener is attached, so OK just closes the alert.
        showOKAlert(context, message, titleId);
    }

    /**
     * Shows the alert for stored or selected data that is missing what an operation needs.
     */
    public static void showDataIntegrityErrorDialog(Context context) {
        // Title and message are both fixed, and no listener is attached.
        showOKAlert(context, R.string.dlg_msg_data_integrity_error, R.string.dlg_title_data_integrity_error);
    }

    /**
     * Shows an OK alert that explains why a card was not accepted.
     *
     * @param context    a context to use
     * @param result     the validation result
     * @param okListener runs when OK is pressed; may be null
     */
    public static void showCreditCardErrorDialog(Context context, CreditCardValidationResult result,
                                                 DialogInterface.OnClickListener okListener) {
        int messageId;

        // Switching on a null enum throws NullPointerException, so result must not be null.
        switch (result) {
            case BAD_SWIPE:
                messageId = R.string.cc_error_bad_swipe;
                break;
            case BAD_READ:
                messageId = R.string.cc_error_bad_read;
                break;
            case INVALID_CARD:
                messageId = R.string.cc_error_invalid_card;
                break;
            case EXPIRED:
                messageId = R.string.cc_error_expired;
                break;
            case UNKNOWN_TYPE:
                messageId = R.string.cc_error_unknown_type;
                break;
            case TEST_CARD:
                messageId = R.string.cc_error_test_card;
                break;
            case TEMPORAL_CARD:
                messageId = R.string.cc_error_temporal_card;
                break;
            case NON_BANK_CARD:
                messageId = R.string.cc_error_non_bank_card;
                break;
            case DECLINED:
                messageId = R.string.cc_error_declined;
                break;
            case MALFORMED_EXPIRATION_DATE:
                messageId = R.string.cc_error_malformed_expiration_date;
                break;
            case MALFORMED_NUMBER:
                messageId = R.string.cc_error_malformed_number;
                break;
            case MALFORMED_SERVICE_CODE:
                messageId = R.string.cc_error_malformed_service_code;
                break;
            case CLOSED_LOOP:
                messageId = R.string.cc_error_closed_loop;
                break;
            case ATM_CARD:
                messageId = R.string.cc_error_atm_card;
                break;
            case PIN_REQUIRED:
                messageId = R.string.cc_error_pin_required;
                break;
            case CASH_ONLY_CARD:
                messageId = R.string.cc_error_cash_only_card;
                break;
            // Any constant not listed above falls back to the generic card error text.
            default:
                messageId = R.string.cc_error_unknown;
                break;
        }

        // All card errors share one title; the listener lets the caller continue once OK closes
        // the alert.
        showOKAlert(context, messageId, R.string.dlg_title_credit_card_error, okListener);
    }

    /**
     * Shows a Retry/Cancel alert that explains why a printing job failed.
     *
     * @param context        a context to use
     * @param result         the printing job result
     * @param retryListener  runs when Retry is pressed
     * @param cancelListener runs when Cancel is pressed; may be null
     */
    public static void showPrinterErrorDialog(Context context, ProcessPrintingJobResult result,
                                              DialogInterface.OnClickListener retryListener,
                                              DialogInterface.OnClickListener cancelListener) {
        int messageId;

        // result and its type must both be non-null, since the switch dereferences them.
        switch (result.getType()) {
            case PORT_BUSY:
                messageId = R.string.printer_error_port_busy;
                break;
            case IO_ERROR:
                messageId = R.string.printer_error_io;
                break;
            case DECRYPT_ERROR:
                messageId = R.string.printer_error_decrypt;
                break;
            case OUT_OF_PAPER:
                messageId = R.string.printer_error_out_of_paper;
                break;
            case COVER_OPEN:
                messageId = R.string.printer_error_cover_open;
                break;
            case CONNECTION_TIMEOUT:
                messageId = R.string.printer_error_connection_timeout;
                break;
            case RASTER_IO_ERROR:
                messageId = R.string.printer_error_raster_io;
                break;
            case INIT_FAILED:
                messageId = R.string.printer_error_init_failed;
                break;
            case PRINTER_OFFLINE:
                messageId = R.string.printer_error_offline;
                break;
            case CUPS_TIMEOUT:
                messageId = R.string.printer_error_cups_timeout;
                break;
            // Any type not listed above falls back to the generic printer text.
            default:
                messageId = R.string.printer_error_unknown;
                break;
        }

        // The id is resolved here because showRetryCancelAlert takes a String; all printer errors
        // share one title.
        showRetryCancelAlert(context, context.getString(messageId), R.string.dlg_title_printer_error,
                retryListener, cancelListener);
    }
}
