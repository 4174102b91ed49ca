package com.garbevia.bestring.printutils;

import static com.garbevia.bestring.SalesFixtures.BAR_MENU;
import static com.garbevia.bestring.SalesFixtures.FOOD_COURT;
import static com.garbevia.bestring.SalesFixtures.FOOD_MENU;
import static com.garbevia.bestring.SalesFixtures.MAIN_BAR;
import static com.garbevia.bestring.SalesFixtures.alert;
import static com.garbevia.bestring.SalesFixtures.click;
import static com.garbevia.bestring.SalesFixtures.count;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.SalesFixtures.localTab;
import static com.garbevia.bestring.SalesFixtures.openMenu;
import static com.garbevia.bestring.SalesFixtures.payCash;
import static com.garbevia.bestring.SalesFixtures.positive;
import static com.garbevia.bestring.SalesFixtures.ringUp;
import static com.garbevia.bestring.SalesFixtures.seed;
import static com.garbevia.bestring.SalesFixtures.starOutput;
import static com.garbevia.bestring.SalesFixtures.starReceiptPrinter;
import static com.garbevia.bestring.SalesFixtures.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.activities.TabsHomeActivity;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.ShoppingCart;
import com.google.gson.Gson;
import com.starmicronics.stario.StarIOPort;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import rx.schedulers.Schedulers;

