/*
 * Lets a user look up products on the server by a typed or camera-scanned code and lists the
 * matches to pick from. The Enter key, the IME Go action and a scan result all end in the search
 * button's click handler. That handler remembers the code in remInput and starts a JSONParse task,
 * whose onPostExecute fills the shared products list, rebuilds the adapter and opens the details
 * dialog at once for a single match. A 401 passed to responseCode starts a SessionHandler, and a
 * new session or a successful login reruns the query with remInput. The static instance, the
 * needRefresh flag and ref() let other code force a rerun of the last query.
 */
package eu.evratix.kolektor.create_doc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.AlertDialogManager;
import eu.evratix.kolektor.tools.dialog.LoginDialog;
import eu.evratix.kolektor.tools.dialog.ProductDetailsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateDocProducts extends AppCompatActivity implements HttpHandler.onConnCallback,
        SessionHandler.AsyncResult{
    private Toolbar toolbar;
    private static final String TAG = "DocProducts";
    private RelativeLayout layout;
    public Button searchProductButton;
    private EditText inputProductEdit;
    private ListView listProducts;
    private ProgressBar progressBar;
    private AlertDialogManager alertDialog;
    private ConnectionDetector connDetect;
    private ImageButton cameraScanner;
    private SharedPreferences preferences;
    /**
     * Warehouse id sent with every query as warehouseId and handed to the details dialog; it stays
     * empty when the screen starts without extras.
     */
    private String stockId = "";
    /**
     * Server base URL; each query appends DataHandler's product-details path to it, and the login
     * dialog is pointed at it.
     */
    private String source;
    private String login;
    private String password;
    private LoginDialog loginDialog;
    /**
     * Last code the user searched for. It is set only on a normal search click and is reused
     * unchanged by every rerun: the needRefresh branch, a successful login and a new session.
     */
    private String remInput = "";
    /**
     * Becomes true once any returned product carries a locations array and is passed to every
     * details dialog; no line here sets it back to false.
     */
    private boolean advanced = false;

    private DataHandler handler;
    /**
     * Null until the first response with a data array builds it, so the click handler checks for
     * null before notifying.
     */
    private CreateDocProductsAdapter adapter;
    /**
     * Backing list shared with the adapter: onPostExecute appends to it, search clicks clear it,
     * and row positions index into it directly.
     */
    private List<Product> products;

    /**
     * Holds the most recently created screen so the static ref() can reach it; it is cleared
     * when that activity is destroyed.
     */
    private static CreateDocProducts instance;
    /**
     * When true, the next search click reruns the remembered query instead of reading the input
     * field, then resets the flag to false.
     */
    public static boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_doc_products);

        instance = this;

        // Without extras, stockId keeps its empty default and the other three stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stockId = extras.getString("choosedStockId");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
        }

        toolbar = findViewById(R.id.toolbar);
        layout = findViewById(R.id.activity_create_doc_product);
        inputProductEdit = findViewById(R.id.input_product);
        searchProductButton = findViewById(R.id.search_button);
        listProducts = findViewById(R.id.products_list);
        progressBar = findViewById(R.id.progress_bar);
        cameraScanner = findViewById(R.id.camera_scan);

        products = new ArrayList<>();

        connDetect = new ConnectionDetector(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        alertDialog = new AlertDialogManager();
        handler = new DataHandler();

        setSupportActionBar(toolbar);

        // adapter is still null at this point, so the list stays empty until onPostExecute sets a
        // real adapter.
        listProducts.setAdapter(adapter);

        // The scan button shows only when the camera_scan preference is true; by default it is
        // hidden.
        if (preferences.getBoolean("camera_scan", false)) cameraScanner.setVisibility(View.VISIBLE);
        else cameraScanner.setVisibility(View.GONE);

        /** listener on keypress **/
        inputProductEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    // Only the key-down half of Enter starts a search, so one press sends one
                    // query; returning true consumes the event.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        DataHandler.getHugeLogcat(TAG, "onKey: edittext = ", inputProductEdit.getText().toString());
                        searchProductButton.performClick();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Kolektor.logError(e);
                }
                return false;
            }
        });

        /** listener on on done/enter **/
        inputProductEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Go action searches; other IME actions return false and keep their
                // default handling.
                if (i == EditorInfo.IME_ACTION_GO) {
                    searchProductButton.performClick();
                    return true;
                }
                return false;
            }
        });

        /** listener on on search button **/
        searchProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataHandler.getHugeLogcat(TAG, "onClick: edittext = ", inputProductEdit.getText().toString());
                // Rerun path: queries remInput again and ignores the field. The list is cleared
                // after execute, but the clear still comes before the results, because
                // onPostExecute runs later on the UI thread.
                if(needRefresh) {
                    JSONParse jsonParse = new JSONParse(CreateDocProducts.this);
                    jsonParse.execute(source, Kolektor.getInstance().getSession(), remInput, stockId, login, password);
                    products.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    needRefresh = false;
                } else {
                    products.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    // Normal path: the code is read before the field is cleared. For example,
                    // typing 5901234 stores it in remInput, queries it and leaves the field empty
                    // for the next entry.
                    remInput = inputProductEdit.getText().toString();
                    searchBarcode(remInput);
                    inputProductEdit.getText().clear();
                }
            }
        });

        /** listener on item in list view **/
        listProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps this same list, so the clicked position indexes it directly.
                Product selectedProduct = products.get(position);

                ProductDetailsDialog productDetailsDialog = new ProductDetailsDialog(CreateDocProducts.this);
                productDetailsDialog.setAdvanced(advanced);
                productDetailsDialog.showDialog(source, login, password, stockId, selectedProduct);
            }
        });

        /** listener for camera scan button **/
        cameraScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the field, then opens the ZXing scanner with all code formats, the app's
                // own capture activity, locked orientation and no beep; the result comes back
                // through onActivityResult.
                inputProductEdit.setText("");
                IntentIntegrator integrator = new IntentIntegrator(CreateDocProducts.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setCaptureActivity(BarcodeCaptureActivity.class);
                integrator.setPrompt(getString(R.string.start_scan));
                integrator.setOrientationLocked(true);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
        });

        /** login **/
        loginDialog = new LoginDialog(this);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean success, String title, String message) {
                // Stores the login result globally. On success the query is rerun with remInput;
                // on failure the title and message are shown in an alert placed at the bottom.
                Kolektor.sIsLogged = success;
                if (Kolektor.sIsLogged) {
                    Toast.makeText(CreateDocProducts.this, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    JSONParse jsonParse = new JSONParse(CreateDocProducts.this);
                    jsonParse.execute(source, Kolektor.getInstance().getSession(), remInput, stockId, login, password);
                } else {
                    final AlertDialog alertBuilder = new AlertDialog.Builder(CreateDocProducts.this).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(CreateDocProducts.this, title));
                    alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    WindowManager.LayoutParams params = alertBuilder.getWindow().getAttributes();
                    params.gravity = Gravity.BOTTOM;

                    alertBuilder.show();
                }
            }
        });

        // Focuses the code field so typing can start at once.
        inputProductEdit.requestFocus();
    }

    /**
     * Lets other code start a search on the live screen by clicking its search button; with
     * needRefresh set to true, this reruns the last query. Does nothing when no instance exists.
     */
    public static void ref() {
        DataHandler.getHugeLogcat(TAG, "ref");
        if (instance != null) instance.searchProductButton.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for results that are not scanner results, and those end
        // in the camera-error toast.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        DataHandler.getHugeLogcat(TAG, ""+requestCode);
        DataHandler.getHugeLogcat(TAG, ""+resultCode);
        DataHandler.getHugeLogcat(TAG, ""+intent);
        DataHandler.getHugeLogcat(TAG, ""+scanningResult);

        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();

            // A cancelled scan has no contents. It becomes an empty string, and the click then
            // sends "" to searchBarcode, which shows the no-product alert, unless needRefresh
            // makes the click rerun the last query.
            if(scanContent == null) {
                DataHandler.getHugeLogcat(TAG, "scanContent null");
                scanContent = "";
            }

            inputProductEdit.setText(scanContent);
            searchProductButton.performClick();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.camera_scan_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only while it still points to this activity, so destroying
        // an older screen does not drop a newer one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int serverVersion) {
        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }

    @Override
    public void serverResponse(boolean result, String title, String message, int serverVersion) {
        if(result) {
            JSONParse jsonParse = new JSONParse(this);
            // Called once a new session exists; it queries with the remembered code (remInput).
            jsonParse.execute(source, Kolektor.getInstance().getSession(), remInput, stockId, login, password);
        } else {
            final AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(message);
            alertBuilder.setCustomTitle(handler.setDialogTitle(this, title));
            alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            WindowManager.LayoutParams params = alertBuilder.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;

            alertBuilder.show();
        }
    }

    @Override
    public void responseCode(int code, String url) {
        Log.d(TAG, "responseCode: "+code);
        if(code == 401) {
            List<String> urlList = new ArrayList<>();
            DataHandler dataHandler = new DataHandler();
            urlList.add(source);
            urlList.add(dataHandler.getDeviceID(this));
            urlList.add(login);
            urlList.add(password);
            urlList.add(Kolektor.getAppVersion());
            SessionHandler sessionHandler = new SessionHandler(this);
            sessionHandler.execute(urlList);
        }
    }

    /**
     * Looks up products matching the given barcode on the server.
     */
    private void searchBarcode(String barcode) {
        // check for Internet connection
        if (connDetect.isConnectingToInternet()) {
            // An empty code never reaches the server; the no-product alert is shown instead.
            // Without a connection neither branch runs, and the no-connection alert is shown.
            if (barcode.length() > 0) {
                DataHandler.getHugeLogcat(TAG, "searchBarcode: (4) barcode = ", barcode);
                JSONParse jsonParse = new JSONParse(this);
                jsonParse.execute(source, Kolektor.getInstance().getSession(), barcode, stockId, login, password);
            } else {
                alertDialog.showAlertDialog(this,
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.no_product_found));
            }
        } else {
            alertDialog.showAlertDialog(getApplicationContext(),
                    getResources().getString(R.string.toastNoConnectionHeader),
                    getResources().getString(R.string.toastNoConnectionMessage));
        }
    }

    /**
     * Background query for one code. The execute() arguments are positional: source, session
     * token, code, warehouse id, login, password. The code, warehouse id and credentials are kept
     * in fields because onPostExecute needs them for the no-result message and the details dialog;
     * these fields shadow the activity's own.
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {
        private Context context;

        private String source;
        private String productId;
        private String warehouseId;
        private DataHandler dataHandler;
        private String login;
        private String password;

        JSONParse(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dataHandler = new DataHandler();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... url) {
            source = url[0];
            login = url[4];
            password = url[5];
            // The session token goes in a header named Bearer, and a single form parameter named
            // params carries a JSON string with code, warehouseId and withImage set to 1.
            String urlSend = source + DataHandler.getProductDetails();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();

            headers.put("Bearer", url[1]);
            productId = url[2];
            warehouseId = url[3];

            JSONObject object = new JSONObject();
            try {
                object.put("code", productId);
                object.put("warehouseId", warehouseId);
                object.put("withImage", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", object.toString());

            HttpHandler jParser = new HttpHandler(context, urlSend, headers, params);

            return jParser.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The progress bar is hidden first so it stops on every outcome, errors included.
            progressBar.setVisibility(View.GONE);

            try {
                // Null JSON counts as no result for the code. A missing data key makes
                // getJSONArray throw, which ends in the outer catch and the JSON-error toast
                // rather than here.
                if (json == null || json.getJSONArray("data") == null) {
                    try {
                        listProducts.setAdapter(null);
                        String message = getString(R.string.no_result_for) + " " + productId;
                        Toast.makeText(CreateDocProducts.this, message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        e.printStackTrace();
                        Toast.makeText(context, R.string.json_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    DataHandler.getHugeLogcat(TAG, "Debugging", json.toString());
                    JSONArray customerArray = json.optJSONArray("data");
                    int productID;
                    String productEAN;
                    String productName;
                    String productDescription;
                    double productDefaultQty;
                    String productUnit;
                    double productPrice;
                    String productSymbol;
                    String productUrl;
                    String base64Image;
                    String location;

                    // An eop other than 1, or a missing one (read as 0), warns that the package is
                    // incomplete, but the returned rows are still listed.
                    int eop = json.optInt("eop", 0);
                    if(eop != 1) {
                        Toast.makeText(context, R.string.package_not_complete, Toast.LENGTH_LONG).show();
                    }

                    // looping through all products in the returned data
                    for (int i = 0; i < customerArray.length(); i++) {
                        DataHandler.getHugeLogcat(TAG, "customer array", ""+customerArray.length());
                        JSONObject c = customerArray.getJSONObject(i);

                        // Fields read with get* are required. A missing one throws to the outer
                        // catch before the adapter is rebuilt, and rows already appended stay in
                        // products. Image and location fall back to empty strings.
                        productID = c.getInt("productId");
                        productSymbol = c.getString("code");
                        productEAN = c.getString("barcode");
                        productName = c.getString("name");
                        productDescription = c.getString("description");
                        productDefaultQty = c.getDouble("quantity");
                        productUnit = c.getString("uom");
                        productPrice = c.getDouble("price");
                        productUrl = c.getString("url");
                        base64Image = c.optString("image", "");
                        location = c.optString("location", "");
                        JSONArray atrributesJSONArray = c.getJSONArray("attributes");
                        Map<String, String> attributes = new HashMap<>();
                        List<RowItems.Location> locations = new ArrayList<>();

                        // Any product with a locations array turns advanced on. With the advanced
                        // module, each location carries its quantity (0 when absent); otherwise it
                        // holds only its index and name.
                        if(c.optJSONArray("locations") != null) {
                            advanced = true;
                            JSONArray array = c.getJSONArray("locations");

                            for(int j=0;j<array.length();j++){
                                JSONObject object = array.getJSONObject(j);
                                String location0 = object.getString("location");
                                if(Kolektor.getInstance().sModuleAdvance) {
                                    double quantity = object.optDouble("quantity", 0);
                                    locations.add(new RowItems.Location(j, location0, quantity, 0));
                                } else {
                                    locations.add(new RowItems.Location(j, location0));
                                }
                            }
                        }

                        // Every key of every attribute object is merged into one map, so a key
                        // repeated in a later object overwrites the earlier value.
                        if (atrributesJSONArray.length() > 0) {
                            for (int j = 0; j < atrributesJSONArray.length(); j++) {
                                JSONObject jsonObject = atrributesJSONArray.getJSONObject(j);
                                Iterator x = jsonObject.keys();

                                while (x.hasNext()){
                                    String key = (String) x.next();
                                    String value = jsonObject.optString(key, "");
                                    attributes.put(key, value);
                                }
                            }
                        }

                        // An image that fails to decode does not drop the product: it is added
                        // with a null bitmap and the error is logged.
                        try {
                            Bitmap bitmap = dataHandler.base64Drawable(context, base64Image);
                            products.add(new Product(productID, productSymbol, productEAN,
                                    productName, productDescription, productDefaultQty, productUnit,
                                    productPrice, productUrl, bitmap,
                                    attributes, 0, location, locations));
                        } catch (Exception e) {
                            e.printStackTrace();
                            products.add(new Product(productID, productSymbol, productEAN,
                                    productName, productDescription, productDefaultQty, productUnit,
                                    productPrice, productUrl, null, attributes, 0, location, locations));

                            Kolektor.logError(e);
                        }
                    }

                    // A new adapter over the shared list, in mode 0, which shows the price row.
                    adapter = new CreateDocProductsAdapter(context, products, 0);

                    listProducts.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    // A single match opens its details dialog at once, and the adapter is cleared
                    // so no row stays behind. Zero rows, as with an empty data array, show the
                    // no-result toast.
                    if (adapter.getCount() == 1) {
                        ProductDetailsDialog productDetailsDialog = new ProductDetailsDialog(context);
                        productDetailsDialog.setAdvanced(advanced);
                        productDetailsDialog.showDialog(source, login, password, warehouseId, products.get(0));
                        adapter.clear();
                    } else if (adapter.getCount() == 0) {
                        String message = getString(R.string.no_result_for) + " " + productId;
                        Toast.makeText(CreateDocProducts.this, message, Toast.LENGTH_LONG).show();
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
