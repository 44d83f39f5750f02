/*
 * Sends one form-encoded POST per call and parses the reply body as JSON. getJSONFromUrl drives
 * postRequest, which opens the connection, sets the first header entry and both timeouts, and
 * writes the encoded parameters. postRequest then reports the status code to the callback and
 * reads the body into json before parsing it into jsonObj. The callback is the Context passed in,
 * when it implements the interface, or one set with setOnConnCallback. Results live in instance
 * fields, so each request uses its own instance, as the callers here do.
 */
package eu.evratix.kolektor.tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHandler {
    private static final String TAG = "HttpPost";
    /**
     * Only one attempt is made, so the loop in getJSONFromUrl runs its body a single time.
     */
    private static final int MAX_ATTEMPTS = 1;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    public interface onConnCallback {
        void responseCode(int code, String eCode);
    }

    private onConnCallback onConnCallback;
    /**
     * The read timeout of 300000 ms is five minutes; the connect timeout of 15000 ms is fifteen
     * seconds.
     */
    private int readTimeout = 300000;
    private int connectTimeout = 15000;
    private String httpUrl;
    private JSONObject jsonObj;
    private Map<String, String> httpHeader, httpParams;
    private String json;

    public HttpHandler(Context context, String url, Map<String, String> header, Map<String, String> paramsValue) {
        httpUrl = url;
        httpHeader = header;
        httpParams = paramsValue;
        try {
            // If the Context does not implement onConnCallback, the cast fails, the trace is
            // printed and the field stays null until setOnConnCallback is called.
            onConnCallback = (onConnCallback) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void postRequest() throws IOException {
        HttpURLConnection urlConnection = null;

        try {

            URL url = new URL(httpUrl);
            int responseCode = 0;
            // Setup the http connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Only the first entry of the header map is sent. For a HashMap with several keys,
            // which one comes first is unspecified, and an empty map throws
            // NoSuchElementException, which the outer catch logs.
            String httpHeaderKey = httpHeader.keySet().iterator().next();
            String httpHeaderKeyValue = httpHeader.get(httpHeaderKey);
            DataHandler.getHugeLogcat(TAG, "http header = " + httpHeaderKey);
            urlConnection.setRequestProperty(httpHeaderKey, httpHeaderKeyValue);
            urlConnection.setReadTimeout(readTimeout); // millis
            urlConnection.setConnectTimeout(connectTimeout);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            StringBuffer buff = new StringBuffer();

            boolean hasParams = httpParams != null;
            boolean paramsNotEmpty = hasParams && httpParams.size() > 0;
            if (hasParams & paramsNotEmpty) {
                Iterator<String> httpParamKey = httpParams.keySet().iterator();
                while (httpParamKey.hasNext()) {
                    String key = httpParamKey.next();
                    String value = httpParams.get(key);
                    // Each pair is written as encoded key=value followed by '&', so the body keeps
                    // a trailing '&'; e.g. params -> {"documentId":"5"} becomes
                    // params=%7B%22documentId%22%3A%225%22%7D&. With no params the body is empty.
                    buff.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
                    DataHandler.getHugeLogcat(TAG, "http params = ", String.format("%s", key));
                }
            }
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough because URLEncoder
            // output is ASCII.
            wr.writeBytes(buff.toString());
            wr.flush();
            wr.close();
            try {
                DataHandler.getHugeLogcat(TAG, "try");
                // The status code goes to the callback before the body is read. An IOException
                // here is reported as 401, and any other failure, such as a null callback, is only
                // logged.
                responseCode = urlConnection.getResponseCode();
                onConnCallback.responseCode(responseCode, httpUrl);
            } catch (IOException ioe) {
                DataHandler.getHugeLogcat(TAG, "catch IO");
                onConnCallback.responseCode(401, httpUrl);
            } catch (Exception e) {
                DataHandler.getHugeLogcat(TAG, "catch Exception");
                e.printStackTrace();
                Log.w(TAG, "postRequest: ", new Throwable("onConnCallback.responseCode(int code) has not been initialized"));
            }

            // Load the results into a StringBuilder
            InputStream in = urlConnection.getInputStream();
            // For a status of 400 or above, HttpURLConnection.getInputStream throws, so the outer
            // catch logs it and json keeps its previous value.
            if (in != null) {
                DataHandler.getHugeLogcat(TAG, "response");
            } else {
                DataHandler.getHugeLogcat(TAG, "null response");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder buffer = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a '\n' back.
                    buffer.append(line + "\n");
                }
            } finally {
                reader.close();
            }
            json = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            DataHandler.getHugeLogcat("error1", e.getMessage());
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Parsing runs even after a failed request; on a JSONException jsonObj keeps its earlier
        // value, null on a fresh instance.
        try {
            DataHandler.getHugeLogcat("try block", "");
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            DataHandler.getHugeLogcat("catch block", "");
            e.printStackTrace();
            DataHandler.getHugeLogcat("error2", e.getMessage());
        }
    }

    public JSONObject getJSONFromUrl() {
        // Backoff starts at 2000 ms plus 0–999 ms of random jitter, e.g. 2437 ms, and doubles
        // after each failed attempt.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            try {
                postRequest();
                // postRequest catches its own exceptions, so it normally returns and the loop ends
                // here.
                break;
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
            } catch (IOException e) {
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                    backoff *= 2;
                } catch (InterruptedException ioe) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when no reply was ever parsed by this instance.
        return jsonObj;
    }

    public void setOnConnCallback(HttpHandler.onConnCallback onConnCallback) {
        this.onConnCallback = onConnCallback;
    }
}
