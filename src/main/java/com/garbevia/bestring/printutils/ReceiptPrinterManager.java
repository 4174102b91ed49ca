/*
 * Drives receipt, tab and cash-drawer jobs on a directly connected receipt printer, and sends
 * kitchen and bar tickets to network printers over IPP. The public entry points read printer
 * settings from one private SharedPreferences file and render a bitmap through ReceiptBitmapUtils.
 * They then pass it to the Star or Seiko helpers, chosen by the stored model index. Kitchen and
 * bar tickets take another path: items are split by printer type, rendered, rasterized for the
 * station's model, and POSTed as an IPP Print-Job through printToCUPS, getIppHeader and
 * sendRequest. Each job Observable turns failures inside it into one ProcessPrintingJobResult
 * followed by completion, instead of an error signal.
 */
package com.garbevia.bestring.printutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.garbevia.bestring.enums.PrinterType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.PrintSortedOrderItem;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.SubOrderItem;
import com.garbevia.bestring.printutils.exceptions.PrinterCoverOpenException;
import com.garbevia.bestring.printutils.exceptions.PrinterInitFailedException;
import com.garbevia.bestring.printutils.exceptions.PrinterOutOfPaperException;
import com.garbevia.bestring.printutils.exceptions.PrinterTimeoutException;
import com.garbevia.bestring.printutils.exceptions.RasterIOException;
import com.garbevia.bestring.printutils.seiko.SeikoPrinterRasterBitmap;
import com.garbevia.bestring.printutils.seiko.SeikoPrinterUtils;
import com.garbevia.bestring.printutils.seiko.SeikoReceiptPrinter;
import com.garbevia.bestring.printutils.star.StarPrinterRasterBitmap;
import com.garbevia.bestring.printutils.star.StarPrinterUtils;
import com.garbevia.bestring.printutils.star.StarReceiptPrinter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.seikoinstruments.sdk.thermalprinter.PrinterException;
import com.seikoinstruments.sdk.thermalprinter.PrinterInfo;
import com.seikoinstruments.sdk.thermalprinter.PrinterManager;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPortException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keyczar.exceptions.KeyczarException;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Holds no mutable state. Every method is static and rereads the preferences on each call, so a
 * changed printer setting takes effect on the next job without any reset.
 */
public class ReceiptPrinterManager {
    private static final String TAG = ReceiptPrinterManager.class.getName();
    /**
     * Raw bytes appended after the Star raster data in printToCUPS, so they reach the printer as
     * the tail of the same IPP document.
     */
    private static final byte[] START_CUT_PAPER = {27, 100, 2};
    /**
     * Content-Type sent by sendRequest; IPP requests travel as HTTP POST bodies of this media
     * type.
     */
    private static final String IPP_MIME_TYPE = "application/ipp";

    /**
     * Selects which bitmaps print() renders: customer and merchant copies, a tab summary, or the
     * tab's items.
     */
    private enum PrintingJobType {
        PRINT_RECEIPT,
        PRINT_TAB,
        PRINT_TAB_ITEMS,
    }

    /**
     * Prints the configured number of customer copies, then merchant copies; print() handles
     * settings lookup and error mapping.
     */
    public static Observable<ProcessPrintingJobResult> printReceipt(Context context, Order order, ReceiptOptions receiptOptions) {
        return print(context, order, receiptOptions, PrintingJobType.PRINT_RECEIPT);
    }

    /**
     * Prints one tab summary, whatever the copy counts in receiptOptions say.
     */
    public static Observable<ProcessPrintingJobResult> printTabSummary(Context context, Order order, ReceiptOptions receiptOptions) {
        return print(context, order, receiptOptions, PrintingJobType.PRINT_TAB);
    }

    /**
     * Prints one TAB_ITEMS bitmap, also ignoring the copy counts.
     */
    public static Observable<ProcessPrintingJobResult> printItems(Context context, Order order, ReceiptOptions receiptOptions) {
        return print(context, order, receiptOptions, PrintingJobType.PRINT_TAB_ITEMS);
    }

