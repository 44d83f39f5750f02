/*
 * Runs the app's main menu screen. On creation it reads the active connection row (login, password
 * and server base URL) from a content provider, and requests runtime permissions on API 23 and
 * above. It then builds the view and starts ReadParameters, which fetches warehouses, document
 * types, date filters and location templates from the server. A 401 from the server starts a
 * SessionHandler, which calls back into serverResponse (fetch parameters again) or
 * needUserCredentials (show the login dialog). Each menu button takes the selected warehouse id,
 * with the credentials and the parsed type lists, and hands them as intent extras to another
 * activity. Buttons are enabled or disabled from the static permission flags on Kolektor.
 */
package eu.evratix.kolektor;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import eu.evratix.kolektor.control_documents.DocList;
import eu.evratix.kolektor.control_orders.ControlDocuments;
import eu.evratix.kolektor.control_orders.ReleaseModel;
import eu.evratix.kolektor.create_doc.CreateDocCustomers;
import eu.evratix.kolektor.database.connection.ConnectionsContentDescriptor;
import eu.evratix.kolektor.locations.LocationMask;
import eu.evratix.kolektor.manage_product.ManageProductActivity;
import eu.evratix.kolektor.stocktaking.StocktakingActivity;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.AddProductDialog;
import eu.evratix.kolektor.tools.dialog.AlertDialogManager;
import eu.evratix.kolektor.tools.dialog.LoginDialog;
import eu.evratix.kolektor.tools.preferences.SettingsActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the HTTP response-code callback and as the SessionHandler
 * result receiver, so login recovery always flows back into this activity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        HttpHandler.onConnCallback, SessionHandler.AsyncResult {

    private static final String TAG = "MainActivity";
    private Toolbar toolbar;
    private ImageButton settingsButton, refreshButton, exitButton;
    private Button controlButton, stocktaking, createDocumentButton, controlDocButton, testButton;
    private Button manageProduct;
    private Spinner typeStockSpinner;
    /**
     * Double-back window flag: true for three seconds after the first back press, during which a
     * second press opens the exit dialog instead of the toast.
     */
    private boolean exit = false;
    private ConnectionDetector cd;
    private AlertDialogManager alert;
    private SharedPreferences preferences;
    private ArrayAdapter<CustomSpinner> adapter;
    private List<CustomSpinner> spinnerItems;
    private ArrayList<ReleaseModel.DocumentType> documentTypes;
    private ArrayList<ReleaseModel.DocumentType> controlDocTypes;
    /**
     * Copied from columns 2 and 3 of the active connection row; reset to empty on refresh when no
     * row has active=1.
     */
    private String login = "", password = "";
    /**
     * Maps each date filter id, as a string, to its display name; stays null until the first
     * successful ReadParameters parse, and is passed as-is to the control screens.
     */
    private HashMap<String, String> dateFilterKeyValuePair = null;
    private ProgressBar progressBar;
    private AddProductDialog addProductDialog;
    /**
     * Warehouse id string sent to every child screen; set by a user spinner selection, or lazily
     * from the spinner's first visible item when a button is pressed while it is still null.
     */
    private String choosedStockId;
    /**
     * Makes the listener ignore the first onItemSelected call; it is set to false after that first
     * call and never set back to true, so every later selection is stored.
     */
    private boolean firstRunActivity = true;
    private LoginDialog loginDialog;
    /**
     * When true, onResume re-runs the refresh click and the permission check, then sets it back to
     * false so it runs once per request.
     */
    public static boolean needRefresh = false;
    /**
     * Read from the "active" preference and only written to the log in onResume.
     */
    private int connectionID = 0;
    /**
     * Set by the response-code callbacks: true for 401 or 200, false for any other code;
     * ReadParameters reads it to decide whether a parse failure means the server never answered.
     */
    private boolean hasResponse = false;
    /**
     * Server base URL from column 4 of the active connection row; an empty value means no
     * configuration and blocks every screen launch and request.
     */
    private static String source = "";
    private DataHandler handler;
    private Map<String, Object> mDialogState;
    /**
     * Holds the result flag of the last serverResponse callback.
     */
    private boolean isTaskSuccess; 


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences are loaded first because both the active connection id and the spinner
        // listener read them.
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A launch with extra exit=true finishes the activity; finish() does not return early, so
        // the rest of onCreate still runs.
        if (getIntent() != null) {
            boolean exit = getIntent().getBooleanExtra("exit", false);
            if (exit) {
                this.finish();
            }
        }
        spinnerItems = new ArrayList<>();
        alert = new AlertDialogManager();
        cd = new ConnectionDetector(getApplicationContext());
        handler = new DataHandler();
        loginDialog = new LoginDialog(this);
        // On success the buttons are re-gated with the new session and refresh is clicked
        // programmatically, so parameters are fetched again with the fresh token; on failure the
        // server's error text is shown in a bottom-aligned dialog.
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean success, final String serverTitle, final String errorString) {
                if (success) {
                    MainActivity.this.checkUserPermissions(Kolektor.getInstance().getSession());
                    Toast.makeText(MainActivity.this,
                            getString(R.string.login_success),
                            Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    refreshButton.performClick();
                } else {
                    final AlertDialog alertBuilder = new AlertDialog.Builder(MainActivity.this).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(errorString);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(MainActivity.this,
                                                getString(R.string.app_name)));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // The dialog window's gravity is set before show() so the dialog appears at
                    // the bottom of the screen.
                    WindowManager.LayoutParams alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                    // The positive button exists only after show(), so its text colour can only be
                    // set here, after the dialog is displayed.
                    alertBuilder.getButton(Dialog.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(MainActivity.this, R.color.evratix_dark_orange));
                }
            }
        });
        // Runtime permission checks apply from API 23, hence the > 22 test; the result arrives in
        // onRequestPermissionsResult with request code 100.
        if (Build.VERSION.SDK_INT > 22) {
            checkPermission(100);
        }

            // Only the first row with active=1 is used; if the query returns no row, login,
            // password and source keep their earlier values, which start as empty strings.
            connectionID = preferences.getInt("active", 0);
            String selection = "active=?";
            String[] selectionArgs = {"1"};

            Cursor cursor = getContentResolver().query(ConnectionsContentDescriptor.Connection.CONTENT_URI,
                    ConnectionsContentDescriptor.Connection.projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    login = cursor.getString(2);
                    password = cursor.getString(3);
                    source = cursor.getString(4);
                }
                cursor.close();
            }

        initView();

    }

    private void initView() {
        // Inflates the layout and binds every widget again; onConfigurationChanged also calls
        // this, so all listeners must be re-attached here each time.
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        settingsButton = (ImageButton) toolbar.findViewById(R.id.settings_button);
        refreshButton = (ImageButton) toolbar.findViewById(R.id.refresh_button);
        exitButton = (ImageButton) toolbar.findViewById(R.id.exit_button);
        controlButton = (Button) findViewById(R.id.buttonControl11);
        controlDocButton = (Button) findViewById(R.id.buttonControlDocuments);
        createDocumentButton = (Button) findViewById(R.id.createDocButton);
        stocktaking = (Button) findViewById(R.id.stocktaking);
        typeStockSpinner = (Spinner) findViewById(R.id.typeStock);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        testButton = (Button) findViewById(R.id.test_button);
        manageProduct = (Button) findViewById(R.id.product_management);
        // Tints the indeterminate spinner drawable with the orange colour using MULTIPLY blending.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.evratix_dark_orange2), PorterDuff.Mode.MULTIPLY);

        setSupportActionBar(toolbar);
        refreshButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        controlButton.setOnClickListener(this);
        createDocumentButton.setOnClickListener(this);
        stocktaking.setOnClickListener(this);
        controlDocButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
        manageProduct.setOnClickListener(this);

        MyOnItemSelectedListener itemSelectedListener = new MyOnItemSelectedListener();
        typeStockSpinner.setOnItemSelectedListener(itemSelectedListener);
        // checkConnection runs first and shows its own toast or alert when it fails; a network
        // fetch starts only when the spinner list is still empty, otherwise the cached
        // spinnerItems are rebound without a request.
        if (checkConnection() && spinnerItems.size() == 0) {
            new ReadParameters(this).execute(source, Kolektor.getInstance().getSession());
        } else {
            fillStockSpinner(spinnerItems);
        }

        // Buttons are gated by the session token; with an empty token they keep the state they
        // were last given.
        checkUserPermissions(Kolektor.getInstance().getSession());

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.refresh_button) {

            // Refresh re-reads the active connection each time, because the settings screen may
            // have changed or removed it.
            String selection = "active=?";
            String[] selectionArgs = {"1"};

            Cursor cursor = getContentResolver().query(ConnectionsContentDescriptor.Connection.CONTENT_URI,
                    ConnectionsContentDescriptor.Connection.projection, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    login = cursor.getString(2);
                    password = cursor.getString(3);
                    source = cursor.getString(4);
                }
                cursor.close();

            } else {
                // With no active connection, credentials, selection and the spinner's backing list
                // are cleared; the adapter wraps spinnerItems directly, so notifying it empties
                // the visible spinner.
                login = "";
                password = "";
                source = "";
                    choosedStockId = null;
                    spinnerItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

            }

            // checkConnection already shows an alert when offline, so this adds a toast on top;
            // when only the source is empty, checkConnection's toast is the only message.
            if (checkConnection()) {
                DataHandler.getHugeLogcat(TAG, "onOptionsItemSelected: login = " + login);
                DataHandler.getHugeLogcat(TAG, "onOptionsItemSelected: source = " + source);
                new ReadParameters(this).execute(source, Kolektor.getInstance().getSession());
            } else if (!cd.isConnectingToInternet()) {
                Toast.makeText(MainActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }

        if (v.getId() == R.id.settings_button) {
            Intent newConnectIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(newConnectIntent);
        }

        // Starts the control-orders screen for document type id 1. If parameters were never
        // loaded, documentTypes is null and iterating it throws the NullPointerException that is
        // caught below and shown as a no-connection toast.
        if (v.getId() == R.id.buttonControl11) {
            try {
                if (choosedStockId == null && spinnerItems.size() > 0) {
                    int position = typeStockSpinner.getFirstVisiblePosition();
                    CustomSpinner spinner = (CustomSpinner) typeStockSpinner.getItemAtPosition(position);
                    choosedStockId = String.valueOf(spinner.getId());
                }
                if (!MainActivity.source.isEmpty()) {
                    final Intent intent = new Intent(MainActivity.this, ControlDocuments.class);
                    intent.putExtra("choosedStockId", choosedStockId);
                    intent.putExtra("typeDocListValue", dateFilterKeyValuePair);
                    intent.putExtra("source", source);
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    // Takes the first document type whose id is 1; if none matches, the docType
                    // extra is simply absent.
                    for (ReleaseModel.DocumentType d :
                            documentTypes) {
                        if (d.getId() == 1) {
                            intent.putExtra("docType", d);
                            break;
                        }
                    }

                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, R.string.toastNoConfiguration, Toast.LENGTH_SHORT).show();
                }
            } catch(NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }
        // The document creation screen gets the full documentTypes list parsed by ReadParameters
        // under the key typeDocListKey.
        if (v.getId() == R.id.createDocButton) {
            try {
                if (choosedStockId == null && spinnerItems.size() > 0) {
                    int position = typeStockSpinner.getFirstVisiblePosition();
                    CustomSpinner spinner = (CustomSpinner) typeStockSpinner.getItemAtPosition(position);
                    choosedStockId = String.valueOf(spinner.getId());
                }

                if (source.equals("")) {
                    Toast.makeText(MainActivity.this, R.string.toastNoConfiguration, Toast.LENGTH_SHORT).show();
                } else {
                    final Intent intent = new Intent(MainActivity.this, CreateDocCustomers.class);

                    intent.putExtra("choosedStockId", choosedStockId);
                    intent.putParcelableArrayListExtra("typeDocListKey", documentTypes);
                    intent.putExtra("source", source);
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    startActivity(intent);
                }
            } catch(NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }

        // Stocktaking needs only the warehouse id and credentials, with no type lists.
        if (v.getId() == R.id.stocktaking) {
            try {
                if (choosedStockId == null && spinnerItems.size() > 0) {
                    int position = typeStockSpinner.getFirstVisiblePosition();
                    CustomSpinner spinner = (CustomSpinner) typeStockSpinner.getItemAtPosition(position);
                    choosedStockId = String.valueOf(spinner.getId());
                }

                if (source.equals("")) {
                    Toast.makeText(MainActivity.this, R.string.toastNoConfiguration, Toast.LENGTH_SHORT).show();
                } else {
                    final Intent intent = new Intent(MainActivity.this, StocktakingActivity.class);

                    intent.putExtra("choosedStockId", choosedStockId);
                    intent.putExtra("source", source);
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    startActivity(intent);
                }
            } catch(NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }

        // The document control screen gets the verification document types, not the general ones,
        // plus the date filter map.
        if (v.getId() == R.id.buttonControlDocuments) {
            try {
                if (choosedStockId == null && spinnerItems.size() > 0) {
                    int position = typeStockSpinner.getFirstVisiblePosition();
                    CustomSpinner spinner = (CustomSpinner) typeStockSpinner.getItemAtPosition(position);
                    choosedStockId = String.valueOf(spinner.getId());
                }
                if (source.isEmpty()) {
                    Toast.makeText(MainActivity.this, R.string.toastNoConfiguration, Toast.LENGTH_SHORT).show();
                } else {
                    final Intent intent = new Intent(MainActivity.this, DocList.class);
                    intent.putExtra("choosedStockId", choosedStockId);
                    intent.putExtra("typeDocListValue", dateFilterKeyValuePair);
                    intent.putParcelableArrayListExtra("typeDocListKey", controlDocTypes);
                    intent.putExtra("typeDocListValue", dateFilterKeyValuePair);
                    intent.putExtra("source", source);
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    startActivity(intent);
                }
            } catch(NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }

        // Exit confirmation: "yes" starts LogoutUser with the current token, and that task
        // finishes the activity whether or not the logout call succeeds.
        if (v.getId() == R.id.exit_button) {
            final AlertDialog builder = new AlertDialog.Builder(MainActivity.this).create();
            builder.setMessage(getString(R.string.exit_from_app));
            builder.setCustomTitle(handler.setDialogTitle(MainActivity.this,
                                   getString(R.string.app_name)));
            builder.setButton(DialogInterface.BUTTON_POSITIVE,
                              getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i) {
                    new LogoutUser(MainActivity.this).execute(source, Kolektor.getInstance().getSession());
                    dialogInterface.dismiss();
                }
            });
            builder.setButton(DialogInterface.BUTTON_NEGATIVE,
                              getString(R.string.button_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            WindowManager.LayoutParams alertParams = builder.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;

            builder.show();
        }

        // Dumps the current logcat buffer back into the log through testMethod.
        if (v.getId() == R.id.test_button) {
            testMethod();
        }

        // Product management receives the same warehouse id and credentials as stocktaking.
        if (v.getId() == R.id.product_management) {
            try {
                if (choosedStockId == null && spinnerItems.size() > 0) {
                    int position = typeStockSpinner.getFirstVisiblePosition();
                    CustomSpinner spinner = (CustomSpinner) typeStockSpinner.getItemAtPosition(position);
                    choosedStockId = String.valueOf(spinner.getId());
                }

                if (source.equals("")) {
                    Toast.makeText(MainActivity.this, R.string.toastNoConfiguration, Toast.LENGTH_SHORT).show();
                } else {
                    final Intent intent = new Intent(MainActivity.this, ManageProductActivity.class);

                    intent.putExtra("choosedStockId", choosedStockId);
                    intent.putExtra("source", source);
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    startActivity(intent);
                }
            }catch (NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole layout; spinnerItems survives, so initView rebinds the cached
        // warehouses instead of requesting them again, unless the list is empty.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh is triggered through performClick so the same connection re-read and fetch path
        // as the toolbar button is used.
        if (MainActivity.needRefresh) {
            DataHandler.getHugeLogcat(TAG, "onResume: " + connectionID);
            DataHandler.getHugeLogcat(TAG, "onResume: " + preferences.getInt("active", 0));
            refreshButton.performClick();
            checkUserPermissions(Kolektor.getInstance().getSession());
            MainActivity.needRefresh = false;
        }
    }

    //   ****************************************  AsyncTask Classes *************************************
    private class ReadParameters extends AsyncTask<String, String, JSONObject> {
        private String mainSource, token;
        private Context context;

        private ReadParameters(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            mainSource = args[0];
            token = args[1];

            // Endpoint is the base URL with DataHandler.getParameters() appended; the token is
            // sent in a header whose key is "Bearer".
            String source = mainSource + DataHandler.getParameters();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", token);
            HttpHandler httpHandler = new HttpHandler(context, source, header, params);
            // A 401 starts a SessionHandler with the list [base URL, device id, login, password,
            // app version]; its result comes back through serverResponse or needUserCredentials,
            // and a successful serverResponse starts this task again.
            httpHandler.setOnConnCallback(new HttpHandler.onConnCallback() {
                @Override
                public void responseCode(int code, String url) {
                    if (code == 401) {
                        hasResponse = true;
                        DataHandler handler = new DataHandler();
                        List<String> params = new ArrayList<>();
                        params.add(mainSource);
                        params.add(handler.getDeviceID(MainActivity.this));
                        params.add(login);
                        params.add(password);
                        params.add(Kolektor.getAppVersion());
                        SessionHandler sessionHandler = new SessionHandler(MainActivity.this);
                        sessionHandler.execute(params);
                    } else if (code == 200) {
                        hasResponse = true;
                    } else
                        hasResponse = false;
                }
            });
            try {
                // Any exception from the request is printed and turned into a null result, which
                // onPostExecute handles through its catch block.
                return httpHandler.getJSONFromUrl();
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);

            // A null result throws at toString and falls into the catch. For example, after a 401
            // hasResponse is true, so no connection alert is shown while SessionHandler handles
            // the re-login.
            try {
                JSONObject j = json;
                DataHandler.getHugeLogcat("json warehouses", j.toString());

                // Expects data[0] to hold all four arrays; if any is missing, a JSONException is
                // thrown before any shared field is changed.
                JSONObject parameters = json.getJSONArray("data").getJSONObject(0);
                JSONArray stockArray = parameters.getJSONArray("warehouseList");
                JSONArray typesArray = parameters.getJSONArray("documentTypeList");
                JSONArray dateArray = parameters.getJSONArray("dateFilterList");
                JSONArray controlDocTypesArray = parameters.getJSONArray("verificationDocumentTypeList");

                // Optional flags default to false when the server omits them.
                Kolektor.sMultipleLocations = parameters.optBoolean("allowMultipleLocations", false);
                Kolektor.getInstance().sModuleAdvance = parameters.optBoolean("moduleAdvanced", false);
                // The location templates are replaced only when the key is present; each entry
                // needs both template and expand, and a bad entry stops parsing with the list only
                // partly filled.
                if (parameters.optJSONArray("locationCodeTemplates") != null) {
                    Kolektor.getInstance().sRegex = new ArrayList<>();
                    JSONArray tempArray = parameters.getJSONArray("locationCodeTemplates");
                    for (int j_ = 0; j_ < tempArray.length(); j_++) {
                        JSONObject obj = tempArray.getJSONObject(j_);
                        String temp = obj.getString("template");
                        boolean expand = obj.getBoolean("expand");
                        Kolektor.getInstance().sRegex.add(new LocationMask(temp, expand));
                    }
                }

                // The three collections are replaced before parsing starts, so an exception in a
                // later loop leaves them partly filled while the spinner may already show the new
                // warehouses.
                List<CustomSpinner> list = new ArrayList<>();
                documentTypes = new ArrayList<>();
                dateFilterKeyValuePair = new HashMap<>();
                controlDocTypes = new ArrayList<>();
                for (int i = 0; i < stockArray.length(); i++) {
                    JSONObject o = stockArray.getJSONObject(i);
                    int id = o.getInt("id");
                    String name = o.getString("name");
                    DataHandler.getHugeLogcat("warehouseID", id + "");
                    DataHandler.getHugeLogcat("warehouseName", name);
                    list.add(new CustomSpinner(id, name));
                }
                    // The spinner is filled before the date filters and document types are parsed.
                    fillStockSpinner(list);


                // Ids become string keys, so {"id":3,"name":"Today"} is stored as "3" -> "Today";
                // a repeated id overwrites the earlier name.
                for (int i = 0; i < dateArray.length(); i++) {
                    JSONObject o = dateArray.getJSONObject(i);
                    Integer id = o.getInt("id");
                    String name = o.getString("name");
                    DataHandler.getHugeLogcat("spinner values", id + ", " + name);
                    dateFilterKeyValuePair.put(String.valueOf(id), name);
                }

                for (int i = 0; i < typesArray.length(); i++) {
                    JSONObject o = typesArray.getJSONObject(i);
                    int id = o.getInt("id");
                    String name = o.getString("name");
                    // type and dir default to 0 when the server omits them.
                    int type = o.optInt("type", 0);
                    int dir = o.optInt("dir", 0);
                    documentTypes.add(new ReleaseModel.DocumentType(id, name, type, dir));
                }

                for (int i = 0; i < controlDocTypesArray.length(); i++) {
                    JSONObject o = controlDocTypesArray.getJSONObject(i);
                    int id = o.getInt("id");
                    String name = o.getString("name");
                    int type = o.optInt("type", 0);
                    int dir = o.optInt("dir", 0);
                    controlDocTypes.add(new ReleaseModel.DocumentType(id, name, type, dir));
                }

            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Kolektor.logError(e);
                // The alert is shown only when no 401 or 200 was seen, because after either one
                // the failure is a parse error or a re-login in progress, not a lost connection.
                if (!hasResponse)
                    alert.showAlertDialog(MainActivity.this, getResources().getString(R.string.connection_exxception),
                            getResources().getString(R.string.no_connection));
            }
        }
    }

    /**
     * Calls the logout endpoint (base URL plus DataHandler.getLogout()) with the token taken from
     * strings[1]; the activity always finishes once the result arrives.
     */
    private class LogoutUser extends AsyncTask<String, Void, JSONObject> {
        private Context context;

        private LogoutUser(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            String source = strings[0] + DataHandler.getLogout();
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            header.put("Bearer", strings[1]);
            HttpHandler httpHandler = new HttpHandler(context, source, header, params);
            return httpHandler.getJSONFromUrl();
        }  // DoInBackground Ends

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                // A null response throws here, so the catch path finishes the activity without
                // clearing the session or the logged-in flag.
                DataHandler.getHugeLogcat(TAG, jsonObject.toString());
                Kolektor.getInstance().setSession("");
                Kolektor.sIsLogged = false;
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
                finish();
            }
        }
    }

    /**
     * Copies the given list into a new spinnerItems and builds a new adapter over it, so later
     * clear() calls on spinnerItems affect the adapter that is currently bound.
     */
    public void fillStockSpinner(List<CustomSpinner> o) {
        spinnerItems = new ArrayList<>();
        spinnerItems.addAll(o);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeStockSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when the network is up and a source URL is configured; each failing case
     * tells the user, with a toast for missing configuration or an alert for no network.
     */
    public boolean checkConnection() {
        boolean conn = false;
        DataHandler.getHugeLogcat(TAG, "checkConnection: source = " + source);
            // Check if Internet present
            if (cd.isConnectingToInternet()) {
                if (source.equals("")) {
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.toastNoConfiguration), Toast.LENGTH_SHORT).show();
                } else {
                    conn = true;
                }
            } else {
                alert.showAlertDialog(MainActivity.this, getResources().getString(R.string.toastNoConnectionHeader),
                        getResources().getString(R.string.toastNoConnectionMessage));
            }

        return conn;
    }

    /* Method to reflect the status of listener after selecting item from spinner. */
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // The first call is skipped because the spinner reports its initial selection when an
            // adapter is first bound, which is not a user choice.
            if (!firstRunActivity) { // if Activity run first time, then it not enter statement
                CustomSpinner spinner = (CustomSpinner) parent.getItemAtPosition(pos);
                choosedStockId = String.valueOf(spinner.getId());
                DataHandler.getHugeLogcat("spinner position", choosedStockId);
                preferences.edit().putString("warehouse_id", choosedStockId).apply();
            }
            firstRunActivity = false;
        }

        public void onNothingSelected(AdapterView parent) {
        }

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void serverResponse(boolean result, String serverTitle, String errorString, int jsonVersion) {
        isTaskSuccess = result;
        if (result && DataHandler.checkVersion(jsonVersion)) {
            MainActivity.this.checkUserPermissions(Kolektor.getInstance().getSession());

            new ReadParameters(MainActivity.this).execute(source, Kolektor.getInstance().getSession());
        } else {
            if (serverTitle.equals("LOGINFAILED")) {
                AlertDialogManager alert = new AlertDialogManager(MainActivity.this);
                alert.showAlertDialog(MainActivity.this, getString(R.string.app_name), errorString);
            } else if (jsonVersion != 0 && !DataHandler.checkVersion(jsonVersion)) {

                // Not cancelable, so the only way out is OK, which clears the session and the
                // logged-in flag and closes the activity.
                final AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(String.format(getString(R.string.versions_incompatible),
                        DataHandler.getMinimalSupportVersion(Kolektor.getAppVersion())));
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Kolektor.getInstance().setSession("");
                        Kolektor.sIsLogged = false;
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                });
                WindowManager.LayoutParams alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.setCustomTitle(handler.setDialogTitle(MainActivity.this,
                                            getString(R.string.app_name)));
                alertBuilder.show();
                alertBuilder.getButton(Dialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(this, R.color.evratix_dark_orange));

            } else {
                final AlertDialog alertBuilder = new AlertDialog.Builder(MainActivity.this).create();
                alertBuilder.setCancelable(true);
                alertBuilder.setMessage(errorString);
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                WindowManager.LayoutParams alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.setCustomTitle(handler.setDialogTitle(MainActivity.this,
                                            getString(R.string.app_name)));
                alertBuilder.show();
                alertBuilder.getButton(Dialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(this, R.color.evratix_dark_orange));
            }
        }
    }

    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int jsonVersion) {
        if (DataHandler.checkVersion(jsonVersion)) {

            // Marks that this session needed an explicit login; onBackPressed reads this flag to
            // decide whether to call logout.
            Kolektor.sNeedLogin = true;
            loginDialog.setUrl(source);
            loginDialog.setUsers(users);
            if (!loginDialog.isShowing())
                loginDialog.show();
        } else {
            final AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
            alertBuilder.setCancelable(false);
            alertBuilder.setMessage(String.format(getString(R.string.versions_incompatible),
                    DataHandler.getMinimalSupportVersion(Kolektor.getAppVersion())));
            alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Kolektor.getInstance().setSession("");
                    Kolektor.sIsLogged = false;
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            });
            WindowManager.LayoutParams alertParams = alertBuilder.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertBuilder.setCustomTitle(handler.setDialogTitle(MainActivity.this,
                                        getString(R.string.app_name)));
            alertBuilder.show();
            alertBuilder.getButton(Dialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.evratix_dark_orange));
        }
    }

    @Override
    public void responseCode(int code, String url) {
        DataHandler.getHugeLogcat(TAG, "responseCode(" + code + ")");
        if (code == 401) {
            hasResponse = true;
            DataHandler handler = new DataHandler();
            List<String> params = new ArrayList<>();
            params.add(source);
            params.add(handler.getDeviceID(MainActivity.this));
            params.add(login);
            params.add(password);
            params.add(Kolektor.getAppVersion());
            SessionHandler sessionHandler = new SessionHandler(MainActivity.this);
            sessionHandler.execute(params);
        } else if (code == 200)
            hasResponse = true;
        else
            hasResponse = false;

    }

    /**
     * Enables a button when its flag is 1 and greys it out otherwise; stocktaking is enabled if
     * either inventory flag is nonzero (e.g. control 0, add 2 enables it). id must not be null,
     * and an empty id leaves every button unchanged.
     */
    private void checkUserPermissions(String id) {
        if (!id.equals("") && !id.isEmpty()) {
            if (Kolektor.sAllowControlOrders == 1) {
                controlButton.setEnabled(true);
                setViewBackground(controlButton, true);
            } else {
                controlButton.setEnabled(false);
                setViewBackground(controlButton, false);
            }

            if (Kolektor.sAllowAddDocument == 1) {
                createDocumentButton.setEnabled(true);
                setViewBackground(createDocumentButton, true);
            } else {
                createDocumentButton.setEnabled(false);
                setViewBackground(createDocumentButton, false);
            }

            if (Kolektor.sAllowControlInv == 0 && Kolektor.sAllowAddInv == 0) {
                stocktaking.setEnabled(false);
                setViewBackground(stocktaking, false);
            } else {
                stocktaking.setEnabled(true);
                setViewBackground(stocktaking, true);
            }

            if (Kolektor.sAllowControlDocuments == 1) {
                controlDocButton.setEnabled(true);
                setViewBackground(controlDocButton, true);
            } else {
                controlDocButton.setEnabled(false);
                setViewBackground(controlDocButton, false);
            }
        }
    }

    /**
     * Active buttons get the light orange background and disabled ones light grey, so the state is
     * also visible from colour.
     */
    private void setViewBackground(View view, boolean state) {
        if (state) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.evratix_light_orange));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.light_grey));
        }
    }

    /**
     * Warehouse entry for the spinner; toString returns the name because ArrayAdapter displays
     * each item's toString().
     */
    private static class CustomSpinner {
        private int id;
        private String name;

        public CustomSpinner(int id, String name) {
            super();
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down calls onBackPressed and Enter is swallowed. Other key events go to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Second back press inside the three-second window: opening the confirmation.
        if (exit) {
            final AlertDialog builder = new AlertDialog.Builder(this).create();

            builder.setMessage(getString(R.string.exit_from_app));
            builder.setCustomTitle(handler.setDialogTitle(this, getString(R.string.app_name)));
            builder.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, int i) {
                            // The token is read when LogoutUser is executed, before the session is
                            // cleared below, so the logout request still carries the old token;
                            // that task then finishes the activity.
                            if (Kolektor.sNeedLogin) {
                                new LogoutUser(MainActivity.this)
                                        .execute(source, Kolektor.getInstance().getSession());
                            } else {
                                finish();
                            }
                            Kolektor.sIsLogged = false;
                            Kolektor.getInstance().setSession("");
                            dialogInterface.dismiss();
                        }
                    });  // End

            builder.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            WindowManager.LayoutParams alertParams = builder.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            builder.show();
        } else {
            Toast.makeText(this, getString(R.string.click_to_exit), Toast.LENGTH_SHORT).show();
            exit = true;
            // Closes the double-back window after 3000 ms, so a later press shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: 1");
        // Code 100 counts as granted only if every result is 0 (PERMISSION_GRANTED); an empty
        // result array, as when the request is interrupted, leaves isPermitted false and shows the
        // denial toast.
        if (requestCode == 100) {
            DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: 2");
            boolean isPermitted = false;
            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] != 0) {
                    DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: denied");

                    isPermitted = false;
                    break;
                } else {
                    DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: granted");

                    isPermitted = true;
                }
            }

            if (isPermitted) {
                DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: granted");

            } else {
                Toast.makeText(MainActivity.this, getString(R.string.permission_denied_message), Toast.LENGTH_LONG).show();

                DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: not granted");

            }
        } else
        if (requestCode == 101) {

            boolean isPermitted = true;

            for (int condition : grantResults) {

                if (condition != 0) {
                    isPermitted = false;
                    break;
                }
            }

            if (isPermitted) {

                testMethod();
            } else {

                Toast.makeText(getApplicationContext(), "no permission to write files", Toast.LENGTH_SHORT).show();

            }

        }
    }



    private void checkPermission(int code) {

        DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: 0");
        // If any of the four permissions is not granted, all four are requested with code 100.
        // Both outcomes of the rationale check make the same request, so the check only changes
        // what is logged.
        if (code == 100) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET)
                    != 0
                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_NETWORK_STATE)
                    != 0
                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
                    != 0
                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.VIBRATE)
                    != 0) {

                DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: 11");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.VIBRATE)) {
                    DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: 12");
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.VIBRATE
                    }, 100);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.VIBRATE
                    }, 100);
                }
            } else {
                DataHandler.getHugeLogcat(TAG, "onRequestPermissionsResult: 15");
            }
        } else if (code == 101) {

            // Write access to external storage is requested with code 101 only when it is not
            // already granted; the grant result reaches onRequestPermissionsResult, which then
            // calls testMethod.
            final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {


                ActivityCompat.requestPermissions(this, permissions, 101);
            }
        }
    }




    private void testMethod() {
        String level = " -v threadtime";
        try {
            // Runs logcat with -d so it dumps the current buffer and exits, which lets the read
            // loop below end at end of stream; -v threadtime adds time and thread ids to each
            // line.
            Process process = Runtime.getRuntime().exec("logcat" + level + " -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                DataHandler.getHugeLogcat(TAG, line + "\n");
            }

            bufferedReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }


        // The toast is shown even when the logcat dump failed and was only printed.
        Toast.makeText(MainActivity.this, "Thread run!", Toast.LENGTH_SHORT).show();
    }

}
