package eu.evratix.kolektor;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;

import eu.evratix.kolektor.database.connection.Connections;
import eu.evratix.kolektor.database.connection.ConnectionsContentDescriptor.Connection;
import eu.evratix.kolektor.stubs.KolektorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android would run it, with Robolectric as the host: Application Kolektor,
 * then MainActivity as the manifest's launcher. The host's part alone is done here: the
 * permissions the user grants at the prompt, the device's id, and the server's address stored as
 * the active connection, as Settings - New connection stores it. The address is
 * -Dkolektor.server=http://127.0.0.1:PORT (with -Dkolektor.login, -Dkolektor.password) for a
 * server already running; without it the server replacement starts here on a free port and stops
 * at the end. A picture of the screen goes to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    /** The device's part: the permissions granted at the prompt, and the id every device has. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Stores the only active connection, as NewConnection.testResult does. */
    public static void storeConnection(String url, String login, String password) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues off = new ContentValues();
        off.put("active", "0");
        app.getContentResolver().update(Connection.CONTENT_URI, off, "active=?", new String[]{"1"});
        String id = app.getContentResolver().insert(Connection.CONTENT_URI,
                Connection.toContentValues(new Connections("start", login, password, url, 1))).getLastPathSegment();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("active", Integer.parseInt(id)).apply();
    }

    @Test
    public void mainScreenOpensWithItsButtons() throws Exception {
        grantPermissions();
        String server = System.getProperty("kolektor.server");
        KolektorServer replacement = server == null ? KolektorServer.start(0) : null;
        storeConnection(server != null ? server : replacement.url(), System.getProperty("kolektor.login", "admin"),
                System.getProperty("kolektor.password", "admin"));
        try {
            openMainScreen();
        } finally {
            if (replacement != null) {
                Jobs.stop(replacement);
            }
        }
    }

    private static void openMainScreen() throws Exception {
        MainActivity activity = Jobs.startMain();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        for (int id : new int[]{R.id.buttonControl11, R.id.buttonControlDocuments, R.id.createDocButton,
                R.id.stocktaking, R.id.product_management, R.id.typeStock}) {
            assertTrue(activity.findViewById(id).isShown());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
