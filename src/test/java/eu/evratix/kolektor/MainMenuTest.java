/*
 * Robolectric tests of the main menu activity, run against a stub server that Jobs.connect starts
 * and the @After hook stops. Each test starts from reset static flags. It starts MainActivity
 * through Jobs.startMain, or builds it directly when the login dialog must be driven by hand. It
 * then clicks buttons, answers dialogs or presses back, and checks the toasts, the screens started
 * and whether the server still accepts the session. The helper open checks the extras that every
 * work-button intent carries, and status probes the server with a saved token after logout.
 */
package eu.evratix.kolektor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.control_documents.DocList;
import eu.evratix.kolektor.control_orders.ControlDocuments;
import eu.evratix.kolektor.control_orders.ReleaseModel;
import eu.evratix.kolektor.create_doc.CreateDocCustomers;
import eu.evratix.kolektor.manage_product.ManageProductActivity;
import eu.evratix.kolektor.stocktaking.StocktakingActivity;
import eu.evratix.kolektor.stubs.KolektorServer;
import eu.evratix.kolektor.tools.dialog.LoginDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu: login at the start, the warehouses and parameters, the work buttons, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Stays null in the test that runs with no connection, which is why stop checks it before
     * stopping.
     */
    private KolektorServer server;

    /**
     * Runs before every test because these statics live as long as the JVM, so a value left by one
     * test would carry into the next.
     */
    @Before
    public void freshProcess() {
        // Static state a new app process starts without.
        ReflectionHelpers.setStaticField(MainActivity.class, "source", "");
        MainActivity.needRefresh = false;
        Kolektor.sNeedLogin = false;
        Kolektor.sAllowControlOrders = 0;
        Kolektor.sMultipleLocations = false;
    }

    @After
    public void stop() {
        if (server != null) Jobs.stop(server);
    }

    /**
     * After an admin login, the warehouse spinner and the parameters the login loads should all be
     * filled in.
     */
    @Test
    public void firstStartLogsInAndLoadsTheWarehouses() throws Exception {
        server = Jobs.connect("admin", "admin");
        MainActivity main = Jobs.startMain();
        Spinner warehouses = main.findViewById(R.id.typeStock);
        // Two entries are expected, and position 1 is the warehouse named "Shop".
        assertEquals(2, warehouses.getCount());
        assertEquals("Shop", warehouses.getItemAtPosition(1).toString());
        assertEquals(1, Kolektor.sAllowControlOrders);
        // The session token must be non-empty after login, and the same token is probed later by
        // the exit tests.
        assertEquals(10401, Kolektor.getInstance().getServerVersion());
        assertFalse(Kolektor.getInstance().getSession().isEmpty());
    }

    @Test
    public void aSharedLoginAsksForTheUserAndShowsTheServersMessageOnAWrongPassword() throws Exception {
        // The shared account makes the activity ask which user is working, so the activity is
        // built directly and the LoginDialog is driven step by step.
        server = Jobs.connect("shared", "shared");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        Spinner users = login.findViewById(R.id.login_spinner);
        assertEquals("Ana Novak", users.getItemAtPosition(0).toString());
        // Picks the second user, Marko, whose name the server's wrong-password message must
        // repeat.
        users.setSelection(1);

        ((EditText) login.findViewById(R.id.password_field)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // The error comes as a new dialog over the login dialog, which stays open so the password
        // can be typed again below.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != login);
        assertEquals("Wrong password for Marko Kovac.", message(ShadowDialog.getLatestDialog()));

        ((EditText) login.findViewById(R.id.password_field)).setText("marko");
        login.findViewById(R.id.login_button).performClick();
        // The warehouses load only once the right password is accepted, so their count marks the
        // end of the login.
        Jobs.waitUntil(() -> ((Spinner) main.findViewById(R.id.typeStock)).getCount() == 2);
        assertFalse(login.isShowing());
        assertEquals(main.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        // Marko may verify orders and documents and count stock, but not create documents.
        assertTrue(main.findViewById(R.id.buttonControl11).isEnabled());
        assertFalse(main.findViewById(R.id.createDocButton).isEnabled());
        assertTrue(main.findViewById(R.id.stocktaking).isEnabled());
        assertTrue(main.findViewById(R.id.buttonControlDocuments).isEnabled());
        // The chosen user's index, 1, is remembered in the default preferences under "user".
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("user", 0));
    }

    @Test
    public void theWorkButtonsOpenTheirScreensWithTheChosenWarehouseAndTheConnection() throws Exception {
        server = Jobs.connect("admin", "admin");
        // The parameters are changed on the stub before startMain so that the login loads them.
        server.data().getJSONObject("parameters").put("allowMultipleLocations", true).put("moduleAdvanced", true);
        MainActivity main = Jobs.startMain();
        assertTrue(Kolektor.sMultipleLocations);
        assertTrue(Kolektor.getInstance().sModuleAdvance);
        // Entry 1 of the loaded code masks must carry this mask.
        assertEquals("P[0+]", Kolektor.getInstance().sRegex.get(1).getMask());
        ((Spinner) main.findViewById(R.id.typeStock)).setSelection(1);
        Jobs.waitUntil(() -> true);

        // Opens the screen and checks the common extras, then the ones that belong to orders: the
        // type map entry "1" and the document type with id 1.
        Intent orders = open(main, R.id.buttonControl11, ControlDocuments.class);
        assertEquals("All", ((HashMap<?, ?>) orders.getSerializableExtra("typeDocListValue")).get("1"));
        assertEquals(1, ((ReleaseModel.DocumentType) orders.getExtras().get("docType")).getId());
        // The create-document screen receives four document types, and the document list below
        // receives three plus a "999" date-range entry.
        ArrayList<ReleaseModel.DocumentType> types = open(main, R.id.createDocButton, CreateDocCustomers.class)
                .getParcelableArrayListExtra("typeDocListKey");
        assertEquals(4, types.size());
        open(main, R.id.stocktaking, StocktakingActivity.class);
        Intent documents = open(main, R.id.buttonControlDocuments, DocList.class);
        assertEquals(3, documents.getParcelableArrayListExtra("typeDocListKey").size());
        assertEquals("Date range", ((HashMap<?, ?>) documents.getSerializableExtra("typeDocListValue")).get("999"));
        open(main, R.id.product_management, ManageProductActivity.class);
    }

    @Test
    public void withoutAConnectionTheButtonsSayNothingIsConfigured() {
        // Permissions are granted but no server is connected, so the activity has no source and
        // shows the no-configuration toast as it starts.
        AppStartTest.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String nothingConfigured = main.getString(R.string.toastNoConfiguration);
        assertEquals(nothingConfigured, ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.buttonControl11, R.id.createDocButton, R.id.stocktaking,
                R.id.buttonControlDocuments, R.id.product_management}) {
            // Clears the startup toast so that each button's own toast is the one checked.
            ShadowToast.reset();
            main.findViewById(id).performClick();
            assertEquals(nothingConfigured, ShadowToast.getTextOfLatestToast());
            // No screen may be started while nothing is configured.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void exitAsksThenLogsOutAndCloses() throws Exception {
        server = Jobs.connect("admin", "admin");
        MainActivity main = Jobs.startMain();
        // The token is kept so it can be tried again after logout.
        String token = Kolektor.getInstance().getSession();
        main.findViewById(R.id.exit_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_from_app), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(main::isFinishing);
        assertEquals("", Kolektor.getInstance().getSession());
        // A 401 shows the server ended the session, not only the app clearing its copy.
        assertEquals(401, status(server.url() + "/getParameters", token));
    }

    @Test
    public void afterASharedLoginBackTwiceAsksAndOnlyYesEndsTheSession() throws Exception {
        server = Jobs.connect("shared", "shared");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.logInAsAna();
        Jobs.waitUntil(() -> ((Spinner) main.findViewById(R.id.typeStock)).getCount() > 0);
        String token = Kolektor.getInstance().getSession();
        // Back is pressed twice before the exit question is answered.
        main.onBackPressed();
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Answering No must keep the same session.
        assertEquals(token, Kolektor.getInstance().getSession());

        // A single press now brings the question back, and Yes ends the session.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(main::isFinishing);
        assertEquals(401, status(server.url() + "/getParameters", token));
    }

    /** Clicks a work button and returns the screen it starts, checked for the warehouse and connection. */
    private Intent open(MainActivity main, int button, Class<?> screen) {
        // Needs an admin connection and warehouse position 1 selected, because the extras are
        // checked for id "2" and admin credentials.
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("choosedStockId"));
        assertEquals(server.url(), intent.getStringExtra("source"));
        assertEquals("admin", intent.getStringExtra("login"));
        assertEquals("admin", intent.getStringExtra("password"));
        return intent;
    }

    /**
     * Reads the text of the standard android.R.id.message view that an AlertDialog uses for its
     * message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The HTTP status the server gives a request with this token. */
    private static int status(String url, String token) throws Exception {
        // Sends an empty POST with the token in a header named "Bearer". Closing the output stream
        // sends the body, and getResponseCode then returns 401 and the like as a number.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Bearer", token);
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        return connection.getResponseCode();
    }
}
