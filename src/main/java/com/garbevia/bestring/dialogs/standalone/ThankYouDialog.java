/*
 * Shows a thank-you dialog for a processed order that the user cannot cancel. On its first resume
 * it prints the order's receipt and its kitchen and bar tickets, and it dismisses itself five
 * seconds after the kitchen and bar step succeeds or is given up. printingSent guards the single
 * print in onResume. The printing callbacks call startCounter, whose timer onPause cancels and
 * onResume starts again. The dismissal reaches the host activity through ThankYouDialogListener,
 * which onAttach requires the activity to implement.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.DialogHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ThankYouDialog extends DialogFragment {
  private static final String ARG_PROCESSED_ORDER = "processed_order";

  private Order processedOrder;
  private CountDownTimer countDownTimer;
  /**
   * Set on the first onResume so that later resumes, such as after a pause, do not print the order
   * again.
   */
  private boolean printingSent;

  @BindView(R.id.title) TextView titleView;
  @BindView(R.id.progress_bar) ProgressBar progressBar;
  @BindView(R.id.progress_text) TextView progressTextView;

  private ThankYouDialogListener listener;

  public static ThankYouDialog newInstance(Order processedOrder) {
    ThankYouDialog dialogFragment = new ThankYouDialog();
    // The order goes in the arguments too, so a dialog the system recreates still has it.
    Bundle args = new Bundle();
    args.putParcelable(ARG_PROCESSED_ORDER, processedOrder);
    dialogFragment.setArguments(args);
    dialogFragment.processedOrder = processedOrder;
    // Back and outside taps cannot close it, so the dialog closes when the timer from startCounter
    // calls dismiss.
    dialogFragment.setCancelable(false);
    return dialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (processedOrder == null) {
      // The field is null when the system recreates the fragment through its no-argument
      // constructor, so the order is read back from the arguments that newInstance set.
      processedOrder = getArguments().getParcelable(ARG_PROCESSED_ORDER);
    }
    View view = getActivity().getLayoutInflater()
        .inflate(R.layout.dialog_standalone_thank_you, null);

    ButterKnife.bind(this, view);

    titleView.setText(
        getString(R.string.dlg_title_standalone_thank_you, processedOrder.getOrderNote()));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(view);

    return builder.create();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the host activity does not implement ThankYouDialogListener.
    listener = (ThankYouDialogListener) activity;
  }

  @Override
  public void onResume() {
    super.onResume();

    // A countdown that a pause cancelled starts again, so the dialog is never dismissed while
    // its screen is in the background.
    if (countDownTimer != null) {
      // start() runs the full 5000 ms again instead of continuing from where the pause stopped it.
      countDownTimer.start();
    }

    if (!printingSent) {
      printingSent = true;
      printReceipts(processedOrder);
      // The customer receipt does not hold back the countdown; only the kitchen and bar path calls
      // startCounter.
      printKitchenBarReceipts(processedOrder);
    }
  }

  @Override
  public void onPause() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    super.onPause();
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    super.onDismiss(dialogInterface);

    listener.onThankYouDialogDismissed();
  }

  protected void printReceipts(final Order order) {
    ReceiptPrinterManager.printReceipt(getActivity(), order,
        ShoppingCart.getInstance().getMenu().getReceiptOptions())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(printingJobResult -> {
          // A result other than success opens the printer error dialog. Its positive action calls
          // printReceipts again with the same order, so printing can be retried as often as
          // needed.
          if (printingJobResult.getType() != PrintingJobResult.SUCCESS) {
            DialogHelper.showPrinterErrorDialog(getActivity(), printingJobResult,
                (dialog, which) -> printReceipts(order), null);
          }
        }, e -> {
          // A thrown error is wrapped as an UNKNOWN result carrying the exception message, so the
          // same error dialog and retry apply.
          DialogHelper.showPrinterErrorDialog(getActivity(),
              new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()),
              (dialog, which) -> printReceipts(order), null);
        });
  }

  protected void printKitchenBarReceipts(Order order) {
    if (!ReceiptPrinterManager.isKitchenPrinterConfigured(getActivity()) &&
        !ReceiptPrinterManager.isBarPrinterConfigured(getActivity())) {
      // With neither a kitchen nor a bar printer configured there is nothing to wait for, so the
      // progress views are hidden and the countdown starts at once.
      progressBar.setVisibility(View.INVISIBLE);
      progressTextView.setVisibility(View.INVISIBLE);

      startCounter();
    } else {
      printKitchenBarReceipts(order, true, true, true);
    }
  }

  protected void printKitchenBarReceipts(final Order order, boolean printKitchen,
      boolean printBar, boolean firstTry) {
    progressTextView.setText(R.string.dlg_msg_sending_order_to_kitchen);
    // The print job subscribes on the AsyncTask thread pool, and its result is observed on the
    // main thread, where the views are changed.
    ReceiptPrinterManager.printKitchenAndBarItems(getActivity(), order, printKitchen, printBar,
        true)
        .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(printingJobResult -> {
          if (printingJobResult.getType() == PrintingJobResult.SUCCESS) {
            progressBar.setVisibility(View.INVISIBLE);
            progressTextView.setVisibility(View.INVISIBLE);

            startCounter();
          } else {
            // The retry sends again only what the result marks as failed. For example, if the
            // kitchen succeeded and the bar failed, the retry passes printKitchen false, printBar
            // true and firstTry false. On the first try the negative listener is null and its
            // label is 0, so only retry is offered. Later failures add a cancel that gives up and
            // starts the countdown.
            DialogHelper.showAlertDialog(getActivity(), getString(
                firstTry ? R.string.dlg_msg_first_error_sending_order_to_kitchen
                    : R.string.dlg_msg_next_error_sending_order_to_kitchen),
                R.string.dlg_title_error_sending_order_to_kitchen,
                (dialog, which) -> printKitchenBarReceipts(order,
                    printingJobResult.isPrintKitchenFailed(),
                    printingJobResult.isPrintBarFailed(), false),
                R.string.btn_retry,
                firstTry ? null : (dialog, which) -> {
                  progressBar.setVisibility(View.INVISIBLE);
                  progressTextView.setVisibility(View.INVISIBLE);

                  startCounter();
                },
                firstTry ? 0 : R.string.btn_cancel);
          }
        }, e -> {
          // A thrown error gives no result saying which printer failed, so the retry keeps the
          // same printer flags.
          DialogHelper.showAlertDialog(getActivity(), getString(
              firstTry ? R.string.dlg_msg_first_error_sending_order_to_kitchen
                  : R.string.dlg_msg_next_error_sending_order_to_kitchen),
              R.string.dlg_title_error_sending_order_to_kitchen,
              (dialog, which) -> printKitchenBarReceipts(order, printKitchen, printBar, false),
              R.string.btn_retry,
              firstTry ? null : (dialog, which) -> {
                progressBar.setVisibility(View.INVISIBLE);
                progressTextView.setVisibility(View.INVISIBLE);

                startCounter();
              },
              firstTry ? 0 : R.string.btn_cancel);
        });
  }

  /**
   * Dismisses the dialog after 5000 ms; the 1000 ms ticks do nothing. A pause cancels it and the
   * resume starts it again.
   */
  private void startCounter() {
    // Each call builds a new timer and replaces the field, and onPause and onResume then cancel
    // and restart that timer.
    countDownTimer = new CountDownTimer(5000L,
        1000) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        dismiss();
      }
    };

    countDownTimer.start();
  }

  public interface ThankYouDialogListener {
    void onThankYouDialogDismissed();
  }
}
