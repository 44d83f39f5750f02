/*
 * Logs a device in on a background thread and hands the outcome to a listener. doInBackground
 * builds the request from a list of strings and POSTs it through HttpHandler. onPostExecute, on
 * the UI thread, reads status from the reply. It then passes a user list, stores the token and
 * permission flags in Kolektor, or reports failure. The listener is the Context when it implements
 * AsyncResult, or one set with setOnInterfaceListener before execute.
 */
package eu.evratix.kolektor.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHandler extends AsyncTask<List<String>, Void, JSONObject> {
    private static final String TAG = "SessionHandler";

    public interface AsyncResult {
        void serverResponse(boolean result, String title, String message, int serverVersion);

        void needUserCredentials(DataHandler.CustomSpinner[] customSpinners, int serverVersion);
    }

    private AsyncResult taskResult;
    private ProgressDialog pDialog;
    private Context context;

    public SessionHandler(Context context) {
        this.context = context;
        try {
            // If the Context does not implement AsyncResult, taskResult stays null until
            // setOnInterfaceListener is called.
            taskResult = (AsyncResult) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected JSONObject doInBackground(List<String>... strings) {
        // The list must hold, in order, base URL, device id, login, password and app version.
        String url = strings[0].get(0) + DataHandler.getLogin();
        DataHandler.getHugeLogcat("script", url);
        Map<String, String> header = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", strings[0].get(1));
            jsonObject.put("login", strings[0].get(2));
            jsonObject.put("password", strings[0].get(3));
            jsonObject.put("appVersion", strings[0].get(4));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device id is the only header, so it is the entry HttpHandler sends.
        header.put("deviceId", strings[0].get(1));
        params.put("params", jsonObject.toString());
        HttpHandler httpHandler = new HttpHandler(context, url, header, params);
        return httpHandler.getJSONFromUrl();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        try {
            // Logs a copy with the token removed so the session token stays out of the log; a null
            // reply throws NullPointerException here.
            JSONObject loggable = new JSONObject(jsonObject.toString());
            loggable.remove("token");
            DataHandler.getHugeLogcat(TAG, loggable.toString());
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("message");
            // A missing serverVersion defaults to 0 and is stored before any branch is taken.
            int serverVersion = jsonObject.optInt("serverVersion", 0);
            Kolektor.getInstance().setServerVersion(serverVersion);
            if (status.equals("LOGINUSER")) {
                // LOGINUSER requires a data array of users to pick from.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                DataHandler.CustomSpinner[] customSpinners = readUsers(jsonArray);
                taskResult.needUserCredentials(customSpinners, serverVersion);
            } else if (status.equals("LIMITFAILED") | status.equals("LOGINFAILED")) {
                taskResult.serverResponse(false, context.getString(R.string.login_failed), message, serverVersion);
            } else if (status.equals("OK")) {
                // On OK the token is stored and only the first object of permissions is read; each
                // flag defaults to 0 when absent.
                String sessionToken = jsonObject.getString("token");
                Kolektor.getInstance().setSession(sessionToken);
                JSONArray permissionsJson = jsonObject.getJSONArray("permissions");
                JSONObject permissionObject = permissionsJson.getJSONObject(0);
                Kolektor.sAllowControlOrders = permissionObject.optInt("addOrderDocumentVerification", 0);
                Kolektor.sAllowAddDocument = permissionObject.optInt("addDocument", 0);
                Kolektor.sAllowAddProduct = permissionObject.optInt("addProduct", 0);
                Kolektor.sAllowControlInv = permissionObject.optInt("addInventoryDocumentVerification", 0);
                Kolektor.sAllowAddInv = permissionObject.optInt("addInventoryDocument", 0);
                Kolektor.sAllowChangeLocation = permissionObject.optInt("changeProductLocation", 0);
                Kolektor.sAllowChangeProduct = permissionObject.optInt("changeProduct", 0);
                Kolektor.sAllowControlDocuments = permissionObject.optInt("addDocumentVerification", 0);
                Kolektor.sAllowPrintLabels = permissionObject.optInt("printProductLabel", 0);
                taskResult.serverResponse(true, context.getString(R.string.login_success), message, serverVersion);
            } else {
                // Any other status is reported as a failed login.
                taskResult.serverResponse(false, context.getString(R.string.login_failed), message, serverVersion);
            }
        } catch (NullPointerException e) {
            // A null reply, seen as NullPointerException, is reported as no connection with server
            // version 0, and only if a listener exists.
            if (taskResult != null) {
                taskResult.serverResponse(false, "", context.getString(R.string.no_connection), 0);
            }
            e.printStackTrace();
        } catch (Exception e) {
            // Other errors, such as a missing status or message key, also report no connection and
            // show a short toast.
            taskResult.serverResponse(false, "", context.getString(R.string.no_connection), 0);
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private DataHandler.CustomSpinner[] readUsers(JSONArray array) throws JSONException {
        // Builds one spinner item per user object from its id and name, in array order; an empty
        // array gives an empty result.
        DataHandler.CustomSpinner[] customSpinners = new DataHandler.CustomSpinner[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject user = array.getJSONObject(i);
            int id = user.getInt("id");
            String name = user.getString("name");
            customSpinners[i] = new DataHandler.CustomSpinner(id, name);
        }
        return customSpinners;
    }

    public void setOnInterfaceListener(AsyncResult asyncResult) {
        this.taskResult = asyncResult;
    }
}
