/*
 * Collects a product's EAN, symbol, name, price, unit and optional location in a full-width,
 * non-cancellable form, then posts it in the background to the server's add-product endpoint.
 * Callers set the OnDialogActionListener and then call showDialog, which stores the server
 * address, credentials, warehouse and an optional scanned EAN before createDialog builds the form
 * and refills it from a map. The camera buttons hand a snapshot of the typed values to the
 * listener in a map with the same keys that createDialog reads back, so the form can be restored
 * after a scan. The positive button validates the input and starts AddMissingEAN. On an HTTP 401,
 * that task renews the session: success clicks the positive button again, and a need for
 * credentials opens LoginDialog, whose success callback resubmits the product.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProductDialog extends Dialog {
    private static final String TAG = "AddProductDialog";
    /**
     * Used for inflating views, toasts, alerts and preferences, and passed on to the background
     * task.
     */
    private Context context;
    private OnDialogActionListener onDialogActionListener;
    /**
     * createDialog builds and shows this inner Dialog, not this instance itself, so closeDialog
     * dismisses this one.
     */
    private Dialog dialog;
    private Toolbar toolbar;
    private EditText productSymbol, productEan, productName, productPrice, productUom, productLocation;
    private Button buttonNegative, dialogPositiveButton;
    private ImageButton cameraScannerEan, cameraScannerLocation;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private LinearLayout locationContainer;
    private LoginDialog loginDialog;
    private Spinner spinner;
    /**
     * Set by showDialog and reused for every submission from this form and for the session renewal
     * after a 401.
     */
    private String login, password, source, warehouse;
    /**
     * Only the second showDialog overload writes this, so a value set by one call stays for later
     * calls on the same instance. While it is non-empty, createDialog locks the EAN field to it.
     */
    private String scannedEAN = "";
    private int scanCode = 0;
    /**
     * Builds the custom titles of the alerts shown by this class.
     */
    private DataHandler handler;

    public AddProductDialog(Context context) {
        super(context);
        this.context = context;
        handler = new DataHandler();
    }

    /**
     * Opens the form without a scanned EAN, so the EAN field stays editable unless an earlier call
     * on this instance stored one. eanMap must not be null; pass an empty map for a blank form.
     */
    public void showDialog(String url, String username, String password, String warehouse, Map<String, Object> eanMap) {
        source = url;
        login = username;
        this.password = password;
        this.warehouse = warehouse;
        createDialog(eanMap);
    }

    /**
     * Opens the form with the EAN field prefilled from scannedEAN and locked, with its camera
     * button hidden.
     */
    public void showDialog(String url, String username, String password, String warehouse, String scannedEAN, Map<String, Object> eanMap) {
        source = url;
        login = username;
        this.password = password;
        this.warehouse = warehouse;
        this.scannedEAN = scannedEAN;
        createDialog(eanMap);
    }

    /**
     * Only works after showDialog has created the inner dialog; before that, dialog is null.
     */
    public void closeDialog() {
        dialog.dismiss();
    }

    /**
     * Builds a new inner dialog on each call and fills it from eanMap. A non-empty map must hold
     * an Integer under "spinner", and String values under any of ean, code, name, price, location
     * or uom that it contains. The map is captured by the spinner listener and gets a "mode" entry
     * written into it.
     */
    private void createDialog(final Map<String, Object> eanMap) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_add_unknown_ean);
        // The back key and outside touches do not close the form, so it ends only through the
        // negative button or closeDialog.
        dialog.setCancelable(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.add_products);

        productEan = (EditText) dialog.findViewById(R.id.ean_value);
        productSymbol = (EditText) dialog.findViewById(R.id.symbol_value);
        productName = (EditText) dialog.findViewById(R.id.name_value);
        productPrice = (EditText) dialog.findViewById(R.id.price_value);
        spinner = (Spinner) dialog.findViewById(R.id.uom_spinner);
        productUom = (EditText) dialog.findViewById(R.id.uom_value);
        productLocation = (EditText) dialog.findViewById(R.id.location_value);
        buttonNegative = (Button) dialog.findViewById(R.id.button_negative);
        dialogPositiveButton = (Button) dialog.findViewById(R.id.button_positive);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        locationContainer = (LinearLayout) dialog.findViewById(R.id.location_container);
        cameraScannerEan = (ImageButton) dialog.findViewById(R.id.camera_scan_ean);
        cameraScannerLocation = (ImageButton) dialog.findViewById(R.id.camera_scan_location);

        // Tints the indeterminate spinner of the progress bar with the app's orange through a
        // MULTIPLY filter.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.evratix_dark_orange2), PorterDuff.Mode.MULTIPLY);

        // The location row appears only when the global flag equals 1, and price then hands focus
        // to location. The camera buttons are switched only in this branch. When the row is
        // hidden, they keep the visibility set in the layout.
        if (Kolektor.sAllowChangeLocation == 1) {
            locationContainer.setVisibility(View.VISIBLE);
            productPrice.setNextFocusDownId(R.id.location_value);

            // The "camera_scan" preference defaults to false, so both camera buttons stay hidden
            // until it is turned on.
            if (preferences.getBoolean("camera_scan", false)) {
                cameraScannerEan.setVisibility(View.VISIBLE);
                cameraScannerLocation.setVisibility(View.VISIBLE);
            } else {
                cameraScannerEan.setVisibility(View.GONE);
                cameraScannerLocation.setVisibility(View.GONE);
            }
        } else {
            locationContainer.setVisibility(View.GONE);

            // This runs before the scanned-EAN block below disables the field, so it sees the
            // field's state from the layout.
            if (productEan.isEnabled()) {
                productPrice.setNextFocusDownId(R.id.ean_value);
            } else {
                productPrice.setNextFocusDownId(R.id.symbol_value);
            }
        }

        // A scanned EAN is shown read-only, and its camera button is hidden because there is
        // nothing left to scan for that field.
        if (scannedEAN.length() > 0) {
            productEan.setFocusable(false);
            productEan.setText(scannedEAN);
            productEan.setEnabled(false);
            cameraScannerEan.setVisibility(View.GONE);
        }

        // Unit names come from the uom_names array. Position 4 is treated as the custom unit
        // everywhere in this class: it reveals the free-text unit field, and submission takes the
        // unit from that field.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.uom_names));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // Restores a form saved by a camera button. Any key that is present overwrites its field,
        // and a missing price falls back to "0". For example, {code:"A1", spinner:4, uom:"kg"}
        // fills the symbol, sets the price to 0 and selects the custom unit. The spinner listener
        // then puts "kg" back into the unit field.
        if (eanMap.size() > 0) {
            if (eanMap.containsKey("ean"))
                productEan.setText((String) eanMap.get("ean"));
            if (eanMap.containsKey("code"))
                productSymbol.setText((String) eanMap.get("code"));
            if (eanMap.containsKey("name"))
                productName.setText((String) eanMap.get("name"));
            if (eanMap.containsKey("price"))
                productPrice.setText((String) eanMap.get("price"));
            else
                productPrice.setText(String.valueOf(0));

            if (eanMap.containsKey("location"))
                productLocation.setText((String) eanMap.get("location"));

            // Marks the map as restored, so that when the spinner listener sees position 4 it
            // fills the custom unit from "uom" instead of only moving focus there.
            eanMap.put("mode", 2);
            spinner.setSelection((Integer) eanMap.get("spinner"));
        } else {
            // A blank form starts with a price of 0 and the first unit. With no "mode" key,
            // picking the custom unit shows its field but neither fills it nor focuses it.
            productPrice.setText("0");
            spinner.setSelection(0);
        }

        // Fixed part of the keyboard focus chain. The links from the last visible field (price,
        // location or custom unit) are set elsewhere, depending on the location flag and the
        // chosen unit.
        productEan.setNextFocusDownId(R.id.symbol_value);
        productSymbol.setNextFocusDownId(R.id.name_value);
        productName.setNextFocusDownId(R.id.price_value);
        productUom.setNextFocusDownId(R.id.ean_value);

        // Each time a unit is chosen, this shows or hides the custom unit field and rewires the
        // last visible field's next-focus link. Otherwise the keyboard would skip the custom unit
        // field, or jump into a hidden one.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 4 lets the user type a custom unit
                if (position != 4) {
                    // With a listed unit, the chain loops from the last field (location if shown,
                    // else price) back to EAN, or to symbol when EAN is locked.
                    if (Kolektor.sAllowChangeLocation == 1) {
                        if (productEan.isEnabled()) {
                            productLocation.setNextFocusDownId(R.id.ean_value);
                        } else {
                            productLocation.setNextFocusDownId(R.id.symbol_value);
                        }
                    } else {
                        if (productEan.isEnabled()) {
                            productPrice.setNextFocusDownId(R.id.ean_value);
                        } else {
                            productPrice.setNextFocusDownId(R.id.symbol_value);
                        }
                    }

                    productUom.setVisibility(View.GONE);
                } else {
                    // With the custom unit, the last field points to the unit field, which then
                    // loops back to EAN through its own static link.
                    if (Kolektor.sAllowChangeLocation == 1) {
                        productLocation.setNextFocusDownId(R.id.uom_value);
                    } else {
                        productPrice.setNextFocusDownId(R.id.uom_value);
                    }

                    productUom.setVisibility(View.VISIBLE);

                    // Mode 2 puts the saved unit text back. Any other mode value only moves focus
                    // to the empty unit field, and no mode key does neither.
                    if (eanMap.containsKey("mode")) {
                        if ((Integer) eanMap.get("mode") == 2) {
                            productUom.setText((String) eanMap.get("uom"));
                        } else {
                            productUom.requestFocus();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Each editor listener handles only IME_ACTION_NEXT by moving focus itself and returning
        // true to consume it. Other actions return false and keep the default handling.
        productEan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    DataHandler.getHugeLogcat(TAG, "onEditorAction: ean");
                    productEan.clearFocus();
                    productSymbol.requestFocus();
                    return true;
                }

                return false;
            }
        });

        productSymbol.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    DataHandler.getHugeLogcat(TAG, "onEditorAction: symbol");
                    productSymbol.clearFocus();
                    productName.requestFocus();
                    return true;
                }

                return false;
            }
        });

        productName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    DataHandler.getHugeLogcat(TAG, "onEditorAction: name");
                    productName.clearFocus();
                    productPrice.requestFocus();
                    return true;
                }

                return false;
            }
        });

        // Next from price goes, in order of precedence, to location when the flag is 1, then to
        // the custom unit when position 4 is chosen, then to EAN, or to symbol when EAN is locked.
        productPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    DataHandler.getHugeLogcat(TAG, "onEditorAction: price");
                    productPrice.clearFocus();
                    if (Kolektor.sAllowChangeLocation == 1) {
                        productLocation.requestFocus();
                    } else if (spinner.getSelectedItemPosition() == 4) {
                        productUom.requestFocus();
                    } else if (productEan.isEnabled()) {
                        productEan.requestFocus();
                    } else {
                        productSymbol.requestFocus();
                    }
                    return true;
                }

                return false;
            }
        });

        // Next from location goes to the custom unit when position 4 is chosen. Otherwise it wraps
        // back to EAN, or to symbol when EAN is locked.
        productLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    DataHandler.getHugeLogcat(TAG, "onEditorAction: location");
                    if (spinner.getSelectedItemPosition() == 4) {
                        productLocation.clearFocus();
                        productUom.requestFocus();
                        return true;
                    }

                    if (productEan.isEnabled()) {
                        productLocation.clearFocus();
                        productEan.requestFocus();
                    } else {
                        productLocation.clearFocus();
                        productSymbol.requestFocus();
                    }

                    return true;
                }
                return false;
            }
        });

        // The custom unit is the last field in the chain, so Next wraps to EAN, or to symbol when
        // EAN is locked.
        productUom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    DataHandler.getHugeLogcat(TAG, "onEditorAction: uom");
                    if (productEan.isEnabled()) {
                        productUom.clearFocus();
                        productEan.requestFocus();
                    } else {
                        productUom.clearFocus();
                        productSymbol.requestFocus();
                    }

                    return true;
                }

                return false;
            }
        });

        // Notifies the listener before dismissing. A listener must have been set, because it is
        // called without a null check.
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogActionListener.actionDismiss();
                closeDialog();
            }
        });

        // Snapshots the form into a new map, which shadows the parameter, so the listener can
        // start a scan and later restore the form through showDialog. Empty fields are left out,
        // the unit is stored only for position 4, and location only when its row is enabled.
        // "spinner" is always stored, as createDialog requires. Mode 0 marks a scan for the EAN.
        cameraScannerEan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> eanMap = new HashMap<>();
                if (productEan.getText().toString().length() > 0) {
                    eanMap.put("ean", productEan.getText().toString());
                }
                if (productSymbol.getText().toString().length() > 0) {
                    eanMap.put("code", productSymbol.getText().toString());
                }
                if (productName.getText().toString().length() > 0) {
                    eanMap.put("name", productName.getText().toString());
                }
                if (productPrice.getText().toString().length() > 0) {
                    eanMap.put("price", productPrice.getText().toString());
                }
                if (spinner.getSelectedItemPosition() == 4) {
                    if (productUom.getText().toString().length() > 0)
                        eanMap.put("uom", productUom.getText().toString());
                }
                if (Kolektor.sAllowChangeLocation == 1) {
                    if (productLocation.getText().toString().length() > 0)
                        eanMap.put("location", productLocation.getText().toString());
                }
                eanMap.put("spinner", spinner.getSelectedItemPosition());
                eanMap.put("mode", 0);
                onDialogActionListener.actionScan(eanMap);
            }
        });

        // Builds the same snapshot as the EAN camera button, but with mode 1 to mark a scan for
        // the location.
        cameraScannerLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> eanMap = new HashMap<>();
                if (productEan.getText().toString().length() > 0) {
                    eanMap.put("ean", productEan.getText().toString());
                }
                if (productSymbol.getText().toString().length() > 0) {
                    eanMap.put("code", productSymbol.getText().toString());
                }
                if (productName.getText().toString().length() > 0) {
                    eanMap.put("name", productName.getText().toString());
                }
                if (productPrice.getText().toString().length() > 0) {
                    eanMap.put("price", productPrice.getText().toString());
                }
                if (spinner.getSelectedItemPosition() == 4) {
                    if (productUom.getText().toString().length() > 0)
                        eanMap.put("uom", productUom.getText().toString());
                }
                if (Kolektor.sAllowChangeLocation == 1) {
                    if (productLocation.getText().toString().length() > 0)
                        eanMap.put("location", productLocation.getText().toString());
                }
                eanMap.put("spinner", spinner.getSelectedItemPosition());
                eanMap.put("mode", 1);
                onDialogActionListener.actionScan(eanMap);
            }
        });

        // The checks run in this order: price present, price parses as a float, symbol and name
        // present, and a non-empty custom unit when position 4 is chosen. Float.parseFloat accepts
        // "3.5" but throws on "12,50", which lands in the outer catch with the invalid_character
        // toast. Only when every check passes does the request start.
        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productPrice.getText().length() > 0) {
                    try {
                        float price = Float.parseFloat(productPrice.getText().toString());

                        if(productSymbol.getText().length() > 0 && productName.getText().length() > 0) {
                            String uom;
                            // Position 4 takes the typed unit, and any other position sends the
                            // visible name of the listed unit.
                            if (spinner.getSelectedItemPosition() == 4) {
                                uom = productUom.getText().toString();
                            } else {
                                uom = spinner.getSelectedItem().toString();
                            }

                            if (spinner.getSelectedItemPosition() == 4 && productUom.getText().length() == 0) {
                                Toast.makeText(context, context.getString(R.string.empty_uom), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    JSONObject product = new JSONObject();
                                    product.put("code", productSymbol.getText().toString());
                                    product.put("ean", productEan.getText().toString());
                                    product.put("name", productName.getText().toString());
                                    // The price goes into the JSON as the parsed float, not the
                                    // typed text, so "3.50" is sent as 3.5.
                                    product.put("price", price);
                                    product.put("uom", uom);
                                    product.put("location", productLocation.getText().toString());

                                    DataHandler.getHugeLogcat("MainActivity", "onClick: add product: " + product);

                                    // The order of this list is the contract with
                                    // AddMissingEAN.doInBackground: 0 server base URL, 1 user, 2
                                    // password, 3 current session token, 4 warehouse, 5 product
                                    // JSON text.
                                    List<String> credentials = new ArrayList<>();
                                    credentials.add(source);
                                    credentials.add(login);
                                    credentials.add(password);
                                    credentials.add(Kolektor.getInstance().getSession());
                                    credentials.add(warehouse);
                                    credentials.add(product.toString());

                                    // A fresh task on each click. The progress bar is shown from
                                    // onPreExecute and hidden when the result arrives.
                                    new AddMissingEAN(context).execute(credentials);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, context.getString(R.string.add_product_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }else{
                            Toast.makeText(context, context.getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.invalid_character, Toast.LENGTH_LONG).show();
                        Kolektor.logError(e);
                    }
                } else {
                    Toast.makeText(context, R.string.no_price_found, Toast.LENGTH_LONG).show();
                }
            }
        });



        // One LoginDialog per form. AddMissingEAN opens it when session renewal needs the user to
        // log in, and its callback below resubmits the product.
        loginDialog = new LoginDialog(context);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean resp, String title, String errorMsg) {
                // Stores the login result in the app-wide logged-in flag, for both success and
                // failure.
                Kolektor.sIsLogged = resp;
                if (resp) {
                    Toast.makeText(context, context.getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();

                    // Resubmits the current field values straight away, reading the session again
                    // through getSession. It skips the empty-field and custom-unit checks of the
                    // positive button, so a price that fails to parse only reaches the
                    // add_product_error toast.
                    try {
                        float price = Float.parseFloat(productPrice.getText().toString());
                        String uom;
                        if (spinner.getSelectedItemPosition() == 4) {
                            uom = productUom.getText().toString();
                        } else {
                            uom = spinner.getSelectedItem().toString();
                        }

                        JSONObject product = new JSONObject();
                        product.put("code", productSymbol.getText().toString());
                        product.put("ean", productEan.getText().toString());
                        product.put("name", productName.getText().toString());
                        product.put("price", price);
                        product.put("uom", uom);
                        product.put("location", productLocation.getText().toString());

                        DataHandler.getHugeLogcat("MainActivity", "onClick: add product: " + product);

                        List<String> credentials = new ArrayList<>();
                        credentials.add(source);
                        credentials.add(login);
                        credentials.add(password);
                        credentials.add(Kolektor.getInstance().getSession());
                        credentials.add(warehouse);
                        credentials.add(product.toString());

                        new AddMissingEAN(context).execute(credentials);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.add_product_error), Toast.LENGTH_LONG).show();
                        Kolektor.logError(e);
                    }
                } else {
                    // A failed login shows the returned error at the bottom of the screen and
                    // leaves the product form open.
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(errorMsg);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                }
            }
        });

        // Copies the window's current attributes and widens them to the full screen width, with
        // the height wrapping the content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }


    /**
     * Must be called before the user can press the negative or camera buttons, or before a
     * successful add is confirmed, because those paths call the listener without a null check.
     */
    public void setOnDialogActionListener(OnDialogActionListener listener) {
        onDialogActionListener = listener;
    }

    /**
     * actionAdd fires when the user confirms the server's success message, actionDismiss when the
     * form is cancelled, and actionScan with a snapshot of the form when a camera button is
     * pressed.
     */
    public interface OnDialogActionListener {
        public void actionAdd();
        public void actionDismiss();
        public void actionScan(Map<String, Object> eanMap);
    }


    /**
     * Sends one product to the server off the UI thread. It expects the six-entry list built by
     * the submit paths, and hands the parsed JSON response to onPostExecute.
     */
    private class AddMissingEAN extends AsyncTask<List<String>, String, JSONObject> {
        private Context context;

        public AddMissingEAN(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(List<String>... args) {
            // The endpoint is the stored server base with the add-product path from DataHandler
            // appended.
            final String url = args[0].get(0) + DataHandler.addProduct();
            final String username = args[0].get(1);
            final String password = args[0].get(2);
            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            // The session token goes in a header named "Bearer".
            header.put("Bearer", args[0].get(3));
            JSONObject productObject = null;

            try {
                // Adds the warehouse to the product, and the whole object is sent as the single
                // request parameter "params". If the stored JSON text fails to parse here,
                // productObject stays null.
                productObject = new JSONObject(args[0].get(5));
                productObject.put("warehouseId", args[0].get(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.put("params", productObject.toString());

            HttpHandler httpHandler = new HttpHandler(context, url, header, params);
            httpHandler.setOnConnCallback(new HttpHandler.onConnCallback() {
                @Override
                public void responseCode(int responseCode, String data) {
                    // Only a 401 is acted on here. It starts a session renewal with the server
                    // base, this device's ID, the stored username and password, and the app
                    // version.
                    if (responseCode == 401) {
                        final DataHandler handler = new DataHandler();

                        List<String> sessionParams = new ArrayList<>();
                        sessionParams.add(args[0].get(0));
                        sessionParams.add(handler.getDeviceID(context));
                        sessionParams.add(username);
                        sessionParams.add(password);
                        sessionParams.add(Kolektor.getAppVersion());

                        SessionHandler session = new SessionHandler(context);
                        session.setOnInterfaceListener(new SessionHandler.AsyncResult() {
                            @Override
                            public void needUserCredentials(DataHandler.CustomSpinner[] data, int logType) {
                                loginDialog.setUrl(args[0].get(0));
                                loginDialog.setUsers(data);
                                loginDialog.show();
                            }

                            @Override
                            public void serverResponse(boolean response, String title, String msg, int logType) {
                                // After a successful renewal, clicking the positive button again
                                // repeats the full validation and resends the product with the new
                                // session.
                                if (response) {
                                    dialogPositiveButton.performClick();
                                } else {
                                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                                    alertBuilder.setCancelable(true);
                                    alertBuilder.setMessage(msg);
                                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, title));
                                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                                    alertBuilder.show();
                                }
                            }
                        });
                        session.execute(sessionParams);
                    }
                }
            });

            // Blocks until the request finishes. Its JSON result goes to onPostExecute even when
            // the 401 path above has started a renewal.
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat("json on result", json.toString());
                // The response must look like {"data":[{"status":"OK"}]}. Any other status must
                // come with a "message". A null result or a missing key throws, and the catch
                // below shows a toast and logs the error.
                JSONArray jResult = json.getJSONArray("data");
                JSONObject jMessage = jResult.getJSONObject(0);
                String status = jMessage.getString("status");
                DataHandler.getHugeLogcat("DONE!", "DONE");
                if (status.equals("OK")) {
                    // The confirmation cannot be cancelled, so its OK button is the only way out,
                    // and that button is where actionAdd is reported.
                    android.app.AlertDialog alertBuilder = new android.app.AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(context.getString(R.string.product_added));
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
                    alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onDialogActionListener.actionAdd();
                            dialogInterface.dismiss();
                        }
                    });
                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                } else {
                    // For a non-OK reply, the server's status string is used as the alert title
                    // and its message as the body.
                    String message = jMessage.getString("message");
                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                    alertDialogManager.showAlertDialog(context, status, message);
                }
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(context, "Błąd przetwarzania danych", Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }
}
