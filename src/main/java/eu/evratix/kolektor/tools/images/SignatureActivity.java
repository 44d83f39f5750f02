/*
 * Hosts a signature drawing view with a save button and a clear button, and the activity itself
 * handles clicks on both. Save hands a bitmap captured from the view to the view's saveBitmap, and
 * clear wipes the drawing. initView runs from onCreate before any click can arrive, which onClick
 * relies on for signatureView.
 */
package eu.evratix.kolektor.tools.images;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import eu.evratix.kolektor.R;

public class SignatureActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "SignatureActivity";
    private ImageButton saveSignature, clearSignature;

    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * method description:  Instantiate the signature view and its save and clear buttons.
     */
    private void initView() {
        setContentView(R.layout.activity_signature);

        signatureView = (SignatureView) findViewById(R.id.signature_screen);
        saveSignature = (ImageButton) findViewById(R.id.save_signature);
        clearSignature = (ImageButton) findViewById(R.id.clear_signature);

        saveSignature.setOnClickListener(this);
        clearSignature.setOnClickListener(this);
    }

    /**
     * method description:  Click listener for the save and clear signature buttons
     * @param v - clicked button
     */
    @Override
    public void onClick(View v) {
        // Ids are compared one by one, so a click from any other view id does nothing.
        if(v.getId() == R.id.save_signature) {
            // The drawing is captured at the moment of the click and passed straight to
            // saveBitmap.
            signatureView.saveBitmap(null, "", signatureView.captureBitmap());
        } else
        if(v.getId() == R.id.clear_signature) {
            signatureView.clear();
        }
    }
}
