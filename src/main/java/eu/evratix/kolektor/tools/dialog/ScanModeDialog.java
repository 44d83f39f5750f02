/*
 * Shows a dialog anchored to the bottom of the screen for editing a scanned item's quantity, price
 * and location before they are accepted. showDialog copies the caller's value array and builds the
 * dialog, where the mode and shared preferences decide which fields are visible and enabled. The
 * resulting allow flags then steer initial focus and how ENTER, TAB and the IME Next action move
 * between fields. Accepting takes two presses of the accept button; the second press validates the
 * numbers and either hands the values to the listener at once or, when the location text differs
 * from the one passed in, first runs a ChangeProductLocation request and reports only on success.
 * setAdvanced must be called before showDialog to take effect, and the listener must be set before
 * the user accepts or cancels.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.ChangeProductLocation;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class ScanModeDialog {

    private static final String TAG = "ScannerModeDialog";
    private Context context;
    private Dialog dialog;
    /**
     * Selects which fields are offered: 0 to 4 follow per-mode preference keys, 5 shows only an
     * enlarged quantity field and changes the result shape, and any other value turns off all
     * three allow flags.
     */
    private int mode;
    private SharedPreferences preferences;
    /**
     * Scratch holder reused in mode 5 for three successive layout-param edits; only the last one
     * remains in it.
     */
    private LinearLayout.LayoutParams quantityParams;
    /**
     * Both the accept and cancel paths call this without a null check, so it must be set before
     * the user acts.
     */
    private onDialogActionListener onDialogActionListener;
    /**
     * Copy of the array given to showDialog: index 0 is quantity, 1 price, 2 the original
     * location, 3 the product id, and 4 the first argument passed to ChangeProductLocation when
     * the location changes.
     */
    private String[] filters;
    /**
     * Counts accept presses: 0 means the next press only arms the button, while any other value
     * makes the next press submit. It is reset to 0 after a submit or a failed attempt. Because it
     * lives on the instance and not on the Dialog, a value left at 1 carries into a later
     * showDialog call.
     */
    private int acceptClick = 0;
    /**
     * The three allow flags are recomputed in createDialog. The navigation listeners and the show
     * listener read them to choose focus targets.
     */
    private boolean allowStock = false;
    private boolean allowPrice = false;
    private boolean allowLocation = false;
    /**
     * Returned together with the quantity in mode 5, and sent along with a location change.
     */
    private String productID = "";
    /**
     * Read only in modes 1 and 3, where true hides the location field even when location changes
     * are allowed.
     */
    private boolean advanced = false;



    /**
     * actionFilter receives the raw field text, as {quantity, price, location} in modes 0 to 4 and
     * {quantity, productID} in mode 5. actionCancel runs only when the user cancels, not when the
     * dialog is dismissed after a successful accept.
     */
    public static interface onDialogActionListener {
        public void actionFilter(String[] filter);
        public void actionCancel();
    }




    /**
     * Stores only the context and mode; nothing is built until showDialog.
     */
    public ScanModeDialog(Context context, int mode) {
        this.context = context;
        this.mode = mode;

    }

    /**
     * Needs at least four elements, because index 3 is read as the product id, and a fifth when
     * the location may change. filters[0] and filters[1] must parse as floats.
     */
    public void showDialog(String[] filters) {
        // Cloned so that later changes to the caller's array do not alter the original location
        // used to detect a change.
        this.filters = filters.clone();
        DataHandler.getHugeLogcat(TAG, "showDialog: [0] = " + filters[0]);
        DataHandler.getHugeLogcat(TAG, "showDialog: [1] = " + filters[1]);
        DataHandler.getHugeLogcat(TAG, "showDialog: [2] = " + filters[2]);


        createDialog();
    }

    /**
     * Dismissing does not fire the cancel listener, so actionCancel is skipped after a successful
     * accept.
     */
    private void closeDialog() {
        dialog.dismiss();
    }

    /**
     * Builds a fresh Dialog on each call, wires all listeners to its views, and shows it. The mode
     * switch must run before the prefill and listener code, because both read the allow flags it
     * sets.
     */
    private void createDialog() {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_choose_mode);
        dialog.setCancelable(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final LinearLayout quantityProperty = (LinearLayout) dialog.findViewById(R.id.quantity_property);
        final LinearLayout priceProperty = (LinearLayout) dialog.findViewById(R.id.price_property);
        final LinearLayout locationProperty = (LinearLayout) dialog.findViewById(R.id.location_property);

        final Button acceptButton = (Button) dialog.findViewById(R.id.button_accept);

        final EditText quantityModifier = (EditText)dialog.findViewById(R.id.input_change);
        final EditText priceValue = (EditText)dialog.findViewById(R.id.input_price);
        final EditText locationValue = (EditText)dialog.findViewById(R.id.input_location);

        final TextView quantityTitle  = (TextView) dialog.findViewById(R.id.title_quantity);

        final Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);

        TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.scanning);

        // Each case sets a row's visibility together with its allow flag, so focus navigation only
        // targets visible fields.
        switch (mode) {
        case 0: // RELOCATION
            if (preferences.getBoolean("rel_custom_quantity", false)) {
                quantityProperty.setVisibility(View.VISIBLE);
                allowStock = true;
            } else {
                quantityProperty.setVisibility(View.GONE);
                allowStock = false;
            }

            priceProperty.setVisibility(View.GONE);
            locationProperty.setVisibility(View.GONE);

            allowPrice = false;
            allowLocation = false;
            break;

        case 1: // DOCUMENT
            if (preferences.getBoolean("doc_custom_quantity", false)) {
                quantityProperty.setVisibility(View.VISIBLE);
                allowStock = true;
            } else {
                quantityProperty.setVisibility(View.GONE);
                allowStock = false;
            }

            if (preferences.getBoolean("modify_prices", false)) {
                priceProperty.setVisibility(View.VISIBLE);
                allowPrice = true;
            } else {
                priceProperty.setVisibility(View.GONE);
                allowPrice = false;
            }

            // Location editing needs both the global Kolektor.sAllowChangeLocation set to 1 and
            // the mode's own preference.
            if (Kolektor.sAllowChangeLocation == 1 && preferences.getBoolean("doc_change_loc", false)) {
                if (advanced) {
                    locationProperty.setVisibility(View.GONE);
                    allowLocation = false;
                } else {
                    locationProperty.setVisibility(View.VISIBLE);
                    allowLocation = true;
                }
            } else {
                locationProperty.setVisibility(View.GONE);
                allowLocation = false;
            }
            break;

        case 2: // RELATION INVENTORY
            if (preferences.getBoolean("inv_rel_quantity", false)) {
                quantityProperty.setVisibility(View.VISIBLE);
                allowStock = true;
            } else {
                quantityProperty.setVisibility(View.GONE);
                allowStock = false;
            }
            if (Kolektor.sAllowChangeLocation == 1 && preferences.getBoolean("inv_rel_change_loc", false)) {
                locationProperty.setVisibility(View.VISIBLE);
                allowLocation = true;
            } else {
                locationProperty.setVisibility(View.GONE);
                allowLocation = false;
            }

            priceProperty.setVisibility(View.GONE);

            allowPrice = false;
            break;

        case 3: // DOCUMENT INVENTORY
            if (preferences.getBoolean("inv_doc_quantity", false)) {
                quantityProperty.setVisibility(View.VISIBLE);
                allowStock = true;
            } else {
                quantityProperty.setVisibility(View.GONE);
                allowStock = false;
            }

            if (Kolektor.sAllowChangeLocation == 1 && preferences.getBoolean("inv_doc_change_loc", false)) {

                if (advanced) {
                    locationProperty.setVisibility(View.GONE);
                    allowLocation = false;
                } else {
                    locationProperty.setVisibility(View.VISIBLE);
                    allowLocation = true;
                }

            } else {
                locationProperty.setVisibility(View.GONE);
                allowLocation = false;
            }

            priceProperty.setVisibility(View.GONE);
            allowPrice = false;

            break;

        case 4: // CONTROL DOCUMENT
            if (preferences.getBoolean("control_doc_custom_quantity", false)) {
                quantityProperty.setVisibility(View.VISIBLE);
                allowStock = true;
            } else {
                quantityProperty.setVisibility(View.GONE);
                allowStock = false;
            }
            if (Kolektor.sAllowChangeLocation == 1 && preferences.getBoolean("control_doc_change_loc", false)) {

                locationProperty.setVisibility(View.VISIBLE);
                allowLocation = true;
            } else {
                locationProperty.setVisibility(View.GONE);
                allowLocation = false;
            }

            priceProperty.setVisibility(View.GONE);
            allowPrice = false;

            break;

            // Quantity is shown whatever the preferences say. The title and input text are
            // enlarged to 25, and the heights are set to wrap content so the rows grow with the
            // bigger text.
            case 5: // quantity only, enlarged

                quantityProperty.setVisibility(View.VISIBLE);


                quantityTitle.setText(R.string.quantity);
                quantityTitle.setTextSize(25);
                quantityParams = (LinearLayout.LayoutParams) quantityTitle.getLayoutParams();
                quantityParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                quantityTitle.setLayoutParams(quantityParams);

                quantityModifier.setTextSize(25);
                quantityParams = (LinearLayout.LayoutParams) quantityModifier.getLayoutParams();
                quantityParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                quantityModifier.setLayoutParams(quantityParams);

                quantityParams = (LinearLayout.LayoutParams) quantityProperty.getLayoutParams();
                quantityParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                quantityProperty.setLayoutParams(quantityParams);

                allowStock = true;
                priceProperty.setVisibility(View.GONE);
                locationProperty.setVisibility(View.GONE);
                allowPrice = false;
                allowLocation = false;
                // The show listener focuses this field again, since allowStock is true here.
                quantityModifier.requestFocus();

                break;

        // Unknown modes leave each row's visibility as the layout defines it but turn off all
        // three flags. As a result no field gets initial focus, and ENTER on quantity presses
        // accept at once.
        default:
            allowStock = false;
            allowPrice = false;
            allowLocation = false;
        }

        // Float.valueOf throws NumberFormatException for non-numeric text, which propagates out of
        // showDialog before dialog.show runs.
        float quant = Float.valueOf(filters[0]);
        float price = Float.valueOf(filters[1]);
        String loc = filters[2];

        // Whole numbers are shown without a fraction. For example, 3.0 gives 300 % 100 = 0, so the
        // field shows "3"; 2.5 gives 250 % 100 = 50, so the text "2.5" is kept as passed in.
        if ((quant*100)%100 != 0) {
            quantityModifier.setText(filters[0]);
        } else {
            int q = (int)quant;
            quantityModifier.setText(String.valueOf(q));
        }

        // Same rule as for quantity; for example, a price of "12.00" is shown as "12".
        if ((price*100)%100 != 0) {
            priceValue.setText(filters[1]);
        } else {
            int p = (int)price;
            priceValue.setText(String.valueOf(p));
        }

        if (loc.length()>0) {
            locationValue.setText(loc);
        } else {
            locationValue.setText("");
        }

        // Preselects the first enabled field's text so typing replaces it, using the same
        // quantity, price, location order as the show listener.
        if (allowStock) {
            quantityModifier.selectAll();
        } else if (allowPrice) {
            priceValue.selectAll();
        } else if (allowLocation) {
            locationValue.selectAll();
        }

        productID = filters[3];
        DataHandler.getHugeLogcat(TAG, "createDialog: acceptClick = " + acceptClick);

        // ENTER or TAB moves to the next enabled field, or accepts on the last one
        quantityModifier.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled and the key is consumed, so TAB does not also move
                // focus by the default rules.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) {

                        if (allowPrice) {
                            quantityModifier.clearFocus();
                            priceValue.requestFocus();
                            priceValue.selectAll();

                            return true;
                        } else if (allowLocation) {
                            quantityModifier.clearFocus();
                            locationValue.requestFocus();
                            locationValue.selectAll();

                            return true;
                        } else {
                            // performClick goes through the two-press rule: the first ENTER on the
                            // last enabled field only arms the button, and a second ENTER submits.
                            acceptButton.performClick();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Price step of the same chain: it moves to location when that is allowed, otherwise it
        // presses accept.
        priceValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) {

                        if (allowLocation) {
                            priceValue.clearFocus();
                            locationValue.requestFocus();
                            locationValue.selectAll();

                            return true;
                        } else {
                            acceptButton.performClick();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Location is always the last field, so ENTER or TAB here presses accept.
        locationValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) {
                        acceptButton.performClick();
                        return true;
                    }
                }
                return false;
            }
        });


        // Mirrors the hardware key chain for the soft keyboard's Next action; other IME actions
        // fall through to default handling.
        quantityModifier.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    if (allowPrice) {
                        quantityModifier.clearFocus();
                        priceValue.requestFocus();
                        priceValue.selectAll();

                        return true;
                    } else if (allowLocation) {
                        quantityModifier.clearFocus();
                        locationValue.requestFocus();
                        locationValue.selectAll();

                        return true;
                    } else {
                        acceptButton.performClick();
                        return true;
                    }

                }
                return false;
            }
        });

        priceValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    if (allowLocation) {
                        priceValue.clearFocus();
                        locationValue.requestFocus();
                        locationValue.selectAll();

                        return true;
                    } else {
                        acceptButton.performClick();
                        return true;
                    }

                }
                return false;
            }
        });

        locationValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    acceptButton.performClick();
                    return true;
                }
                return false;
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first press only colours the button orange as a confirmation step; nothing
                // is validated or sent.
                if (acceptClick == 0) {
                    acceptButton.setBackgroundColor(ContextCompat.getColor(context,R.color.orange));
                    acceptClick++;
                    DataHandler.getHugeLogcat(TAG, "createDialog: acceptClick = " + acceptClick);
                } else {
                    // HIDE KEYBOARD
                    try {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // getCurrentFocus can be null when no view holds focus; the resulting
                        // exception is caught and logged, and the submit continues.
                        imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Kolektor.logError(e);
                    }

                    // The listener receives these raw strings, not parsed numbers.
                    final String quantity = quantityModifier.getText().toString();
                    final String price = priceValue.getText().toString();
                    final String location = locationValue.getText().toString();

                    try {
                        // These parses only validate. Any failure, including an empty field, jumps
                        // to the catch below, which resets the arm state and keeps the dialog
                        // open. In mode 5 the hidden price field still holds the prefilled value
                        // from filters[1], which already parsed as a float.
                        Double.parseDouble(quantity);
                        Double.parseDouble(price);

                        if (mode == 5) {
                            onDialogActionListener.actionFilter(new String[] {quantity, productID});
                            acceptClick = 0;
                            closeDialog();
                        } else if (location.equals(filters[2])) {

                            onDialogActionListener.actionFilter(new String[] {quantity, price, location});
                            acceptClick = 0;
                            closeDialog();

                        } else {

                            // A changed location is sent through ChangeProductLocation with
                            // filters[4], the session and the product id. The dialog stays open
                            // until the callback reports back.
                            ChangeProductLocation changeProductLocation = new ChangeProductLocation(context);
                            changeProductLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                                @Override
                                public void onChange(boolean success, String status, String message, String changedProductID, String changedLocation) {

                                    // The result is returned and the dialog closed only when
                                    // success is reported. The dialog stays open until this
                                    // callback runs.
                                    if (!success) {
                                        // An empty message falls back to the generic location
                                        // error text. The arm state and button colour are reset so
                                        // the user can edit and retry.
                                        Toast.makeText(context, message.equals("") ? context.getString(R.string.location_change_error) : message, Toast.LENGTH_SHORT).show();
                                        acceptClick = 0;
                                        acceptButton.setBackgroundColor(ContextCompat.getColor(context,R.color.evratix_light_orange));
                                        return;
                                    }
                                    onDialogActionListener.actionFilter(new String[] {quantity, price, location});
                                    acceptClick = 0;
                                    closeDialog();
                                }

                                @Override
                                public void onChange(boolean success, String status, String message, String changedProductID, List<RowItems.Location> locations) {

                                }
                            });
                            // The target location is set before execute, which receives the
                            // remaining arguments.
                            changeProductLocation.setLocation(location);
                            changeProductLocation.execute(filters[4], Kolektor.getInstance().getSession(), productID);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.wrong_quantity_price), Toast.LENGTH_SHORT).show();
                        acceptClick = 0;
                        acceptButton.setBackgroundColor(ContextCompat.getColor(context,R.color.evratix_light_orange));
                    }

                }
            }
        });

        // Runs on back press or a touch outside the dialog, because it is cancelable.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DataHandler.getHugeLogcat(TAG, "onCancel: ");
                onDialogActionListener.actionCancel();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Forces the soft keyboard open and focuses the first enabled field, in the same
                // order as the preselection. When no field is enabled, the keyboard is not forced.
                if (allowStock) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    quantityModifier.requestFocus();
                } else if (allowPrice){
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    priceValue.requestFocus();
                } else if (allowLocation) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    locationValue.requestFocus();
                }
            }
        });

        // The current window attributes are copied first so other settings are kept; the dialog
        // then spans the full width at the bottom. They are applied after show.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

    }

    public void setOnDialogActionListener(ScanModeDialog.onDialogActionListener onDialogActionListener) {
        this.onDialogActionListener = onDialogActionListener;
    }

    /**
     * Takes effect only on a later showDialog, because the flag is read while the dialog is built.
     */
    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    /**
     * createDialog replaces this value with filters[3], so it lasts only until the next
     * showDialog.
     */
    public void setProductID(String productID) {
        this.productID = productID;
    }
}
