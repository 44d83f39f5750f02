/*
 * Lets the user pick a document type in a spinner, look up customers on a server, and open
 * CreateDocuments for the chosen customer. The stock id, document types, server address and
 * credentials arrive as intent extras. The spinner listener sets the documentType and type fields,
 * and the search button reads them when it starts a JSONParse task. That task posts those values
 * with the current session token, then rebuilds the customer list and its CustomerAdapter. A 401
 * reported to responseCode starts a SessionHandler login with the stored credentials; its
 * callbacks either repeat the search or show LoginDialog, whose success also repeats it.
 */
package eu.evratix.kolektor.create_doc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.ReleaseModel;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.AlertDialogManager;
import eu.evratix.kolektor.tools.dialog.LoginDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is handed to HttpHandler and SessionHandler as their callback, so status codes and
 * re-login results come back through its own responseCode, serverResponse and needUserCredentials
 * methods.
 */
public class CreateDocCustomers extends AppCompatActivity implements HttpHandler.onConnCallback, SessionHandler.AsyncResult {

    private static final String TAG = "CreateDocCustomer";

    private Toolbar toolbar;
    private RelativeLayout layout;
    private LinearLayout search;


    private EditText inputCustomerEdit;
    private Button confirmCustomerButton;
    private ListView list;
    private CustomerAdapter adapter;
    private ProgressBar progressBar;
    private ConnectionDetector cd;
    private AlertDialogManager alert;

    private Spinner typeDoc;

    /**
     * Backing list of the current results; onPostExecute swaps in a new list and adapter together,
     * and item clicks index into this list by position, so it must be the same list the adapter
     * shows.
     */
    private List<Customer> oslist;
    private SharedPreferences preferences;
    private ArrayList<ReleaseModel.DocumentType> documentTypes;
    private String chosenStockId;
    /**
     * Server base URL and credentials from the extras; they are reused for re-login in
     * responseCode and passed on unchanged to CreateDocuments.
     */
    private String source, login, password;
    /**
     * Id and type value of the selected document type, both set by the spinner listener and sent
     * as strings with every search; type 0 means the user must type a customer, while a positive
     * type searches at once without the search header.
     */
    private int documentType =  0;
    private int type =  0;

