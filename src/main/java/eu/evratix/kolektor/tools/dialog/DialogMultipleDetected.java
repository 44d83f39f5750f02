/*
 * Lets the user pick one product when several JSON product records are offered, in a titleless,
 * cancellable dialog anchored to the bottom of the screen. showDialog stores the list, then
 * createDialog converts it through parseJson into Product objects for CreateDocProductsAdapter. A
 * tapped row returns the JSONObject at the same index of the stored list to actionChoose.
 * Cancelling by back press or outside touch calls actionCancel. Both paths then dismiss, and the
 * listener must be set beforehand.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.create_doc.CreateDocProductsAdapter;
import eu.evratix.kolektor.create_doc.Product;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DialogMultipleDetected {

    private static final String TAG = "MultipleProductsDialog";

    private Context context;
    private String[] filters;
    /**
     * Set by showDialog and read by the click handler, which returns entries from it rather than
     * the converted products.
     */
    private List<JSONObject> objects;
    private SharedPreferences preferences;
    private onDialogActionListener onDialogActionListener;
    private Dialog dialog;

    public DialogMultipleDetected(Context context) {
        this.context = context;
    }

    public void showDialog(List<JSONObject> objects) {
        // Stored before createDialog, which reads it for both the adapter and the click handler.
        this.objects = objects;
        createDialog();
    }

    private void closeDialog() {
        this.dialog.dismiss();
    }

    private void createDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_multiple_detected);
        dialog.setCancelable(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        ListView positions = (ListView) dialog.findViewById(R.id.positions_list);
        Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbarTitle.setText(R.string.select_product);

        CreateDocProductsAdapter mCreateDocProductsAdapter;
        // The adapter gets the converted list while clicks use the raw objects; the two line up by
        // index because parseJson keeps their order.
        mCreateDocProductsAdapter = new CreateDocProductsAdapter(context, parseJson(objects), 1);
        positions.setAdapter(mCreateDocProductsAdapter);
        mCreateDocProductsAdapter.notifyDataSetChanged();

        positions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDialogActionListener.actionChoose(objects.get(position));
                closeDialog();
            }
        });

        // Fires on back press or outside touch, not on the dismiss after a row tap, so
        // actionCancel and actionChoose do not both run for one choice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DataHandler.getHugeLogcat(TAG, "onCancel: ");
                onDialogActionListener.actionCancel();
                closeDialog();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Full width, content height, pinned to the bottom edge of the screen.
        lp.gravity = Gravity.BOTTOM;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnDialogActionListener(onDialogActionListener onDialogActionListener) {
        this.onDialogActionListener = onDialogActionListener;
    }

    /**
     * Every key but "location" is required: getInt, getString and getDouble throw JSONException
     * when a key is missing, and the numeric getters also throw on non-numeric values, while
     * optString falls back to "". The catch wraps the whole loop, so the first bad record ends
     * parsing with the earlier products kept. For example, with three records where the second
     * lacks "price", only the first becomes a Product.
     */
    private List<Product> parseJson(List<JSONObject> response) {
        List<Product> products = new ArrayList<>();
        int productID;
        String code;
        String barcode;
        String name;
        String description;
        double quantity;
        String uom;
        double pr;
        String url;
        String location;

        try {
            for (JSONObject jo : response) {

                productID = jo.getInt("productId");
                code = jo.getString("code");
                barcode = jo.getString("barcode");
                name = jo.getString("name");
                description = jo.getString("description");
                quantity = jo.getDouble("quantity");
                uom = jo.getString("uom");
                pr = jo.getDouble("price");
                url = jo.getString("url");
                location = jo.optString("location", "");

                products.add(new Product(productID, code, barcode, name, description, quantity, uom, pr, url, null, null, 0, location, new ArrayList()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }


    /**
     * actionChoose receives the original record of the tapped row; actionCancel is called when the
     * dialog is cancelled.
     */
    public interface onDialogActionListener {
        void actionCancel();

        void actionChoose(JSONObject object);
    }
}
