/*
 * Shows a titleless, cancellable dialog with a number field and up to two action buttons, whose
 * visibility comes from the first two flags passed to showDialog. A tap on either button checks
 * the field, parses it through readQuantity and, on success, hands the value to the listener's
 * addTo or getFrom before dismissing. On bad input the dialog stays open with a toast. The
 * listener must be set through setOnAdvancedLocationAction before a button is tapped, because both
 * click handlers call it without a null check. When the dialog appears the soft keyboard is
 * toggled and the field takes focus.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import eu.evratix.kolektor.R;

public class DialogAdvancedLocation {

    private static final String TAG = "ScannerModeDialog";

    private Context context;

    /**
     * Null until setOnAdvancedLocationAction is called; both button handlers dereference it
     * directly.
     */
    private OnAdvancedLocationAction mOnAdvancedLocationAction;

    /**
     * Replaced on every showDialog call, so closeDialog dismisses only the most recently built
     * dialog.
     */
    private Dialog dialog;

    public DialogAdvancedLocation(Context context) {
        this.context = context;
    }

    /**
     * Each call builds and shows a new dialog rather than reusing an earlier one.
     */
    public void showDialog(boolean addLocation, boolean getLocation, boolean removeLocation) {
        createDialog(addLocation, getLocation, removeLocation);
    }

    /**
     * Needs createDialog to have run first, since dialog is only assigned there.
     */
    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog(boolean addLocation, boolean getLocation, boolean removeLocation) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_advanced_location);
        dialog.setCancelable(true);

        final EditText editText = (EditText) dialog.findViewById(R.id.input_change);
        Button addTo = (Button) dialog.findViewById(R.id.button_location_add);
        Button getFrom = (Button) dialog.findViewById(R.id.button_location_get);

        // GONE, not INVISIBLE, so a hidden button leaves no gap in the layout.
        if (addLocation) {
            addTo.setVisibility(View.VISIBLE);
        } else {
            addTo.setVisibility(View.GONE);
        }

        if (getLocation) {
            getFrom.setVisibility(View.VISIBLE);
        } else {
            getFrom.setVisibility(View.GONE);
        }

        addTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field, or text that is not a number, keeps the dialog open and shows a
                // toast.
                if (editText.getText().toString().equals("")) {
                    Toast.makeText(context, context.getString(R.string.wrong_number_format2), Toast.LENGTH_SHORT).show();
                } else {
                    // Non-empty text may still not parse: "12,5" gives null, and the toast has
                    // already been shown, so the handler just returns and the dialog stays open;
                    // "12.5" gives 12.5.
                    Double quantity = readQuantity(editText);
                    if (quantity == null) {
                        return;
                    }
                    // The boxed Double is unboxed to the interface's double, and the dialog closes
                    // only after the listener returns.
                    mOnAdvancedLocationAction.addTo(quantity);
                    closeDialog();
                }
            }
        });

        getFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same empty check as the add button, with the same toast as a failed parse, so
                // empty and unparseable input look alike to the user.
                if (editText.getText().toString().equals("")) {
                    Toast.makeText(context, context.getString(R.string.wrong_number_format2), Toast.LENGTH_SHORT).show();
                } else {
                    Double quantity = readQuantity(editText);
                    if (quantity == null) {
                        return;
                    }
                    mOnAdvancedLocationAction.getFrom(quantity);
                    closeDialog();
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's state, so it opens when hidden; focus then
                // moves to the field so typing lands there.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                editText.requestFocus();
            }
        });

        // Starts from the window's current attributes so that only width, height and gravity
        // change: full width, height fitted to content, centred both ways.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        dialog.show();
        // Applied after show(), once the dialog's window is set up for display.
        dialog.getWindow().setAttributes(lp);
    }

    /** The field's number, or null after the format toast when its text is not a number. */
    private Double readQuantity(EditText editText) {
        try {
            // Double.valueOf trims surrounding whitespace and accepts forms such as " 3 " (3.0),
            // "1e3" (1000.0) or "-2" (-2.0); the sign is not checked here.
            return Double.valueOf(editText.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(context, context.getString(R.string.wrong_number_format2), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public void setOnAdvancedLocationAction(OnAdvancedLocationAction mOnAdvancedLocationAction) {
        this.mOnAdvancedLocationAction = mOnAdvancedLocationAction;
    }

    /**
     * Callback for the button taps; addTo and getFrom receive the parsed field value.
     */
    public interface OnAdvancedLocationAction {
        void addTo(double quantity);

        void getFrom(double quantity);

        void removeFrom();
    }
}
