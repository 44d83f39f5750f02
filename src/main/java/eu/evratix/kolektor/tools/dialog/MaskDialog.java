/*
 * Prompts for one input value under a title showing the location, and hands the entered text to a
 * MaskChangeListener. Each showDialog call builds a new Dialog, so closeDialog acts on the most
 * recently shown one. The keyboard type follows the "keyboard_index" preference. The Enter key,
 * the IME Done action and the accept button all end in the same accept handler.
 * setOnNotesChangeListener must be called before the user accepts, because the accept handler
 * calls the listener without a check.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.evratix.kolektor.R;

public class MaskDialog {
    private static final String TAG = "InputMaskDialog";

    private Context context;
    private Dialog dialog;

    private SharedPreferences mPreferences;

    private MaskChangeListener mMaskChangeListener;

    public MaskDialog(Context context) {
        this.context = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void showDialog(String location) {
        createDialog(location);
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog(final String location) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.input_mask);
        dialog.setCancelable(true);

        final Button acceptButton = (Button) dialog.findViewById(R.id.apply_note);
        Button rejectButton = (Button) dialog.findViewById(R.id.reject_note);
        final EditText inputNote = (EditText) dialog.findViewById(R.id.input_notes);
        TextView title = (TextView) dialog.findViewById(R.id.title_location);

        title.setText(location);

        // A preference value of 0, which is also the default when unset, gives a numeric keyboard;
        // any other value gives plain text.
        if (mPreferences.getInt("keyboard_index", 0) == 0) {
            inputNote.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            inputNote.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        inputNote.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter and IME Done both trigger a click on the accept button, so every confirm
                // path shares its listener call, keyboard hiding and dismissal. Returning true
                // consumes the event.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    acceptButton.performClick();
                    return true;
                }
                return false;
            }
        });
        inputNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    acceptButton.performClick();
                    return true;
                }
                return false;
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is passed exactly as typed, including an empty string.
                mMaskChangeListener.setMask(inputNote.getText().toString());
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputNote.getWindowToken(), 0);
                closeDialog();
            }
        });

        // Rejecting does not notify the listener; it only hides the keyboard and closes the
        // dialog.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputNote.getWindowToken(), 0);

                closeDialog();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open and focuses the field once the window is visible,
                // so the user can type straight away.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

                inputNote.requestFocus();
            }
        });

        // The attributes are copied before show() but applied after it, giving a full-width dialog
        // whose height fits its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnNotesChangeListener(MaskChangeListener onNotesChangeListener) {
        this.mMaskChangeListener = onNotesChangeListener;
    }

    /**
     * setMask receives the raw field text and is called only on accept.
     */
    public interface MaskChangeListener {
        void setMask(String decription);
    }
}
