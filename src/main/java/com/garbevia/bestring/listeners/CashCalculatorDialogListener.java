/*
 * Lets a cash calculator tell its host how a cash payment ended: counted with change, taken exact
 * through fast cash, or cancelled. The overloads differ only in the receipt choice, either a print
 * flag or an email address.
 */
package com.garbevia.bestring.listeners;

import android.app.Dialog;

import java.math.BigDecimal;

/**
 * Callbacks of the cash calculators (input and buttons). Each one gets the calculator's Dialog,
 * which the host dismisses itself.
 */
public interface CashCalculatorDialogListener {

    /**
     * Cash taken with the change due; sendReceipt tells whether a receipt should be printed.
     */
    void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, boolean sendReceipt);

    /**
     * Cash taken with the change due; the receipt goes to this email address.
     */
    void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, String emailReceipt);

    /**
     * The cancel path. It carries no amount and no receipt choice.
     */
    void onCashCalculatorNegativeClick(Dialog dialog);

    /**
     * Exact amount taken without counting the cash, no receipt address given.
     */
    void onFastCashClick(Dialog dialog);

    /**
     * Exact amount taken without counting the cash; the receipt goes to this email address.
     */
    void onFastCashClick(Dialog dialog, String emailReceipt);
}
