/*
 * Counts scan results for one scanning session and reports them as a JSONObject. A caller creates
 * the shared instance with newInstance, then calls start with the document, performAction for each
 * scan, finish to fix the elapsed time, and build. restart zeroes every counter for reuse.
 * newInstance replaces the static instance, and getInstance returns null before the first
 * newInstance.
 */
package eu.evratix.kolektor.tools;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportGenerator {
    private static final String TAG = "ReportGenerator";
    private static ReportGenerator instance;
    /**
     * sessionStart holds epoch milliseconds set by start and is 0 until then, so finish must
     * follow start to measure a real session.
     */
    private long sessionStart = 0L, startScanning = 0L;
    private String sessionTime = "", scanningItem = "";
    private int totalScan = 0, positiveScanSum = 0, negativeScanSum = 0, correctionSum = 0, quantity = 0, modeIncrease = 0, modeDecrease = 0, modeAdd = 0;

    public static ReportGenerator newInstance() {
        instance = new ReportGenerator();
        return instance;
    }

    public static ReportGenerator getInstance() {
        return instance;
    }

    public void start(String item) {
        startSession(item);
    }

    private void startSession(String item) {
        sessionStart = Calendar.getInstance().getTimeInMillis();
        scanningItem = item;
    }

    public void finish() {
        endSession();
    }

    private void endSession() {
        final String tag = TAG;
        String session = "";
        // Example: 3725000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5,
        // formatted as 01:02:05; hours are not wrapped at 24 and get no padding from 10 up.
        long endTime = Calendar.getInstance().getTimeInMillis() - sessionStart;
        int hours = (int) endTime / 3600000;
        int minutes = (int) (endTime / 60000) % 60;
        int seconds = (int) (endTime / 1000) % 60;
        if (hours < 10)
            session += "0" + hours;
        else
            session += hours;
        if (minutes < 10)
            session += ":0" + minutes;
        else
            session += ":" + minutes;
        if (seconds < 10)
            session += ":0" + seconds;
        else
            session += ":" + seconds;
        DataHandler.getHugeLogcat(tag, "session = " + session);
        sessionTime = session;
    }

    public JSONObject build() {
        try {
            return generate();
        } catch (JSONException e) {
            // Any JSON error yields an empty object rather than a partial report.
            return new JSONObject();
        }
    }

    private JSONObject generate() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("totalScan", totalScan);
        jsonObject.put("document", scanningItem);
        jsonObject.put("success", positiveScanSum);
        jsonObject.put("fail", negativeScanSum);
        jsonObject.put("modified", correctionSum);
        jsonObject.put("time", sessionTime);
        jsonObject.put("document", scanningItem);
        // mode1, mode2 and mode3 carry the increase, decrease and add counters.
        jsonObject.put("mode1", modeIncrease);
        jsonObject.put("mode2", modeDecrease);
        jsonObject.put("mode3", modeAdd);
        return jsonObject;
    }

    public void performAction(boolean correctScan, int mode, int quantity) {
        scanned(correctScan, mode, quantity);
    }

    private void scanned(boolean correct, int mode, int quantity) {
        totalScan++;
        if (correct) {
            positiveScanSum++;
        } else {
            negativeScanSum++;
        }
        // 0 = increase, 1 = decrease, 2 = add
        switch (mode) {
            // A mode outside 0–2 still counts toward the totals but touches no mode counter.
            case 0:
                modeIncrease++;
                break;
            case 1:
                modeDecrease++;
                break;
            case 2:
                modeAdd++;
                break;
        }
        // A correct scan counts as a correction when its quantity is not above the previous one:
        // with 5 stored, a correct scan of 3 or 5 counts and 6 does not. The new quantity then
        // becomes the baseline.
        if (correct && (quantity <= this.quantity)) {
            correctionSum++;
        }
        this.quantity = quantity;
    }

    public void restart() {
        restartReporting();
    }

    private void restartReporting() {
        sessionStart = 0;
        sessionTime = "";
        startScanning = 0;
        totalScan = 0;
        positiveScanSum = 0;
        negativeScanSum = 0;
        correctionSum = 0;
        quantity = 0;
        scanningItem = "";
        modeIncrease = 0;
        modeDecrease = 0;
        modeAdd = 0;
    }

    public void setQuantity(int quantity) {
        // Sets the baseline that the next performAction compares against.
        this.quantity = quantity;
    }
}
