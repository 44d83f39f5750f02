/*
 * Lets a user scan a warehouse location, then scan products, and send each product's added or
 * removed location to the server. Codes come from the text field, the Enter key or the camera
 * scanner and go through researchBarcode to the JSONParse task. Its result adds header and product
 * rows to rowListDataAll, the list behind the adapter. The first successful lookup is a location
 * lookup, and every later one is a product lookup until the session is reset. Confirm runs
 * sendData, which starts one ChangeProductLocation per row with non-zero type and status;
 * increaseIteration counts finished rows until a summary dialog resets everything. A 401 response
 * code starts SessionHandler, and a successful login reruns the last lookup or send chosen by
 * TYPE_ASYNC_TASK.
 */
package eu.evratix.kolektor.locations;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import eu.evratix.kolektor.tools.ChangeProductLocation;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.AlertDialogManager;
import eu.evratix.kolektor.tools.dialog.LoginDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Activity for managing the location of the product.
 *
 */
public class ManageLocationsActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnTouchListener, View.OnLongClickListener, View.OnKeyListener,
        HttpHandler.onConnCallback, SessionHandler.AsyncResult, ProductClickListener {

    private static final String TAG = "ManageLocations";

    // base URL
    private String source = "";

    /**
     * Passed to every lookup task and, with the password, used to open a new session when
     * responseCode sees a 401.
     */
    private String login = "";
    private String password = "";

    /**
     * Read from the "choosedStockId" extra and sent as "warehouseId" in every lookup request.
     */
    private String chosenStockId = "";

    private WindowManager.LayoutParams alertParams;

    // tool bar variables and objects
    private Toolbar toolbar;
    private TextView toolbarTitle;

    private TextView toolbarSubtitle;

    // main views, ean input field, search button,
    // confirm button, listView and layout
    private RelativeLayout layout;

    private ImageButton searchEan;
    private EditText inputEan;
    private ListView list;
    private Button confirm;

    // progress bar
    private ProgressBar progressBar;

    // camera scanning input button
    private ImageButton cameraScanner;
    private ImageButton locationClear;


    /**
     * Row index of the last long-pressed list item, stored just before the context menu opens.
     */
    private int productPosition = 0;
    private LocationItem rowItems = null;

    private String number; // document number


    // buffers and arrays for storing downloaded products
    private List<LocationItem> rowListDataAll;

    // flag to change orientation
    private boolean isPortrait;

    // flag for camera running
    private boolean cameraRunning = false;

    private boolean isLocationMenu = false;


    private LoginDialog loginDialog; // login dialog object

    // object for checking connection
    private ConnectionDetector cd;

    // alert dialog for showing messages
    private AlertDialogManager alert;

    // JSON objects
    private JSONObject jsonDocument;
    private List<JSONObject> jsonObjectList;

    private DataHandler handler;


    // adapter for view, application context
    private AdapterLocations adapter;
    private Context context;

    // shared preferences object for permanent storing some values
    private SharedPreferences preferences;

    /**
     * Barcode to product id, recorded as rows are added (the scanned location code is stored with
     * 0); checkDataDifferences compares rows against it.
     */
    private Map<String, Integer> originalData;

    private boolean finishPressed = false;

    // task types; values to be used in switch
    private static Integer TYPE_ASYNC_TASK = 1;

    private List<RowItems.Location> mLocations = null;

    private Map<String, String> prefixMap; // map of prefix

    /**
     * Copy of Kolektor.sMultipleLocations taken once in onCreate; when true, sendData sends whole
     * location lists and confirm asks whether to replace or add.
     */
    private boolean isAdvancedLocation = false;

    /**
     * Last code passed to researchBarcode; static, so one value is shared by every instance, and
     * the login retry looks this code up again.
     */
    public static String currentScanningBarcode = ""; // current scanning barcode
    /**
     * True while the next lookup should treat the code as a location; the first OK location
     * response sets it false, and the reset paths set it true again.
     */
    private boolean locationsScan = true;

    /**
     * Location code from the last successful location lookup; sendData writes it into, or removes
     * it from, each changed product's locations.
     */
    private String mLocation = "";

    /**
     * Starts true and turns false as soon as any row's send fails; only the failure dialog's OK
     * button sets it back to true.
     */
    private boolean mSendSuccess = true;

    private String mSuccessStatus = "";
    private String mSuccessMessage = "";

    private String mFailedStatus = "";
    private String mFailedMessage = "";

    /**
     * Count of rows finished in the current send; increaseIteration compares it with the size of
     * rowListDataAll to know when every row is done.
     */
    private int mIteration = 0;

    private TextView suggestOperation;

    private DateFormat dateFormat;

    /**
     * Replace-or-add choice of the last confirm, kept so that a retry after login calls sendData
     * with the same choice.
     */
    private boolean mReplace = false;

    /**
     * Sets up helpers and state, reads the connection values from the launching intent, wires the
     * login callback and builds the views.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        alert = new AlertDialogManager();
        cd = new ConnectionDetector(getApplicationContext());

        jsonDocument = new JSONObject();
        jsonObjectList = new ArrayList<>();

        handler = new DataHandler();


        // instance of all downloaded products
        rowListDataAll = new ArrayList<>();


        originalData = new HashMap<>();

        prefixMap = new TreeMap<>();
        prefixMap.put("","");

        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        // get base URL from previous activity
        Intent intent = getIntent();

        // Each of these is null when the launching intent lacks the extra.
        source = intent.getStringExtra("source");
        login = intent.getStringExtra("login");
        password = intent.getStringExtra("password");
        chosenStockId = intent.getStringExtra("choosedStockId");

        if (Kolektor.sMultipleLocations) {
            isAdvancedLocation = true;
        } else {
            isAdvancedLocation = false;
        }
        // The login dialog is shown by needUserCredentials; the callback below decides what to do
        // once the user has tried to log in.
        loginDialog = new LoginDialog(context);

        // if user is logged in successfully
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean isLogged, String errors, String status) {
                // The global login flag follows the result whether the login succeeded or failed.
                Kolektor.sIsLogged = isLogged;

                if (isLogged) {
                    Toast.makeText(
                            ManageLocationsActivity.this.context,
                            ManageLocationsActivity.this
                                    .getString(R.string.login_success),
                            Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    // TYPE_ASYNC_TASK is static and set to 1 by researchBarcode and to 2 by
                    // sendData, so a successful login reruns whichever of the two ran last, with
                    // the stored code or replace flag.
                    switch (TYPE_ASYNC_TASK) {
                        case 1:
                            researchBarcode(currentScanningBarcode);
                            break;
                        case 2:
                            sendData(mReplace);
                            break;
                        default:
                            break;
                    }
                } else {

                    // A failed login shows the status as the message and the errors text as the
                    // dialog title.
                    AlertDialog alertBuilder = new AlertDialog.Builder(
                            ManageLocationsActivity.this.context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(status);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(
                            ManageLocationsActivity.this.context,
                            errors));
                    alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE,
                            ManageLocationsActivity.this.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }

                            });
                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                }
            }
        });
        // initView also runs again on each configuration change, rebuilding every view over the
        // same row list.
        initView();

    }

    /**
     * Inflates the layout, binds views and listeners, and attaches a new adapter to
     * rowListDataAll; safe to call again because all row state lives in fields, not in the views.
     */
    private void initView() {
        setContentView(R.layout.activity_manage_locations);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        layout = (RelativeLayout) findViewById(R.id.activity_control_document_items);

        searchEan = (ImageButton) findViewById(R.id.searchEanButton);
        inputEan = (EditText) findViewById(R.id.inputEanTest);
        list = (ListView) findViewById(R.id.list);
        confirm = (Button) findViewById(R.id.confirmButton);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        cameraScanner = (ImageButton) findViewById(R.id.camera_scan);
        locationClear = (ImageButton) toolbar.findViewById(R.id.clear_location);
        suggestOperation = (TextView) findViewById(R.id.suggest_operation);


        confirm.setOnClickListener(this);
        searchEan.setOnClickListener(this);

        // Touches on the root layout hide the keyboard (see onTouch); touches on the list pass
        // through so it can still scroll.
        layout.setOnTouchListener(this);
        list.setOnTouchListener(this);

        list.setOnItemLongClickListener(listLongClick);

        // Enter pressed inside the code field runs a search through onKey.
        inputEan.setOnKeyListener(this);

        cameraScanner.setOnClickListener(this);
        locationClear.setOnClickListener(this);


        setSupportActionBar(toolbar);

        // The camera scan button appears only when the "camera_scan" preference is on; it is
        // hidden by default.
        if (preferences.getBoolean("camera_scan", false)) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }




        // The adapter wraps rowListDataAll itself, so every change to that list must be followed
        // by notifyDataSetChanged before the list view shows it.
        adapter = new AdapterLocations(context, rowListDataAll);
        list.setAdapter(adapter);
        // The adapter reports row removal through this activity's onRemove.
        adapter.setProductClickListener(this);
        adapter.notifyDataSetChanged();
        if (!inputEan.hasFocus()) {
            inputEan.requestFocus();
        }

        toolbarSubtitle.setText(number);

    }


    /**
     * Handles the confirm, search, camera and clear-location buttons; each branch checks the view
     * id separately.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirmButton) {
            // Sending needs a connection; without one only an alert is shown and no row state
            // changes.
            if (cd.isConnectingToInternet()) {

                // With multiple locations the user picks Replace (drop the product's other
                // locations) or Add (append the scanned one); otherwise the send always runs in
                // replace mode.
                if (isAdvancedLocation) {

                    final AlertDialog dialog = new AlertDialog.Builder(context)
                            .create();
                    dialog.setCancelable(true);
                    dialog.setMessage(getString(R.string.add_replace_location));

                    dialog
                            .setCustomTitle(handler.setDialogTitle(
                                    context,
                                    getString(R.string.multiple_locations_detected)));
                    // mReplace is set before sendData so a login retry repeats the same choice.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_replace), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            mReplace = true;
                            sendData(true);
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_add), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mReplace = false;
                            sendData(false);
                            dialog.dismiss();
                        }
                    });
                    alertParams = dialog.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    dialog.show();
                } else {

                    mReplace = true;
                    sendData(true);
                }
            } else {
                alert.showAlertDialog(
                        this,
                        getResources().getString(
                                R.string.toastNoConnectionHeader),
                        getResources().getString(
                                R.string.toastNoConnectionMessage));
            }
        }

        if (v.getId() == R.id.searchEanButton) {
            // An empty field only shows a hint; no request is made.
            if (inputEan.getText().toString().equals("")) {
                Toast.makeText(this, R.string.enter_barcode,
                        Toast.LENGTH_SHORT).show();
            } else {
                researchBarcode(inputEan.getText().toString());
            }
        }

        if (v.getId() == R.id.camera_scan) {

            // cameraRunning stays true until onActivityResult clears it.
            cameraRunning = true;
            inputEan.setText(""); // set EAN number to empty String
            // The ZXing scanner accepts every barcode format, uses the app's capture activity,
            // locks orientation and does not beep; the result arrives in onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(this);
            // set bar code formats to all; product, UPC-A, etc.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            // capture activity class for rendering the camera scan view
            integrator.setCaptureActivity(BarcodeCaptureActivity.class);
            integrator.setPrompt(getString(R.string.start_scan));
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();

        }
        // Clear-location drops every row and counter and returns to waiting for a location scan,
        // the same reset the success dialog performs.
        if (v.getId() == R.id.clear_location) {

            mIteration = 0;
            mSuccessStatus = "";
            mSuccessMessage = "";
            mFailedStatus = "";
            mFailedMessage = "";
            mLocation = "";
            locationsScan = true;
            rowListDataAll.clear();
            mReplace = false;
            adapter.notifyDataSetChanged();
            locationClear.setVisibility(View.GONE);
            suggestOperation.setText(R.string.scan_location);
        }
    }

    /**
     * Touching the root layout hides the soft keyboard and consumes the event; touches on any
     * other view return false so that view handles them normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.activity_control_document_items) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
            return true;
        } else
            return false;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Enter pressed down in the code field clicks the search button and then clears the field; the
     * click reads the text synchronously, so clearing first would search an empty code.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.inputEanTest) {
            try {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    searchEan.performClick();
                    inputEan.setText("");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Receives the camera scanner result; cameraRunning is cleared for every result, whether or
     * not it came from the scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, data);
        cameraRunning = false;

        DataHandler.getHugeLogcat(TAG, "" + requestCode);
        DataHandler.getHugeLogcat(TAG, "" + resultCode);
        DataHandler.getHugeLogcat(TAG, "" + data);
        DataHandler.getHugeLogcat(TAG, "" + scanningResult);
        // IntentIntegrator.parseActivityResult returns null when the request code isn't the
        // scanner's, which leads to the camera error toast.
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            // A cancelled scan yields null contents and is not looked up.
            if (scanContent == null) {
                DataHandler.getHugeLogcat(TAG, "scanContent null");
                return;
            }

            // The lookup starts before the field shows the code; selectAll lets the next typed or
            // scanned code overwrite it.
            researchBarcode(scanContent);
            inputEan.setText(scanContent);
            inputEan.selectAll();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.camera_scan_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Shows the login dialog for the current server with the offered users; its callback in
     * onCreate reruns the pending task on success.
     */
    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] data, int status) {
        loginDialog.setUrl(source);
        loginDialog.setUsers(data);
        loginDialog.show();
    }

    /**
     * Only a failed connection produces a dialog, titled with the status and showing the message;
     * connected responses are ignored here.
     */
    @Override
    public void serverResponse(boolean isConnected, String status,
                               String message, int statusCode) {


        if (!isConnected) {
            AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(message);
            alertBuilder.setCustomTitle(handler.setDialogTitle(context, status));
            alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            alertBuilder.show();

        }
    }

    /**
     * On code 401 a SessionHandler is run with source, device ID, login, password and app version,
     * in that order, and this activity as its listener.
     */
    @Override
    public void responseCode(int code, String url) {

        // session expired; open a new one
        if (code == 401) {

            List<String> list = new ArrayList<>();
            list.add(source);
            list.add(handler.getDeviceID(this));
            list.add(login);
            list.add(password);
            list.add(Kolektor.getAppVersion());

            SessionHandler session = new SessionHandler(this);
            session.execute(list);
        }
    }

    /**
     * Called by the adapter when the user removes the row at position.
     */
    @Override
    public void onRemove(int position) {
        // Rows with status 1 are dropped outright; after that, if no status-1 row remains but a
        // type-3 header does, the header goes too. Example: [type-3 header, one status-1 product]
        // becomes an empty section, not an orphan header.
        if (rowListDataAll.get(position).getStatus() == 1) {
            rowListDataAll.remove(position);
            boolean isProductExist = false;
            boolean isHeaderExist = false;
            int headerPosition = 0;
            if (rowListDataAll.size() > 0) {
                for (int i = 0; i < rowListDataAll.size(); i++) {
                    final LocationItem item = rowListDataAll.get(i);

                    if (item.getStatus() == 1) {
                        isProductExist = true;
                    }

                    if (item.getType() == 3) {
                        isHeaderExist = true;
                        headerPosition = i;
                    }
                }
            }
            if (!isProductExist && isHeaderExist) {
                rowListDataAll.remove(headerPosition);
            }
        } else {
            // Any other row stays in the list with status 2, so sendData later sends it as a
            // removal from mLocation, or with an empty location when multiple locations are off.
            rowListDataAll.get(position).setStatus(2);
        }



        adapter.notifyDataSetChanged();
    }

    /**
     * Registers the view and opens its context menu at once, so a long press shows the menu
     * directly.
     */
    private void setContextualMenu(View view) {

        registerForContextMenu(view);
        openContextMenu(view);

    }

    /**
     * Long press stores the pressed row in productPosition and opens the list's context menu;
     * returning true stops a normal click from following.
     */
    AdapterView.OnItemLongClickListener listLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {

            productPosition = position;
            setContextualMenu(list);
            return true;
        }
    };

    /**
     * Key events while the code field has focus go through normal dispatch (reaching onKey) and
     * count as handled; otherwise Enter and Back are intercepted on key down.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (inputEan.hasFocus()) {
            super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    DataHandler.getHugeLogcat(TAG,
                            "KeyEvent.KEYCODE_ENTER:");
                    System.out.println(event.getAction() + " "
                            + event.getKeyCode() + " - "
                            + (char) event.getUnicodeChar());
                    // Enter outside the field looks up the field's current text and then clears
                    // it.
                    researchBarcode(inputEan.getText().toString());
                    inputEan.setText("");
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    DataHandler.getHugeLogcat(TAG,
                            "KeyEvent.KEYCODE_BACK:");
                    // Back routes through onBackPressed so unsent changes still trigger the
                    // confirmation dialog.
                    onBackPressed();
                    return true;

                default:
                    DataHandler.getHugeLogcat(TAG,
                            "super.dispatchKeyEvent(event);");
                    super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        // Events that reach this point count as handled.
        return true;
    }


    /**
     * Starts a lookup of ean, as a location or product depending on locationsScan; without a
     * connection only an error dialog appears.
     */
    private void researchBarcode(final String ean) {

        currentScanningBarcode = ean;
        // Marks a lookup as the task to rerun after a successful login.
        TYPE_ASYNC_TASK = 1;

        if (cd.isConnectingToInternet()) {
            JSONParse ob1 = new JSONParse(this);
            // Parameter order is fixed: source, session, code, stock id, login, password;
            // JSONParse.doInBackground reads them by index 0 to 5.
            ob1.execute(source, Kolektor.getInstance().getSession(), currentScanningBarcode, chosenStockId, login, password);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .create();
            dialog.setCancelable(true);
            dialog.setMessage(getString(R.string.no_connection));
            dialog.setCustomTitle(handler.setDialogTitle(context,
                    getString(R.string.document_send_error)));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            alertParams = dialog.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            dialog.show();
        }
    }


    /**
     * Posts one code to the product-details endpoint in the background and, on the main thread,
     * turns the response into rows of rowListDataAll, headers and sort included.
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {


        private DataHandler dataHandler;
        private String productId;
        private String warehouseId;

        /**
         * These shadow the activity's fields of the same names; the task fills its own copies from
         * params.
         */
        private String source;
        private String login;
        private String password;

        private Context context;

        JSONParse(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dataHandler = new DataHandler();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the request: the session goes in a header named "Bearer", and a JSON "params"
         * form field carries the code, warehouse id and withImage 0.
         */
        @Override
        protected JSONObject doInBackground(String... params) {

            source = params[0];

            login = params[4];
            password = params[5];

            String url = source + DataHandler.getProductDetails();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> postParams = new HashMap<>();

            headers.put("Bearer", params[1]);
            productId = params[2];
            warehouseId = params[3];

            JSONObject object = new JSONObject();
            try {
                // locationsScan is read when the request is built: the code is sent under
                // "location" for a location scan and under "code" for a product scan.
                if (locationsScan) {
                    object.put("location", productId);
                } else {
                    object.put("code", productId);
                }

                object.put("warehouseId", warehouseId);
                object.put("withImage", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            postParams.put("params", object.toString());

            HttpHandler jParser = new HttpHandler(context, url, headers, postParams);

            return jParser.getJSONFromUrl();
        }

        /**
         * Hides the progress bar; a null response is otherwise ignored, and any JSON error shows
         * the json_error toast.
         */
        @Override
        protected void onPostExecute(JSONObject json) {

            progressBar.setVisibility(View.GONE);

            if (json != null) {

                try {
                    // getJSONArray throws when "data" is missing or isn't an array, so that case
                    // ends in the catch below rather than in this condition.
                    if (json.getJSONArray("data") != null) {

                        DataHandler.getHugeLogcat(TAG, "Debugging", json.toString());

                        String status = json.getString("status");
                        JSONArray productArray = json.optJSONArray("data");
                        int eop = json.optInt("eop", 0);

                        if (status.equals("OK")) {
                            if (locationsScan) {
                                // productId holds the scanned code from params[2], so after a
                                // location scan the scanned code becomes the target location.
                                mLocation = productId;
                                String message = getString(R.string.found_x_products);
                                Toast.makeText(context, String.format(message, productArray.length(), mLocation), Toast.LENGTH_SHORT).show();
                                suggestOperation.setText(R.string.scan_product);
                            }
                            DataHandler.getHugeLogcat(TAG, "product array", "" + productArray.length());
                            // looping through All JSON objects of JSON Array
                            for (int i = 0; i < productArray.length(); i++) {


                                // getting JSON object
                                JSONObject c = productArray.getJSONObject(i);
                                // getInt, getString, getDouble and getJSONArray throw on a missing
                                // key; the loop then stops in the catch, rows already added from
                                // this response stay in the list, and the adapter isn't notified.
                                int productID = c.getInt("productId");
                                String itemNumber = c.getString("code");
                                String itemBarcode = c.getString("barcode");
                                String nameProduct = c.getString("name");
                                String description = c.getString("description");
                                double qty = c.getDouble("quantity");
                                String uom = c.getString("uom");
                                double price = c.getDouble("price");
                                String listImage = c.getString("url");
                                String image = c.optString("image", "");
                                String location = c.optString("location", "");
                                JSONArray attributesArray = c.getJSONArray("attributes");

                                List<RowItems.Location> locationsArray = new ArrayList<>();
                                // The "locations" array is optional; each entry becomes a Location
                                // whose id is its index in that array.
                                if (c.optJSONArray("locations")!=null) {
                                    JSONArray jLocationslist = c.getJSONArray("locations");

                                    for (int locJ = 0; locJ < jLocationslist.length(); locJ++) {
                                        JSONObject jLocationObj = jLocationslist.getJSONObject(locJ);
                                        String value = jLocationObj.getString("location");
                                        locationsArray.add(new RowItems.Location(locJ, value));

                                    }
                                }


                                // if the product is already in the list
                                boolean isExist = false;

                                // A product counts as already listed only when both product id and
                                // barcode match an existing row; each duplicate shows its own
                                // dialog and adds nothing.
                                if (rowListDataAll.size() > 0) {

                                    for (LocationItem row : rowListDataAll){
                                        if (row.getProductID() == productID && row.getEan().equals(itemBarcode)) {
                                            isExist = true;
                                        }
                                    }
                                }
                                if (isExist) {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setCancelable(true);
                                    dialog.setMessage(getString(R.string.product_exist));
                                    dialog.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertParams = dialog.getWindow().getAttributes();
                                    alertParams.gravity = Gravity.BOTTOM;
                                    dialog.show();
                                } else {
                                    // Rows for what already sits at the location and rows for
                                    // newly scanned products get different constructor values,
                                    // which the later type, status and order checks rely on.
                                    if (locationsScan) {
                                        rowListDataAll.add(new LocationItem(1, 0, nameProduct, itemBarcode, itemNumber, productID,  qty, locationsArray, 3));
                                    } else {
                                        rowListDataAll.add(new LocationItem(1, 1, nameProduct, itemBarcode, itemNumber, productID,  qty, locationsArray, 5));
                                    }
                                    // Rows added here record their barcode and id so
                                    // checkDataDifferences can compare against them.
                                    originalData.put(itemBarcode, productID);
                                }
                            }

                            // After a product lookup, keep one type-3 "newly added" header exactly
                            // when some status-1 row exists. Example: the first product scan adds
                            // a status-1 row with no header yet, so a header is inserted, and the
                            // sort below places it.
                            boolean isProductExist = false;
                            boolean isHeaderExist = false;
                            int headerPosition = 0;
                            // This check runs only after a product lookup; a location lookup adds
                            // its own headers below.
                            if (!locationsScan) {
                                if (rowListDataAll.size() > 0) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        final LocationItem item = rowListDataAll.get(i);

                                        if (item.getStatus() == 1) {
                                            isProductExist = true;
                                        }

                                        if (item.getType() == 3) {
                                            isHeaderExist = true;
                                            headerPosition = i;
                                        }
                                    }
                                }
                                if (!isProductExist && isHeaderExist) {
                                    rowListDataAll.remove(headerPosition);
                                } else if (isProductExist && !isHeaderExist) {
                                    rowListDataAll.add(0, new LocationItem(3, 0, context.getString(R.string.product_newly_add), 0, 4));
                                }
                            }

                            if (locationsScan) {
                                // Both rows are inserted at index 0, so the second lands first for
                                // now; the sort below decides their final place.
                                rowListDataAll.add(0, new LocationItem(0, 0, productId, 0, 1));
                                rowListDataAll.add(0, new LocationItem(2, 0, context.getString(R.string.product_in_location), 0, 2));
                                originalData.put(currentScanningBarcode,0);

                                adapter.setLocation(mLocation);
                                // From now on lookups are product lookups, until clear-location or
                                // a send result dialog sets this back.
                                locationsScan = false;
                                locationClear.setVisibility(View.VISIBLE);
                            }




                            // Sorts ascending by getOrder; Collections.sort is stable, so rows
                            // with equal order keep the order they were added in.
                            Collections.sort(rowListDataAll, new Comparator<LocationItem>() {
                                @Override
                                public int compare(final LocationItem object1,
                                                   final LocationItem object2) {
                                    return object1.getOrder() - object2.getOrder();
                                }
                            });

                            adapter.notifyDataSetChanged();

                        } else {
                            // Any status other than "OK" shows the server's message; a missing
                            // "message" key goes to the catch instead.
                            String message = json.getString("message");
                            AlertDialog dialog = new AlertDialog.Builder(context).create();
                            dialog.setCancelable(true);
                            dialog.setMessage(message);
                            dialog.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertParams = dialog.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    Toast.makeText(context, R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends each changed row's location to the server; every row, sent or skipped, calls
     * increaseIteration once, and the last one shows the summary dialog.
     */
    private void sendData(boolean replace) {
        // Marks a send as the task to rerun after a successful login, using mReplace.
        TYPE_ASYNC_TASK = 2;

        for (LocationItem item : rowListDataAll) {

            // Rows with type 0 or status 0 send nothing but are still counted at once, so the
            // count can reach the list size.
            if  (item.getType() != 0 && item.getStatus() != 0) {
                final ChangeProductLocation productLocation = new ChangeProductLocation(context);

                if (isAdvancedLocation) {

                    // The item's own location list is changed in place, then handed to the sender.
                    List<RowItems.Location> allLocations = item.getLocations();

                    // Status-1 rows gain mLocation; with replace it becomes their only location,
                    // otherwise it is appended without checking whether it is already listed.
                    if (item.getStatus() == 1) {

                        // replace current locations to scan one and than send data
                        if (replace) {
                            allLocations.clear();
                            allLocations.add(new RowItems.Location(0, mLocation));
                        } else {
                            allLocations.add(new RowItems.Location(0, mLocation));
                        }
                    } else {

                        // remove scanning location from product location
                        if (allLocations.size() > 0) {
                            // Walks backwards so that removing index i doesn't shift entries not
                            // yet checked. Example: [A, L, L] with mLocation L removes index 2,
                            // then 1, leaving [A].
                            for (int i = allLocations.size() - 1; i >= 0; i--) {
                                if (allLocations.get(i).getValue().equals(mLocation)) {
                                    allLocations.remove(i);
                                }
                            }
                        }
                    }

                    productLocation.setLocations(allLocations);
                } else {
                    // Without multiple locations, status-1 rows get mLocation and rows with any
                    // other status are left with no location.
                    productLocation.setLocation(item.getStatus() == 1 ? mLocation : "");
                }
                // Both callback forms do the same bookkeeping: a success keeps the latest status
                // and message, a failure clears mSendSuccess and keeps the latest failure text,
                // and each call counts one row.
                productLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean success, String status, String message, String locationId, String location) {

                        if (success) {

                            mSuccessStatus = status;
                            mSuccessMessage = message;

                        } else {

                            mSendSuccess = false;

                            mFailedStatus = status;
                            mFailedMessage = message;

                        }
                        increaseIteration();
                    }

                    @Override
                    public void onChange(boolean success, String status, String message, String prodId, List<RowItems.Location> locationList) {

                        if (success) {

                            mSuccessStatus = status;
                            mSuccessMessage = message;

                        } else {

                            mSendSuccess = false;

                            mFailedStatus = status;
                            mFailedMessage = message;

                        }
                            increaseIteration();
                    }
                });
                // The request takes the base URL, the current session and the product id as text.
                productLocation.execute(source, Kolektor.getInstance().getSession(), String.valueOf(item.getProductID()));

            } else {
                increaseIteration();
            }

        }
    }

    /**
     * Counts one finished row; when the count equals the list size, shows the success dialog, or
     * the failure dialog if any row failed.
     */
    public void increaseIteration() {

        mIteration = mIteration+1;
        // If a count left from earlier passes the list size, it restarts at 1. Example: size 3 and
        // mIteration 3 gives 4, which becomes 1.
        if (mIteration > rowListDataAll.size()) {
            mIteration = 1;
        }

        // The size is read on every call, so rows added or removed during a send change the
        // target. With no row to send, the last skipped row already reaches the size and the
        // success dialog shows empty status and message.
        if (mIteration == rowListDataAll.size()) {

            if (mSendSuccess) {

                AlertDialog dialog = new AlertDialog.Builder(
                        context).create();
                // Not cancelable, so the state is only reset through the OK button.
                dialog.setCancelable(false);
                dialog.setMessage(mSuccessMessage);
                dialog.setCustomTitle(handler.setDialogTitle(context, mSuccessStatus));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK clears the rows and counters and returns to waiting for a
                                // location scan, the same reset as clear-location.
                                mIteration = 0;
                                mSuccessStatus = "";
                                mSuccessMessage = "";
                                mFailedStatus = "";
                                mFailedMessage = "";
                                mLocation = "";
                                locationsScan = true;
                                rowListDataAll.clear();
                                mReplace = false;
                                adapter.notifyDataSetChanged();
                                locationClear.setVisibility(View.GONE);
                                suggestOperation.setText(R.string.scan_location);
                                dialog.dismiss();
                            }
                        });
                alertParams = dialog.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                dialog.show();

            } else {

                AlertDialog dialog = new AlertDialog.Builder(
                        context).create();
                dialog.setCancelable(false);
                dialog.setMessage(mFailedMessage);
                dialog.setCustomTitle(handler.setDialogTitle(context,
                        mFailedStatus));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Besides the same reset, the failure path restores mSendSuccess
                                // to true so the next send starts clean.
                                mIteration = 0;
                                mSendSuccess = true;
                                mSuccessStatus = "";
                                mSuccessMessage = "";
                                mFailedStatus = "";
                                mFailedMessage = "";
                                mLocation = "";
                                locationsScan = true;
                                rowListDataAll.clear();
                                adapter.notifyDataSetChanged();
                                locationClear.setVisibility(View.GONE);
                                suggestOperation.setText(R.string.scan_location);
                                dialog.dismiss();
                            }
                        });
                alertParams = dialog.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                dialog.show();
            }
        }
    }
    /**
     * Returns true when nothing is pending, so onBackPressed can leave without asking.
     */
    private boolean checkDataDifferences() {
        boolean isDataIdentical = true;

        // A newly added row or a row marked for removal counts as a change.
        for (LocationItem data : rowListDataAll) {
            if (data.getType() != 0) {
                if (data.getStatus() != 0) {
                    isDataIdentical = false;
                }
                // A recorded barcode whose product id no longer matches the row also counts as a
                // change.
                if (originalData.containsKey(data.getEan())) {
                    if (!(originalData.get(data.getEan()) == data.getProductID())) {
                        isDataIdentical = false;
                    }
                }
            }

        }
        return isDataIdentical;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Records the new orientation and rebuilds the views; rows survive because they live in
     * rowListDataAll, but text in the rebuilt code field starts empty.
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

        initView();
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
        DataHandler.getHugeLogcat(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // With pending changes the user must confirm; Yes finishes the activity without sending,
        // No keeps it open.
        if (checkDataDifferences()) {
            super.onBackPressed();
        } else {

            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(true);
            dialog.setMessage(getString(R.string.location_changes));

            dialog.setCustomTitle(handler.setDialogTitle(context,
                    getString(R.string.changes_detected)));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {

                    finish();
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertParams = dialog.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            dialog.show();
        }


    }

}
