/*
 * Asks how many labels to print for one product and sends the print request on a background task,
 * then shows the server's status in an alert. showDialog stores the service address and product ID
 * and builds a new picker each time. The label count in mNumber stays on the instance, so
 * setNumber or the last parsed count prefills the next picker. The request carries the current
 * session from Kolektor, and the picker closes only after the user acknowledges an OK status.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrinterDialog {
    private static final String TAG = "PrinterDialog";
    private Context mContext;
    private Dialog dialog;
    private EditText numberPicker;
    private ProgressBar progressBar;

    /**
     * The label count shown in the picker and sent as quantity. It starts at 1 and is overwritten
     * by each successful parse of the input.
     */
    private int mNumber = 1;
    private String mProductID;
    private String mSource;

    public PrinterDialog(Context context) {
        this.mContext = context;
    }

    /**
     * @param source:    base address of the service
     * @param productID: product ID
     */
    public void showDialog(String source, String productID) {
        this.mSource = source;
        this.mProductID = productID;
        createDialog();
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog() {
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.number_picker);
        dialog.setCancelable(true);

        Button printButton = (Button) dialog.findViewById(R.id.button_print);
        numberPicker = (EditText) dialog.findViewById(R.id.labels_number_input);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);

        numberPicker.setText(String.valueOf(mNumber));
        // Selecting the prefilled count lets the first keystroke replace it.
        numberPicker.selectAll();

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Empty or non-integer input returns silently and leaves the button enabled.
                    // Any integer, including 0, is accepted and sent.
                    mNumber = Integer.parseInt(numberPicker.getText().toString());
                } catch (NumberFormatException ex) {
                    return;
                }
                // Disabled while the task runs; onPostExecute re-enables it by looking it up in
                // the dialog.
                view.setEnabled(false);

                PerformPrintTask printTask = new PerformPrintTask();
                // The task reads these back as strings[0] base address, strings[1] session token
                // and strings[2] product ID. The quantity comes from mNumber instead.
                printTask.execute(mSource, Kolektor.getInstance().getSession(), mProductID);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setNumber(int number) {
        this.mNumber = number;
    }

    private class PerformPrintTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            DataHandler.getHugeLogcat(TAG, "number is " + mNumber);

            String source = strings[0];
            source += DataHandler.getPrintProductLabel();

            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();

            // The session token is sent in a header named "Bearer".
            header.put("Bearer", strings[1]);

            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();

            try {
                JSONObject obj = new JSONObject();
                // Body shape: {"templateId":0,"items":[{"productId":ID,"quantity":N}]}, sent as
                // the form parameter "params". Each request prints labels for a single product.
                object.put("templateId", 0);

                obj.put("productId", strings[2]);
                obj.put("quantity", mNumber);

                array.put(obj);

                object.put("items", array);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            params.put("params", object.toString());

            HttpHandler httpHandler = new HttpHandler(mContext, source, header, params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            progressBar.setVisibility(ProgressBar.GONE);
            dialog.findViewById(R.id.button_print).setEnabled(true);
            DataHandler dataHandler = new DataHandler();

            try {
                if (jsonObject != null) {
                    // Only the first entry of the data array is shown. An empty array shows no
                    // alert and leaves the picker open.
                    JSONArray array = jsonObject.getJSONArray("data");
                    if (array.length() > 0) {
                        JSONObject data = array.getJSONObject(0);
                        final String status = data.getString("status");
                        String message = data.getString("message");

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                        AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(true);
                        alertDialog.setMessage(message);
                        // An OK status uses the app name as the title; any other status string
                        // becomes the title itself.
                        if (status.equals("OK")) {
                            alertDialog.setCustomTitle(dataHandler.setDialogTitle(mContext, mContext.getString(R.string.app_name)));
                        } else {
                            alertDialog.setCustomTitle(dataHandler.setDialogTitle(mContext, status));
                        }

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // status is final so this listener can read it. The picker closes
                                // only on OK; otherwise it stays open for another attempt.
                                if (status.equals("OK")) {
                                    closeDialog();
                                }
                            }
                        });

                        // Bottom gravity is set on the alert's window attributes before show().
                        alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                        alertDialog.show();
                    }
                }
                // A null response throws here and is caught, and the picker stays open for a retry.
                DataHandler.getHugeLogcat(TAG, jsonObject.toString());
            } catch (Exception ex) {
                // Missing data, status or message fields also end here, with a long print-failed
                // toast.
                ex.printStackTrace();
                Toast.makeText(mContext, R.string.print_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
