/*
 * Presents the product management menu: it reads the stock id, data source, login and password
 * from the launching intent and enables, greys or hides buttons from global Kolektor flags. It
 * forwards those same four values as extras to the document, location and supply screens. Adding a
 * product goes through AddProductDialog. When the dialog asks for a scan, its state map is kept in
 * mDialogState, the dialog is closed and the ZXing scanner starts. onActivityResult then writes
 * the scanned code into that map and reopens the dialog with it.
 */
package eu.evratix.kolektor.manage_product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.create_doc.CreateDocProducts;
import eu.evratix.kolektor.locations.ManageAdvancedLocationsActivity;
import eu.evratix.kolektor.locations.ManageLocationsActivity;
import eu.evratix.kolektor.locations.ManageSuppliesActivity;
import eu.evratix.kolektor.tools.BarcodeCaptureActivity;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.dialog.AddProductDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * This class stands as a activity interface for product management.
 */
public class ManageProductActivity extends AppCompatActivity implements View.OnClickListener {
    /*================================================================================
     * VARIABLE DEFINITION
     *==============================================================================*/
    private static final String TAG = "ProductManager";
    /**
     * These start as empty strings so the isEmpty check in onClick works when the intent carries
     * no extras at all; if a bundle exists but lacks a key, getString sets the field to null
     * instead.
     */
    private String stockID = "";
    private String source = "";
    private String login = "";
    private String password = "";
    /**
     * A new dialog is built on each add-product click. It is kept as a field so the scan callback
     * and onActivityResult can reach and reopen that same dialog.
     */
    private AddProductDialog addProductDialog;
    /**
     * Holds the dialog's inputs handed over by actionScan. It stays null until a scan is
     * requested, which makes onActivityResult ignore results it did not ask for.
     */
    private Map<String, Object> mDialogState;