/**
 * Issue 11 (O-J26, S-J35) and the printer set-up of issue 15: receipts of a completed order on the
 * Star stand-in, a kitchen ticket by IPP to a listener on port 631 of the host the settings name
 * (tests and CI run as root, so the listener binds 127.0.0.1:631 itself), the cash drawer, the
 * retry after a printer error, and a printer stored by the set-up screen. What a receipt shows is
 * read from the views ReceiptBitmapUtils fills and draws: the same job is printed again through a
 * context that keeps them, and must give the same bytes. (Graphics stay in Robolectric's legacy
 * mode: its native mode has no Linux Arm build, so the rasters sent are blank pages.)
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    private static final byte[] STAR_CUT = {27, 100, 2};

    @Test
    public void completedOrderPrintsCustomerAndMerchantReceiptsShowingItsLinesAndTotals() {
        seed(MAIN_BAR);
        starReceiptPrinter();
        MenuActivity menu = openMenu(BAR_MENU);
        // The drawer is left shut (see its own test), so the receipt job has the port to itself.
        ShoppingCart.getInstance().getMenu().getOpenCashDrawerTenders().clear();
        ShoppingCartActivity cart = ringUp(menu, "Draft Beer", 2, "Soda", 1);

        payCash(cart, "20", true);

        assertTrue(TestSupport.idleUntil(() -> count(starOutput(), STAR_CUT) == 2, 20000));
        TestSupport.idle(200);
        byte[] printed = starOutput();
        // Printing the same order again while keeping the views it is drawn from: the bytes the
        // cart printed are the image of these views.
        Order order = storedOrder(cart, BAR_MENU);
        List<View> views = new ArrayList<>();
        ReceiptPrinterManager.printReceipt(recording(cart, views), order,
                ShoppingCart.getInstance().getMenu().getReceiptOptions()).toBlocking().first();
        byte[] again = starOutput();
        assertArrayEquals(printed, Arrays.copyOfRange(again, printed.length, again.length));

        List<View> receipts = templates(views);
        assertEquals(2, receipts.size());
        List<String> customerCopy = texts(receipts.get(0));
        assertTrue(customerCopy.toString(), customerCopy.containsAll(List.of("Bar Menu", "Demo Events",
                "Order: " + order.getOrderId(), "Clerk: alice", "2 x Draft Beer", "14.00", "1 x Soda", "3.00",
                "17.00", "1.36", "$18.36", "Items: 3", "Tender: Cash", "Amount: $18.36", "Change due: $1.64",
                "Thank you!", "Customer copy")));
        assertTrue(texts(receipts.get(1)).contains("Merchant copy"));
    }

    @Test
    public void kitchenTicketOfTheOrdersKitchenItemsReachesTheIppQueueOfTheKitchenPrinter() throws IOException {
        seed(FOOD_COURT);
        kitchenPrinter();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        List<byte[]> bodies = Collections.synchronizedList(new ArrayList<>());
        HttpServer cups = cups(requests, bodies, new AtomicInteger(200));
        try {
            ShoppingCartActivity cart = ringUp(openMenu(FOOD_MENU), "Burger", 2);
            payCash(cart, null, false);

            assertTrue(TestSupport.idleUntil(() -> bodies.size() == 1, 20000));
            assertEquals("POST /printers/kitchen application/ipp", requests.get(0));
            byte[] body = bodies.get(0);
            assertArrayEquals("IPP 1.1 Print-Job", new byte[] {1, 1, 0, 2}, Arrays.copyOf(body, 4));
            String header = new String(body, 0, 200, StandardCharsets.ISO_8859_1);
            assertTrue(header.contains("printer-uri\u0000\u0021http://127.0.0.1/printers/kitchen"));
            assertTrue(header.contains("requesting-user-name\u0000\u0009anonymous"));
            assertArrayEquals(STAR_CUT, Arrays.copyOfRange(body, body.length - 3, body.length));

            List<View> views = new ArrayList<>();
            ReceiptPrinterManager.printKitchenAndBarItems(recording(cart, views), storedOrder(cart, FOOD_MENU),
                    true, true, false).subscribeOn(Schedulers.io()).toBlocking().first();
            assertArrayEquals("the ticket is the image of these views", body, bodies.get(1));
            List<String> ticket = texts(templates(views).get(0));
            assertEquals(ticket.toString(), 2, Collections.frequency(ticket, "1 x Burger"));
            assertTrue(ticket.toString(), ticket.containsAll(List.of("Kitchen copy", "Clerk: alice")));
            assertFalse("no prices on a ticket", ticket.contains("12.00"));
        } finally {
            cups.stop(0);
        }
    }

    @Test
    public void kitchenJobTheQueueRefusesOffersARetryThatSendsItAgain() throws IOException {
        seed(FOOD_COURT);
        kitchenPrinter();
        List<byte[]> bodies = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger status = new AtomicInteger(400);
        HttpServer cups = cups(new ArrayList<>(), bodies, status);
        try {
            payCash(ringUp(openMenu(FOOD_MENU), "Burger", 1), null, false);

            androidx.appcompat.app.AlertDialog error = alert(R.string.printer_error_io);
            status.set(200);
            positive(error);
            assertTrue(TestSupport.idleUntil(() -> bodies.size() == 2, 20000));
            assertArrayEquals(bodies.get(0), bodies.get(1));
        } finally {
            cups.stop(0);
        }
    }

    @Test
    public void cashSaleOpensTheDrawerWithTheStarBellCommand() {
        seed(MAIN_BAR);
        starReceiptPrinter();

        payCash(ringUp(openMenu(BAR_MENU), "Soda", 1), "5", false);

        assertTrue(TestSupport.idleUntil(() -> starOutput().length > 0, 10000));
        TestSupport.idle(100);
        assertArrayEquals(new byte[] {7}, starOutput());
    }

    @Test
    public void printerErrorOffersARetryThatPrintsOnceTheCoverIsClosed() {
        seed(MAIN_BAR);
        starReceiptPrinter();
        MenuActivity menu = openMenu(BAR_MENU);
        ShoppingCart.getInstance().getMenu().getOpenCashDrawerTenders().clear();
        StarIOPort.simulatedCoverOpen = true;

        payCash(ringUp(menu, "Soda", 1), "5", true);

        androidx.appcompat.app.AlertDialog error = alert(R.string.printer_error_cover_open);
        assertEquals("Retry", error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, starOutput().length);

        StarIOPort.simulatedCoverOpen = false;
        positive(error);
        assertTrue("customer and merchant copies",
                TestSupport.idleUntil(() -> count(starOutput(), STAR_CUT) == 2, 20000));
    }

    @Test
    public void tabSummaryPrintsFromTheCartOfATab() throws Exception {
        seed(MAIN_BAR);
        starReceiptPrinter();
        tap(openMenu(BAR_MENU), "Draft Beer", 2, "Soda", 1);
        ShoppingCart.getInstance().addTab(localTab("TABLE 7"));
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();

        click(cart.findViewById(R.id.btn_print_tab_summary));

        assertTrue(TestSupport.idleUntil(() -> count(starOutput(), STAR_CUT) == 1, 20000));
        List<View> views = new ArrayList<>();
        ReceiptBitmapUtils.buildBitmapReceipt(recording(cart, views),
                ShoppingCart.getInstance().getMenu().getReceiptOptions(),
                ShoppingCart.getInstance().generateOrder(cart), ReceiptCopyType.TAB_SUMMARY);
        assertTrue(texts(views.get(0)).containsAll(List.of("Tab: TABLE 7", "Tab summary", "2 x Draft Beer", "$18.36")));
    }

    @Test
    public void chosenItemsOfATabPrintFromTheTabScreen() {
        seed(MAIN_BAR);
        starReceiptPrinter();
        MenuActivity menu = openMenu(BAR_MENU);
        tap(menu, "Draft Beer", 2, "Soda", 1);
        localTab("TABLE 7");
        ShoppingCart.getInstance().clear();
        click(menu.findViewById(R.id.btn_tab));
        Activity tabs = Robolectric.buildActivity(TabsHomeActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView tabList = tabs.findViewById(R.id.tab_list);
        tabList.performItemClick(tabList.getChildAt(0), 0, 0);
        TestSupport.idle(20);

        click(tabs.findViewById(R.id.btn_print_tab));
        Dialog choice = dialog(tabs, "SelectPrintItemsDialog");
        ListView items = choice.findViewById(R.id.print_items_list);
        assertEquals("2 x Draft Beer", ((TextView) items.getChildAt(0)).getText().toString());
        items.performItemClick(items.getChildAt(1), 1, 1);
        click(choice.findViewById(R.id.btn_ok));

        assertTrue(TestSupport.idleUntil(() -> count(starOutput(), STAR_CUT) == 1, 20000));
        assertTrue(TestSupport.idleUntil(tabs::isFinishing, 5000));
    }

    @Test
    public void printerStoredByTheSetUpScreenIsTheOneTheNextSalePrintsOn() throws IOException {
        seed(MAIN_BAR);
        File seikoOutput = new File(System.getProperty("java.io.tmpdir"), "printer-output/seiko-192.0.2.85.bin");
        Files.deleteIfExists(seikoOutput.toPath());
        MenuActivity menu = openMenu(BAR_MENU);
        TestSupport.idle(50);
        shadowOf(menu).clickMenuItem(R.id.action_printer_setup);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(PrinterSetupActivity.class.getName(), next.getComponent().getClassName());
        Activity setup = Robolectric.buildActivity(PrinterSetupActivity.class, next).setup().get();

        ((Spinner) setup.findViewById(R.id.printer_model)).setSelection(PrinterModel.SIID.ordinal());
        ((EditText) setup.findViewById(R.id.printer_ip_address)).setText(" 192.0.2.85 ");
        ((EditText) setup.findViewById(R.id.printer_model_name)).setText("RP-D10");
        setup.findViewById(R.id.btn_save).performClick();

        assertTrue(setup.isFinishing());
        assertEquals(PrinterModel.SIID.ordinal(), TestSupport.prefs().getInt("com.garbevia.bestring.pref.PRINTER_MODEL", 0));
        assertEquals("192.0.2.85", TestSupport.prefs().getString("com.garbevia.bestring.pref.PRINTER_IP_ADDRESS", null));
        payCash(ringUp(menu, "Soda", 1), "5", true);
        assertTrue(TestSupport.idleUntil(() -> seikoOutput.exists()
                && count(read(seikoOutput), (byte) 29, (byte) 86, (byte) 65, (byte) 0) == 2, 20000));
        TestSupport.idle(200);
        assertEquals("Seiko drawer kick", 1, count(read(seikoOutput), (byte) 27, (byte) 112, (byte) 0, (byte) 25, (byte) 250));
        assertEquals(0, starOutput().length);
    }

    /** A Star kitchen printer: the CUPS queue "kitchen" on this machine. */
    private static void kitchenPrinter() {
        TestSupport.prefs().edit()
                .putInt("com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL", PrinterModel.STAR.ordinal())
                .putString("com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS", "127.0.0.1")
                .putString("com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME", "kitchen")
                .commit();
    }

    /**
     * A stand-in CUPS listener on 127.0.0.1:631 (the port is fixed in the app) that keeps each
     * request and body and answers with the status given.
     */
    private static HttpServer cups(List<String> requests, List<byte[]> bodies, AtomicInteger status) throws IOException {
        HttpServer cups = HttpServer.create(new InetSocketAddress("127.0.0.1", 631), 0);
        cups.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type"));
            bodies.add(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        cups.start();
        return cups;
    }

    /** The order the cart completed, as its history keeps it. */
    private static Order storedOrder(Context context, long menuId) {
        String json = new HistoricalOrderDao(context).getPastOrders(
                ShoppingCart.getInstance().getMenu().getLocationId(), menuId, 1, 0).get(0).getOrderJson();
        return new Gson().fromJson(json, Order.class);
    }

    /** A context whose layout inflater keeps each view it inflates without a parent. */
    private static Context recording(Context base, List<View> views) {
        return new ContextWrapper(base) {
            private LayoutInflater inflater;

            @Override
            public Object getSystemService(String name) {
                if (!Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
                    return super.getSystemService(name);
                }
                if (inflater == null) {
                    inflater = new RecordingInflater(LayoutInflater.from(getBaseContext()), this, views::add);
                }
                return inflater;
            }
        };
    }

    private static final class RecordingInflater extends LayoutInflater {
        private final Consumer<View> sink;

        RecordingInflater(LayoutInflater original, Context context, Consumer<View> sink) {
            super(original, context);
            this.sink = sink;
        }

        @Override
        public LayoutInflater cloneInContext(Context context) {
            return new RecordingInflater(this, context, sink);
        }

        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            try {
                return createView(name, "android.widget.", attrs);
            } catch (ClassNotFoundException e) {
                return super.onCreateView(name, attrs);
            }
        }

        @Override
        public View inflate(int resource, ViewGroup root) {
            View view = super.inflate(resource, root);
            if (root == null) {
                sink.accept(view);
            }
            return view;
        }
    }

    /** The receipt templates among the inflated views (each receipt or ticket has one). */
    private static List<View> templates(List<View> views) {
        List<View> templates = new ArrayList<>();
        for (View view : views) {
            if (view.findViewById(R.id.products_table) != null) {
                templates.add(view);
            }
        }
        return templates;
    }

    /** The texts of the visible text views of a view tree, in drawing order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
