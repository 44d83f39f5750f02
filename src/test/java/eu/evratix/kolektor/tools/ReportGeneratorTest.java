package eu.evratix.kolektor.tools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Checks the summary ReportGenerator builds after four recorded scans of document "1001".
 */
@RunWith(RobolectricTestRunner.class)
public class ReportGeneratorTest {

    @Test
    public void aSessionOfScansGivesItsSummary() throws Exception {
        ReportGenerator.newInstance().start("1001");
        ReportGenerator report = ReportGenerator.getInstance();
        // Four calls give totalScan 4: the three with true count as success and the one with false
        // as fail, and the last, whose new quantity 2 is not above the previous 2, also counts as
        // modified.
        report.performAction(true, 0, 1);
        report.performAction(true, 0, 2);
        report.performAction(false, 1, 2);
        report.performAction(true, 2, 2); // not above the last quantity: a correction
        report.finish();

        JSONObject summary = report.build();
        assertEquals("1001", summary.getString("document"));
        assertEquals(4, summary.getInt("totalScan"));
        assertEquals(3, summary.getInt("success"));
        assertEquals(1, summary.getInt("fail"));
        assertEquals(1, summary.getInt("modified"));
        assertEquals(2, summary.getInt("mode1"));
        assertEquals(1, summary.getInt("mode2"));
        assertEquals(1, summary.getInt("mode3"));
        // start and finish run back to back here, so the session's time is expected as zero.
        assertEquals("00:00:00", summary.getString("time"));
    }
}
