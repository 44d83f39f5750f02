/*
 * Shows a print dialog for a batch of items and sends one label-print request for the whole batch.
 * The user picks one of three quantity modes: a typed number for every item, each item's document
 * quantity, or each item's remaining quantity. The print button turns the mode into a type of 0, 1
 * or 2 and starts PerformPrintTask. That task builds a JSON payload off the UI thread, posts it to
 * the source URL, and shows the server's status message in an alert. The task reads the views,
 * dialog and mNumber that createDialog sets up, so showDialog must run before any print.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.create_doc.CreateDocItems;
import eu.evratix.kolektor.stocktaking.InwItem;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tools class which create dialog with printing info
 */
public class PrinterDialogDoc {

    private static final String TAG = "PrinterDialogDoc";

    private Dialog dialog;

    private Context mContext;

    private String mSource;

    private EditText manualQuantity;

    private CheckBox checkBoxManual;
    private CheckBox checkBoxDocument;
    private CheckBox checkBoxScanned;

    private ProgressBar progressBar;

    /**
     * A value of 0 shows the document-quantity checkbox; any other value hides it.
     */
    private int mDestiny;

    /**
     * The quantity sent for every item in manual mode (type 0). It starts at 1, can be set through
     * setNumber, and is replaced by the parsed text on each manual print.
     */
    private int mNumber = 1;

    public PrinterDialogDoc(Context context, int destiny) {
        mContext = context;
        mDestiny = destiny;
    }

    public void showDialog(String source, Object[] items) {
        mSource = source;
        createDialog(items);
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog(final Object[] items) {
        // A null items array fails here, before the dialog is built.
        DataHandler.getHugeLogcat(TAG, "count = " + items.length);

        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_printer_doc);
        dialog.setCancelable(true);

        Button btnPrint = (Button) dialog.findViewById(R.id.button_print);
        Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);

        manualQuantity = (EditText) dialog.findViewById(R.id.checkbox_manual_edit);

