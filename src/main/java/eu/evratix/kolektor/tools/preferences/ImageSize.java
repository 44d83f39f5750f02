/*
 * Lets the user edit an image width and height stored in the default shared preferences under
 * "image_width" and "image_height". The constructor turns off the preference's own persistence and
 * loads those default preferences. onPrepareDialogBuilder swaps in a custom title header, and
 * onBindDialogView fills the two fields from the stored values. showDialog then restyles the
 * buttons and installs handlers that write the values back and close the dialog.
 */
package eu.evratix.kolektor.tools.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;

public class ImageSize extends DialogPreference{

    private static final String TAG = "ImageSizeDialog";

    private EditText imageWidth, imageHeight;
    private SharedPreferences preferences;
    private AlertDialog dialog;

    public ImageSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values are written to the two fixed keys by the apply handler rather than under this
        // preference's own key, so automatic persistence is switched off.
        setPersistent(false);

        this.setDialogLayoutResource(R.layout.preference_image_size);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * method description:  Overriding the title of a dialog to match desired design
     * @param builder Dialog
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // The shared header layout is inflated without a parent, given the image size title and
        // used in place of the default dialog title.
        ViewGroup header = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contxtual_header, null);
        ((TextView) header.findViewById(R.id.context_menu_title)).setText(R.string.image_size);

        builder.setCustomTitle(header);
    }

    /**
     * method description:  Binds the width and height fields and fills them with the stored values
     * @param view Dialog view
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        imageWidth = (EditText) view.findViewById(R.id.image_width);
        imageHeight = (EditText) view.findViewById(R.id.image_height);

        // SRC_IN keeps the shape of each field's background drawable and replaces its colour with
        // the dark orange.
        imageWidth.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.evratix_dark_orange), PorterDuff.Mode.SRC_IN);
        imageHeight.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.evratix_dark_orange), PorterDuff.Mode.SRC_IN);

        // A missing key reads as 100, so the first opening shows 100 for both width and height.
        imageWidth.setText(String.valueOf(preferences.getInt("image_width", 100)));
        imageHeight.setText(String.valueOf(preferences.getInt("image_height", 100)));

    }

    /**
     * method description:  Implementation of click listeners to dialog buttons. That is, to save
     *                      the user's intent or to close the dialog w/o applying any changes.
     * @param state saved dialog state
     */
    @Override
    protected void showDialog(Bundle state) {
        // The buttons exist only once the base class has created and shown the dialog, so
        // getButton is called after super.showDialog; called earlier it would return null.
        super.showDialog(state);

        dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.button_cancel);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.evratix_dark_orange));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // Setting the button's own click listener replaces the dialog's default handling, so the
        // dialog no longer closes by itself and this handler dismisses it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.button_apply);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.evratix_dark_orange));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An empty field leaves its stored value unchanged, and each field is saved
                    // with its own apply, so a width of "80" is kept even if the height then
                    // fails.
                    if (imageWidth.getText().toString().length() > 0)
                        preferences.edit().putInt("image_width", Integer.parseInt(imageWidth.getText().toString())).apply();

                    // Parsing stops at the first bad number: width "8x" throws before the height
                    // is read, so nothing is saved; a valid width with height "8x" saves only the
                    // width. Values past the int range such as "99999999999" also throw
                    // NumberFormatException.
                    if (imageHeight.getText().toString().length() > 0)
                        preferences.edit().putInt("image_height", Integer.parseInt(imageHeight.getText().toString())).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A toast reports the bad number; the dialog is still dismissed below, and the
                    // next opening shows the stored values again.
                    Toast.makeText(getContext(), R.string.wrong_number_format, Toast.LENGTH_SHORT).show();
                    Kolektor.logError(e);
                }
                dialog.dismiss();
            }
        });
    }
}
