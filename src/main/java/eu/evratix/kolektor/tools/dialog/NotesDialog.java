/*
 * Edits either a free-text note or a product location in a dialog; the constructor's mode selects
 * which, and the outcome goes to an OnNotesChangeListener. Mode 0 edits a multi-line note and
 * calls updateNote. Mode 1 edits a one-line location and calls locationChanged with the product ID
 * from setProductID. Mode 2 shows the location title and a one-line field but calls updateNote.
 * Cancel calls reject, so the listener must be set before either button is used.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.evratix.kolektor.R;

public class NotesDialog {
    private static final String TAG = "ScannerModeDialog";

    private Context context;
    private Dialog dialog;
    /**
     * Selects the title, the line limits and which callback the accept button uses.
     */
    private int mode = 0;
    /**
     * Passed to locationChanged; stays empty unless setProductID is called before accepting.
     */
    private String productID = "";

    private OnNotesChangeListener onNotesChangeListener;

    public NotesDialog(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void showDialog(String note) {
        createDialog(note);
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog(final String note) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_notes);
        dialog.setCancelable(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            }
        });

        Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
        final Button acceptButton = (Button) dialog.findViewById(R.id.apply_note);
        Button rejectButton = (Button) dialog.findViewById(R.id.reject_note);
        final EditText inputNote = (EditText) dialog.findViewById(R.id.input_notes);

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // Prefilled with the current value, which accept later compares against in location mode.
        inputNote.setText(note);

        /* set toolbar title */
        if (mode == 0) {
            title.setText(R.string.user_notes);
        } else {
            title.setText(R.string.localization);
        }

        if (mode == 2 || mode == 1) {
            inputNote.setMinLines(1);
            inputNote.setMaxLines(1);
            inputNote.setSingleLine(true);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 0 || mode == 2) {
                    onNotesChangeListener.updateNote(inputNote.getText().toString());
                } else {
                    // set location
                    if (!inputNote.getText().toString().equals(note)) {
                        onNotesChangeListener.locationChanged(productID, inputNote.getText().toString());
                    }
                }

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputNote.getWindowToken(), 0);

                closeDialog();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike accept, reject always notifies the listener, whatever the mode.
                onNotesChangeListener.reject();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputNote.getWindowToken(), 0);

                closeDialog();
            }
        });

        // The width and height settings are applied after show() so they replace the window's
        // defaults.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnNotesChangeListener(OnNotesChangeListener onNotesChangeListener) {
        this.onNotesChangeListener = onNotesChangeListener;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public interface OnNotesChangeListener {
        void updateNote(String decription);

        void locationChanged(String productID, String location);

        void reject();
    }
}
