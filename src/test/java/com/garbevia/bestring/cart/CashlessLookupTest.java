/*
 * Checks the cashless look-up screen reached from the menu. The admin code dialog must open
 * CashlessTagLookupActivity. A wristband read is then delivered through the UHF reader hook, and
 * the detail list is flattened to text. A known band shows its tag, patron, funds and token
 * sections. An unknown one shows a not-found message and an empty list.
 */
package com.garbevia.bestring.cart;

import static com.garbevia.bestring.cart.CartFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.cart.CartFixtures.text;
import static com.garbevia.bestring.cart.CartFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CashlessTagLookupActivity;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 10, L1/L2: the cashless look-up screen behind the cashless code. */
@RunWith(RobolectricTestRunner.class)
public class CashlessLookupTest {

    /**
     * Depth-first walk that appends the text of every visible TextView, each followed by '|'. A
     * view that is not VISIBLE is skipped together with all its children, so hidden rows and
     * labels never reach the expected string.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void theLookUpShowsAKnownWristbandsBalancesAndNotFoundOtherwise() {
        CartFixtures.seed(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR);
        MenuActivity menu = CartFixtures.openMenu(CartFixtures.BAR_MENU);
        // Wristbands are synced into local storage before the screen opens, so the look-up has the
        // seeded bands to search. idle lets that queued work run.
        CartFixtures.syncWristbands(menu);
        TestSupport.idle(50);
        shadowOf(menu).clickMenuItem(R.id.action_cashless_lookup);
        Dialog code = dialog(menu, "AdminCodeEntryDialog");
        // The next started activity must be the look-up screen once this code is entered.
        type(code, R.id.admin_code, "2222");
        click(code, R.id.btn_ok);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(CashlessTagLookupActivity.class.getName(), next.getComponent().getClassName());
        CashlessTagLookupActivity lookup = Robolectric.buildActivity(CashlessTagLookupActivity.class, next).setup().get();

        assertTrue("the UHF reader runs", FCSDeviceManager.deliverUHFTag(lookup, "04a1b2c3d4e5f6"));
        TestSupport.idle(100);
        ListView rows = lookup.findViewById(R.id.cashless_details);
        // A known band yields six rows. Their flattened text below lists tag, patron, open loop,
        // patron funds, item tokens and sponsor funds.
        assertEquals(6, rows.getAdapter().getCount());
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view and flattened in adapter order, so the
            // expected string follows the row order.
            collect(rows.getAdapter().getView(i, null, rows), texts);
        }
        assertEquals("Tag|Status|IN_USE|Number|100001|PIN|**34|Patron|Email|pat.one@example.com|"
                + "Open loop|Status|ACTIVE|Patron funds|Balance|$50.00|Item tokens|Promotion|Free Drink Token|"
                + "Quantity|2|Email|pat.one@example.com|Sponsor funds|Sponsor|Festival Sponsor|"
                + "Original amount|$25.00|Balance|$20.00|Email|sponsor@example.com|", texts.toString());

        FCSDeviceManager.deliverUHFTag(lookup, "04FFFFFFFFFFFF");
        TestSupport.idle(50);
        // The unknown UID is reported through the formatted not-found string. The same list's
        // adapter is emptied rather than keeping the previous band's rows.
        assertEquals(lookup.getString(R.string.uid_not_found, "04FFFFFFFFFFFF"), text(lookup, R.id.message));
        assertEquals(0, rows.getAdapter().getCount());
    }
}
