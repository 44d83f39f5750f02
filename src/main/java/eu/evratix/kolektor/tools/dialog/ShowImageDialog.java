/*
 * Shows a product image fetched from the server in a full-width dialog. showDialog builds the
 * dialog, reads the display size and starts a JSONParse task, whose onPostExecute hands the parsed
 * response to showImage to decode the Base64 image and size the ImageView. A 401 reply starts a
 * SessionHandler, which either renews the session and reloads, shows an alert, or opens the
 * LoginDialog, whose success callback also reloads. Every path shares the params array: index 0 is
 * the base URL, 3 the session token, 4 the warehouse id and 5 the product id, so it needs at least
 * six entries.
 */
package eu.evratix.kolektor.tools.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShowImageDialog {
    
    private static final String TAG = "ShowImage";
    
    private Context context;
    private Dialog dialog;
    private Toolbar toolbar;
    private ImageView imageView;
    /**
     * Filled once in createDialog before the request starts. showImage reads widthPixels and
     * heightPixels from it.
     */
    private DisplayMetrics displayMetrics;
    private DataHandler dataHandler;
    private SharedPreferences preferences;
    /**
     * Created in createDialog. JSONParse's needUserCredentials path also uses it, giving it the
     * URL and user list before showing it.
     */
    private LoginDialog loginDialog;
    
    public ShowImageDialog(Context context) {
        this.context = context;
    }
    
    /**
     * Each call builds and shows a new Dialog and replaces the fields set by any earlier call.
     */
    public void showDialog(String[] params) {
        createDialog(params);
    }
    
    private void closeDialog() {
        dialog.dismiss();
    }
    
    private void createDialog(String[] params) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.image_dialog);
        dialog.setCancelable(true);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        dataHandler = new DataHandler();
        displayMetrics = new DisplayMetrics();
        
        imageView = dialog.findViewById(R.id.product_image);
        
        toolbar = dialog.findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
        
        // Fills displayMetrics synchronously before the request below is started, so the screen
        // size is known when showImage runs later on the UI thread.
        dialog.getWindow()
            .getWindowManager()
            .getDefaultDisplay()
            .getMetrics(displayMetrics);
        
        // This starts the network task without waiting for it. A missing or malformed response
        // surfaces in onPostExecute as an exception and ends in the json_error toast.
        loadImage(params);
        
        // The callback captures params. On success it writes the new session token into index 3 of
        // the caller's array and requests the image again. On failure it shows an alert anchored
        // to the bottom of the screen. Kolektor.sIsLogged takes status in both cases.
        loginDialog = new LoginDialog(context);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean status, String title, String message) {
                Kolektor.sIsLogged = status;
                if (status) {
                    Toast.makeText(context, context.getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    params[3] = Kolektor.getInstance().getSession();
                    loadImage(params);
                } else {
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                        alertBuilder.setTitle(context.getString(R.string.app_name));
                        alertBuilder.setCancelable(true);
                        alertBuilder.setMessage(context.getString(R.string.licence_limit_reached));
                        alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                        alertBuilder.show();
                }
            }
        });
        
        // Starts from the dialog's current attributes and changes only the width to full screen
        // and the height to content. The result is applied after show().
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(dialog.getWindow().getAttributes());
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        dialog.show();
        dialog.getWindow().setAttributes(windowParams);
    }
    
    /**
     * Runs JSONParse, whose result reaches showImage on the UI thread. The response must carry a "data" array
     * whose first object has an "image" field. A missing "data" gives a null array, and an empty
     * one makes getJSONObject(0) throw. A missing "image" passes "" to base64Drawable.
     */
    private void loadImage(String[] params) {
        new JSONParse(context).execute(params);
    }
    
    /**
     * A null result throws at the first line, and a missing or empty "data" array throws at
     * getJSONObject. Both reach the catch in onPostExecute.
     */
    private void showImage(JSONObject jsonObject) throws Exception {
        
        dataHandler.getHugeLogcat("json object", jsonObject.toString());
        
        String base64String = jsonObject.optJSONArray("data")
            .getJSONObject(0)
            .optString("image", "");
        
        final int savedWidth = preferences.getInt("image_width", 100);
        final int savedHeight = preferences.getInt("image_height", 100);
        
        // If the screen is wider than the saved image_width, the width is the saved width minus
        // 50, otherwise the screen width minus 70. Height follows the same rule with image_height,
        // minus 50, or the screen height minus 200. For a 1080x1920 screen and saved 600x800 this
        // gives 550x750. Saved 1200x2000 gives 1010x1720, and the 100x100 defaults give 50x50.
        int firstDimension, secondDimension;
        if (displayMetrics.widthPixels > savedWidth) {
            firstDimension = savedWidth;
            firstDimension -= 50;
        } else {
            firstDimension = displayMetrics.widthPixels - 70;
        }
        
        if (displayMetrics.heightPixels > savedHeight) {
            secondDimension = savedHeight;
            secondDimension -= 50;
        } else {
            secondDimension = displayMetrics.heightPixels - 200;
        }
        
        imageView.setImageBitmap(dataHandler.base64Drawable(context, base64String));
        
        dataHandler.getHugeLogcat(TAG, "" + firstDimension);
        dataHandler.getHugeLogcat(TAG, "" + secondDimension);
        
        // These layout params replace any earlier ones, with a 10 pixel margin on every side.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(firstDimension, secondDimension);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(10, 10, 10, 10);
        
        imageView.setLayoutParams(p);
    }
    
    /**
     * Sends the product details request off the UI thread. handler is created in onPreExecute,
     * which runs on the UI thread before doInBackground, and the 401 path needs it for the device
     * id.
     */
    @SuppressLint("StaticFieldLeak")
    private class JSONParse extends AsyncTask<String, String, JSONObject> {
        
        private Context context;
        private DataHandler handler;
        
        private JSONParse(Context context) {
            this.context = context;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            handler = new DataHandler();
        }
        
        @Override
        protected JSONObject doInBackground(final String... strings) {
            // The base address from strings[0] with the product details path appended.
            final String url = strings[0] + DataHandler.getProductDetails();
            
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            
            // The token from strings[3] is sent under a header named Bearer.
            headers.put("Bearer", strings[3]);
            
            // The body asks for product strings[5] in warehouse strings[4] with its image. A
            // failing put is only printed.
            JSONObject jsonParams = new JSONObject();
            
            try {
                jsonParams.put("productId", strings[5]);
                jsonParams.put("warehouseId", strings[4]);
                jsonParams.put("withImage", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The whole JSON body is the single "params" entry of the parameter map.
            params.put("params", jsonParams.toString());
            
            HttpHandler httpHandler = new HttpHandler(context, url, headers, params);
            
            httpHandler.setOnConnCallback(new HttpHandler.onConnCallback() {
                
                @Override
                public void responseCode(int code, String responseBody) {
                    
                    // Only a 401 is handled here. Any other code does nothing in this callback.
                    if (code == 401) {
                        List<String> params = new ArrayList<>();
                        
                        // The session request gets strings[0], the device id, strings[1],
                        // strings[2] and the app version, in this order.
                        params.add(strings[0]);
                        params.add(handler.getDeviceID(context));
                        params.add(strings[1]);
                        params.add(strings[2]);
                        params.add(Kolektor.getAppVersion());
                        
                        SessionHandler sessionHandler = new SessionHandler(context);
                        
                        sessionHandler.setOnInterfaceListener(new SessionHandler.AsyncResult() {
                            @Override
                            public void serverResponse(boolean success, String title, String message, int serverVersion) {
                                if (success) {
                                    // On success the image is loaded again with the same strings
                                    // and the new token.
                                    strings[3] = Kolektor.getInstance().getSession();
                                    try {
                                        loadImage(strings);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Kolektor.logError(e);
                                    }
                                } else {
                                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                                    alertBuilder.setTitle(context.getString(R.string.app_name));
                                    alertBuilder.setCancelable(true);
                                    alertBuilder.setMessage(context.getString(R.string.licence_limit_reached));
                                    alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                                    alertBuilder.show();
                                }
                            }
                            
                            @Override
                            public void needUserCredentials(DataHandler.CustomSpinner[] spinnerValues, int serverVersion) {
                                // When the server asks for credentials, the shared LoginDialog
                                // gets the base URL and the user list. Its success callback from
                                // createDialog then reloads the image.
                                loginDialog.setUrl(strings[0]);
                                loginDialog.setUsers(spinnerValues);
                                loginDialog.show();
                            }
                        });
                        
                        sessionHandler.execute(params);
                    }
                }
            });
            
            // This return value goes to onPostExecute whatever the 401 callback started. A reload
            // after renewal runs as a separate JSONParse.
            return httpHandler.getJSONFromUrl();
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                showImage(result);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.json_error, Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }
}