    private LoginDialog loginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_doc_customers);

        // Without extras, documentTypes stays null and fillSpinners leaves the spinner without an
        // adapter.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chosenStockId = extras.getString("choosedStockId");
            documentTypes = extras.getParcelableArrayList("typeDocListKey");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
        }

        toolbar = findViewById(R.id.toolbar);
        layout = findViewById(R.id.activity_create_doc_customers);
        search = findViewById(R.id.header_container);

        inputCustomerEdit = findViewById(R.id.inputCustomer);
        confirmCustomerButton = findViewById(R.id.confirmCustomer);
        list = findViewById(R.id.customersList);
        typeDoc = findViewById(R.id.typeDocuments);

        progressBar = findViewById(R.id.progress_bar);


        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        cd = new ConnectionDetector(this);
        alert = new AlertDialogManager();
        oslist = new ArrayList<>();
        adapter = new CustomerAdapter(this, oslist);

        setSupportActionBar(toolbar);

        // Tapping the background hides the soft keyboard; returning true consumes the touch.
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                return true;
            }
        });

        inputCustomerEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Go action and the Enter key both go through performClick, so every
                // search path shares the connectivity and empty-field checks of the button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    confirmCustomerButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        inputCustomerEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so one Enter press does not search twice on key
                // down and key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    confirmCustomerButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        confirmCustomerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet()) {
                    // An empty customer field is rejected only for type 0; for a positive type an
                    // empty string is sent, which is how the spinner's automatic search works.
                    if (inputCustomerEdit.getText().toString().equals("") && type == 0) {
                        alert.showAlertDialog(CreateDocCustomers.this, getResources().getString(R.string.no_contractor_found), getResources().getString(R.string.contractor_field_empty));
                    } else {
                        JSONParse jsonParse = new JSONParse(CreateDocCustomers.this);
                        // Argument order must match the indexes doInBackground reads: base URL,
                        // session token, customer text, stock id, document type id, type.
                        jsonParse.execute(source, Kolektor.getInstance().getSession(), inputCustomerEdit.getText().toString(), chosenStockId, String.valueOf(documentType), String.valueOf(type));
                    }
                } else {
                    alert.showAlertDialog(CreateDocCustomers.this, getResources().getString(R.string.toastNoConnectionHeader), getResources().getString(R.string.toastNoConnectionMessage));
                }
            }
        });

        typeDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ReleaseModel.DocumentType spinner = (ReleaseModel.DocumentType) adapterView.getItemAtPosition(position);

                String docTypeID = String.valueOf(spinner.getId());
                DataHandler.getHugeLogcat(TAG, "spinner position", docTypeID);
                // The id is read back as docTypeId when a customer is clicked, and the position
                // restores the selection in fillSpinners on the next launch.
                preferences.edit().putString("data_type_doc", docTypeID).apply();
                preferences.edit().putInt("type_doc_position", position).apply();

                documentType = spinner.getId();
                type = spinner.getType();

                // Either branch clears old results first, so customers found for one document type
                // can never be used with another.
                if (type > 0) {
                    if (oslist.size() > 0) {
                        oslist.clear();
                        adapter.notifyDataSetChanged();
                    }

                    search.setVisibility(View.GONE);

                    // For a positive type the search header is hidden and the search runs straight
                    // away.
                    confirmCustomerButton.performClick();

                } else {

                    if (oslist.size() > 0) {
                        oslist.clear();
                        adapter.notifyDataSetChanged();
                    }

                    search.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The document type id comes from preferences, i.e. the value last written by
                // onItemSelected, not from the spinner item itself.
                String docType = preferences.getString("data_type_doc", "");

                ReleaseModel.DocumentType spinner =
                        (ReleaseModel.DocumentType) typeDoc.getSelectedItem();
                // Keeps the type name up to its first "-" and appends "- " and the customer name;
                // for example "AB - Sale" with customer "Acme" gives "AB " plus "- Acme", i.e. "AB
                // - Acme".
                String docName = spinner.getName().substring(0, spinner.getName().indexOf("-"));
                // This local type shadows the field and is read fresh from the selected item
                // before being sent as the "type" extra.
                int type = spinner.getType();

                Customer customer = oslist.get(position);

                final String customerID = String.valueOf(customer.getCustomerID());

                docName += "- " + customer.getName();

                Intent intent = new Intent(CreateDocCustomers.this, CreateDocuments.class);
                intent.putExtra("customerId", customerID);
                intent.putExtra("choosedStockId", chosenStockId);
                intent.putExtra("docTypeId", docType);
                intent.putExtra("docName", docName);
                intent.putExtra("source", source);
                intent.putExtra("login", login);
                intent.putExtra("password", password);
                intent.putExtra("type", type);
                startActivity(intent);

            }
        });


        // SPINNER FUN ********************************************************

        fillSpinners();

        // LOGIN DIALOG START *************************************************************************
        loginDialog = new LoginDialog(CreateDocCustomers.this);
        // On success the app is marked logged in, the dialog closes and the last search is
        // repeated with the new session; on failure a bottom-aligned alert shows the licence-limit
        // message.
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean success, String title, String message) {
                Kolektor.sIsLogged = success;

                if (success) {
                    Toast.makeText(CreateDocCustomers.this, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    new JSONParse(CreateDocCustomers.this).execute(source, Kolektor.getInstance().getSession(), inputCustomerEdit.getText().toString(), chosenStockId, String.valueOf(documentType), String.valueOf(type));
                } else {
                    AlertDialog alertBuilder = new AlertDialog.Builder(CreateDocCustomers.this).create();

                    alertBuilder.setTitle(getString(R.string.app_name));
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(getString(R.string.licence_limit_reached));
                    alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Setting gravity on the window attributes before show places the dialog at
                    // the bottom of the screen.
                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    // fill spinner with Doc types
    public void fillSpinners() {

        // Binds the document types to the spinner and restores the last saved position.
        if (documentTypes != null) {
            ArrayAdapter<ReleaseModel.DocumentType> docAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    documentTypes);
            docAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeDoc.setAdapter(docAdapter);

            try {
                int position = preferences.getInt("type_doc_position", 0);
                // position + 1 <= size means the saved position still exists; e.g. a saved 4 with
                // only three types falls back to 0.
                if ((position + 1) <= documentTypes.size())
                    typeDoc.setSelection(position);
                else typeDoc.setSelection(0);
            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
            }
        }
    }

    @Override
    public void serverResponse(boolean result, String title, String message, int serverVersion) {
        // SessionHandler result: on success the search is repeated using the session now held by
        // Kolektor; otherwise the same licence-limit alert as the login dialog is shown.
        if (result){
            new JSONParse(this).execute(source, Kolektor.getInstance().getSession(), inputCustomerEdit.getText().toString(), chosenStockId, String.valueOf(documentType), String.valueOf(type));
        }
        else {
            AlertDialog alertBuilder = new AlertDialog.Builder(this).create();

            alertBuilder.setTitle(getString(R.string.app_name));
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(getString(R.string.licence_limit_reached));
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

    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int serverVersion) {
        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }


    @Override
    public void responseCode(int responseCode, String url) {

        // if session expired give new session id
        if (responseCode == 401) {
            List<String> sessionParams = new ArrayList<>();
            DataHandler handler = new DataHandler();
            sessionParams.add(source);
            sessionParams.add(handler.getDeviceID(this));
            sessionParams.add(login);
            sessionParams.add(password);
            sessionParams.add(Kolektor.getAppVersion());

            SessionHandler session = new SessionHandler(this);
            // The parameter list is wrapped in a one-element array to fit the task's varargs
            // execute.
            session.execute(new List[]{sessionParams});
        }
    }

    /**
     * Async task class to get json by making HTTP call
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {
        /**
         * Context used in onPostExecute to build the new adapter.
         */
        private Context context;

        private JSONParse(Context context) {
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            final String urlPath, token, customer, warehouseId, documentType, type;

            // The customer endpoint path is appended to the base server URL.
            urlPath = args[0] + DataHandler.getCustomersDetails();
            token = args[1];
            customer = args[2];
            warehouseId = args[3];
            documentType = args[4];
            type = args[5];

            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();

            // The session token goes into the header map under the key "Bearer".
            header.put("Bearer", token);

            JSONObject object = new JSONObject();

            try {
                object.put("customer", customer);
                object.put("warehouseId", warehouseId);
                object.put("documentType", documentType);
                object.put("type", type);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // All four search fields are serialized into one JSON string sent as the single form
            // parameter "params".
            params.put("params", object.toString());

            HttpHandler httpHandler = new HttpHandler(CreateDocCustomers.this, urlPath, header, params);
            return httpHandler.getJSONFromUrl();

        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Runs on the UI thread, so the result list and adapter can be replaced here.
            progressBar.setVisibility(View.GONE);

            List<Customer> customers = new ArrayList<>();
            try {

                // A null response or one without a "data" array is treated as an invalid session:
                // results are emptied, the list loses its adapter and a toast is shown.
                if (json != null && json.optJSONArray("data") != null) {

                    DataHandler.getHugeLogcat(TAG, "json object", json.toString());

                    JSONArray customerArray = json.optJSONArray("data");

                    for (int i = 0; i < customerArray.length(); i++) {
                        JSONObject c = customerArray.getJSONObject(i);
                        // customerId, name and code are read with throwing getters, so a missing
                        // field jumps to the catch before oslist is replaced, leaving the earlier
                        // results on screen.
                        int customerId = c.getInt("customerId");
                        // The tax number is optional and defaults to an empty string, which the
                        // adapter hides.
                        String customerNip = c.optString("nip", "");
                        String customerName = c.getString("name");
                        String customerSymbol = c.getString("code");


                        customers.add(new Customer(customerId, customerNip, customerSymbol, customerName));

                    }

                    oslist = customers;
                    // A fresh adapter is built because oslist now refers to a new list the old
                    // adapter does not hold.
                    adapter = new CustomerAdapter(context, oslist);
                    list.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    oslist = customers;
                    list.setAdapter(null);
                    Toast.makeText(CreateDocCustomers.this, R.string.invalid_session, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any parsing error hides the progress bar, shows a short error toast and is
                // logged through Kolektor.
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "B\u0142\u0105d przetwarzania json ", Toast.LENGTH_SHORT).show();

                Kolektor.logError(e);
            }

        }
    }

    /**
     * Shows each customer's symbol, name and optional tax number; count and items come from the
     * list reference passed to the constructor.
     */
    private class CustomerAdapter extends ArrayAdapter<Customer> {

        private Context context;
        private List<Customer> customers;

        private CustomerAdapter(Context context, List<Customer> customerList) {
            super(context, R.layout.list_customers, customerList);
            this.context = context;
            customers = customerList;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view  = convertView;

            // Inflates a row only when the list has no recycled view to reuse.
            if (view == null){
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.list_customers, null, false);
            }

            Customer customer = getItem(position);

            TextView nip =view.findViewById(R.id.customer_nip);
            TextView symbol = view.findViewById(R.id.customerSymbol);
            TextView name = view.findViewById(R.id.customerName);
            LinearLayout nipCategory = view.findViewById(R.id.category_nip);
            // An empty tax number hides the whole tax row, and it is shown again when the recycled
            // row gets a customer with one.
            if (customer.getNip().equals("") || customer.getNip().isEmpty()){
                nipCategory.setVisibility(View.GONE);
            }
            else {
                nip.setText(customer.getNip());
                nipCategory.setVisibility(View.VISIBLE);
            }
            symbol.setText(customer.getSymbol());
            name.setText(customer.getName());

            return view;
        }

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, not customer ids.
            return position;
        }

        @Override
        public Customer getItem(int position) {
            return customers.get(position);
        }
    }

}
