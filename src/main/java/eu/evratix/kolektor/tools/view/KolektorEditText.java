/*
 * A list view that accepts soft-keyboard input and swallows multi-character key events that carry
 * no key code, logging their characters.
 */
package eu.evratix.kolektor.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

public class KolektorEditText extends ListView {



    private static final String TAG = "CustomEditor";

    public KolektorEditText(Context context) {
        super(context);
    }

    public KolektorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KolektorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With fullEditor false there is no editable buffer behind the connection, so committed
        // text reaches the view as key events.
        return new BaseInputConnection(this, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = super.dispatchKeyEvent(event);
        // An ACTION_MULTIPLE event with KEYCODE_UNKNOWN holds a character string in getCharacters,
        // and it is reported as handled; repeated real keys keep the parent's result.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN) {
                return result;
            }
            Log.d(TAG, "dispatchKeyEvent: " + event.getCharacters() );
            Log.d(TAG, "dispatchKeyEvent: ------" );
            return true;
        }
        return result;
    }


}