    /*================================================================================
     * INITIALISATION
     *==============================================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_product);

        Button checkProductButton = (Button) findViewById(R.id.products_doc_button);
        Button addProductsButton = (Button) findViewById(R.id.product_add_button);
        Button manageLocation = (Button) findViewById(R.id.location_management);
        Button manageSupplies = (Button) findViewById(R.id.supply_management);

        // The extras are read only once, here; every later click forwards these stored values
        // unchanged.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stockID = extras.getString("choosedStockId");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
        }


        checkProductButton.setOnClickListener(this);
        addProductsButton.setOnClickListener(this);
        manageLocation.setOnClickListener(this);
        manageSupplies.setOnClickListener(this);

        // instant view update
        if (Kolektor.sAllowAddProduct == 1) {
            // This branch is reached only when the flag is exactly 1; any other value disables and
            // greys the button, so its colour always matches its enabled state.
            addProductsButton.setEnabled(true);
            setViewBackground(addProductsButton, true);
        } else {
            addProductsButton.setEnabled(false);
            setViewBackground(addProductsButton, false);
        }

        if (Kolektor.sAllowChangeLocation == 1) {
            manageLocation.setEnabled(true);
            setViewBackground(manageLocation, true);
        } else {
            manageLocation.setEnabled(false);
            setViewBackground(manageLocation, false);
        }

        // Supply management is offered only with the advanced module; GONE also removes the
        // button's space from the layout.
        if (Kolektor.getInstance().sModuleAdvance) {
            manageSupplies.setVisibility(View.VISIBLE);
        } else {
            manageSupplies.setVisibility(View.GONE);
        }
    }

    /*================================================================================
     * CLASS METHODS
     *==============================================================================*/
    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view id on its own; the ids differ, so at most one
        // branch acts per click.
        if (v.getId() == R.id.products_doc_button) {
            // An empty source means settings were never loaded, so a toast replaces navigation. If
            // source is null because the key was absent, isEmpty throws and the catch below shows
            // the no-connection toast instead.
            try {
                //If user did not load in settings then show info
                if (source.isEmpty()) {
                    Toast.makeText(this, R.string.toastNoConfiguration, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ManageProductActivity.this, CreateDocProducts.class);
                    intent.putExtra("choosedStockId", stockID);
                    intent.putExtra("source", source);
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    ManageProductActivity.this.startActivity(intent);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }

        if (v.getId() == R.id.product_add_button) {
            try {
                // The dialog starts from an empty state map, so no input from an earlier dialog is
                // carried over.
                addProductDialog = new AddProductDialog(this);
                addProductDialog.setOnDialogActionListener(new AddProductDialog.OnDialogActionListener() {
                    @Override
                    public void actionScan(Map<String, Object> dialogState) {
                        // The state is stored before the dialog closes so that it survives the
                        // trip through the scanner activity.
                        mDialogState = dialogState;
                        addProductDialog.closeDialog();
                        cameraScanner();
                    }

                    @Override
                    public void actionAdd() {
                        addProductDialog.closeDialog();
                    }

                    @Override
                    public void actionDismiss() {

                    }
                });

                // Any exception from building or showing the dialog is reported to the user as a
                // connection problem.
                addProductDialog.showDialog(source, login, password, stockID, new HashMap<String, Object>());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }

        if (v.getId() == R.id.location_management) {
            Intent intent;
            // With the advanced module a different location screen opens; both screens receive the
            // same four extras.
            if (Kolektor.getInstance().sModuleAdvance) {
                intent = new Intent(ManageProductActivity.this, ManageAdvancedLocationsActivity.class);
            } else {
                intent = new Intent(ManageProductActivity.this, ManageLocationsActivity.class);
            }
            intent.putExtra("choosedStockId", stockID);
            intent.putExtra("source", source);
            intent.putExtra("login", login);
            intent.putExtra("password", password);
            ManageProductActivity.this.startActivity(intent);
        }

        if (v.getId() == R.id.supply_management) {
            Intent intent = new Intent(ManageProductActivity.this, ManageSuppliesActivity.class);
            intent.putExtra("choosedStockId", stockID);
            intent.putExtra("source", source);
            intent.putExtra("login", login);
            intent.putExtra("password", password);
            ManageProductActivity.this.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Parse the scanner result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // The request code, result code, raw intent and parsed result are logged one after another
        // for diagnosis.
        DataHandler.getHugeLogcat(TAG, requestCode + "");
        DataHandler.getHugeLogcat(TAG, resultCode + "");
        DataHandler.getHugeLogcat(TAG, data + "");
        DataHandler.getHugeLogcat(TAG, scanningResult + "");
        //After the activity was recreated there is no dialog or saved state to restore
        if (mDialogState == null || addProductDialog == null) {
            // Returning here also skips reopening the dialog, so scanner results not requested
            // through actionScan are dropped.
            return;
        }
        //Check if a scan result was returned
        if (scanningResult != null) {
            //Get content from scanning
            String scanContent = scanningResult.getContents();
            //If nothing was scanned, only log it
            if (scanContent == null) {
                // The dialog is still reopened below with its saved state left unchanged.
                DataHandler.getHugeLogcat(TAG, "scanContent null");
            }
            //If scanning was success
            else {
                //Based on mDialogState mode, we put scanned code to ean or location map
                if ((int) mDialogState.get("mode") == 0) {
                    // Mode 0 stores the code under ean; any other mode stores it under location.
                    // For example, a scan made while mode is 1 ends up as the location.
                    mDialogState.put("ean", scanContent);
                } else {
                    mDialogState.put("location", scanContent);
                }
            }
        }
        //Reopen dialog in order to get it to previous state
        addProductDialog.showDialog(source, login, password, stockID, mDialogState);
    }

    /**
     * Orange marks an active button and light grey a disabled one.
     */
    private void setViewBackground(View view, boolean enabled) {
        if (enabled) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.evratix_light_orange));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.light_grey));
        }
    }

    /*
    * Starts the camera barcode scanner
    */
    private void cameraScanner() {
        // The scan accepts every format ZXing supports, uses the app's own BarcodeCaptureActivity,
        // allows rotation and plays no beep; the result comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setCaptureActivity(BarcodeCaptureActivity.class);
        integrator.setPrompt(getString(R.string.start_scan));
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }
}
