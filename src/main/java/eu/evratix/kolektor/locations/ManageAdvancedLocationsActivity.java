/*
 * Drives a warehouse screen where the user scans barcodes to pick a storage location and then
 * change product quantities held there. Each barcode first goes through researchBarcode: a match
 * against the app's location masks makes it the current location, whose contents JSONParse fetches
 * from the server and lists. Any other barcode is treated as a product in that location and opens
 * DialogAdvancedLocation, whose addTo and getFrom callbacks post the change through
 * SendLocationChanges. After every non-error change the location is fetched again, so the list
 * always mirrors the server. A 401 from HttpHandler starts a SessionHandler re-login, and a
 * successful login through LoginDialog replays the last scanned barcode.
 */
package eu.evratix.kolektor.locations;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.BarcodeCaptureActivity;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.DialogAdvancedLocation;
import eu.evratix.kolektor.tools.dialog.LoginDialog;
import eu.evratix.kolektor.tools.dialog.MaskDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own listener for clicks, touches, keys, HTTP response codes, session results and
 * quantity-dialog actions, so all of that flow meets in this one instance.
 */
public class ManageAdvancedLocationsActivity extends AppCompatActivity implements
        View.OnClickListener,
        View.OnTouchListener,
        View.OnLongClickListener,
        View.OnKeyListener,
        HttpHandler.onConnCallback,
        SessionHandler.AsyncResult,
        DialogAdvancedLocation.OnAdvancedLocationAction {

    private static final String TAG = "AdvLocations";
    /**
     * When it equals 1, a successful login repeats the lookup of currentScanningBarcode; it is
     * compared by unboxing the Integer.
     */
    private static Integer TYPE_ASYNC_TASK = 1;

    /**
     * The last barcode handed to researchBarcode. It is sent as the product code by addTo and
     * getFrom and replayed after login; being static, it outlives any single instance of the
     * activity.
     */
    public static String currentScanningBarcode = "";

    private Context context;
    private RelativeLayout layout;
    private ImageButton searchEan;
    private EditText inputEan;
    private ListView list;
    private AdapterAdvancedLocations adapter;
    private ProgressBar progressBar;
    private ImageButton cameraScanner;
    private LinearLayout locationContainer;
    private TextView locationName;
    private TextView suggestAction;
    private LinearLayout emptyContainer;
    private TextView emptyTextView;
    private Button emptyButton;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;

    private ConnectionDetector cd;
    private JSONObject jsonDocument;
    private List<JSONObject> jsonObjectList;
    private DataHandler handler;
    private SharedPreferences preferences;

    /**
     * Warehouse id taken from the "choosedStockId" intent extra and sent with every request.
     */
    private String chosenStockId = "";
    private String source = "";
    private String login = "";
    private String password = "";

    private WindowManager.LayoutParams alertParams;
    private LoginDialog loginDialog;

    private String number;
    private int saved = 0;
    private double modeCustomPrice = 0;
    private int productPosition = 0;

    private LocationItem rowItems = null;
    private List<LocationItem> rowListDataAll;

    private int numChanges = 0;

    private boolean finishPressed = false;
    private boolean cameraRunning = false;
    private boolean isLocationMenu = false;
    private boolean isPortrait;

    private List<RowItems.Location> mLocations = null;
    private String advancedLocationPrefix = "";
    private boolean locationsScan = false;
    private String mLocation = "";
    private boolean mSendSuccess = true;
    private String mSuccessStatus = "";
    private String mSuccessMessage = "";
    private String mFailedStatus = "";
    private String mFailedMessage = "";
    private int mIteration = 0;
    private boolean mReplace = false;

    /**
     * The current location code, including any mask suffix the user typed. While it is empty,
     * product scans are refused with the "pass location first" alert.
     */
    private String mLocationForStock = "";
    /**
     * Suffix last entered in the MaskDialog; it has already been appended to mLocationForStock
     * when stored.
     */
    private String mMaskSufix = "";
    /**
     * Index in rowListDataAll of the product matched by the last product scan.
     */
    private int mItemPosition = 0;
    /**
     * Lock state of the loaded location as read from the server's "disabled" field: 1 means
     * locked, 0 (also the default) means unlocked.
     */
    private int mLockLocation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field so the anonymous listeners and inner tasks below can reach the activity.
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        cd = new ConnectionDetector(getApplicationContext());
        jsonDocument = new JSONObject();
        jsonObjectList = new ArrayList<>();
        handler = new DataHandler();
        rowListDataAll = new ArrayList<>();

        // Server base URL, credentials and warehouse id all arrive as intent extras and are reused
        // in every request this screen makes.
        Intent intent = getIntent();
        source = intent.getStringExtra("source");
        login = intent.getStringExtra("login");
        password = intent.getStringExtra("password");
        chosenStockId = intent.getStringExtra("choosedStockId");

        {
            DataHandler.getHugeLogcat(TAG,
                    "intent params:" + "\n" +
                            source + "\n" +
                            login + "\n" +
                            chosenStockId);
        }

        // The dialog is built once here; needUserCredentials later fills in the URL and user list
        // before showing it.
        loginDialog = new LoginDialog(context);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean success, String title, String message) {
                // The global login flag is updated on both outcomes, so a failed attempt also
                // clears it.
                Kolektor.sIsLogged = success;

                if (success) {
                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    // Repeating the lookup after login retries the scan that led to the 401.
                    if (TYPE_ASYNC_TASK == 1) {
                        researchBarcode(currentScanningBarcode);
                    }
                } else {
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, title));
                    alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Gravity must be set on the window before show(), or the dialog appears in
                    // the default position.
                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                    ringtoneNotification();
                }
            }
        });

        initView();
    }

    /**
     * Inflates the layout, looks up and wires every view, and binds a fresh adapter to the current
     * rowListDataAll. onConfigurationChanged also calls it, so all view fields are replaced on
     * rotation while the loaded data survives.
     */
    private void initView() {
        setContentView(R.layout.activity_manage_advanced_locations);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        layout = findViewById(R.id.activity_control_document_items);
        searchEan = findViewById(R.id.searchEanButton);
        inputEan = findViewById(R.id.inputEanTest);
        list = findViewById(R.id.list);
        progressBar = findViewById(R.id.progress_bar);
        cameraScanner = findViewById(R.id.camera_scan);
        locationContainer = findViewById(R.id.header_container);
        locationName = findViewById(R.id.location_name);
        suggestAction = findViewById(R.id.suggest_operation);
        emptyContainer = findViewById(R.id.empty_view);
        emptyTextView = findViewById(R.id.empty_title);
        emptyButton = findViewById(R.id.empty_button);

        searchEan.setOnClickListener(this);
        layout.setOnTouchListener(this);
        list.setOnTouchListener(this);
        list.setOnItemLongClickListener(listLongClick);
        inputEan.setOnKeyListener(this);
        cameraScanner.setOnClickListener(this);
        emptyButton.setOnClickListener(this);

        // The toolbar acts as the action bar; the camera button is shown only when the
        // "camera_scan" preference is true.
        setSupportActionBar(toolbar);

        //check if camera scan is enabled
        if (preferences.getBoolean("camera_scan", false) == true) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }

        // The adapter wraps the current list instance; JSONParse later swaps both the list and the
        // adapter rather than mutating this one.
        adapter = new AdapterAdvancedLocations(context, rowListDataAll);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Focus on the input field lets a hardware scanner's typed characters and Enter key land
        // there.
        if (!inputEan.hasFocus()) {
            inputEan.requestFocus();
        }

        if (cd.isConnectingToInternet()) {
            if (rowListDataAll.size() == 0) {
                TYPE_ASYNC_TASK = 1;
            }
        }

        // Only the title is used; the subtitle stays hidden.
        toolbarSubtitle.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // Each branch checks its own view id, so a single click runs at most one of the three
        // actions.
        if (v.getId() == R.id.searchEanButton) {

            // An empty field gives a hint instead of a lookup, because an empty barcode would not
            // match any mask or product.
            if (inputEan.getText().toString().equals("")) {
                Toast.makeText(this, R.string.enter_barcode, Toast.LENGTH_SHORT).show();
            } else {
                researchBarcode(inputEan.getText().toString());
            }
        }

        if (v.getId() == R.id.camera_scan) {

            // The input is cleared before the scanner opens, so the field later shows only the
            // scanned content set in onActivityResult.
            cameraRunning = true;
            inputEan.setText("");

            // Starts the ZXing scanner with the app's own capture screen, every barcode format,
            // locked orientation and no beep; the result comes back in onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setCaptureActivity(BarcodeCaptureActivity.class);
            integrator.setPrompt(getString(R.string.start_scan));
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();

        }

        // The empty-view button toggles the lock of the current location.
        if (v.getId() == R.id.empty_button) {
            DataHandler.getHugeLogcat(TAG, "empty button click");

            // The value sent is the opposite of the current state: an unlocked location (0) sends
            // 1 and a locked one sends 0.
            int value = 0;
            if (mLockLocation == 0) {
                value = 1;
            }

            DataHandler.getHugeLogcat(TAG, "click!");
            // Empty product code, quantity "0" and a ninth argument make SendLocationChanges send
            // "setDisabled" for mLocationForStock instead of a quantity change.
            SendLocationChanges sendLocationChanges = new SendLocationChanges(this);
            sendLocationChanges.execute(source, Kolektor.getInstance().getSession(), "", chosenStockId,
                    login, password, "0", mLocationForStock, String.valueOf(value));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A touch on the root layout hides the soft keyboard and consumes the event; touches on
        // the list return false and pass through.
        if (v.getId() == R.id.activity_control_document_items) {
            InputMethodManager inm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
            return true;
        }

        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Handles Enter from the input field so that scanners which end a code with Enter trigger a
     * search.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.inputEanTest) {
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            // performClick runs the search with the current text before it is
                            // cleared on the next line; swapping these two steps would search an
                            // empty string.
                            searchEan.performClick();
                            inputEan.setText("");

                            return true;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for results that are not from the scanner, which then
        // shows the camera error. A cancelled scan has null contents and is ignored.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // The flag is cleared whatever the result, including cancel or error.
        cameraRunning = false;

        DataHandler.getHugeLogcat(TAG, "" + requestCode);
        DataHandler.getHugeLogcat(TAG, "" + resultCode);
        DataHandler.getHugeLogcat(TAG, "" + data);
        DataHandler.getHugeLogcat(TAG, "" + scanningResult);

        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();

            if (scanContent == null) {
                DataHandler.getHugeLogcat(TAG, "scanContent null");
                return;
            }
            // The lookup runs first, then the scanned text is shown and selected so the next typed
            // or scanned code replaces it.
            researchBarcode(scanContent);  // looking for barcode
            inputEan.setText(scanContent);
            inputEan.selectAll();

        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.camera_scan_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * SessionHandler calls this when the server needs a login; the dialog gets the base URL and
     * the list of users to choose from.
     */
    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int serverVersion) {
        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }

    @Override
    public void serverResponse(boolean result, String title, String message, int serverVersion) {

    }

    /**
     * HttpHandler reports each response code here; only 401 is acted on.
     */
    @Override
    public void responseCode(int code, String url) {

        // A 401 means the session expired; SessionHandler is sent the server URL, device id,
        // login, password and app version in that order to open a new one.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {

            List<String> params = new ArrayList<>();
            params.add(source);
            params.add(handler.getDeviceID(this));
            params.add(login);
            params.add(password);
            params.add(Kolektor.getAppVersion());

            // This local shadows the DataHandler field of the same name, so getDeviceID above
            // still uses the field.
            SessionHandler handler = new SessionHandler(this);
            handler.execute(params);

        }
    }

    private void setContextualMenu(View v) {
        registerForContextMenu(v);
        openContextMenu(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Routes keys at activity level so scanner input works even when the text field has lost
     * focus.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the field focused, the event goes to the normal dispatch (which also fires onKey)
        // and true is returned whatever that dispatch reports.
        if (inputEan.hasFocus()) {
            super.dispatchKeyEvent(event);
        } else {
            // Without focus only key-down events are handled here: Back closes the screen, Enter
            // searches whatever text is in the field, and other keys go on to the normal dispatch.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_BACK:");
                    onBackPressed();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_ENTER:");
                    System.out.println(event.getAction() + " " + event.getKeyCode() + " - " + (char) event.getUnicodeChar());

                    researchBarcode(inputEan.getText().toString());  // looking for barcode

                    inputEan.setText("");
                    return true;
                } else {
                    DataHandler.getHugeLogcat(TAG, "super.dispatchKeyEvent(event);");
                    super.dispatchKeyEvent(event);
                }
            } else {
                // Key-up and other non-down actions return the normal dispatch's result.
                return super.dispatchKeyEvent(event);
            }
        }

        // Reached after the focused branch or after an unhandled key-down, so both report the
        // event as consumed.
        return true;
    }

    /**
     * Called by DialogAdvancedLocation to put a quantity into the location; the value is sent as
     * given, e.g. 5 becomes "5.0".
     */
    @Override
    public void addTo(double value) {
        SendLocationChanges sendLocationChanges = new SendLocationChanges(this);
        sendLocationChanges.execute(source, Kolektor.getInstance().getSession(), currentScanningBarcode, chosenStockId,
                login, password, String.valueOf(value), mLocationForStock);

    }

    /**
     * Called to take a quantity out: any positive value is negated, so getFrom(3) sends "-3.0",
     * while getFrom(-2) keeps "-2.0" and 0 stays 0.
     */
    @Override
    public void getFrom(double value) {
        if (value < 0) {
        } else if (value > 0) {
            value = value * -1;
        } else {
            value = 0;
        }

        SendLocationChanges sendLocationChanges = new SendLocationChanges(this);
        sendLocationChanges.execute(source, Kolektor.getInstance().getSession(), currentScanningBarcode, chosenStockId,
                login, password, String.valueOf(value), mLocationForStock);
    }

    @Override
    public void removeFrom() {

    }

    /**
     * Posts one change for the current location to the change-location endpoint and, unless the
     * server answers with status "ERROR", reloads the location. Arguments: 0 base URL, 1 session
     * token, 2 product code, 3 warehouse id, 4 login, 5 password, 6 quantity, 7 location, and an
     * optional 8 lock flag.
     */
    private class SendLocationChanges extends AsyncTask<String, String, JSONObject> {

        private Context context;
        private String source;
        private String login;
        private String password;
        private String productId;
        private String warehouseId;

        public SendLocationChanges(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds a body of code, location, warehouseId and either quantity or setDisabled, then
         * posts it under the "params" key with the session token in a "Bearer" header.
         */
        protected JSONObject doInBackground(String... args) {
            source = args[0];
            login = args[4];
            password = args[5];

            String url = this.source + DataHandler.getChangeAdvancedProductLocation();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", args[1]);
            productId = args[2];
            warehouseId = args[3];

            JSONObject object = new JSONObject();
            try {
                object.put("code", productId);
                object.put("location", args[7]);
                object.put("warehouseId", warehouseId);
                // An empty product code with a lock flag turns the request into a lock change for
                // the whole location: "setDisabled" is sent instead of "quantity", and the quantity
                // argument is ignored.
                if (productId.equals("") && args.length > 8) {
                    object.put("setDisabled", Integer.parseInt(args[8]));
                } else {
                    object.put("quantity", Double.parseDouble(args[6]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failure while filling the JSON is only printed, so the request still goes out with
            // whatever fields were set before it.
            params.put("params", object.toString());

            HttpHandler httpHandler = new HttpHandler(context, url, header, params);
            return httpHandler.getJSONFromUrl();
        }

        /**
         * A null reply leaves the screen as it is, apart from hiding the progress bar.
         */
        protected void onPostExecute(JSONObject reply) {
            progressBar.setVisibility(View.GONE);

            if (reply != null) {
                try {

                    DataHandler.getHugeLogcat(TAG, "changes " + reply.toString());

                    // A reply missing "status" or "message" throws here and is only printed, so
                    // neither the alert nor the reload happens.
                    String status = reply.getString("status");
                    String message = reply.getString("message");

                    // Only the exact "ERROR" status raises the alert; every other status counts as
                    // success.
                    if (status.equals("ERROR")) {
                        AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                        alertBuilder.setCancelable(false);
                        alertBuilder.setMessage(message);
                        alertBuilder.setCustomTitle(handler.setDialogTitle(context,
                                context.getString(R.string.app_name)));
                        alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        alertParams = alertBuilder.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertBuilder.show();
                        ringtoneNotification();
                    } else {
                        // The reload uses the field mLocationForStock, not the location argument
                        // of this task, and so refreshes whatever location is current when the
                        // reply arrives.
                        JSONParse jsonParse = new JSONParse(ManageAdvancedLocationsActivity.this);
                        jsonParse.execute(source, Kolektor.getInstance().getSession(), mLocationForStock, chosenStockId, login, password);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the contents of one location and rebuilds the product list from them. Arguments: 0
     * base URL, 1 session token, 2 location code, 3 warehouse id, 4 login, 5 password.
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {

        private Context context;
        private String source;
        private String login;
        private String password;
        private String productId;
        private String warehouseId;

        private DataHandler dh;

        JSONParse(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dh = new DataHandler();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            // The location code is kept in productId and sent as "location" together with
            // warehouseId in the "params" body.
            source = args[0];
            login = args[4];
            password = args[5];

            String url = this.source + DataHandler.getAdvancedLocationDetails();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", args[1]);
            productId = args[2];
            warehouseId = args[3];


            JSONObject object = new JSONObject();
            try {
                object.put("location", productId);
                object.put("warehouseId", warehouseId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            params.put("params", object.toString());

            HttpHandler httpHandler = new HttpHandler(context, url, header, params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            progressBar.setVisibility(View.GONE);

            // A null reply only hides the progress bar.
            if (reply != null) {
                try {
                    // getJSONArray throws when "data" is missing, so such a reply lands in the
                    // catch below and shows the JSON error toast.
                    if (reply.getJSONArray("data") != null) {
                        String status = reply.getString("status");
                        String message = reply.getString("message");

                        // The list is rebuilt from scratch rather than merged, only when the
                        // status is "OK", and then handed to a new adapter.
                        if (status.equals("OK")) {
                            rowListDataAll = new ArrayList<>();

                            DataHandler.getHugeLogcat(TAG, "Debugging", reply.toString());
                            JSONArray locationArray = reply.optJSONArray("data");

                            // Every location object's products are flattened into the one list;
                            // the lock flag and the location name are overwritten on each pass, so
                            // with several objects the last one wins.
                            for (int i = 0; i < locationArray.length(); i++) {

                                JSONObject locationObject = locationArray.getJSONObject(i);

                                String location = locationObject.getString("location");
                                // A missing "disabled" field counts as unlocked (0).
                                mLockLocation = locationObject.optInt("disabled", 0);
                                JSONArray products;
                                if (locationObject.optJSONArray("products") != null) {
                                    products = locationObject.getJSONArray("products");

                                    for (int j = 0; j < products.length(); j++) {
                                        JSONObject product = products.getJSONObject(j);

                                        String productId = product.getString("code");
                                        String EAN13 = product.getString("barcode");
                                        String name = product.getString("name");
                                        double quantity = product.getDouble("quantity");


                                        // Only name, barcode, code and quantity come from the
                                        // server; the other constructor arguments are fixed zeros
                                        // and an empty list.
                                        rowListDataAll.add(new LocationItem(0,
                                                0,
                                                name,
                                                EAN13,
                                                productId,
                                                0,
                                                quantity,
                                                new ArrayList<>(),
                                                0));

                                    }
                                }

                                suggestAction.setText(R.string.scan_product_location);

                                // Replaces the scanned code with the name the server returns, so
                                // later changes use the server's spelling.
                                mLocationForStock = location;
                            }

                            DataHandler.getHugeLogcat(TAG, "adapter size = " + rowListDataAll.size());

                            // A new adapter is bound because rowListDataAll now points to a new
                            // list that the old adapter does not see.
                            adapter = new AdapterAdvancedLocations(context, rowListDataAll);
                            list.setAdapter(adapter);

                            // The empty view's texts are set before it is attached; the ListView
                            // shows it only while the list has no rows.
                            getEmptyView();
                            list.setEmptyView(emptyContainer);

                            adapter.notifyDataSetChanged();
                        } else {
                            // Any status other than "OK" keeps the previous list and only shows
                            // the server's message.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    // Parsing can fail halfway, after rowListDataAll was replaced but before the
                    // adapter swap, so the list shown and the list searched may differ until the
                    // next load.
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    Toast.makeText(context, R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * A long press remembers the row in productPosition and opens the context menu on the list.
     */
    AdapterView.OnItemLongClickListener listLongClick = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

            productPosition = position;

            setContextualMenu(list);
            return true;
        }
    };

    /**
     * Sorts a barcode into location or product. The first matching location mask makes it the
     * current location and loads it, asking first for a suffix when the mask needs one. Anything
     * else is a product scan, allowed only once a location is set.
     */
    private void researchBarcode(String barcode) {

        locationsScan = false;
        currentScanningBarcode = barcode;
        boolean status = false;
        boolean flag = false;
        boolean viber = false;

        // Masks are tried in the order of sRegex and the loop stops at the first match, so an
        // earlier mask wins when several match.
        for (LocationMask locationMask : Kolektor.getInstance().sRegex) {
            if (DataHandler.mathRegex(locationMask, currentScanningBarcode)) {
                mLocationForStock = currentScanningBarcode;
                locationsScan = true;
                flag = true;

                // masks with the flag set need a suffix entered by the user
                if (locationMask.getFlag()) {
                    // The suffix is needed before the location can be loaded, so this case sets
                    // status below and loads only from the dialog callback.
                    viber = true;
                }
                String message = getString(R.string.localization) + ": " + mLocationForStock;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // Still empty means no location matched now or earlier, so the alert stops the scan before
        // any product lookup.
        if (mLocationForStock.equals("")) {
            status = true;
            final AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(false);
            alertBuilder.setMessage(getString(R.string.pass_location_first));
            alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
            alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            alertParams = alertBuilder.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertBuilder.show();
            ringtoneNotification();
        }

        if (flag) {
            DataHandler.getHugeLogcat(TAG, "should break");
            if (viber) {
                status = true;

                // The dialog gets the bare code; a product scanned while it is open still sees
                // mLocationForStock without its suffix.
                MaskDialog maskDialog = new MaskDialog(context);
                maskDialog.setOnNotesChangeListener(new MaskDialog.MaskChangeListener() {
                    @Override
                    public void setMask(String mask) {
                        mMaskSufix = mask;
                        // E.g. a code "A1" with suffix "-03" loads location "A1-03".
                        mLocationForStock = mLocationForStock + mask;
                        JSONParse jsonParse = new JSONParse(ManageAdvancedLocationsActivity.this);
                        jsonParse.execute(source, Kolektor.getInstance().getSession(), mLocationForStock, chosenStockId,
                                login, password);
                    }
                });
                maskDialog.showDialog(mLocationForStock);
            }
        }

        // Set either by the missing-location alert or by the suffix dialog, which handle the scan
        // themselves.
        if (status) {
            return;
        }

        // A location scan without a suffix loads at once when a connection is detected; otherwise
        // an alert is shown and nothing is loaded.
        if (flag) {
            if (cd.isConnectingToInternet()) {
                JSONParse jsonParse = new JSONParse(this);
                jsonParse.execute(source, Kolektor.getInstance().getSession(), mLocationForStock, chosenStockId,
                        login, password);
            } else {

                // connection not detected, show alert
                AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                alertBuilder.setCancelable(true);
                alertBuilder.setMessage(getString(R.string.no_connection));
                alertBuilder.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_send_error)));
                alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.show();
                ringtoneNotification();
            }

        } else {

            // Reached only when a location is already set and the barcode matched no mask.
            searchBarcode();
        }
    }

    /**
     * Finds the scanned product in the loaded list and opens the quantity dialog: a known product
     * offers add, take and remove, an unknown one only add.
     */
    private void searchBarcode() {

        boolean mExist = false;

        // The first row whose barcode or code equals the scan wins; mItemPosition keeps its
        // previous value when nothing matches.
        for (int i = 0; i < rowListDataAll.size(); i++) {

            LocationItem o = rowListDataAll.get(i);

            if (o.getEan().equals(currentScanningBarcode)) {
                mExist = true;
                mItemPosition = i;
                break;
            }

            if (o.getSymbol().equals(currentScanningBarcode)) {
                mExist = true;
                mItemPosition = i;
                break;
            }
        }

        boolean add;
        boolean get;
        boolean remove;

        if (mExist) {
            add = true;
            get = true;
            remove = true;
        } else {
            add = true;
            get = false;
            remove = false;
        }

        // The dialog reports back through addTo, getFrom or removeFrom on this activity.
        DialogAdvancedLocation dialogAdvancedLocation = new DialogAdvancedLocation(this);
        dialogAdvancedLocation.setOnAdvancedLocationAction(this);
        dialogAdvancedLocation.showDialog(add, get, remove);
    }

    /**
     * Draws attention to an alert: a one-second vibration in silent or vibrate mode, the default
     * notification sound in normal mode.
     */
    private void ringtoneNotification() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v1.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(this, uri);
                r.play();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The activity handles the configuration change itself, so views are rebuilt here instead of
     * by recreation; list data and the current location stay in memory.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DataHandler.getHugeLogcat(TAG, "onConfigurationChanged");

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        // initView replaces the adapter and every view field, so the empty view and location
        // header have to be set up again afterwards.
        initView();
        // With no location loaded yet there is no header to show or lock state to reflect.
        if (!mLocationForStock.equals("")) {
            getEmptyView();
            list.setEmptyView(emptyContainer);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        DataHandler.getHugeLogcat(TAG, "onUserLeaveHint");

        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        DataHandler.getHugeLogcat(TAG, "onPause");

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the empty-view texts and button from the lock state, and shows the location header once
     * a location is known; this method never hides the header.
     */
    private void getEmptyView() {

        // Only the value 1 counts as locked; any other value shows the unlocked text and the
        // "lock" button.
        if (mLockLocation == 1) {
            emptyTextView.setText(R.string.location_locked);
            emptyButton.setText(R.string.unlock);
        } else {
            emptyTextView.setText(R.string.location_unlocked);
            emptyButton.setText(R.string.lock);
        }

        if (!mLocationForStock.equals("")) {
            locationName.setText(mLocationForStock);
            locationContainer.setVisibility(View.VISIBLE);
        }
    }
}
