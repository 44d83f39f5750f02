/*
 * Drives the product-management screen through Robolectric against a stub server that Jobs.connect
 * starts and logs into before each test and Jobs.stop ends after it. Each test opens the menu
 * through openMenu, which picks the second warehouse on the main screen, so every screen started
 * from the menu is expected to carry stock id "2". Both reads and changes of the stub's data are
 * made while holding the server's lock. The product added through the form is checked in that data
 * and then found again through the document search screen.
 */
package eu.evratix.kolektor.manage_product;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.Jobs;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.create_doc.CreateDocProducts;
import eu.evratix.kolektor.locations.ManageAdvancedLocationsActivity;
import eu.evratix.kolektor.locations.ManageLocationsActivity;
import eu.evratix.kolektor.locations.ManageSuppliesActivity;
import eu.evratix.kolektor.stubs.KolektorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Product management: its buttons, with the warehouse chosen on the main screen, and adding a product. */
@RunWith(RobolectricTestRunner.class)
public class ManageProductTest {
    private KolektorServer server;

    @Before
    public void start() throws Exception {
        server = Jobs.connect("admin", "admin");
    }

    @After
    public void stop() {
        Jobs.stop(server);
    }

    @Test
    public void buttonsOpenSearchAndLocationsForTheChosenWarehouse() {
        ManageProductActivity menu = openMenu();
        // Without the advanced module the supplies button is hidden, so only the products and
        // locations buttons are tapped here.
        assertEquals(View.GONE, menu.findViewById(R.id.supply_management).getVisibility());
        assertOpens(menu, R.id.products_doc_button, CreateDocProducts.class);
        assertOpens(menu, R.id.location_management, ManageLocationsActivity.class);
    }

    @Test
    public void withTheAdvancedModuleLocationsAndSuppliesOpenTheirAdvancedScreens() throws Exception {
        synchronized (server) {
            // The flag goes into the stub's data before openMenu. The screens built afterwards are
            // expected to see the advanced module: locations switches to its advanced screen, and
            // the supplies button opens its own.
            server.data().getJSONObject("parameters").put("moduleAdvanced", true);
        }
        ManageProductActivity menu = openMenu();
        assertOpens(menu, R.id.location_management, ManageAdvancedLocationsActivity.class);
        assertOpens(menu, R.id.supply_management, ManageSuppliesActivity.class);
    }

    @Test
    public void addsAProductToTheChosenWarehouseWhichTheSearchThenFinds() throws Exception {
        ManageProductActivity menu = openMenu();
        menu.findViewById(R.id.product_add_button).performClick();
        // The add button shows the product form as a dialog, whose fields are then filled as a
        // user would fill them.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.ean_value)).setText("3830000000888");
        ((EditText) form.findViewById(R.id.symbol_value)).setText("E600");
        ((EditText) form.findViewById(R.id.name_value)).setText("Spirit level");
        ((EditText) form.findViewById(R.id.price_value)).setText("15.5");
        ((EditText) form.findViewById(R.id.location_value)).setText("S-01-02");
        form.findViewById(R.id.button_positive).performClick();
        // Saving shows a further dialog. The wait ends once that dialog has replaced the form as
        // the latest dialog, and its positive button is then tapped.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != form);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work, so the form's dismissal has taken effect before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());
        synchronized (server) {
            JSONArray products = server.data().getJSONArray("products");
            // The new product is taken as the last entry of the stub's products array.
            JSONObject added = products.getJSONObject(products.length() - 1);
            // One joined string checks four fields at once. getDouble gives the price back as
            // 15.5, which prints as "15.5".
            assertEquals("E600 3830000000888 Spirit level 15.5", added.getString("code") + " " + added.getString("barcode")
                    + " " + added.getString("name") + " " + added.getDouble("price"));
            // The location sits under stock key "2", the id of the warehouse chosen in openMenu.
            assertEquals("S-01-02", added.getJSONObject("stock").getJSONObject("2").getJSONArray("locations")
                    .getJSONObject(0).getString("location"));
        }

        menu.findViewById(R.id.products_doc_button).performClick();
        // Robolectric only records the start, so the search screen is built from the intent the
        // button started.
        CreateDocProducts search = Robolectric.buildActivity(CreateDocProducts.class, shadowOf(menu).getNextStartedActivity())
                .setup().get();
        EditText code = search.findViewById(R.id.input_product);
        code.setText("3830000000888");
        // Enter in the code field starts the lookup. The product details come back in a dialog
        // holding a list.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_product) != null);
        ListView details = ShadowDialog.getLatestDialog().findViewById(R.id.list_product);
        // The key view of the row at index 2 in the details list shows the product name.
        assertEquals("Spirit level", ((TextView) details.getAdapter().getView(2, null, details).findViewById(R.id.key)).getText());
    }

    /** Product management, opened from the main menu after choosing the Shop warehouse. */
    private static ManageProductActivity openMenu() {
        MainActivity main = Jobs.startMain();
        ((Spinner) main.findViewById(R.id.typeStock)).setSelection(1);
        // Gives the spinner's selection one second of main-looper time, so the chosen warehouse
        // takes effect before the menu button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.product_management).performClick();
        return Robolectric.buildActivity(ManageProductActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Taps a button, then checks the next recorded intent for its target class and the chosen
     * stock id "2". getNextStartedActivity removes the intent it returns, so successive calls each
     * see only the button just tapped.
     */
    private static void assertOpens(ManageProductActivity menu, int button, Class<?> screen) {
        menu.findViewById(button).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("choosedStockId"));
    }
}
