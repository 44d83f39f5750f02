package eu.evratix.kolektor;

import android.os.Looper;
import android.widget.Spinner;

import eu.evratix.kolektor.stubs.KolektorServer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the server stand-in as the active connection, and waits for the app's requests. */
public final class Jobs {

    private Jobs() {
    }

    /** Starts the server stand-in on a free port and stores it as the active connection. */
    public static KolektorServer connect(String login, String password) throws Exception {
        KolektorServer server = KolektorServer.start(0);
        AppStartTest.grantPermissions();
        AppStartTest.storeConnection(server.url(), login, password);
        return server;
    }

    /** Starts the app at its launcher and waits until the login and the parameters have loaded. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ((Spinner) main.findViewById(R.id.typeStock)).getCount() > 0);
        return main;
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
