/*
 * Opens the stocktaking menu from the main screen under Robolectric. It checks which of the menu's
 * two buttons are enabled for the login's inventory permissions, and what screens they start with
 * which extras. openMenu clicks the main screen's stocktaking button, asserts the started intent
 * targets StocktakingActivity and builds that activity from the same intent, so the menu sees the
 * extras the main screen gave it. The server from Jobs.connect is kept in a field so the @After
 * method can hand it to Jobs.stop.
 */
package eu.evratix.kolektor.stocktaking;

import android.content.Intent;
import android.widget.Button;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.stubs.KolektorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the stocktaking menu and its two ways in, by the inventory permissions of the login. */
@RunWith(RobolectricTestRunner.class)
public class StocktakingMenuTest {
    private KolektorServer server;

    @After
    public void stop() {
        Jobs.stop(server);
    }

    private StocktakingActivity openMenu(MainActivity main) {
        main.findViewById(R.id.stocktaking).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StocktakingActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the enabled state read
        // afterwards is what the visible menu shows.
        return Robolectric.buildActivity(StocktakingActivity.class, intent).setup().get();
    }

    @Test
    public void bothWaysInOpenTheirScreensWithTheConnection() throws Exception {
        server = Jobs.connect("admin", "admin");
        StocktakingActivity menu = openMenu(Jobs.startMain());
        assertTrue(menu.findViewById(R.id.stocktaking_list).isEnabled());
        assertTrue(menu.findViewById(R.id.stocktaking_search).isEnabled());

        menu.findViewById(R.id.stocktaking_list).performClick();
        Intent list = shadowOf(menu).getNextStartedActivity();
        assertEquals(StocktakingListDocActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1", list.getStringExtra("choosedStockId"));
        assertEquals(server.url(), list.getStringExtra("source"));
        assertEquals("admin", list.getStringExtra("login"));
        // Choosing a way in finishes the menu, so the second half starts over from a new main
        // screen instead of reusing this one.
        assertTrue(menu.isFinishing());

        menu = openMenu(Jobs.startMain());
        menu.findViewById(R.id.stocktaking_search).performClick();
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals(StocktakingSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("admin", search.getStringExtra("password"));
    }

    @Test
    public void aLoginWithoutTheFreeCountPermissionGetsOnlyTheDocumentList() throws Exception {
        server = Jobs.connect("admin", "admin");
        JSONObject admin = server.data().getJSONArray("users").getJSONObject(0);
        // data() is the server's live JSON, so turning addInventoryDocument off for the first user
        // before the main screen starts leaves only the list button enabled.
        admin.getJSONObject("permissions").put("addInventoryDocument", 0);
        StocktakingActivity menu = openMenu(Jobs.startMain());
        assertTrue(menu.findViewById(R.id.stocktaking_list).isEnabled());
        Button search = menu.findViewById(R.id.stocktaking_search);
        assertFalse(search.isEnabled());
    }
}
