package eu.evratix.kolektor;

import android.widget.Spinner;

import eu.evratix.kolektor.stubs.KolektorServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private KolektorServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstStartLogsInAndLoadsTheWarehouses() throws Exception {
        server = Jobs.connect("admin", "admin");
        MainActivity main = Jobs.startMain();
        assertEquals(2, ((Spinner) main.findViewById(R.id.typeStock)).getCount());
        assertEquals(1, Kolektor.sAllowControlOrders);
    }
}
