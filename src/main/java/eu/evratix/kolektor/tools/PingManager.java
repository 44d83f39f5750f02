/*
 * Sends timed and one-off POST requests tied to a document id, choosing Orders or Inventory
 * endpoints from the Method given at construction. startTimer schedules PingServer on a Timer so
 * that each tick starts a request task, and runSingleRequest starts one close task. Each task is
 * an AsyncTask that POSTs through HttpHandler on a worker thread. All of them take the same string
 * array: base URL, session token, document id. Close results reach the listener set with
 * setOnPingSend, while timed results are dropped.
 */
package eu.evratix.kolektor.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.evratix.kolektor.Kolektor;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PingManager {
    private static final String TAG = "PingManager";

    private Timer timer;
    private Context context;
    private Method method;

    public PingManager(Context context, Method method) {
        this.context = context;
        this.method = method;
    }

    public void startTimer(String[] params) {
        // With a timer already running this returns at once, so repeated calls do not stack
        // schedules; stopTimer clears the field to allow a new start.
        if (timer != null) {
            return;
        }
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int interval = getInterval();
        // The first run is one interval (60000 ms) from now, then Timer repeats with a fixed delay
        // of 60000 ms.
        calendar.add(Calendar.MILLISECOND, interval);
        timer = new Timer();
        pingServer = new PingServer(params);
        timer.schedule(pingServer, calendar.getTime(), getInterval());
    }

    public void stopTimer() {
        if (timer != null) {
            // Cancelling the Timer discards its scheduled tasks. The task is also cancelled and
            // both references are dropped, so the next startTimer builds fresh ones.
            timer.cancel();
            timer = null;
            pingServer.cancel();
            pingServer = null;
        }
    }

    private OnPingSend onPingSend;
    private PingServer pingServer;

    private int getInterval() {
        // Sixty seconds, used both as the first delay and as the period.
        return 1000 * 60;
    }

    private Date getTime() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return calendar.getTime();
    }
    /**
     * Only Orders and Inventory start a task; other Method values match no case. The close result
     * is delivered in onPostExecute to the listener stored by setOnPingSend.
     */
    public void runSingleRequest(String[] params, OnPingSend onPingSend) {
        switch (method) {
            case Orders:
                new ClosePingOrders(context).execute(params);
                break;
            case Inventory:
                new ClosePingInventory(context).execute(params);
        }
    }
    public void setOnPingSend(OnPingSend onPingSend) {
        this.onPingSend = onPingSend;
    }

    public interface OnPingSend {
        void result(JSONObject object);
    }

    /**
     * Runs on the Timer's own background thread and starts a new AsyncTask on every tick, passing
     * the same params array each time.
     */
    private class PingServer extends TimerTask {
        private String[] params;
        private PingServer(String[] params) {
            this.params = params;
        }
        @Override
        public void run() {
            switch (method) {
                case Orders:
                    new PingRequestOrders(context).execute(params);
                    break;
                case Inventory:
                    new PingRequestInventory(context).execute(params);
            }
        }
    }
    private class PingRequestOrders extends AsyncTask<String, Void, JSONObject> {
        private Context context;
        private PingRequestOrders(Context context) {
            this.context = context;
        }
        @Override
        protected JSONObject doInBackground(String... strings) {
            // strings[0] is the base URL and strings[1] the token, sent under a header literally
            // named Bearer. strings[2] is the document id, wrapped as {"documentId":...} in the
            // single form field params.
            String url = strings[0] + DataHandler.getRefreshDocumentSession();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", strings[1]);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("documentId", strings[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", jsonObject.toString());
            HttpHandler httpHandler = new HttpHandler(context, url, header, params);
            // Blocks this worker thread until HttpHandler finishes; the result may be null.
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The reply of a timed request is not passed on.
            super.onPostExecute(jsonObject);
        }
    }
    private class PingRequestInventory extends AsyncTask<String, Void, JSONObject> {
        private Context context;

        private PingRequestInventory(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Same request shape as PingRequestOrders, but the path comes from
            // getRefreshInventoryDocumentSession.
            String url = strings[0] + DataHandler.getRefreshInventoryDocumentSession();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", strings[1]);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("documentId", strings[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", jsonObject.toString());
            HttpHandler httpHandler = new HttpHandler(context, url, header, params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
        }
    }
    private class ClosePingInventory extends AsyncTask<String, Void, JSONObject> {
        private Context context;

        private ClosePingInventory(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Same request shape, but the path comes from getCloseInventoryDocumentSession.
            String url = strings[0] + DataHandler.getCloseInventoryDocumentSession();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", strings[1]);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("documentId", strings[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", jsonObject.toString());
            HttpHandler httpHandler = new HttpHandler(context, url, header, params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                // A null result makes toString throw; the exception is logged, and the listener
                // below is still called with null.
                Log.d(TAG, "onPostExecute: ClosePingRequest" +jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
            }
            if (onPingSend != null) onPingSend.result(jsonObject);
        }
    }

    private class ClosePingOrders extends AsyncTask<String,Void,JSONObject>{

        private Context context;
        private ClosePingOrders(Context context){
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Same request shape, but the path comes from getCloseDocumentSession.
            String url = strings[0] + DataHandler.getCloseDocumentSession();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", strings[1]);
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("documentId", strings[2]);
            }catch (Exception e){
                e.printStackTrace();
            }
            params.put("params",jsonObject.toString());
            HttpHandler httpHandler = new HttpHandler(context,url,header,params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try{
                Log.d(TAG, "onPostExecute: ClosePingRequest" +jsonObject.toString());
                // Here the listener call sits inside the try, so a null result throws on the log
                // line and the listener is not called.
                if (onPingSend != null) onPingSend.result(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
            }
        }
    }
}
