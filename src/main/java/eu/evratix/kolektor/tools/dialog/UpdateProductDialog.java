/*
 * Edits a product's quantity, price and location in a dialog at the bottom of the screen and
 * reports the values through onDialogActionListener. showDialog copies the filter strings and
 * builds the dialog. Key and editor listeners move focus from quantity to price to location and
 * then to the accept button. Accepting takes two clicks: the first only arms the button, and the
 * second validates the numbers. It then either reports at once or, when the location text changed,
 * sends a ChangeProductLocation request and reports from its callback. acceptClick holds this
 * state and is reset to 0 after each outcome.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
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

public class UpdateProductDialog {

    private static final String TAG = "ScannerModeDialog";

    private Context context;
    private onDialogActionListener onDialogActionListener;
    private Dialog dialog;
    /**
     * Private copy of the caller's strings. On accept the typed location is compared with
     * filters[2].
     */
    private String[] filters;
    private SharedPreferences preferences;
    private int mode;
    /**
     * 0 means not armed, 1 armed by a first click, 2 a location request in flight. At 2 further
     * clicks match neither branch and do nothing.
     */
    private int acceptClick = 0;
    /**
     * Read only when createDialog runs, so it must be set before showDialog to have any effect.
     */
    private boolean advanced = false;

    public UpdateProductDialog(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * filters needs at least five entries: [0] quantity, [1] price, [2] location, while [3] and
     * [4] go to ChangeProductLocation. Logging index 4 throws on a shorter array. The clone keeps
     * later changes to the caller's array out of the comparison on accept.
     */
    public void showDialog(String[] filters) {
        DataHandler.getHugeLogcat(TAG, filters[0]);
        DataHandler.getHugeLogcat(TAG, filters[1]);
        DataHandler.getHugeLogcat(TAG, filters[2]);
        DataHandler.getHugeLogcat(TAG, filters[3]);
        DataHandler.getHugeLogcat(TAG, filters[4]);
        this.filters = filters.clone();
        createDialog();
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_prduct_dialog);
        dialog.setCancelable(true);

        final Button acceptButton = dialog.findViewById(R.id.button_accept);

        final EditText quantityModifier = dialog.findViewById(R.id.quantity_input);
        final EditText priceValue = dialog.findViewById(R.id.price_input);
        final EditText locationValue = dialog.findViewById(R.id.location_input);

        Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        LinearLayout locationContainer = dialog.findViewById(R.id.location_container);
        title.setText(R.string.update_product);

        // The first else pairs with the inner if and the second with the outer one. The location
        // can be edited only when sAllowChangeLocation is 1 and neither advanced nor
        // sModuleAdvance is set. Every other case hides and disables the field.
        if (Kolektor.sAllowChangeLocation == 1) if (advanced || Kolektor.getInstance().sModuleAdvance) {
            locationContainer.setVisibility(View.GONE);
            locationValue.setEnabled(false);
        } else {
            locationContainer.setVisibility(View.VISIBLE);
            locationValue.setEnabled(true);
        } else {

            locationContainer.setVisibility(View.GONE);
            locationValue.setEnabled(false);
        }


        // A non-numeric quantity or price throws here, out of showDialog, before the dialog is
        // shown. A null location throws at length() below.
        float quantity = Float.valueOf(filters[0]);
        float price = Float.valueOf(filters[1]);
        String location = filters[2];

        // Whole numbers are shown without decimals. "4.00" gives 400 % 100 = 0 and shows "4".
        // "3.50" gives 50, so the original text "3.50" is shown.
        if (((quantity * 100) % 100) != 0) {
            quantityModifier.setText(filters[0]);
        } else {
            int q = (int) quantity;
            quantityModifier.setText(String.valueOf(q));
        }
        if (((price * 100) % 100) != 0) {
            priceValue.setText(filters[1]);
        } else {
            int p = (int) price;
            priceValue.setText(String.valueOf(p));
        }

        if (location.length() > 0) {
            locationValue.setText(filters[2]);
        } else {
            locationValue.setText("");
        }


        // Quantity starts fully selected so typing replaces it.
        quantityModifier.selectAll();
        DataHandler.getHugeLogcat(TAG, "createDialog: acceptClick = " + acceptClick);


        quantityModifier.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_DOWN is handled. Returning true consumes Enter or Tab, and the
                // matching ACTION_UP falls through to false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        quantityModifier.clearFocus();
                        priceValue.requestFocus();
                        priceValue.selectAll();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                        quantityModifier.clearFocus();
                        priceValue.requestFocus();
                        priceValue.selectAll();
                        return true;
                    }
                }
                return false;
            }
        });


        priceValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The next field depends only on whether the location field is enabled.
                        // Without location editing, Enter goes straight to the accept button.
                        if (locationValue.isEnabled()) {
                            priceValue.clearFocus();
                            locationValue.requestFocus();
                            locationValue.selectAll();
                        } else {
                            acceptButton.performClick();
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_TAB) {

                        if (locationValue.isEnabled()) {
                            priceValue.clearFocus();
                            locationValue.requestFocus();
                            locationValue.selectAll();
                        } else {
                            acceptButton.performClick();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        locationValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // performClick runs the same two-step handler, so the first Enter only
                        // arms the button and a second press submits.
                        acceptButton.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                        acceptButton.performClick();
                        return true;
                    }
                }
                return false;
            }
        });


        // The soft keyboard's Next action follows the same route as Enter and Tab above.
        quantityModifier.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    quantityModifier.clearFocus();
                    priceValue.requestFocus();
                    priceValue.selectAll();
                    return true;
                }
                return false;
            }
        });


        priceValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    if (locationValue.isEnabled()) {
                        priceValue.clearFocus();
                        locationValue.requestFocus();
                        locationValue.selectAll();
                    } else {
                        acceptButton.performClick();
                    }
                    return true;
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
            public void onClick(View v) {

                // The first click only turns the button orange and arms it. No field is read yet.
                if (acceptClick == 0) {
                    acceptButton.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                    acceptClick++;
                    DataHandler.getHugeLogcat(TAG, "createDialog: acceptClick = " + acceptClick);
                } else if (acceptClick == 1) {
                    try {
                        // getCurrentFocus can return null. The resulting exception is caught and
                        // logged, so saving still goes on.
                        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Kolektor.logError(e);
                    }
                    final String quantity = quantityModifier.getText().toString();
                    final String price = priceValue.getText().toString();
                    final String location = locationValue.getText().toString();

                    try {

                        // The numbers are parsed only to reject bad input: an empty field or "abc"
                        // throws, shows wrong_quantity_price and disarms the button. The listener
                        // receives the text as typed.
                        double quantityNumber = Double.parseDouble(quantity);
                        double priceNumber = Double.parseDouble(price);


                        // A hidden location field still holds filters[2], so with location editing
                        // off this always takes the direct branch and sends no request.
                        if (!location.equals(filters[2])) {

                            ChangeProductLocation changeProductLocation = new ChangeProductLocation(context);


                            changeProductLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                                @Override
                                public void onChange(boolean success, String status, String message, String productID, String location) {
                                    // A refused change keeps the dialog open. Otherwise location
                                    // is the callback's argument, not the typed text.
                                    if (!success) {
                                        Toast.makeText(context, message.equals("") ? context.getString(R.string.location_change_error) : message, Toast.LENGTH_SHORT).show();
                                        acceptClick = 0;
                                        acceptButton.setBackgroundColor(ContextCompat.getColor(context, R.color.evratix_light_orange));
                                        return;
                                    }
                                    onDialogActionListener.actionUpdate(new String[]{quantity, price, location});
                                    acceptClick = 0;
                                    closeDialog();
                                }

                                @Override
                                public void onChange(boolean success, String status, String message, String productID, List<RowItems.Location> locationList) {

                                }
                            });


                            // Set to 2 before the request so clicks are ignored until the callback
                            // resets the counter.
                            acceptClick = 2;
                            changeProductLocation.setLocation(location);
                            // The request gets filters[4], the current session token and
                            // filters[3]. The new location is passed through setLocation.
                            changeProductLocation.execute(filters[4], Kolektor.getInstance()
                                                                             .getSession(), filters[3]);

                        } else {

                            // setOnDialogActionListener must have been called by now. Without a
                            // listener this call throws and lands in the catch below, which shows
                            // wrong_quantity_price.
                            onDialogActionListener.actionUpdate(new String[]{quantity, price, location});
                            acceptClick = 0;
                            closeDialog();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.wrong_quantity_price), Toast.LENGTH_SHORT)
                             .show();
                        acceptClick = 0;
                        // Light orange replaces the armed orange on every reset to 0.
                        acceptButton.setBackgroundColor(ContextCompat.getColor(context, R.color.evratix_light_orange));
                    }
                }
            }
        });

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(dialog.getWindow()
                                    .getAttributes());
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Full width, content height and bottom gravity are applied to the window after show().
        windowParams.gravity = Gravity.BOTTOM;

        dialog.show();
        dialog.getWindow()
              .setAttributes(windowParams);
    }

    public void setOnDialogActionListener(onDialogActionListener onDialogActionListener) {
        this.onDialogActionListener = onDialogActionListener;
    }

    /**
     * Affects only dialogs built after the call, because createDialog reads advanced once.
     */
    public void setAdvanced(boolean status) {
        this.advanced = status;
    }

    /**
     * Receives {quantity, price, location}. Quantity and price are the typed strings, already
     * checked to parse as numbers.
     */
    public interface onDialogActionListener {
        void actionUpdate(String[] changedFilters);
    }
}
