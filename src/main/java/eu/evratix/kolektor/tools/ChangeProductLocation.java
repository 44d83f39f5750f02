/*
 * Sends one product-location change to the server on a background thread and reports the parsed
 * reply to a listener on the UI thread. Callers create it, set the listener and either a single
 * location or a list, then call execute with the base URL, a token and the product id.
 * doInBackground builds a JSON payload and hands it to HttpHandler; onPostExecute reads status,
 * message and the first data entry and picks the listener overload by whether that entry holds a
 * "locations" array.
 */
package eu.evratix.kolektor.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.evratix.kolektor.control_orders.RowItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a request to change the location(s) of a product on the server
 * and reports the result to the listener.
 */

public class ChangeProductLocation extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = "ChangeLocationAsync";

    /**
     * The list overload is called when the reply carries a "locations" array, the String overload
     * in every other case, including all failures.
     */
    public interface OnLocationChangedListener {
        void onChange(boolean good, String status, String message, String productBarcode, String location);
        void onChange(boolean good, String status, String message, String productBarcode, List<RowItems.Location> locations);
    }

    /**
     * onPostExecute calls this on every path without a null check, so it must be set before
     * execute.
     */
    private OnLocationChangedListener onLocationChangedListener;
    /**
     * When non-null this list is sent and location is ignored; when null the single location
     * string is sent.
     */
    private List<RowItems.Location> locations;
    private Context context;
    private String location;
    private String productID;

    public ChangeProductLocation(Context context) {
        this.locations = null;
        this.location = "";
        this.context = context;
        Log.d(TAG, "ChangeProductLocation: ");
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        DataHandler.getHugeLogcat(TAG, strings[0]);
        DataHandler.getHugeLogcat(TAG, strings[2]);
        productID = strings[2];
        String url = strings[0] + DataHandler.getChangeProductLocation();

        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        headers.put("Bearer", strings[1]);

        JSONObject parameters = new JSONObject();

        // With a list of two the payload is
        // {"productId":id,"locations":[{"location":a},{"location":b}]}; otherwise
        // {"productId":id,"location":location}. A JSON error is only printed, so a partial payload
        // may still be sent.
        try {
            parameters.put("productId", strings[2]);
            if (locations != null) {
                JSONArray jsonArray = new JSONArray();
                for (RowItems.Location locationItem : locations) {
                    JSONObject obj = new JSONObject();
                    obj.put("location", locationItem.getValue());
                    jsonArray.put(obj);
                }
                parameters.put("locations", jsonArray);
            } else {
                parameters.put("location", location);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // The whole payload travels as one string under the key "params".
        params.put("params", parameters.toString());

        Log.d(TAG, "doInBackground: ");

        HttpHandler httpHandler = new HttpHandler(context, url, headers, params);

        return httpHandler.getJSONFromUrl();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            DataHandler.getHugeLogcat(TAG, jsonObject.toString());

            String status = jsonObject.getString("status");
            String message = jsonObject.getString("message");

            if (status.equals("OK")) {
                // Only the first element of "data" is read; an empty array throws and lands in the
                // catch.
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                JSONObject jsonObject0 = jsonArray.getJSONObject(0);
                int productId = jsonObject0.getInt("productId");

                // optJSONArray returns null both when "locations" is absent and when it is not an
                // array, so either case falls to the single "location" string.
                if (jsonObject0.optJSONArray("locations") != null) {
                    JSONArray jsonArray1 = jsonObject0.getJSONArray("locations");
                    List<RowItems.Location> locations = new ArrayList<>();

                    for (int i = 0; i < jsonArray1.length(); i++) {
                        JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                        String location = jsonObject1.getString("location");
                        // Each Location gets its position in the reply as its first argument, so
                        // three entries become 0, 1 and 2.
                        locations.add(new RowItems.Location(i, location));
                    }

                    onLocationChangedListener.onChange(true, status, message, String.valueOf(productId), locations);

                } else {
                    String location = jsonObject0.getString("location");
                    onLocationChangedListener.onChange(true, status, message, String.valueOf(productId), location);
                }

            } else if (status.equals("ERROR")) {
                // "ERROR" and any other non-OK status give the same report: false, with the
                // server's status and message and empty product and location.
                onLocationChangedListener.onChange(false, status, message, "", "");
            } else {
                onLocationChangedListener.onChange(false, status, message, "", "");
            }

            DataHandler.getHugeLogcat(TAG, jsonObject.toString());

        } catch (Exception e) {
            e.printStackTrace();
            onLocationChangedListener.onChange(false, "", "", "", "");
        }
    }

    public void setOnLocationChangedListener(OnLocationChangedListener onLocationChangedListener) {
        this.onLocationChangedListener = onLocationChangedListener;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Must be called before execute, since doInBackground reads this field; passing null switches
     * back to sending the single location.
     */
    public void setLocations(List<RowItems.Location> locations) {
        this.locations = locations;
    }
}