    /**
     * Nothing runs until subscription. The work then runs on AsyncTask.THREAD_POOL_EXECUTOR, and
     * each outcome, success or mapped failure, is emitted as one result before onCompleted.
     */
    private static Observable<ProcessPrintingJobResult> print(Context context, Order order, ReceiptOptions receiptOptions, PrintingJobType printingJobType) {
        return Observable.<ProcessPrintingJobResult>create(subscriber -> {
            try {
                SharedPreferences settingsPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

                // The stored int is an index into PrinterModel.values() and defaults to 0 when
                // unset. An index outside the enum throws ArrayIndexOutOfBoundsException, which
                // lands in the final Throwable catch and is reported as PRINTER_OFFLINE. A model
                // matching neither branch below prints nothing and still reports SUCCESS.
                PrinterModel printerModel = PrinterModel.values()[settingsPreferences.getInt("com.garbevia.bestring.pref.PRINTER_MODEL", 0)];
                if (printerModel == PrinterModel.STAR) {
                    StarReceiptPrinter starReceiptPrinter = new StarReceiptPrinter();
                    // Port name, MAC address and model name come from preferences; missing keys
                    // become empty strings, and the last argument is always empty.
                    starReceiptPrinter.setPortInfo(new PortInfo(
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_PORT_MODEL", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MODEL_NAME", ""),
                            ""));
                    if (printingJobType.equals(PrintingJobType.PRINT_RECEIPT)) {
                        // Each copy type's bitmap is built once and printed in a loop. Example:
                        // customerCopies 2 and merchantCopies 1 render two bitmaps and make three
                        // print calls. With both at 0 nothing prints, yet SUCCESS is still
                        // reported.
                        if (receiptOptions.getCustomerCopies() > 0) {
                            Bitmap bitmap = ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.CUSTOMER_COPY);
                            for (int i = 0; i < receiptOptions.getCustomerCopies(); i++) {
                                StarPrinterUtils.print(context, starReceiptPrinter, bitmap);
                            }
                        }

                        if (receiptOptions.getMerchantCopies() > 0) {
                            Bitmap bitmap = ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.MERCHANT_COPY);
                            for (int i = 0; i < receiptOptions.getMerchantCopies(); i++) {
                                StarPrinterUtils.print(context, starReceiptPrinter, bitmap);
                            }
                        }
                    } else if (printingJobType.equals(PrintingJobType.PRINT_TAB)) {
                        StarPrinterUtils.print(context, starReceiptPrinter, ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.TAB_SUMMARY));
                    } else {
                        StarPrinterUtils.print(context, starReceiptPrinter, ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.TAB_ITEMS));
                    }
                } else if (printerModel == PrinterModel.SIID || printerModel == PrinterModel.SIIE) {
                    // SIID and SIIE share this path; the model value is handed to
                    // SeikoReceiptPrinter.
                    SeikoReceiptPrinter seikoReceiptPrinter = new SeikoReceiptPrinter(printerModel);
                    // Takes model name, MAC and IP address; the IP key is read only on this path,
                    // not for Star.
                    seikoReceiptPrinter.setPrinterInfo(new PrinterInfo(
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MODEL_NAME", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_IP_ADDRESS", "")));
                    PrinterManager seikoManager = new PrinterManager();
                    // Connecting happens before the try. A connect failure therefore goes straight
                    // to the outer catches, and no disconnect is attempted.
                    SeikoPrinterUtils.connectPrinter(seikoManager, seikoReceiptPrinter);
                    // Holds the print failure so the printer can be disconnected first. The error
                    // is rethrown afterwards and mapped to a result.
                    Exception ex = null;
                    try {
                        if (printingJobType.equals(PrintingJobType.PRINT_RECEIPT)) {
                            if (receiptOptions.getCustomerCopies() > 0) {
                                Bitmap bitmap = ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.CUSTOMER_COPY);
                                for (int i = 0; i < receiptOptions.getCustomerCopies(); i++) {
                                    SeikoPrinterUtils.print(seikoManager, bitmap);
                                }
                            }

                            if (receiptOptions.getMerchantCopies() > 0) {
                                Bitmap bitmap = ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.MERCHANT_COPY);
                                for (int i = 0; i < receiptOptions.getMerchantCopies(); i++) {
                                    SeikoPrinterUtils.print(seikoManager, bitmap);
                                }
                            }
                        } else if (printingJobType.equals(PrintingJobType.PRINT_TAB)) {
                            SeikoPrinterUtils.print(seikoManager, ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.TAB_SUMMARY));
                        } else {
                            SeikoPrinterUtils.print(seikoManager, ReceiptBitmapUtils.buildBitmapReceipt(context, receiptOptions, order, ReceiptCopyType.TAB_ITEMS));
                        }
                    } catch (Exception previous) {
                        ex = previous;
                        Log.e(TAG, "Unable to print with Seiko", ex);
                    } finally {
                        try {
                            // Runs whether printing succeeded or not. A disconnect failure is only
                            // logged and never replaces the print error.
                            SeikoPrinterUtils.disconnectPrinter(seikoManager);
                        } catch (PrinterException e2) {
                            Log.e(TAG, "Unable to disconnect to printer", e2);
                        }
                    }
                    if (ex != null) {
                        // Rethrown inside the lambda's outer try, so the typed catches below turn
                        // it into a PrintingJobResult.
                        throw ex;
                    }
                }
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.SUCCESS));
            } catch (StarIOPortException e) {
                Log.e(TAG, "StarIOPortException", e);
                // A busy port is recognized only by message text, which must start with "TCP Port"
                // and end with "is busy.". Any other StarIOPortException, including one with a
                // null message, maps to IO_ERROR.
                if (e.getMessage() != null && e.getMessage().startsWith("TCP Port") && e.getMessage().endsWith("is busy.")) {
                    subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.PORT_BUSY, e.getMessage()));
                } else {
                    subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.IO_ERROR, e.getMessage()));
                }
            } catch (KeyczarException e) {
                // Log.wtf flags a decryption failure as a condition that should not happen; the
                // result code is DECRYPT_ERROR.
                Log.wtf(TAG, "KeyczarException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.DECRYPT_ERROR, e.getMessage()));
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.IO_ERROR, e.getMessage()));
            } catch (PrinterOutOfPaperException e) {
                Log.e(TAG, "PrinterOutOfPaperException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.OUT_OF_PAPER, e.getMessage()));
            } catch (PrinterCoverOpenException e) {
                Log.e(TAG, "PrinterCoverOpenException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.COVER_OPEN, e.getMessage()));
            } catch (PrinterTimeoutException e) {
                Log.e(TAG, "PrinterTimeoutException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.CONNECTION_TIMEOUT, e.getMessage()));
            } catch (RasterIOException e) {
                Log.e(TAG, "RasterIOException", e);
                // Only raster failures are also recorded to Crashlytics, in addition to logcat.
                FirebaseCrashlytics.getInstance().recordException(e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.RASTER_IO_ERROR, e.getMessage()));
            } catch (PrinterInitFailedException e) {
                Log.e(TAG, "PrinterInitFailedException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.INIT_FAILED, e.getMessage()));
            } catch (Throwable e) {
                Log.e(TAG, "PrinterOfflineException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.PRINTER_OFFLINE, e.getMessage()));
            }
            // Reached on every caught path, so failures inside the try reach subscribers as a
            // result plus completion, not as onError.
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .doOnError(throwable -> Log.e(TAG, "An error occurred trying print the receipt", throwable));
    }

    /**
     * Uses the same settings lookup, connection pattern and error mapping as print(), but sends a
     * drawer-open command instead of a bitmap.
     */
    public static Observable<ProcessPrintingJobResult> openCashDrawer(Context context) {
        return Observable.<ProcessPrintingJobResult>create(subscriber -> {
            try {
                SharedPreferences settingsPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

                PrinterModel printerModel = PrinterModel.values()[settingsPreferences.getInt("com.garbevia.bestring.pref.PRINTER_MODEL", 0)];
                if (printerModel == PrinterModel.STAR) {
                    StarReceiptPrinter starReceiptPrinter = new StarReceiptPrinter();
                    starReceiptPrinter.setPortInfo(new PortInfo(
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_PORT_MODEL", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MODEL_NAME", ""),
                            ""));
                    StarPrinterUtils.openCashDrawer(context, starReceiptPrinter);
                } else if (printerModel == PrinterModel.SIID || printerModel == PrinterModel.SIIE) {
                    SeikoReceiptPrinter seikoReceiptPrinter = new SeikoReceiptPrinter(printerModel);
                    seikoReceiptPrinter.setPrinterInfo(new PrinterInfo(
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MODEL_NAME", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS", ""),
                            settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_IP_ADDRESS", "")));
                    PrinterManager seikoManager = new PrinterManager();
                    // As in print(), a connect failure skips the disconnect and goes directly to
                    // the outer catches.
                    SeikoPrinterUtils.connectPrinter(seikoManager, seikoReceiptPrinter);
                    Exception ex = null;
                    try {
                        SeikoPrinterUtils.openCashDrawer(seikoManager);
                    } catch (Exception previous) {
                        ex = previous;
                        Log.e(TAG, "Unable to open drawer", ex);
                    } finally {
                        try {
                            // Disconnects after the drawer command even when it failed. A
                            // disconnect error is only logged, and the drawer error is still
                            // rethrown below.
                            SeikoPrinterUtils.disconnectPrinter(seikoManager);
                        } catch (PrinterException e2) {
                            Log.e(TAG, "Unable to disconnect to printer", e2);
                        }
                    }
                    if (ex != null) {
                        throw ex;
                    }
                }
                // Also emitted when the model matches neither branch, in which case no device was
                // contacted.
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.SUCCESS));
            } catch (StarIOPortException e) {
                Log.e(TAG, "StarIOPortException", e);
                if (e.getMessage() != null && e.getMessage().startsWith("TCP Port") && e.getMessage().endsWith("is busy.")) {
                    subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.PORT_BUSY, e.getMessage()));
                } else {
                    subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.IO_ERROR, e.getMessage()));
                }
            } catch (KeyczarException e) {
                Log.wtf(TAG, "KeyczarException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.DECRYPT_ERROR, e.getMessage()));
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.IO_ERROR, e.getMessage()));
            } catch (PrinterOutOfPaperException e) {
                Log.e(TAG, "PrinterOutOfPaperException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.OUT_OF_PAPER, e.getMessage()));
            } catch (PrinterCoverOpenException e) {
                Log.e(TAG, "PrinterCoverOpenException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.COVER_OPEN, e.getMessage()));
            } catch (PrinterTimeoutException e) {
                Log.e(TAG, "PrinterTimeoutException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.CONNECTION_TIMEOUT, e.getMessage()));
            } catch (RasterIOException e) {
                Log.e(TAG, "RasterIOException", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.RASTER_IO_ERROR, e.getMessage()));
            } catch (PrinterInitFailedException e) {
                Log.e(TAG, "PrinterInitFailedException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.INIT_FAILED, e.getMessage()));
            } catch (Throwable e) {
                Log.e(TAG, "PrinterOfflineException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.PRINTER_OFFLINE, e.getMessage()));
            }
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .doOnError(throwable -> Log.e(TAG, "An error occurred trying to open the cash drawer", throwable));
    }

    /**
     * A stored model index above 0 counts as configured. An absent key reads as 0, so index 0 of
     * PrinterModel means no printer set.
     */
    public static boolean isPrinterConfigured(Context context) {
        SharedPreferences settingsPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        return settingsPreferences.getInt("com.garbevia.bestring.pref.PRINTER_MODEL", 0) > 0;
    }

    /**
     * Same rule as isPrinterConfigured, applied to the kitchen station's model key.
     */
    public static boolean isKitchenPrinterConfigured(Context context) {
        SharedPreferences settingsPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        return settingsPreferences.getInt("com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL", 0) > 0;
    }

    /**
     * Same rule again, applied to the bar station's model key.
     */
    public static boolean isBarPrinterConfigured(Context context) {
        SharedPreferences settingsPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        return settingsPreferences.getInt("com.garbevia.bestring.pref.BAR_PRINTER_MODEL", 0) > 0;
    }

    /**
     * Partitioning runs immediately when this method is called, not at subscription. A failure
     * there, such as too few adding timestamps, is thrown to the caller instead of becoming a
     * result. The returned Observable has no subscribeOn, so the network calls run on whatever
     * thread subscribes.
     */
    public static Observable<ProcessPrintingJobResult> printKitchenAndBarItems(Context context, Order order, boolean printKitchen, boolean printBar, boolean groupedByOrderedItem) {
        List<PrintSortedOrderItem> kitchenSortedOrderItems = new ArrayList<>();
        List<PrintSortedOrderItem> barSortedOrderItems = new ArrayList<>();

        List<OrderItem> kitchenOrderItems = new ArrayList<>();
        List<OrderItem> barOrderItems = new ArrayList<>();

        // Grouped mode keeps one entry per OrderItem. The other mode expands quantities into one
        // timestamped entry per unit.
        if (groupedByOrderedItem) {
            for (OrderItem orderItem : order.getItems()) {
                // REGULAR and CUSTOM items are routed whole by their own printer type;
                // BAR_AND_KITCHEN puts the same object in both lists.
                if (orderItem.getProductClass() == ProductClass.REGULAR ||
                        orderItem.getProductClass() == ProductClass.CUSTOM) {

                    if (orderItem.getPrinterType() == PrinterType.KITCHEN ||
                            orderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN) {
                        kitchenOrderItems.add(orderItem);
                    }

                    if (orderItem.getPrinterType() == PrinterType.BAR ||
                            orderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN) {
                        barOrderItems.add(orderItem);
                    }
                } else {

                    // Other product classes are split, and each sub-item is routed by its own
                    // printer type.
                    List<SubOrderItem> kitchenSubOrderItems = new ArrayList<>();
                    List<SubOrderItem> barSubOrderItems = new ArrayList<>();
                    for (SubOrderItem subOrderItem : orderItem.getSubItems()) {
                        if (subOrderItem.getPrinterType() == PrinterType.KITCHEN ||
                                subOrderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN) {
                            kitchenSubOrderItems.add(subOrderItem);
                        }

                        if (subOrderItem.getPrinterType() == PrinterType.BAR ||
                                subOrderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN) {
                            barSubOrderItems.add(subOrderItem);
                        }
                    }

                    // The parent goes to a station if its own type targets it or any of its
                    // sub-items do, and each station's clone carries only that station's
                    // sub-items. Example: a BAR item with one KITCHEN and one BAR sub-item yields
                    // a kitchen clone holding just the KITCHEN sub-item and a bar clone holding
                    // just the BAR one. A KITCHEN item with no kitchen sub-items still yields a
                    // kitchen clone with an empty sub-item list.
                    if (orderItem.getPrinterType() == PrinterType.KITCHEN ||
                            orderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN ||
                            !kitchenSubOrderItems.isEmpty()) {
                        OrderItem kitchenOrderItem = orderItem.clone();
                        kitchenOrderItem.setSubItems(kitchenSubOrderItems);
                        kitchenOrderItems.add(kitchenOrderItem);
                    }

                    if (orderItem.getPrinterType() == PrinterType.BAR ||
                            orderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN ||
                            !barSubOrderItems.isEmpty()) {
                        OrderItem barOrderItem = orderItem.clone();
                        barOrderItem.setSubItems(barSubOrderItems);
                        barOrderItems.add(barOrderItem);
                    }
                }
            }
        } else {
            // This mode ignores product class and sub-items, and routes by the item's own printer
            // type only.
            for (OrderItem orderItem : order.getItems()) {
                int orderItemQuantity = orderItem.getQuantity();
                // Requires getAddingTimestamps() to hold at least getQuantity() entries; unit i
                // takes timestamp i. Example: quantity 3 creates three entries holding timestamps
                // 0, 1 and 2, all pointing at the same OrderItem.
                for (int i = 0; i < orderItemQuantity; i++) {
                    PrintSortedOrderItem printSortedOrderItem = new PrintSortedOrderItem();
                    printSortedOrderItem.setAddingTimestamp(orderItem.getAddingTimestamps().get(i));
                    printSortedOrderItem.setOrderItem(orderItem);

                    if (orderItem.getPrinterType() == PrinterType.KITCHEN ||
                            orderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN) {
                        kitchenSortedOrderItems.add(printSortedOrderItem);
                    }

                    if (orderItem.getPrinterType() == PrinterType.BAR ||
                            orderItem.getPrinterType() == PrinterType.BAR_AND_KITCHEN) {
                        barSortedOrderItems.add(printSortedOrderItem);
                    }

                }
            }
        }

        return Observable.create(subscriber -> {
            // Stays 0 while the kitchen stage runs and becomes 1 once that stage has finished or
            // been skipped. Failure results pass printInProgressType == 0, so the caller can tell
            // whether the kitchen or the bar stage failed.
            int printInProgressType = 0;

            try {
                Log.i(TAG, "Calling the print bitmap");
                // A station prints only when it is requested, configured and given at least one
                // item in either list. A disabled or empty station sends no request.
                if (printKitchen && isKitchenPrinterConfigured(context) &&
                        (!kitchenSortedOrderItems.isEmpty() || !kitchenOrderItems.isEmpty())) {
                    // Sorting uses PrintSortedOrderItem's natural ordering and happens at
                    // subscription, just before the print. Grouped lists keep the order of the
                    // order's items.
                    Collections.sort(kitchenSortedOrderItems);
                    printToCUPS(context, order, kitchenSortedOrderItems, kitchenOrderItems, PrinterType.KITCHEN, groupedByOrderedItem);
                }
                printInProgressType = 1;
                // The bar stage runs only after the kitchen stage returned normally, so a kitchen
                // failure skips the bar job entirely.
                if (printBar && isBarPrinterConfigured(context) &&
                        (!barSortedOrderItems.isEmpty() || !barOrderItems.isEmpty())) {
                    Collections.sort(barSortedOrderItems);
                    printToCUPS(context, order, barSortedOrderItems, barOrderItems, PrinterType.BAR, groupedByOrderedItem);
                }

                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.SUCCESS));
            } catch (SocketTimeoutException e) {
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.CUPS_TIMEOUT, e.getMessage(), printInProgressType == 0, true));
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.IO_ERROR, e.getMessage(), printInProgressType == 0, true));
            } catch (Throwable e) {
                Log.e(TAG, "PrinterOfflineException", e);
                subscriber.onNext(new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage(), printInProgressType == 0, true));
            }

            subscriber.onCompleted();

        });
    }

    /**
     * Renders the item bitmap, derives the IPP endpoint from the station's preferences, rasterizes
     * for the station's printer model and posts one Print-Job. Raster errors are logged and sent
     * to Crashlytics here and not rethrown, so the method returns normally. Network errors from
     * sendRequest propagate to the caller.
     */
    public static void printToCUPS(Context context, Order order, List<PrintSortedOrderItem> printSortedOrderItems, List<OrderItem> orderItems,
                                   PrinterType printerType, boolean groupedByOrderedItem) throws MalformedURLException, IOException {
        Map<String, String> ippAttrs = new HashMap<>();

        // getIppHeader reads the requesting-user-name entry from this map when encoding the
        // header.
        ippAttrs.put("requesting-user-name", "anonymous");
        ippAttrs.put("job-name", "no-name");
        ippAttrs.put("job-attributes", "copies:integer:1");

        Bitmap bitmap;
        // Grouped mode renders the per-OrderItem lists; otherwise the sorted per-unit entries are
        // rendered.
        if (groupedByOrderedItem) {
            bitmap = ReceiptBitmapUtils.buildKitchenOrBarBitmap(context, order, orderItems, printerType);
        } else {
            bitmap = ReceiptBitmapUtils.buildSortedItemsBitmap(context, order, printSortedOrderItems, printerType);
        }

        URL url;
        SharedPreferences settingsPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        PrinterModel printerModel;
        if (printerType == PrinterType.KITCHEN) {
            String kitchenPrinterIPAddress = settingsPreferences.getString("com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS", "");
            String kitchenPrinterName = settingsPreferences.getString("com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME", "");
            url = new URL(String.format("http://%s:631/printers/%s", kitchenPrinterIPAddress, kitchenPrinterName));
            // An out-of-range index throws ArrayIndexOutOfBoundsException, which
            // printKitchenAndBarItems reports as UNKNOWN.
            printerModel = PrinterModel.values()[settingsPreferences.getInt("com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL", 0)];
        } else {
            String barPrinterIPAddress = settingsPreferences.getString("com.garbevia.bestring.pref.BAR_PRINTER_IP_ADDRESS", "");
            String barPrinterName = settingsPreferences.getString("com.garbevia.bestring.pref.BAR_PRINTER_NAME", "");
            url = new URL(String.format("http://%s:631/printers/%s", barPrinterIPAddress, barPrinterName));
            printerModel = PrinterModel.values()[settingsPreferences.getInt("com.garbevia.bestring.pref.BAR_PRINTER_MODEL", 0)];
        }

        // A model matching neither branch sends nothing and returns normally.
        if (printerModel == PrinterModel.STAR) {
            StarPrinterRasterBitmap starBitmap = new StarPrinterRasterBitmap(bitmap, false, 576);
            ByteArrayOutputStream rasterizedData = new ByteArrayOutputStream();

            try {
                // The raster data and START_CUT_PAPER are concatenated into one in-memory
                // document, so the trailing bytes reach the printer only after the whole image.
                rasterizedData.write(starBitmap.getImageRasterDataForPrinting(true));
                rasterizedData.write(START_CUT_PAPER);
                ByteArrayInputStream documentStream = new ByteArrayInputStream(rasterizedData.toByteArray());
                sendRequest(url, getIppHeader(url, ippAttrs), documentStream);
            } catch (RasterIOException e) {
                Log.e(TAG, "Unable to create raster image for Star printer", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                rasterizedData.close();
            }
        } else if (printerModel == PrinterModel.SIID || printerModel == PrinterModel.SIIE) {
            SeikoPrinterRasterBitmap seikoPrinterRasterBitmap = new SeikoPrinterRasterBitmap(bitmap, 576);
             try {
                // The Seiko branch sends the bytes from getImageRasterDataForCUPS as they are and
                // appends nothing after them.
                ByteArrayInputStream documentStream = new ByteArrayInputStream(seikoPrinterRasterBitmap.getImageRasterDataForCUPS());
                sendRequest(url, getIppHeader(url, ippAttrs), documentStream);
            } catch (RasterIOException e) {
                 Log.e(TAG, "Unable to create raster image for Seiko", e);
                 FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Streams the IPP header followed by the document as one HTTP POST body, then drains the
     * response. Connect and read each time out after 10 seconds, and a timeout surfaces as
     * SocketTimeoutException. getInputStream throws an IOException for HTTP error statuses (400
     * and above), which is how a rejected job reaches the caller.
     */
    private static void sendRequest(URL url, ByteBuffer ippHeader, InputStream documentStream) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10 * 1000);        //milliseconds
            conn.setConnectTimeout(10 * 1000);    //milliseconds
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // set chunked streaming mode to avoid loading whole file to heap
            conn.setChunkedStreamingMode(0);

            conn.setRequestProperty("Content-Type", IPP_MIME_TYPE);

            // The array is sized from the limit, which after getIppHeader's flip equals the header
            // length, and get starts at position 0. It therefore holds exactly the encoded header;
            // for example, a 120-byte header gives limit 120 and a 120-byte array.
            final byte[] ippHeaderArr = new byte[ippHeader.limit()];

            ippHeader.get(ippHeaderArr);

            ByteArrayInputStream headerStream = new ByteArrayInputStream(ippHeaderArr);

            // IPP places the document data right after the encoded operation attributes. The
            // sequence stream sends the header bytes first and then the document, without
            // concatenating them in memory. A null document sends the header alone.
            InputStream requestStream = documentStream != null ?
                    new SequenceInputStream(headerStream, documentStream) : headerStream;

            conn.connect();
            // The whole body must be written before the response is read, because getInputStream
            // completes the request and waits for the server's reply.
            copy(requestStream, conn.getOutputStream());
            readInputStream(conn.getInputStream());

            // The status is read after the body has been consumed. Failures are signalled by
            // exceptions from the stream calls; this value is not compared against anything.
            conn.getResponseCode();
            Log.i(TAG, "Success");
        } finally {
            // Runs on both success and failure, releasing the connection either way.
            conn.disconnect();
        }
    }

    private static String stripPortNumber(URL url) {
        return url.getProtocol() + "://" + url.getHost() + url.getPath();
    }

    /**
     * Encodes the operation, printer-uri, requesting-user-name and end tag into an 8 KiB direct
     * buffer; each IppTag call returns the buffer to keep writing into. Flipping sets position 0
     * and the limit to the bytes written, which sendRequest relies on to copy only the header.
     */
    private static ByteBuffer getIppHeader(URL url, Map<String, String> ippAttrs) throws UnsupportedEncodingException {
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 1024);

        // IPP operation 0x0002 (Print-Job)
        buffer = IppTag.getOperation(buffer, (short) 2);
        buffer = IppTag.getUri(buffer, "printer-uri", stripPortNumber(url));
        buffer = IppTag.getNameWithoutLanguage(buffer, "requesting-user-name", ippAttrs.get("requesting-user-name"));
        buffer = IppTag.getEnd(buffer);

        // The flip is skipped when IppTag returned null, and that null is passed on to the caller.
        if (buffer != null) {
            buffer.flip();
        }

        return buffer;
    }

    /**
     * Copies until end of stream in 4 KiB reads and returns the byte total; neither stream is
     * closed. Example: a 10,000-byte stream read in full chunks is written as 4096, 4096 and 1808
     * bytes, returning 10000.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0L;

        int n = 0;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Reads the stream to its end into memory in 16 KiB reads. Draining the body lets the server's
     * reply complete before the status code is read; the stream itself is not closed here.
     */
    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int len;
        while ((len = inputStream.read (buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        outputStream.flush();

        return outputStream.toByteArray();
    }
}