        checkBoxManual = (CheckBox) dialog.findViewById(R.id.checkbox_manual);
        checkBoxDocument = (CheckBox) dialog.findViewById(R.id.checkbox_document);
        checkBoxScanned = (CheckBox) dialog.findViewById(R.id.checkbox_scanned);

        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);

        if (mDestiny == 0) {
            checkBoxDocument.setVisibility(View.VISIBLE);
        } else {
            checkBoxDocument.setVisibility(View.GONE);
        }

        // The three checkbox listeners make the checkboxes act like radio buttons. Clicking an
        // unchecked box checks it and clears the other two. Clicking a checked box re-checks it,
        // so clicks alone can never leave all three cleared.
        checkBoxManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxManual.isChecked()) {
                    checkBoxManual.setChecked(true);
                    checkBoxDocument.setChecked(false);
                    checkBoxScanned.setChecked(false);
                    // Only manual mode enables typing. The text is selected so the next keystrokes
                    // replace the old count.
                    manualQuantity.setEnabled(true);
                    manualQuantity.selectAll();
                } else {
                    checkBoxManual.setChecked(true);
                }
            }
        });

        checkBoxDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxDocument.isChecked()) {
                    checkBoxManual.setChecked(false);
                    checkBoxDocument.setChecked(true);
                    checkBoxScanned.setChecked(false);
                    manualQuantity.setEnabled(false);
                } else {
                    checkBoxDocument.setChecked(true);
                }
            }
        });

        checkBoxScanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxScanned.isChecked()) {
                    checkBoxManual.setChecked(false);
                    checkBoxDocument.setChecked(false);
                    checkBoxScanned.setChecked(true);
                    manualQuantity.setEnabled(false);
                } else {
                    checkBoxScanned.setChecked(true);
                }
            }
        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type;
                // Manual takes priority, then document. If neither is checked, type 2 is used even
                // when the scanned box is also clear.
                if (checkBoxManual.isChecked()) {
                    type = 0;
                    try {
                        // Text that is not an integer, such as "" or "4a", leaves mNumber
                        // unchanged, highlights the field and cancels the print. Negative input
                        // such as "-3" parses and is sent as is.
                        mNumber = Integer.parseInt(manualQuantity.getText().toString());
                    } catch (NumberFormatException e) {
                        manualQuantity.selectAll();
                        return;
                    }
                } else if (checkBoxDocument.isChecked()) {
                    type = 1;
                } else {
                    type = 2;
                }

                // The button stays disabled while the task runs, so repeated taps cannot start
                // parallel requests. onPostExecute enables it again.
                v.setEnabled(false);
                PerformPrintTask task = new PerformPrintTask(type, items);
                // params[0] is the server base URL and params[1] is the session token, matching
                // how doInBackground unpacks them.
                task.execute(mSource, Kolektor.getInstance().getSession());
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window's current attributes are copied so that only width and height change. They
        // are applied after show(), once the window exists.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    /**
     * Background work send printing command
     */
    private class PerformPrintTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * 0 = manual count, 1 = document quantity, 2 = remaining quantity, as chosen by the print
         * button.
         */
        private int mType;
        private Object[] items;

        public PerformPrintTask(int type, Object[] items) {
            mType = type;
            this.items = items;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner is visible for the whole
            // request.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            DataHandler.getHugeLogcat(TAG, "number is " + mNumber);
            // The print endpoint path is appended to the source base URL.
            String url = params[0] + DataHandler.getPrintProductLabel();
            String token = params[1];

            Map<String, String> headers = new HashMap<>();
            Map<String, String> data = new HashMap<>();
            // The token is sent under a header named "Bearer".
            headers.put("Bearer", token);

            JSONObject jsonParameter = new JSONObject();
            JSONArray jArray = new JSONArray();

            try {
                // Sends templateId 0 and an items array of {productId, quantity} objects, one per
                // input item.
                jsonParameter.put("templateId", 0);
                // Each item adds exactly one array entry. An item that is not a RowItems,
                // CreateDocItems or InwItem adds an empty {}. For example, two RowItems plus one
                // unknown object give three entries, the last one empty.
                for (Object item : items) {
                    JSONObject jsonObject = new JSONObject();
                    // A failure on one item is only logged. Whatever was already put into its
                    // object is still appended.
                    try {
                        if (mType == 0) {
                            if (item instanceof RowItems) {
                                RowItems rowItems = (RowItems) item;
                                jsonObject.put("productId", rowItems.getProductId());
                                // In manual mode every item gets the same count. With mNumber 3
                                // and five items, each of the five entries has quantity 3.
                                jsonObject.put("quantity", mNumber);
                            } else if (item instanceof CreateDocItems) {
                                CreateDocItems orderItems = (CreateDocItems) item;
                                jsonObject.put("productId", orderItems.getProductId());
                                jsonObject.put("quantity", mNumber);
                            } else if (item instanceof InwItem) {
                                InwItem orderItems = (InwItem) item;
                                jsonObject.put("productId", orderItems.productId);
                                jsonObject.put("quantity", mNumber);
                            }
                        } else if (mType == 1) {
                            if (item instanceof RowItems) {
                                RowItems rowItems = (RowItems) item;
                                jsonObject.put("productId", rowItems.getProductId());
                                // In document mode only RowItems uses its full quantity. The other
                                // two types fall back to their remaining quantity, which matches
                                // type 2.
                                jsonObject.put("quantity", rowItems.getQuantity());
                            } else if (item instanceof CreateDocItems) {
                                CreateDocItems orderItems = (CreateDocItems) item;
                                jsonObject.put("productId", orderItems.getProductId());
                                jsonObject.put("quantity", orderItems.getQuantityLeft());
                            } else if (item instanceof InwItem) {
                                InwItem orderItems = (InwItem) item;
                                jsonObject.put("productId", orderItems.productId);
                                jsonObject.put("quantity", orderItems.quantityLeft);
                            }
                        } else {
                            if (item instanceof RowItems) {
                                RowItems rowItems = (RowItems) item;
                                jsonObject.put("productId", rowItems.getProductId());
                                jsonObject.put("quantity", rowItems.getQuantityLeft());
                            } else if (item instanceof CreateDocItems) {
                                CreateDocItems orderItems = (CreateDocItems) item;
                                jsonObject.put("productId", orderItems.getProductId());
                                jsonObject.put("quantity", orderItems.getQuantityLeft());
                            } else if (item instanceof InwItem) {
                                InwItem orderItems = (InwItem) item;
                                jsonObject.put("productId", orderItems.productId);
                                jsonObject.put("quantity", orderItems.quantityLeft);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    jArray.put(jsonObject);
                }
                jsonParameter.put("items", jArray);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The whole payload travels as one JSON string in the form field "params".
            data.put("params", jsonParameter.toString());
            HttpHandler httpHandler = new HttpHandler(mContext, url, headers, data);
            // The result may be null, which onPostExecute has to handle.
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // These steps run before any parsing, so the UI recovers even when the response is
            // unusable.
            progressBar.setVisibility(View.GONE);
            // The button is looked up again by id because btnPrint was only a local in
            // createDialog.
            dialog.findViewById(R.id.button_print).setEnabled(true);

            DataHandler handler = new DataHandler();
            try {
                if (jsonObject != null) {
                    // The expected shape is {"data":[{"status":...,"message":...}]}, and only the
                    // first element is read. An empty array shows no alert and gives no other
                    // feedback.
                    JSONArray data = jsonObject.getJSONArray("data");
                    if (data.length() > 0) {
                        final JSONObject jObject = data.getJSONObject(0);

                        final String status = jObject.getString("status");
                        String message = jObject.getString("message");

                        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                        alertDialog.setCancelable(true);
                        alertDialog.setMessage(message);
                        // On "OK" the title is the app name. Otherwise the raw status string
                        // becomes the title.
                        if (status.equals("OK")) {
                            alertDialog.setCustomTitle(handler.setDialogTitle(mContext, mContext.getString(R.string.app_name)));
                        } else {
                            alertDialog.setCustomTitle(handler.setDialogTitle(mContext, status));
                        }
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Only a successful print closes the print dialog. After
                                        // an error it stays open so the user can change the mode
                                        // and try again.
                                        if (status.equals("OK")) {
                                            closeDialog();
                                        }
                                    }
                                });

                        // Gravity is set before show() so the alert appears at the bottom of the
                        // screen.
                        alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                        alertDialog.show();
                    }
                }
                // With a null response this call throws, so the catch below shows the print-failed
                // toast instead of an alert.
                DataHandler.getHugeLogcat(TAG, jsonObject.toString());
            } catch (Exception e) {
                // This also catches a response missing "data", "status" or "message", so every
                // parsing failure shows the same toast.
                e.printStackTrace();
                Toast.makeText(mContext, R.string.print_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
