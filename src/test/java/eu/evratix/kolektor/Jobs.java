package eu.evratix.kolektor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evratix.kolektor.stubs.KolektorServer;
import eu.evratix.kolektor.tools.dialog.LoginDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the server stand-in as the active connection, and waits for the app's requests. */
public final class Jobs {

    /** The app's tasks of this test from their start to their end; the pool alone misses a task it is handing over. */
    private static AtomicInteger tasks = new AtomicInteger();

    private Jobs() {
    }

    /** Starts the server stand-in on a free port and stores it as the active connection. */
    public static KolektorServer connect(String login, String password) throws Exception {
        AtomicInteger count = new AtomicInteger();
        tasks = count;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            count.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    count.decrementAndGet();
                }
            });
        });
        KolektorServer server = KolektorServer.start(0);
        AppStartTest.grantPermissions();
        AppStartTest.storeConnection(server.url(), login, password);
        return server;
    }

    /**
     * Lets the app's requests in flight answer on this test's main looper, so that none lands in the
     * next test, then stops the server stand-in.
     */
    public static void stop(KolektorServer server) {
        settle();
        server.stop();
    }

    /** Waits until the app's requests in flight, and those their answers start, have answered. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> tasks.get() == 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Starts the app at its launcher and waits until the login and the parameters have loaded. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ((Spinner) main.findViewById(R.id.typeStock)).getCount() > 0);
        return main;
    }

    /** The shared login's user choice as it pops up: Ana Novak, the first user, with her password. */
    public static void logInAsAna() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.password_field)).setText("ana");
        login.findViewById(R.id.login_button).performClick();
        waitUntil(() -> !login.isShowing());
    }

    /** A code typed into the screen's code field, then Enter, as a keyboard-wedge scanner sends it. */
    public static void typeAndEnter(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.inputEanTest)).setText(code);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** A scan with the camera: the camera button, then the scanner's result handed back to the screen. */
    public static void cameraScan(Activity screen, String code) {
        screen.findViewById(R.id.camera_scan).performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text a view shows, each followed by "|". */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** Every text the latest dialog shows. */
    public static String dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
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
