/*
 * Runs a scan-driven workflow that assigns a quantity of a product to a warehouse location on the
 * server. Each barcode, whether typed, confirmed with Enter or read by the camera, goes through
 * researchBarcode, which treats it as a location if it matches one of the masks in
 * Kolektor.getInstance().sRegex and as a product code otherwise. A product scan fetches the
 * product's details, asks for a quantity through ScanModeDialog and then lists the locations the
 * server reports for it. A later location scan posts the remembered product, quantity and
 * location, and a success resets that state for the next product. The fields mProductForLocation,
 * mProductIDForLocation, mQuantityForProduct and mLocationForStock carry data between these
 * asynchronous steps, and a 401 response leads through SessionHandler and LoginDialog to a retry
 * of the last barcode.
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
import eu.evratix.kolektor.tools.dialog.LoginDialog;
import eu.evratix.kolektor.tools.dialog.MaskDialog;
import eu.evratix.kolektor.tools.dialog.ScanModeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, touches and keys, and it passes itself to
 * HttpHandler and SessionHandler, whose callbacks (responseCode, needUserCredentials,
 * serverResponse) are the interface methods below.
 */
public class ManageSuppliesActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, View.OnKeyListener, HttpHandler.onConnCallback, SessionHandler.AsyncResult {
    private final static String TAG = "SupplyManagement";
    /**
     * Holds the last barcode given to researchBarcode so the login callback can run it again after
     * a successful login. It is static, so its value outlives a single instance of the activity.
     */
    public static String currentScanningBarcode = "";
    /**
     * Compared with 1 in the login callback to decide whether the last barcode is retried;
     * initView sets it to 1 again, and 1 is the only value assigned here.
     */
    private static Integer TYPE_ASYNC_TASK = 1;
    private Context context;
    /**
     * Window attributes of the most recent failure dialog from SendLocationChanges, kept only to
     * set its gravity.
     */
    private WindowManager.LayoutParams alertParams;
    private boolean isPortrait;

    // Camera scanning and entering barcode
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private RelativeLayout layout;
    private ImageButton searchEan;
    private ImageButton cameraScanner;
    private EditText inputEan;
    private SupplyAdapter adapter;
    private ListView list;
    private ProgressBar progressBar;
    private TextView titleAvailable;
    private TextView productName;
    private TextView productCode;
    private TextView productBarcode;
    private TextView scannedQuantity;
    private LinearLayout productDetailsContainer;
    private TextView currentOperation;

    // Login tools
    private LoginDialog loginDialog;
    /**
     * Credentials come from the launching intent and are forwarded in the argument arrays of every
     * request and in the session parameters on a 401.
     */
    private String login = "";
    private String password = "";
    private SharedPreferences preferences;
    private ConnectionDetector cd;

    // Data for Json Document
    private JSONObject jsonDocument;
    private List<JSONObject> jsonObjectList;
    /**
     * Backing list of the location ListView. JSONParse refills it, a successful location change
     * clears it, and each SupplyAdapter is built over this same list.
     */
    private List<LocationItem> mSuppliesList;
    private DataHandler handler;
    /**
     * Read from the "choosedStockId" extra and sent as warehouseId in every request.
     */
    private String chosenStockId = "";
    /**
     * Server base address: each request URL is this string followed by a path from DataHandler,
     * and it is also handed to the login dialog.
     */
    private String source = "";
    private String number;

    private int saved = 0;
    private double modeCustomPrice = 0.0;
    private int productPosition = 0;

    private LocationItem rowItems = null;

    private int numChanges = 0;

    private boolean finishPressed = false;

    private boolean cameraRunning = false;
    private boolean isLocationMenu = false;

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
     * Location barcode, with any mask suffix appended, that is sent as "location" in the change
     * request.
     */
    private String mLocationForStock = "";
    /**
     * Product code from the last non-location scan; it is sent as "code" and cleared after a
     * successful change.
     */
    private String mProductForLocation = "";
    /**
     * Server product id taken from the first result row of TaskProductDetails; 0 means no product
     * is selected.
     */
    private int mProductIDForLocation = 0;

