package eu.evratix.kolektor.tools;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Runs DownloadFile against a local HttpServer on a free port that serves a small payload at
 * /kolektor.apk and an HTTP 500 with no body at /broken.apk. The tests check where the file lands
 * with external storage mounted and removed, that a success returns null, and that a server error
 * returns its status line as text with no file written. The server is made before each test and
 * stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {
    private static final byte[] APK = "the new app".getBytes(StandardCharsets.UTF_8);
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer http;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which download reads back through
        // getAddress().getPort().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/kolektor.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        http.createContext("/broken.apk", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        http.start();
    }

    @After
    public void stop() {
        http.stop(0);
    }

    @Test
    public void theFileGoesToTheDownloadFolderOrWithoutStorageToTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = new File(Environment.getExternalStorageDirectory(), "download");
        downloads.mkdirs(); // a device has this folder
        assertNull(download("/kolektor.apk"));
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads, "Kolektor.apk").toPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the same file name goes to the app's cache folder instead.
        assertNull(download("/kolektor.apk"));
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), "Kolektor.apk").toPath()));
    }

    @Test
    public void aServerErrorComesBackAsTheMessageAndNothingIsSaved() throws Exception {
        assertEquals("Server returned HTTP 500 Internal Server Error", download("/broken.apk"));
        assertFalse(new File(app.getCacheDir(), "Kolektor.apk").exists());
    }

    private String download(String path) throws Exception {
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + path;
        // get(20, SECONDS) blocks for the task's result, so a download that hangs fails the test
        // with a TimeoutException instead of stalling it.
        return new DownloadFile(app).execute(url).get(20, TimeUnit.SECONDS);
    }
}