    /**
     * Suffix typed into MaskDialog; it is appended to mLocationForStock before the change request
     * is sent.
     */
    private String mMaskSufix = "";
    private int mItemPosition = 0;
    /**
     * Quantity entered in ScanModeDialog for the current product; it is reset to 0 after a
     * successful change.
     */
    private double mQuantityForProduct = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        cd = new ConnectionDetector(getApplicationContext());
        jsonDocument = new JSONObject();
        jsonObjectList = new ArrayList<>();
        handler = new DataHandler();
        mSuppliesList = new ArrayList<>();

        // The launching intent must supply these extras; they are read once, so a later change to
        // them does not reach this activity.
        Intent intent = getIntent();
        source = intent.getStringExtra("source");
        login = intent.getStringExtra("login");
        password = intent.getStringExtra("password");
        chosenStockId = intent.getStringExtra("choosedStockId");

        // The login dialog is built once and reused; its callback runs whenever a login attempt
        // finishes, successful or not.
        loginDialog = new LoginDialog(context);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean logged, String title, String message) {
                Kolektor.sIsLogged = logged;
                if (logged) {
                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    // After a successful login the last scanned barcode goes through
                    // researchBarcode again, so the request that hit the 401 is repeated without a
                    // new scan.
                    if (TYPE_ASYNC_TASK == 1) {
                        researchBarcode(currentScanningBarcode);
                    }
                } else {
                    ringtoneNotification();
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    final AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage(message);
                    alertDialog.setCustomTitle(handler.setDialogTitle(context, title));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The attributes are changed before show(), so the failure dialog appears at
                    // the bottom of the screen.
                    WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    alertDialog.show();
                }
            }
        });

        // initView inflates the layout and wires the listeners; onConfigurationChanged calls it
        // again.
        initView();
    }

    /**
     * Inflates the layout and looks up every view, so any view reference held before this call
     * points at the old hierarchy afterwards.
     */
    private void initView() {

        // A fresh inflation means the product detail texts and visibilities return to what the
        // layout defines, while mSuppliesList is kept and shown again through the new adapter.
        setContentView(R.layout.activity_manage_supplies);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        layout = (RelativeLayout) findViewById(R.id.activity_control_document_items);

        // Camera scanning and entering barcode
        searchEan = (ImageButton) findViewById(R.id.searchEanButton);
        inputEan = (EditText) findViewById(R.id.inputEanTest);
        list = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        cameraScanner = (ImageButton) findViewById(R.id.camera_scan);

        titleAvailable = (TextView) findViewById(R.id.title_available);
        productName = (TextView) findViewById(R.id.name_value);
        productCode = (TextView) findViewById(R.id.symbol_value);
        productBarcode = (TextView) findViewById(R.id.ean_value);
        scannedQuantity = (TextView) findViewById(R.id.quantity_value);
        currentOperation = (TextView) findViewById(R.id.suggest_operation);

        productDetailsContainer = (LinearLayout) findViewById(R.id.view_container1);

        // Only the root layout and the list get the touch listener, but onTouch hides the keyboard
        // only for the root layout.
        searchEan.setOnClickListener(this);
        layout.setOnTouchListener(this);
        list.setOnTouchListener(this);
        inputEan.setOnKeyListener(this);
        cameraScanner.setOnClickListener(this);

        setSupportActionBar(toolbar);
        // The camera button is shown only when the "camera_scan" preference is true; with no
        // stored value it stays hidden.
        if (preferences.getBoolean("camera_scan", false)) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }

        // The adapter wraps mSuppliesList itself, so after a configuration change the locations
        // already loaded appear again.
        adapter = new SupplyAdapter(context, mSuppliesList);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Focus goes to the barcode field so a hardware scanner or keyboard types straight into
        // it.
        if (!inputEan.hasFocus()) {
            inputEan.requestFocus();
        }
        // TYPE_ASYNC_TASK is set to 1 only when a connection is detected and no locations are
        // loaded yet; otherwise it keeps its value.
        if (cd.isConnectingToInternet()) {
            // Check if the list is empty
            if (mSuppliesList.size() == 0) {
            TYPE_ASYNC_TASK = 1; }
        }

        // The subtitle stays hidden on every inflation.
        toolbarSubtitle.setVisibility(View.GONE);
    }


    /**
     * Handles the search button and the camera button; the two id checks are independent, and any
     * other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        /*
        * Search button
        * */
        if (v.getId() == R.id.searchEanButton) {
            // An empty field only shows a hint; researchBarcode is never called with an empty
            // string from this button.
            if (inputEan.getText().toString().equals("")) {
                Toast.makeText(this, R.string.enter_barcode, Toast.LENGTH_SHORT).show();
            } else {
                researchBarcode(inputEan.getText().toString());
            }
        }

        /*
        * Camera scanning for button with icon
        * */
        if (v.getId() == R.id.camera_scan) {
            // Set before the scanner starts and cleared again in onActivityResult.
            cameraRunning = true;
            inputEan.setText("");
            // Starts the ZXing scanner with BarcodeCaptureActivity as its screen, every barcode
            // format allowed, orientation locked and no beep; the result returns through
            // onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(ManageSuppliesActivity.this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setCaptureActivity(BarcodeCaptureActivity.class);
            integrator.setPrompt(getString(R.string.start_scan));
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch on the root layout hides the soft keyboard and is consumed; touches on the list
        // return false so it still scrolls and receives them.
        if (v.getId() == R.id.activity_control_document_items) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Enter on the barcode field acts like the search button: the click handler reads the text
     * first and the field is cleared afterwards, so reversing these two steps would search for an
     * empty string and only show the hint.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.inputEanTest) {
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // performClick runs onClick synchronously, so researchBarcode has already been
                    // given the text before the next line clears it.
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
     * Receives the camera scanner's result; any result goes through the ZXing parser, which
     * returns null for a request code that is not its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult gives null when the result did not come from the scanner request,
        // which leads to the error toast below.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        cameraRunning = false;
        String scanContent = "";
        DataHandler.getHugeLogcat(TAG, "" + requestCode);
        DataHandler.getHugeLogcat(TAG, "" + resultCode);
        DataHandler.getHugeLogcat(TAG, "" + data);
        DataHandler.getHugeLogcat(TAG, "" + scanningResult);
        if (scanningResult != null) {
            //we have a result
            scanContent = scanningResult.getContents();
            // A cancelled scan gives null contents. It is turned into an empty string and not
            // passed to researchBarcode.
            if (scanContent == null) {
                DataHandler.getHugeLogcat(TAG, "scanContent null");
                scanContent = "";
            } else {
                researchBarcode(scanContent);
            }
            // The scanned code, or an empty string after a cancel, is put in the field and
            // selected, so the next typed or scanned text replaces it.
            inputEan.setText(scanContent);
            inputEan.selectAll();
        } else {
            // Shown when the activity result is not a scanner result.
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.camera_scan_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Called through SessionHandler.AsyncResult; it points the login dialog at the same server,
     * fills its user list and shows it. The retry then happens in the dialog's logged callback.
     */
    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int sdkInt) {
        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }

    /**
     * Part of SessionHandler.AsyncResult; nothing is done with the server version here.
     */
    @Override
    public void serverResponse(boolean connected, String serverVersionName, String message, int versionCode) {

    }

    /**
     * HttpHandler is built with this activity as its context and the activity implements
     * onConnCallback. Only status 401 triggers a new session; other codes are ignored here.
     */
    @Override
    public void responseCode(int responseCode, String url) {
        if (responseCode == 401) {
            // The order of this list is the order SessionHandler receives: server address, device
            // id, login, password, app version.
            List<String> params = new ArrayList<>();
            params.add(source);
            params.add(handler.getDeviceID(this));
            params.add(login);
            params.add(password);
            params.add(Kolektor.getAppVersion());
            SessionHandler s = new SessionHandler(this);
            s.execute(params);
        }
    }

    /**
     * Registers the view and opens its menu at once; onCreateContextMenu adds no items of its own.
     */
    private void setContextualMenu(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Gives the barcode field priority. While it has focus every event goes to the normal
     * dispatch, but true is returned whatever that dispatch reports. Without focus, Enter searches
     * the field's text and Back goes back; other key-downs are dispatched normally and also
     * reported as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With focus on the field, Enter is handled by onKey through the normal dispatch, so this
        // method does not search a second time.
        if (inputEan.hasFocus()) {
            super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_BACK:");
                    onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_ENTER:");
                    System.out.println(event.getAction() + " " + event.getKeyCode() + " - " + (char) event.getUnicodeChar());
                    // Reached only when the field lacks focus, so it searches whatever text the
                    // field still holds, which may be empty.
                    researchBarcode(inputEan.getText().toString());
                    inputEan.setText("");
                    return true;
                default:
                    DataHandler.getHugeLogcat(TAG, "super.dispatchKeyEvent(event);");
                    super.dispatchKeyEvent(event);
            }
        } else {
            // Key-up and other non-down events keep the result of the normal dispatch.
            return super.dispatchKeyEvent(event);
        }
        // Events that reach this point count as handled.
        return true;
    }

    /**
     * Classifies a barcode and starts the matching request. A match against a location mask makes
     * it a location: with a flagged mask the user first enters a suffix in MaskDialog, otherwise
     * the change request goes out at once. Any other barcode is taken as a product code and its
     * details are fetched.
     */
    private void researchBarcode(String ean) {
        locationsScan = false;
        // Stored before anything else so the login callback can repeat this call with the same
        // barcode.
        currentScanningBarcode = ean;
        boolean break_ = false;
        boolean match = false;
        boolean displayMask = false;
        // The masks are tested in list order and the first match wins; later masks are not checked
        // after a break.
        for (LocationMask mask : Kolektor.getInstance().sRegex) {
            if (DataHandler.mathRegex(mask, currentScanningBarcode)) {
                mLocationForStock = currentScanningBarcode;
                match = true;
                locationsScan = true;
                // The matched mask's flag decides whether a suffix must be entered before sending.
                if (mask.getFlag()) {
                    displayMask = true;
                }
                break;
            }
        }
        // If break == true - we need to enter mask from Dialog and then send locations request
        // Else we need to check if barcode match location pattern, if match - need to send request "change location"
        if (match) {
            DataHandler.getHugeLogcat(TAG, "should break");
            if (displayMask) {
                break_ = true;
            // The keyboard is hidden before MaskDialog opens.
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // The request goes out only from this listener, after the user confirms a suffix; if
            // the dialog never calls setMask, nothing is sent for this scan.
            MaskDialog mMaskDialog = new MaskDialog(context);
            mMaskDialog.setOnNotesChangeListener(new MaskDialog.MaskChangeListener() {
                @Override
                public void setMask(String mask) {
                    mMaskSufix = mask;
                    // For example, a location barcode "A-01" with the suffix "-3" entered gives
                    // "A-01-3", which is sent as the location.
                    mLocationForStock = mLocationForStock + mMaskSufix;
                    SendLocationChanges s = new SendLocationChanges(ManageSuppliesActivity.this);
                    s.execute(new String[]{source, Kolektor.getInstance().getSession(), mProductForLocation, chosenStockId,
                            login, password, String.valueOf(mQuantityForProduct), mLocationForStock, String.valueOf(mProductIDForLocation)});
                }
            });
            // The dialog receives the location without the suffix, since the suffix is appended
            // only in setMask.
            mMaskDialog.showDialog(mLocationForStock);
            }
        }

        // The flagged-mask path ends here; its request is sent from the dialog listener instead of
        // the code below.
        if (break_) return;

        if (match) {
            // The change request uses the product, id and quantity from earlier steps; if no
            // product has been scanned yet, it carries an empty code, product id 0 and quantity 0.
            SendLocationChanges s = new SendLocationChanges(ManageSuppliesActivity.this);
            s.execute(new String[]{source, Kolektor.getInstance().getSession(), mProductForLocation, chosenStockId,
                    login, password, String.valueOf(mQuantityForProduct), mLocationForStock, String.valueOf(mProductIDForLocation)});
        } else {
            // A non-location scan replaces the remembered product code before its details are
            // known, so a failed lookup still leaves that code in mProductForLocation.
            mProductForLocation = currentScanningBarcode;
            // Second step - search for product id
            TaskProductDetails taskProductDetails = new TaskProductDetails(this);
            taskProductDetails.execute(new String[]{source, Kolektor.getInstance().getSession(), mProductForLocation, chosenStockId,
                    login, password});
        }
    }

    /**
     * Alerts the user to a failure according to the ringer mode: silent and vibrate modes both
     * vibrate for 1000 ms, and normal mode plays the default notification sound.
     */
    private void ringtoneNotification() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone alarmRing = RingtoneManager.getRingtone(this, alarmSound);
                alarmRing.play();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records the new orientation and inflates the layout again through initView; the loaded
     * locations survive because mSuppliesList is kept, but the views are new.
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
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Async Task that fetches the available locations of the selected product.
     **/
    private class JSONParse extends AsyncTask<String, String, JSONObject> {
        /**
         * Keeps its own context field, so the context used for HttpHandler and the toast inside
         * this task is the one passed to the constructor.
         */
        private String source;
        private String login;
        private String password;
        private String warehouseId;
        private String productId;
        private Context context;

        JSONParse(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Argument order used by the callers: 0 server address, 1 session token, 2 product code, 3
         * warehouse id, 4 login, 5 password, 6 product id as text.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            source = args[0];
            login = args[4];
            password = args[5];

            String url = source + DataHandler.getSearchAdvancedLocation();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            // The session token is sent as a header named "Bearer".
            headers.put("Bearer", args[1]);
            productId = args[2];
            warehouseId = args[3];
            JSONObject postData = new JSONObject();
            try {
                postData.put("code", productId);
                // The product id arrives as text and is turned back into an int; it comes from
                // String.valueOf of an int field, so the parse succeeds for the values
                // researchBarcode and TaskProductDetails pass.
                postData.put("productId", Integer.parseInt(args[6]));
                postData.put("warehouseId", warehouseId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The whole request body is sent as one JSON string under the form key "params".
            params.put("params", postData.toString());

            HttpHandler httpHandler = new HttpHandler(context, url, headers, params);
            return httpHandler.getJSONFromUrl();
        }

        /**
         * Fills the location list from the response. A null response only hides the progress bar
         * and leaves the list as it was.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            if (json != null) {
                try {
                        // getJSONArray throws when "data" is missing or is not an array, which
                        // lands in the catch and shows json_error, so this null check never sees
                        // null.
                        if (json.getJSONArray("data") != null) {
                            DataHandler.getHugeLogcat(TAG, "Debugging", json.toString());
                            JSONArray productArray = json.optJSONArray("data");
                            // The list is cleared only after "data" has been read, so a malformed
                            // response keeps the previous locations on screen.
                            mSuppliesList.clear();
                            for (int i = 0; i < productArray.length(); i++) {
                                JSONObject row = productArray.getJSONObject(i);
                                // The locations of every row in "data" go into one flat list; a
                                // row without a "locations" array is skipped. Two rows with two
                                // locations each give four list entries.
                                if (row.optJSONArray("locations") != null) {
                                    JSONArray locationArray = row.getJSONArray("locations");
                                    for (int k = 0; k < locationArray.length(); k++) {
                                        JSONObject locationObject = locationArray.getJSONObject(k);
                                        String location = locationObject.getString("location");
                                        // Only the location text is used; the other LocationItem
                                        // values are 0.
                                        mSuppliesList.add(new LocationItem(0, 0, location, 0, 0));
                                    }
                                }
                            }
                            titleAvailable.setVisibility(View.VISIBLE);
                            // A new adapter over the same list is set each time, and the
                            // "available" title becomes visible.
                            adapter = new SupplyAdapter(context, mSuppliesList);
                            list.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    Toast.makeText(context, R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the change that assigns the chosen quantity of the remembered product to the scanned
     * location, and on success resets the screen for the next product.
     */
    private class SendLocationChanges extends AsyncTask<String, String, JSONObject> {
        private Context mContext;
        private String source;
        private String login;
        private String password;
        private String warehouseId;
        private String productId;

        public SendLocationChanges(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Argument order: 0 server address, 1 session token, 2 product code, 3 warehouse id, 4
         * login, 5 password, 6 quantity, 7 location, 8 product id.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            source = args[0];
            login = args[4];
            password = args[5];
            String url = source + DataHandler.getChangeAdvancedProductLocation();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            headers.put("Bearer", args[1]);
            productId = args[2];
            warehouseId = args[3];
            JSONObject postData = new JSONObject();
            try {
                postData.put("code", productId);
                // Both numeric values come from String.valueOf of an int and a double in
                // researchBarcode, so parsing them back succeeds. A failed parse would stop the
                // later keys from being added, because all the puts share one try block.
                postData.put("productId", Integer.parseInt(args[8]));
                postData.put("location", args[7]);
                postData.put("warehouseId", warehouseId);
                postData.put("quantity", Double.parseDouble(args[6]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // As in the other tasks, the body is one JSON string under the key "params".
            params.put("params", postData.toString());
            // This uses the activity's context field, since this class has no field named context.
            HttpHandler httpHandler = new HttpHandler(context, url, headers, params);
            return httpHandler.getJSONFromUrl();
        }

        /**
         * A null response only hides the progress bar. The response needs both "status" and
         * "message"; if either is missing, getString throws, the exception is only printed and the
         * user sees nothing.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            if (json != null) {
                try {
                    DataHandler.getHugeLogcat(TAG, json.toString());
                    String status = json.getString("status");
                    String warning = json.getString("message");
                    // Only the exact status "OK" counts as success; any other value shows the
                    // server's message in a dialog.
                    if (status.equals("OK")) {
                        Toast.makeText(context, R.string.quantity_changed, Toast.LENGTH_SHORT).show();
                        // Clears the product state shared with researchBarcode, so the next
                        // location scan cannot resend the same product and quantity.
                        mProductForLocation = "";
                        mQuantityForProduct = 0;
                        mProductIDForLocation = 0;
                        productName.setText("");
                        productCode.setText("");
                        productBarcode.setText("");
                        scannedQuantity.setText(String.valueOf(mQuantityForProduct));
                        productDetailsContainer.setVisibility(View.GONE);
                        currentOperation.setText(R.string.scan_product);
                        // The location list is emptied and the screen returns to asking for a
                        // product scan.
                        mSuppliesList.clear();
                        adapter = new SupplyAdapter(mContext, mSuppliesList);
                        list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        titleAvailable.setVisibility(View.GONE);
                    } else {
                        // The user is alerted by sound or vibration before the dialog opens.
                        ringtoneNotification();

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

                        final AlertDialog alertDialog1 = alertBuilder.create();
                        // The failure dialog cannot be dismissed by tapping outside or by Back;
                        // only the OK button closes it.
                        alertDialog1.setCancelable(false);
                        alertDialog1.setMessage(warning);
                        alertDialog1.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
                        alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                        alertParams = alertDialog1.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertDialog1.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }//SendLocationChanges

    /**
     * Looks up a product by its scanned code, fills the detail views from the first match and
     * opens the quantity dialog; confirming a quantity starts JSONParse for that product's
     * locations.
     */
    private class TaskProductDetails extends AsyncTask<String, String, JSONObject> {
        private Context mContext;
        private String mSource;
        private String mLogin;
        private String mPassword;
        private String mWarehouseId;
        private String mProductId;

        public TaskProductDetails(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Uses the same first six argument positions as the other tasks: server address, session
         * token, product code, warehouse id, login, password.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            mSource = args[0];
            mLogin = args[4];
            mPassword = args[5];

            String url = mSource + DataHandler.getProductDetails();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            headers.put("Bearer", args[1]);
            mProductId = args[2];
            mWarehouseId = args[3];
            JSONObject postData = new JSONObject();
            try {
                postData.put("code", mProductId);
                postData.put("warehouseId", mWarehouseId);
                // withImage is sent as 0 for every lookup.
                postData.put("withImage", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", postData.toString());

            HttpHandler httpHandler = new HttpHandler(context, url, headers, params);
            return httpHandler.getJSONFromUrl();
        }

        /**
         * Reads the first result into local values and commits them to the screen and fields only
         * if that read completes.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            boolean result = false;
            String name = "";
            String code = "";
            String barcode = "";
            int productId = 0;

            if (json != null) {
                try {
                    // A missing or non-array "data" throws here and shows json_error; result stays
                    // false, so the not-found branch also runs and a second toast follows.
                    if (json.getJSONArray("data") != null) {
                        DataHandler.getHugeLogcat(TAG, "Debugging", json.toString());
                        JSONArray productArray = json.optJSONArray("data");
                        // An empty "data" array leaves result false, which is the not-found case.
                        if (productArray.length() > 0) {
                            // Only the first row is used; any further matches for the same code
                            // are ignored.
                            JSONObject row = productArray.getJSONObject(0);
                            productId = row.getInt("productId");
                            code = row.getString("code");
                            barcode = row.getString("barcode");
                            name = row.getString("name");
                            result = true;
                        }
                    }
                }
                catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    Toast.makeText(context, R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            }

            // Set to true only when every field of the first row was read; a missing key throws
            // before this point.
            if (result) {
                productDetailsContainer.setVisibility(View.VISIBLE);
                // The server id, not the scanned code, is what later requests send as productId.
                mProductIDForLocation = productId;
                productName.setText(name);
                productCode.setText(code);
                productBarcode.setText(barcode);
                scannedQuantity.setText("0");
                // The dialog starts with the quantity fields it is given here, and its confirm or
                // cancel comes back through the listener below.
                ScanModeDialog scanModeDialog = new ScanModeDialog(mContext, 5);
                scanModeDialog.setProductID(String.valueOf(productId));
                scanModeDialog.setOnDialogActionListener(new ScanModeDialog.onDialogActionListener() {
                    @Override
                    public void actionFilter(String[] quantityValue) {
                        scannedQuantity.setText(quantityValue[0]);
                        mQuantityForProduct = Double.valueOf(quantityValue[0]);
                        // The product code and the id just stored are passed, so the locations
                        // listed belong to this product.
                        JSONParse mJsonParse = new JSONParse(ManageSuppliesActivity.this);
                        mJsonParse.execute(new String[]{source, Kolektor.getInstance().getSession(), mProductForLocation, chosenStockId,
                                login, password, String.valueOf(mProductIDForLocation)});
                        currentOperation.setText(R.string.scan_location);
                    }

                    // A cancel leaves the product details shown with quantity "0" and keeps
                    // mProductIDForLocation and mProductForLocation set.
                    @Override
                    public void actionCancel() {

                    }
                });
                // These starting values are passed unchanged to ScanModeDialog.
                scanModeDialog.showDialog(new String[]{"1", "0", "", "", ""});
            } else {
                // The not-found case clears the detail views, hides their container and names the
                // scanned code in the message, but mProductForLocation still holds that code.
                productName.setText(name);
                productCode.setText(code);
                productBarcode.setText(barcode);
                scannedQuantity.setText("0");
                productDetailsContainer.setVisibility(View.GONE);
                // mProductId is the code sent in this request, so the toast names the code that
                // was scanned.
                String string = getString(R.string.no_result_for) + " " + mProductId;
                Toast.makeText(mContext, string, Toast.LENGTH_LONG).show();
            }
        }
    }
}
