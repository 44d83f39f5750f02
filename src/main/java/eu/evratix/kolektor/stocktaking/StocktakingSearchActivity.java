/*
 * Runs a stocktaking count screen. A barcode can come from the EAN field, from keystrokes sent
 * while that field has no focus, or from the ZXing camera scanner, and each one goes to
 * researchBarcode. researchBarcode looks the product up on the server in a JSONParse task and,
 * back on the main thread, matches the answer against the rows already counted. quantityUpdater
 * then adds the current step (modeCustomNumber: +1, -1 or a value from ScanModeDialog) to the
 * row's quantityLeft and keeps only rows above zero in listArray. It also rebuilds rowListData,
 * the InwItem array the RecyclerView shows in the same order, so one index names the same row in
 * both. Context-menu actions edit, remove, print or relocate the row at contextPosition, and the
 * confirm button sends listArray with the user's notes as one document through SendJSONData, while
 * a 401 answer starts a new login whose result repeats the request chosen by the static
 * TYPE_ASYNC_TASK.
 */
package eu.evratix.kolektor.stocktaking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.manage_product.VerticalDividerItemDecoration;
import eu.evratix.kolektor.tools.BarcodeCaptureActivity;
import eu.evratix.kolektor.tools.ChangeProductLocation;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.AddProductDialog;
import eu.evratix.kolektor.tools.dialog.AlertDialogManager;
import eu.evratix.kolektor.tools.dialog.ClickProductDetailsDialog;
import eu.evratix.kolektor.tools.dialog.DialogMultipleDetected;
import eu.evratix.kolektor.tools.dialog.DragDialog;
import eu.evratix.kolektor.tools.dialog.LoginDialog;
import eu.evratix.kolektor.tools.dialog.NotesDialog;
import eu.evratix.kolektor.tools.dialog.PrinterDialog;
import eu.evratix.kolektor.tools.dialog.PrinterDialogDoc;
import eu.evratix.kolektor.tools.dialog.ScanModeDialog;
import eu.evratix.kolektor.tools.dialog.UpdateProductDialog;
import eu.evratix.kolektor.tools.interfaces.OnLocationChangeListener;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, long-click, touch and key listeners, the HTTP and session callbacks, the
 * location listener and the adapter's RecyclerViewEvents itself. This lets one object be handed to
 * every view, dialog and task, and all of those callbacks read and write the shared fields below.
 */
public class StocktakingSearchActivity extends AppCompatActivity implements View.OnClickListener
        , View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener, HttpHandler.onConnCallback
        , SessionHandler.AsyncResult, OnLocationChangeListener, RecyclerViewEvents {

    private static final String TAG = "StocktakingSearch";
    /**
     * Which request to repeat after a fresh login: 1 is a barcode lookup and 2 is sending the
     * document. It is static, so every instance of this activity shares one value and it outlives
     * a single instance. The starting value -1 matches neither case, so a login before any request
     * repeats nothing.
     */
    private static Integer TYPE_ASYNC_TASK = -1;
    private String source, stockID, login, password;
    private String[] users;
    private RelativeLayout layout;
    private Button confirmCreateButton;

    private AlertDialogManager alert;
    private ConnectionDetector cd;

    /**
     * Counted rows, kept as the JSON objects that are sent with the document. Their order is the
     * display order of rowListData. quantityUpdater moves an updated row to the end and drops a
     * row whose count reaches zero.
     */
    private List<JSONObject> listArray;
    /**
     * Indexes into listArray of rows whose barcode matched the current lookup, gathered when
     * custom mode must still pick a row by price. quantityUpdater clears it after every update,
     * including on a JSON error.
     */
    private List<Integer> positionList;
    /**
     * Index in listArray of the last matching row found by a lookup. It is only read while
     * isInList is true, and a removal that shifts listArray makes an old value stale.
     */
    private int listPosition;

    private SharedPreferences preferences;
    private DataHandler handler;
    private RecyclerView list;
    /**
     * InwItem view models rebuilt from listArray after every change in the same order. Because of
     * that, a contextPosition coming from the adapter indexes both arrays.
     */
    private InwItem[] rowListData;

    private EditText inputEANEdit;
    private ImageButton searchEan;

    private Context context;

    private LinearLayout notesContainer, matrixContainer;
    private TextView documentUserNotes, documentShortNotes;

    private Toolbar toolbar;
    private ImageButton menuItem, listMenuItem, refreshStocks, optionsBack, cameraScanner;
    private RelativeLayout shortDescriptionContainer;
    private View contentSeparator;
    private boolean isPortrait;
    private TextView toolbarTitle, toolbarSubtitle;

    private ProgressBar progressBar;

    private boolean expandedNotes;
    private ImageView matrixItemFirst, matrixItemSecond, matrixItemThird;

    private JSONArray itemsArray;
    private AlertDialog.Builder builder = null;
    private AlertDialog.Builder builder2 = null;
    private AlertDialog.Builder builder3 = null;
    private AlertDialog.Builder builder4 = null;
    private AlertDialog alertYesNo = null;
    private WindowManager.LayoutParams alertParams;
    private ScanModeDialog scanModeDialog;

    /**
     * Characters collected by dispatchKeyEvent while the EAN field has no focus. Enter submits
     * them to researchBarcode and then empties the buffer.
     */
    private String tmpBarcode = "";

    /**
     * Product object from the last lookup. quantityUpdater writes quantityLeft and location into
     * it and may append this very object to listArray, so later edits to item also change that
     * row.
     */
    private JSONObject item = null;

    /**
     * Working values for the product being counted. quantity is read from the product or the
     * matched row; quantityLeft is the counted amount that quantityUpdater shifts by
     * modeCustomNumber. Example: a row at 3 scanned in increase mode goes to 4.
     */
    private double quantity = 0, quantityLeft = 0;
    private String itemProductID = "";
    private String itemLocation = "";
    /**
     * Row to scroll to after an update. researchBarcode resets it to 0, and quantityUpdater sets
     * it to the first row whose barcode equals barcodeForSearchingPosition.
     */
    private int finedPosition = 0;
    private String customerId = "";
    /**
     * Sent as docType with the finished document, and also placed in the login retry of a lookup.
     */
    private String docTypeID = "IWc";
    /**
     * True once the current lookup found the product among the counted rows. quantityUpdater then
     * updates the row at listPosition instead of appending item, and resets the flag afterwards.
     */
    private boolean isInList = false;
    private int productAdded = 0;
    private boolean emptyEan = true;
    /**
     * Scan mode. 0 adds one per scan and 1 subtracts one. 2 opens ScanModeDialog for quantity,
     * price and location before each update. The value is mirrored in the scan-mode button icon
     * and the third matrix image.
     */
    private int itemMode = 0;
    /**
     * Amount that quantityUpdater adds to quantityLeft on each update: 1 in increase mode, -1 in
     * decrease mode, or the number entered in ScanModeDialog, which is 0 when the entry does not
     * parse.
     */
    private double modeCustomNumber = 1;
    private boolean useCustomPrice = false;
    /**
     * Price read from the product or entered in ScanModeDialog. It is written into the row only
     * when useCustomPrice is set and itemMode is 2; otherwise it just prefills the dialog.
     */
    private double modeCustomPrice = 0;
    /**
     * Row index the context menu acts on. It is set by the adapter's long-press callback and by
     * onLocationRemoved, and the menu actions read it later when the menu item is chosen.
     */
    private int contextPosition = 0;
    /**
     * How a scan is matched to counted rows. 0 appends without searching. 1 matches by barcode. 2
     * matches by barcode and equal price, deferring the price check to ScanModeDialog in custom
     * mode.
     */
    private int addProductMode = 1;
    /**
     * Number of counted rows that matched the current lookup. More than one stops the update and
     * shows the multiple-values warning, since it is not clear which row to change. It is reset to
     * 0 at the end of each lookup.
     */
    private int numberInList = 0;
    private String docName = "";
    /**
     * Barcode used by quantityUpdater to find the row to scroll to. For a product without a
     * barcode this holds the "id:"-prefixed form that was also stored in the row.
     */
    private String barcodeForSearchingPosition = "";
    private boolean locationChanged = false;

    private boolean cameraRunning = false;
    /**
     * Tells onActivityResult where a camera result belongs: true means a document scan to look up
     * at once, false means a field of the add-product dialog.
     */
    private boolean scanDocument = false;

    /**
     * Add-product dialog state saved before the camera opens. Its "mode" entry decides whether the
     * scan result goes into "ean" or "location" when the dialog is shown again.
     */
    private Map<String, Object> mDialogState;

    /**
     * Barcode of the latest lookup. It is public and static, and the login retry reads it to
     * repeat the lookup.
     */
    public static String currentScanningBarcode = "";

    private String userNotes = "";

    private AddProductDialog addProductDialog;
    private LoginDialog loginDialog;

    /**
     * Set by onLocationRemoved so that onCreateContextMenu builds the location menu for mLocation.
     * change_order and remove_location then act on mLocations and mLocation.
     */
    private boolean isLocationMenu = false;
    private RowItems.Location mLocation = null;
    private List<RowItems.Location> mLocations = null;

    /**
     * True when the chosen product carries a "locations" array. It is passed through setAdvanced
     * to the details and scan-mode dialogs, and show_details uses it to decide whether the edited
     * location list goes back into the row.
     */
    private boolean isAdvancedLocation = false;

    /**
     * Reads the warehouse id, server address and credentials from the intent extras, builds the
     * dialogs and listeners that later scans reuse, and picks the starting scan mode from
     * preferences. Only then does it build the views. Without extras these strings stay null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stockID = extras.getString("choosedStockId");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
        }
        cd = new ConnectionDetector(context);
        alert = new AlertDialogManager();

        itemsArray = new JSONArray();
        listArray = new ArrayList<JSONObject>();
        positionList = new ArrayList<>();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        handler = new DataHandler();
        rowListData = new InwItem[]{};
        scanModeDialog = new ScanModeDialog(context, 3);
        // ScanModeDialog is opened when itemMode is 2 and returns quantity, price and location as
        // strings. Each one is parsed on its own, so one bad field falls back to 0 or an empty
        // location while the other two keep their entered values.
        scanModeDialog.setOnDialogActionListener(new ScanModeDialog.onDialogActionListener() {
            @Override
            public void actionCancel() {

            }

            @Override
            public void actionFilter(String[] filter) {
                try {
                    // A quantity that does not parse becomes 0, so quantityUpdater leaves the
                    // count unchanged for this scan.
                    modeCustomNumber = Double.valueOf(filter[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    modeCustomNumber = 0;
                    Kolektor.logError(e);
                }
                try {
                    modeCustomPrice = Double.valueOf(filter[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    modeCustomPrice = 0;
                    Kolektor.logError(e);
                }
                try {
                    itemLocation = filter[2];
                } catch (Exception e) {
                    e.printStackTrace();
                    itemLocation = "";
                    Kolektor.logError(e);
                }
                // In price-matching mode, positionList holds the rows that share the scanned
                // barcode, and the entered price picks among them. Example: rows 2 and 5 match the
                // barcode with prices 4.0 and 5.0; entering 5.0 gives one match, listPosition 5,
                // and that row is updated.
                if (addProductMode == 2) {
                    DataHandler.getHugeLogcat(TAG, "1 position list size = " + positionList.size());
                    if (positionList.size() > 0) {
                        try {
                            for (Integer i : positionList) {
                                JSONObject jsonInner = listArray.get(i);
                                double price = jsonInner.getDouble("price");
                                if (price == modeCustomPrice) {
                                    numberInList++;
                                    isInList = true;
                                    listPosition = i;
                                }
                            }
                            // Two or more rows with the same barcode and price cannot be told
                            // apart, so nothing is counted and the warning is shown with a sound
                            // or vibration.
                            if (isInList && numberInList > 1) {
                                alertYesNo = builder4.create();
                                alertParams = alertYesNo.getWindow().getAttributes();
                                alertParams.gravity = Gravity.BOTTOM;
                                alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                alertYesNo.show();
                                ringtoneNotification();
                            } else if (isInList && numberInList == 1) {
                                // Exactly one row matched, so its own counts are loaded;
                                // quantityUpdater then updates that row, because isInList is true.
                                JSONObject o = listArray.get(listPosition);
                                quantity = o.getDouble("quantity");
                                quantityLeft = o.optDouble("quantityLeft", 0);
                                quantityUpdater();
                            } else {
                                // No counted row has this price, so the product is counted as a
                                // new row starting from the product's own quantityLeft.
                                quantity = item.getDouble("quantity");
                                quantityLeft = item.optDouble("quantityLeft", 0);
                                quantityUpdater();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Kolektor.logError(e);
                        }
                    } else {
                        // No counted row had the barcode at all, so the product is counted as a
                        // new row.
                        quantity = item.optDouble("quantity", 0);
                        quantityLeft = item.optDouble("quantityLeft", 0);
                        quantityUpdater();
                    }

                } else {
                    // In the other add modes the counts, isInList and listPosition were set before
                    // the dialog opened, so only the entered amount, price and location change
                    // here.
                    quantityUpdater();
                }
            }
        });
        // Scan mode stored in the inv_doc_scan preference. Unknown values reach default, which
        // shares the body of case 0 and starts in increase mode. Custom mode (2) is only allowed
        // when quantity or price entry is enabled; otherwise counting falls back to adding one per
        // scan.
        int scanMode = preferences.getInt("inv_doc_scan", 0);
        switch (scanMode) {
            default:
            case 0:
                itemMode = 0;
                break;
            case 1:
                itemMode = 1;
                modeCustomNumber = -1;
                break;
            case 2:
                if (preferences.getBoolean("inv_doc_quantity", false) || preferences.getBoolean("inv_doc_price", false)) {
                    itemMode = 2;
                } else {
                    itemMode = 0;
                }
                break;
        }

        // Not-found dialog, used for empty input, an empty result list and unmatched barcodes. OK
        // clears the field for the next scan.
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.scanned_ean_not_found);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inputEANEdit.setText("");
                        dialog.dismiss();
                    }
                });

        // Confirmation before sending. Yes marks the request as type 2 so that a login retry
        // resends it, copies listArray into a JSON array, and starts SendJSONData. The parameters
        // are in the order its doInBackground reads them: source, session, warehouse, document
        // type, items and notes.
        builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(R.string.finish_document);
        builder2.setPositiveButton("Tak",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StocktakingSearchActivity.TYPE_ASYNC_TASK = 2;
                        JSONArray array = new JSONArray();
                        for (int i = 0; i < listArray.size(); i++) {
                            array.put(listArray.get(i));
                        }
                        List<String> actionParams = new ArrayList<>();
                        actionParams.add(source);
                        actionParams.add(Kolektor.getInstance().getSession());
                        actionParams.add(stockID);
                        actionParams.add(docTypeID);
                        actionParams.add(array.toString());
                        actionParams.add(userNotes);
                        DataHandler.getHugeLogcat(TAG, docTypeID + " / " + customerId);
                        SendJSONData jsonData = new SendJSONData(context);
                        jsonData.execute(actionParams);
                        dialog.dismiss();
                    }
                });
        builder2.setNegativeButton("Nie",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder3 = new AlertDialog.Builder(this);
        builder3.setMessage(R.string.scanned_ean_not_found_with_add);
        builder3.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inputEANEdit.selectAll();
                        dialog.dismiss();

                    }
                });
        builder3.setPositiveButton(R.string.add_product, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addProductDialog = new AddProductDialog(context);
                addProductDialog.setOnDialogActionListener(new AddProductDialog.OnDialogActionListener() {
                    @Override
                    public void actionScan(Map<String, Object> dialogState) {
                        cameraRunning = true;
                        scanDocument = false;
                        mDialogState = dialogState;
                        addProductDialog.closeDialog();
                        cameraScanner();
                    }

                    @Override
                    public void actionAdd() {
                        researchBarcode(currentScanningBarcode);
                        addProductDialog.closeDialog();
                    }

                    @Override
                    public void actionDismiss() {
                        inputEANEdit.selectAll();
                    }
                });
                addProductDialog.showDialog(source, login, password, stockID, currentScanningBarcode, new HashMap<String, Object>());

                dialog.dismiss();
            }
        });
        // Shown when several counted rows match one scan. OK clears the field and isInList so the
        // next scan starts without a stale match.
        builder4 = new AlertDialog.Builder(this);
        builder4.setMessage(R.string.multiple_list_values_error);
        builder4.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        inputEANEdit.setText("");
                        isInList = false;
                    }
                });
        // The login result is stored in Kolektor.sIsLogged. After a successful login the request
        // named by TYPE_ASYNC_TASK is repeated with the new session; a failed login shows the
        // returned title and description at the bottom of the screen.
        loginDialog = new LoginDialog(context);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean success, String title, String description) {
                Kolektor.sIsLogged = success;
                if (success) {
                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    switch (TYPE_ASYNC_TASK) {
                        // Repeats the lookup for currentScanningBarcode with the new session. The
                        // fourth entry here is docTypeID, which JSONParse places in the customerId
                        // field of the request.
                        case 1:
                            List<String> actionParams = new ArrayList<>();
                            actionParams.add(source);
                            actionParams.add(Kolektor.getInstance().getSession());
                            actionParams.add(stockID);
                            actionParams.add(docTypeID);
                            JSONParse parse = new JSONParse(context, currentScanningBarcode);
                            parse.execute(actionParams);
                            break;
                        // Rebuilds the items from the current listArray and notes and resends the
                        // document, so rows counted while the login dialog was open are included.
                        case 2:

                            JSONArray array = new JSONArray();
                            for (int i = 0; i < listArray.size(); i++) {
                                array.put(listArray.get(i));
                            }
                            List<String> actionParams2 = new ArrayList<>();
                            actionParams2.add(source);
                            actionParams2.add(Kolektor.getInstance().getSession());
                            actionParams2.add(stockID);
                            actionParams2.add(docTypeID);
                            actionParams2.add(array.toString());
                            actionParams2.add(userNotes);
                            SendJSONData jsonData = new SendJSONData(context);
                            jsonData.execute(actionParams2);
                            break;
                    }
                } else {
                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    alert.setCancelable(true);
                    alert.setMessage(description);
                    alert.setCustomTitle(handler.setDialogTitle(context, title));
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alert.show();
                }
            }
        });

        // Views are built last, after the dialogs and scan mode exist, because initView sets the
        // mode icons from itemMode.
        initView();
    }

    /**
     * Inflates the layout, looks up every view, attaches listeners, and then restores the icons,
     * notes text and list from fields. It runs again on every configuration change, so all screen
     * state must live in fields rather than in the views.
     */
    private void initView() {
        setContentView(R.layout.activity_stocktaking_search);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        layout = findViewById(R.id.activity_create_documents);
        menuItem = toolbar.findViewById(R.id.scan_mode_button);
        listMenuItem = toolbar.findViewById(R.id.list_product_mode_button);
        refreshStocks = toolbar.findViewById(R.id.refresh_stocks);
        optionsBack = toolbar.findViewById(R.id.options_back);
        list = findViewById(R.id.listItems);
        inputEANEdit =  findViewById(R.id.inputEAN);
        searchEan = findViewById(R.id.searchEanButton);
        confirmCreateButton = findViewById(R.id.confirmCreateDoc);
        progressBar = findViewById(R.id.progress_bar);
        matrixContainer = toolbar.findViewById(R.id.matrix_container);
        matrixItemFirst = findViewById(R.id.matrix_first);
        matrixItemSecond = findViewById(R.id.matrix_second);
        matrixItemThird = findViewById(R.id.matrix_third);
        shortDescriptionContainer = findViewById(R.id.short_description_container);
        notesContainer = findViewById(R.id.notes_container);
        documentUserNotes = findViewById(R.id.document_user_notes);
        documentShortNotes = findViewById(R.id.document_notes_short);
        contentSeparator = findViewById(R.id.content_separator);
        cameraScanner = findViewById(R.id.camera_scan);

        layout.setOnTouchListener(this);
        menuItem.setOnClickListener(this);
        listMenuItem.setOnClickListener(this);
        refreshStocks.setOnClickListener(this);
        optionsBack.setOnClickListener(this);
        list.setOnTouchListener(this);
        inputEANEdit.setOnKeyListener(this);
        searchEan.setOnClickListener(this);
        confirmCreateButton.setOnClickListener(this);
        matrixContainer.setOnClickListener(this);
        shortDescriptionContainer.setOnClickListener(this);
        documentShortNotes.setOnClickListener(this);
        notesContainer.setOnLongClickListener(this);

        cameraScanner.setOnClickListener(this);

        // The toolbar becomes the action bar; its mode, list, refresh and back buttons were wired
        // by hand just above.
        setSupportActionBar(toolbar);

        documentUserNotes.setText(userNotes);

        // The list uses a vertical layout with a divider whose size comes from the divider_value
        // preference. isPortrait is false until the first configuration change sets it, so the
        // first build always passes false.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);
        VerticalDividerItemDecoration dividerItemDecoration = new VerticalDividerItemDecoration(preferences.getInt("divider_value",0), isPortrait);
        list.addItemDecoration(dividerItemDecoration);

        // Shows the icon for the current itemMode both on the scan-mode button and in the third
        // matrix image, so the two always agree after a rebuild.
        switch (itemMode) {
            case 0:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_splus));
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                break;
            case 1:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sminus));
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                break;
            case 2:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sdodaj));
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                break;
        }

        // The camera scan button appears only when the camera_scan preference is on; scanning by
        // field or by key input works either way.
        if (preferences.getBoolean("camera_scan", false)) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }

        // The collapsed notes line shows the warnings label, followed by a space and the user's
        // notes when there are any. Example: notes "shelf B" give the label followed by " shelf
        // B".
        if (userNotes.length() == 0 || userNotes.isEmpty()) {
            String shortNote = getString(R.string.warnings);
            documentShortNotes.setText(shortNote);
        } else {
            String shortNote = getString(R.string.warnings);
            shortNote += " " + userNotes;
            documentShortNotes.setText(shortNote);
        }

        // Focus on the EAN field lets typed input go to it. dispatchKeyEvent only collects
        // characters into tmpBarcode while this field is not focused.
        if (!inputEANEdit.hasFocus())
            inputEANEdit.requestFocus();

        // A new adapter over the current rows, with this activity receiving its row events. This
        // is also how the list survives a rotation.
        InwDocAdapter mDocAdapter = new InwDocAdapter(context, rowListData);
        mDocAdapter.setRecyclerViewEvents(this);
        list.setAdapter(mDocAdapter);
        mDocAdapter.notifyDataSetChanged();
    }


    /**
     * Routes clicks by view id. Most actions first collapse the notes panel so the list and input
     * are fully visible.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.matrix_container) {
            showNotes(false);
        }
        if (v.getId() == R.id.scan_mode_button) {
            setContextualMenu(menuItem);
        }
        if (v.getId() == R.id.list_product_mode_button) {
            setContextualMenu(listMenuItem);
        }
        if (v.getId() == R.id.searchEanButton) {
            showNotes(false);
            // A non-empty field is looked up. The lookup completes asynchronously, so the scroll
            // to the found row is done by quantityUpdater once the answer is processed.
            if (!inputEANEdit.getText().toString().equals("")) {
                emptyEan = true;
                researchBarcode(inputEANEdit.getText().toString());
                if (finedPosition != 0) {
                    list.smoothScrollToPosition(finedPosition);
                }
            } else {
                Toast.makeText(context, R.string.enter_barcode, Toast.LENGTH_SHORT).show();
            }
        }
        // Sending needs a network connection and at least one counted row; otherwise an alert says
        // which one is missing, and no request is made.
        if (v.getId() == R.id.confirmCreateDoc) {
            showNotes(false);
            if (cd.isConnectingToInternet()) {
                if (listArray.size() != 0) {
                    alertYesNo = builder2.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.scan_accept)));
                    alertYesNo.show();
                } else {
                    alert.showAlertDialog(context, getString(R.string.no_position_found), getString(R.string.start_scan));
                }
            } else {
                alert.showAlertDialog(context, getResources().getString(R.string.toastNoConnectionHeader),
                        getResources().getString(R.string.toastNoConnectionMessage));
            }
        }
        if (v.getId() == R.id.short_description_container) {
            showNotes(true);
        }
        if (v.getId() == R.id.document_notes_short) {
            showNotes(true);
        }
        // Camera scan for the document itself. scanDocument true makes onActivityResult look the
        // result up at once, and the field is emptied so it only shows the new code.
        if (v.getId() == R.id.camera_scan) {
            cameraRunning = true;
            scanDocument = true;
            inputEANEdit.setText("");
            cameraScanner();
        }
    }

    /**
     * Plain taps on a row do nothing; rows act through long press and the adapter's location
     * callbacks.
     */
    @Override
    public void onClickListener(int position) {
    }

    /**
     * A long press on the expanded notes opens NotesDialog. The new text replaces userNotes, which
     * SendJSONData sends as the document notes, and refreshes both the full view and the one-line
     * summary.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.notes_container) {
            NotesDialog notesDialog = new NotesDialog(context, 0);
            notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                @Override
                public void updateNote(String note) {
                    userNotes = note;
                    documentUserNotes.setText(userNotes);
                    if (note.length() == 0 || note.isEmpty()) {
                        String shortNote = getString(R.string.warnings);
                        documentShortNotes.setText(shortNote);
                    } else {
                        String shortNote = getString(R.string.warnings);
                        shortNote += " " + note;
                        documentShortNotes.setText(shortNote);
                    }
                }

                @Override
                public void reject() {

                }

                @Override
                public void locationChanged(String productID, String location) {

                }
            });
            notesDialog.showDialog(userNotes);
            return true;
        }
        return false;
    }

    /**
     * Adapter long press on a row: remembers the row and opens the product menu for it. Clearing
     * isLocationMenu makes sure a location menu opened earlier is not built again.
     */
    @Override
    public boolean onLongClickListener(int position) {
        contextPosition = position;
        isLocationMenu = false;
        setContextualMenu(list);
        return true;
    }

    /**
     * Touching the screen background hides the soft keyboard and consumes the touch. Touches on
     * other views, including the list, return false and keep their normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.activity_create_documents) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Any touch on a row collapses the notes. Returning false lets the row still handle the touch
     * itself.
     */
    @Override
    public boolean onTouchListener(int position) {
        showNotes(false);
        return false;
    }

    /**
     * Enter pressed in the EAN field runs the same search as the search button and consumes the
     * key, so no newline is typed into the field.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.inputEAN) {
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            searchEan.performClick();
                            return true;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Called instead of recreating the activity for configuration changes the activity declares it
     * handles. Views are rebuilt with initView, while listArray, rowListData and userNotes stay in
     * fields, so the counted list and notes come back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        initView();
    }

    /**
     * Reads the ZXing result. For a document scan the content is looked up and left selected in
     * the field. For an add-product scan it goes into the saved dialog state, and the dialog is
     * shown again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String scanContent;
        cameraRunning = false;
        DataHandler.getHugeLogcat(TAG, requestCode+"");
        DataHandler.getHugeLogcat(TAG, resultCode+"");
        DataHandler.getHugeLogcat(TAG, data+"");
        DataHandler.getHugeLogcat(TAG, scanningResult+"");
        if (scanDocument) {
            if (scanningResult != null) {
                scanContent = scanningResult.getContents();
                // A cancelled scan has null contents. The empty string then makes researchBarcode
                // show the not-found dialog instead of starting a request.
                if (scanContent == null) {
                    DataHandler.getHugeLogcat(TAG, "scanContent null");
                    scanContent = "";
                }
                researchBarcode(scanContent);
                inputEANEdit.setText(scanContent);
                inputEANEdit.selectAll();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.camera_scan_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            // After the activity was recreated there is no dialog or saved state to restore
            if (mDialogState == null || addProductDialog == null) {
                return;
            }
            // Mode 0 of the saved dialog puts the scan in its barcode field; any other mode puts
            // it in its location field. A cancelled scan reopens the dialog unchanged.
            if (scanningResult != null) {
                scanContent = scanningResult.getContents();
                if (scanContent == null) {
                    DataHandler.getHugeLogcat(TAG, "scanContent null");
                } else {
                    if ((int) mDialogState.get("mode") == 0) {
                        mDialogState.put("ean", scanContent);
                    } else {
                        mDialogState.put("location", scanContent);
                    }
                }
            }
            addProductDialog.showDialog(source, login, password, stockID, mDialogState);
        }
    }

    /**
     * Renewing the session needs the user to choose. LoginDialog is shown for the current server
     * with the offered users, and its callback repeats the pending request.
     */
    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int responseCode) {
        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }

    /**
     * Result of the session renewal started by responseCode. On success the request marked by
     * TYPE_ASYNC_TASK is sent again with the new session; otherwise the server's title and message
     * are shown. Here a repeated lookup passes customerId as its fourth entry.
     */
    @Override
    public void serverResponse(boolean isValid, String title, String message, int status) {
        if (isValid) {
            switch (TYPE_ASYNC_TASK) {
                case 1:
                    List<String> actionParams = new ArrayList<>();
                    actionParams.add(source);
                    actionParams.add(Kolektor.getInstance().getSession());
                    actionParams.add(stockID);
                    actionParams.add(customerId);
                    JSONParse parse = new JSONParse(context, currentScanningBarcode);
                    parse.execute(actionParams);
                    break;
                case 2:

                    JSONArray array = new JSONArray();
                    for (int i = 0; i < listArray.size(); i++) {
                        array.put(listArray.get(i));
                    }
                    List<String> actionParams2 = new ArrayList<>();
                    actionParams2.add(source);
                    actionParams2.add(Kolektor.getInstance().getSession());
                    actionParams2.add(stockID);
                    actionParams2.add(docTypeID);
                    actionParams2.add(array.toString());
                    actionParams2.add(userNotes);
                    SendJSONData jsonData = new SendJSONData(context);
                    jsonData.execute(actionParams2);
                    break;
            }
        } else {
            AlertDialog alert = new AlertDialog.Builder(context).create();
            alert.setCancelable(true);
            alert.setMessage(message);
            alert.setCustomTitle(handler.setDialogTitle(context, title));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            alert.show();
        }
    }

    /**
     * A 401 from a request means the session is no longer accepted. A SessionHandler task logs in
     * again with the stored login and password, the device id and the app version. Its answer
     * comes back to this activity's SessionHandler callbacks, and any other code is ignored here.
     */
    @Override
    public void responseCode(int result, String url) {
        if (result == 401) {
            List<String> params = new ArrayList<>();
            DataHandler handler = new DataHandler();
            params.add(source);
            params.add(handler.getDeviceID(context));
            params.add(login);
            params.add(password);
            params.add(Kolektor.getAppVersion());
            SessionHandler sessionHandler = new SessionHandler(context);
            sessionHandler.execute(params);
        }
    }

    /**
     * Collects keystrokes while the EAN field lacks focus: letters and digits gather in
     * tmpBarcode, and Enter looks them up. Example: keys 5, 9, 0 then Enter call
     * researchBarcode("590") and empty the buffer. With focus the event goes through normal
     * dispatch, and the result of super is discarded because this method returns true on every
     * path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the field focused, key events take the normal route to the field and its onKey
        // listener.
        if (inputEANEdit.hasFocus()) {
            super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;

            } else {
                // Only ACTION_DOWN reaches here, so each key is taken once and not again on
                // release. Characters that are neither letters nor digits, such as a dash, are
                // dropped from the collected code.
                int unicodeChar = event.getUnicodeChar();
                try {
                    char pressedKey = (char) unicodeChar;
                    // Enter submits whatever was collected. An empty buffer leads to the not-found
                    // dialog, because researchBarcode treats an empty code as not found.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        System.out.println(event.getAction() + " " + event.getKeyCode() + " - " + (char) event.getUnicodeChar());
                        researchBarcode(tmpBarcode);
                        tmpBarcode = "";

                    } else if (Character.isDigit(pressedKey) || Character.isLetter(pressedKey)) {
                        tmpBarcode += pressedKey;

                    }
                    DataHandler.getHugeLogcat(TAG, "dispatchKeyEvent: TmpBarcde: " + tmpBarcode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Registers the view for a context menu and opens it at once, so a button tap or an adapter
     * long press shows a menu. onCreateContextMenu then chooses the items by the view's id.
     */
    private void setContextualMenu(View whereToPut) {
        registerForContextMenu(whereToPut);
        openContextMenu(whereToPut);
    }

    /**
     * Builds a shared header, then the menu by source. The scan-mode button gets the mode choices;
     * the list gets either location actions, when isLocationMenu is set, or product actions.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        LayoutInflater activityInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup header = (ViewGroup) activityInflater.inflate(R.layout.contxtual_header, null);
        TextView title = header.findViewById(R.id.context_menu_title);
        title.setText(R.string.choose_action);
        menu.setHeaderView(header);
        if (v.getId() == R.id.scan_mode_button) {
            title.setText(R.string.scan_options);
            menu.setHeaderView(header);
            this.getMenuInflater().inflate(R.menu.create_doc_context_menu, menu);

            MenuItem menuItem = menu.findItem(R.id.mode_custom);
            // The custom entry is shown only when quantity or price entry is enabled, the same
            // rule onCreate applies to the stored scan mode.
            if (preferences.getBoolean("inv_doc_quantity", false) || preferences.getBoolean("inv_doc_price", false)) {
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }

        } else if (v.getId() == R.id.listItems) {

            // The location menu needs mLocation, which onLocationRemoved sets before it raises
            // this menu.
            if (isLocationMenu) {
                title.setText(R.string.location_options);
                menu.setHeaderView(header);
                this.getMenuInflater().inflate(R.menu.location_menu, menu);

                MenuItem menuItem = menu.findItem(R.id.remove_location);
                menuItem.setTitle(String.format(getString(R.string.remove_loc), mLocation.getValue()));
            } else {
                title.setText(R.string.product_options);
                menu.setHeaderView(header);
                this.getMenuInflater().inflate(R.menu.create_doc_context_list, menu);

                MenuItem printerItemPrd = menu.findItem(R.id.print_label_product);
                MenuItem printerItemDoc = menu.findItem(R.id.print_label_document);
                MenuItem itemRemove = menu.findItem(R.id.product_remove);
                itemRemove.setVisible(false);

                // Label printing entries are shown only when Kolektor.sAllowPrintLabels is
                // non-zero.
                if (Kolektor.sAllowPrintLabels == 0) {
                    printerItemPrd.setVisible(false);
                    printerItemDoc.setVisible(false);
                } else {
                    printerItemPrd.setVisible(true);
                    printerItemDoc.setVisible(true);
                }
            }

        }
    }

    /**
     * Runs the chosen menu action on the row at contextPosition, or on mLocation for location
     * actions. Edits to counted values go into listArray and then rebuild rowListData. Location
     * changes from the server callbacks are written into rowListData rows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Choosing increase or decrease resets the step to +1 or -1. Choosing custom keeps the
            // last step until ScanModeDialog returns a new one.
            case R.id.mode_increase:
                itemMode = 0;
                modeCustomNumber = 1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_splus));
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                return true;
            case R.id.mode_decrease:
                itemMode = 1;
                modeCustomNumber = -1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sminus));
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                return true;
            case R.id.mode_custom:
                itemMode = 2;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sdodaj));
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                return true;
            // Opens product details for the row. Its modify callback writes barcode, code, name
            // and location into the row's JSON, plus the locations list when the product is
            // advanced, then rebuilds all rows so the list shows the change.
            case R.id.show_details:
                try {
                    String prodId = rowListData[contextPosition].productId;
                    ClickProductDetailsDialog clickProductDetailsDialog = new ClickProductDetailsDialog(context);
                    clickProductDetailsDialog.setOnActionClickListener(new ClickProductDetailsDialog.OnActionClickListener() {
                        @Override
                        public void modify(String ean, String symbol, String name, String location, boolean advanceLocation, List<RowItems.Location> changedLocations) {
                            try {
                                DataHandler.getHugeLogcat(TAG, "actionupdate");
                                JSONObject j = listArray.get(contextPosition);
                                j.put("barcode", ean);
                                j.put("code", symbol);
                                j.put("name", name);
                                j.put("location", location);
                                // The edited location list replaces the row's "locations" only for
                                // products with advanced locations; otherwise the single location
                                // field is enough.
                                if (advanceLocation) {
                                    j.put("locations", changedLocations);
                                }
                                listArray.set(contextPosition, j);
                                // Rebuilds rowListData in listArray order, which keeps both arrays
                                // aligned. productId, code, barcode, name, description, quantity,
                                // uom, price and url are required, and a row without one stops the
                                // rebuild with a JSONException. quantityLeft and location fall
                                // back to 0 and an empty string.
                                rowListData = new InwItem[listArray.size()];
                                for (int i = 0; i < listArray.size(); i++) {
                                    JSONObject jsonInner = listArray.get(i);
                                    String pId, code, barcode, productName, description, uom, productUrl, locationProduct;
                                    double quantityTotal, qLeft, price;
                                    pId = jsonInner.getString("productId");
                                    code = jsonInner.getString("code");
                                    barcode = jsonInner.getString("barcode");
                                    productName = jsonInner.getString("name");
                                    description = jsonInner.getString("description");
                                    quantityTotal = jsonInner.getDouble("quantity");
                                    qLeft = jsonInner.optDouble("quantityLeft", 0);
                                    uom = jsonInner.getString("uom");
                                    price = jsonInner.getDouble("price");
                                    productUrl = jsonInner.getString("url");
                                    locationProduct = jsonInner.optString("location", "");
                                    rowListData[i] = new InwItem(pId, code, barcode, productName, description, quantityTotal, qLeft, uom, price, productUrl, locationProduct);

                                }
                                InwDocAdapter mDocAdapter = new InwDocAdapter(context, rowListData);
                                mDocAdapter.setRecyclerViewEvents(StocktakingSearchActivity.this);
                                list.setAdapter(mDocAdapter);
                                list.smoothScrollToPosition(contextPosition);
                            } catch (JSONException je) {
                                je.printStackTrace();
                                Kolektor.logError(je);
                            }
                            clickProductDetailsDialog.closeDialog();
                        }
                    });
                    clickProductDetailsDialog.setAdvanced(isAdvancedLocation);
                    clickProductDetailsDialog.showDialog(new String[]{source, login, password, prodId, stockID});
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            // Passes the row's quantity, cast to int, to PrinterDialog; the cast truncates, so 2.9
            // becomes 2.
            case R.id.print_label_product:
                String prodId = rowListData[contextPosition].productId;
                PrinterDialog printerDialog = new PrinterDialog(context);
                printerDialog.setNumber((int) rowListData[contextPosition].quantity);
                printerDialog.showDialog(source, prodId);
                return true;
            // NotesDialog in mode 1 edits the row's single location, prefilled with the current
            // value. The change is sent with ChangeProductLocation for the row's product id, and
            // its callback decides what the list shows.
            case R.id.modify_location:
                String notesEval = rowListData[contextPosition].location;
                NotesDialog dialog = new NotesDialog(context, 1);
                dialog.setProductID(rowListData[contextPosition].productId);
                dialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String note) {
                        // do nothing
                    }

                    @Override
                    public void reject() {
                        // do nothing
                    }

                    @Override
                    public void locationChanged(String productID, final String location) {
                        ChangeProductLocation changeProductLocation = new ChangeProductLocation(context);
                        changeProductLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean success, String status, String message, String productId, String locationProd) {
                                if (success) {
                                    // On success the new location goes to every displayed row of
                                    // that product, since one product can be counted in several
                                    // rows, for example at different prices.
                                    for (int i = 0; i < rowListData.length; i++) {
                                        if (rowListData[i].productId.equals(productId)) {
                                            rowListData[i].location = locationProd;
                                        }
                                    }
                                    InwDocAdapter mDocAdapter = new InwDocAdapter(context, rowListData);
                                    mDocAdapter.setRecyclerViewEvents(StocktakingSearchActivity.this);
                                    list.setAdapter(mDocAdapter);
                                } else {
                                    // An empty server message falls back to the generic location
                                    // error text, so the user always sees a reason.
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean success, String status, String message, String productId, List<RowItems.Location> location) {
                                // Do nothing in this case
                            }
                        });
                        changeProductLocation.setLocation(location);
                        changeProductLocation.execute(source, Kolektor.getInstance().getSession(), rowListData[contextPosition].productId);
                    }
                });
                dialog.showDialog(notesEval);
                return true;
            // UpdateProductDialog is prefilled with quantityLeft, price, location, product id and
            // source. Its update writes the first three back into the row's JSON, so the counted
            // amount can be set directly instead of by repeated scans.
            case R.id.product_modify:
                InwItem currentItem = rowListData[contextPosition];
                UpdateProductDialog updateProductDialog = new UpdateProductDialog(context, 3);
                updateProductDialog.setOnDialogActionListener(new UpdateProductDialog.onDialogActionListener() {
                    @Override
                    public void actionUpdate(String[] data) {
                        // data holds quantityLeft, price and location in that order, the same
                        // order the dialog was given them.
                        try {
                            JSONObject j = listArray.get(contextPosition);
                            j.put("quantityLeft", Double.valueOf(data[0]));
                            j.put("price", Double.valueOf(data[1]));
                            j.put("location", data[2]);

                            listArray.set(contextPosition, j);

                            rowListData = new InwItem[listArray.size()];
                            for (int i = 0; i < listArray.size(); i++) {
                                JSONObject jsonInner = listArray.get(i);
                                String pId, code, barcode, productName, description, uom, productUrl, location;
                                double quantityTotal, qLeft, price;
                                pId = jsonInner.getString("productId");
                                code = jsonInner.getString("code");
                                barcode = jsonInner.getString("barcode");
                                productName = jsonInner.getString("name");
                                description = jsonInner.getString("description");
                                quantityTotal = jsonInner.getDouble("quantity");
                                qLeft = jsonInner.optDouble("quantityLeft", 0);
                                uom = jsonInner.getString("uom");
                                price = jsonInner.getDouble("price");
                                productUrl = jsonInner.getString("url");
                                location = jsonInner.optString("location", "");
                                rowListData[i] = new InwItem(pId, code, barcode, productName, description, quantityTotal, qLeft, uom, price, productUrl, location);

                            }
                            InwDocAdapter mDocAdapter = new InwDocAdapter(context, rowListData);
                            mDocAdapter.setRecyclerViewEvents(StocktakingSearchActivity.this);
                            list.setAdapter(mDocAdapter);
                        } catch (JSONException je) {
                            je.printStackTrace();
                            Kolektor.logError(je);
                        }
                    }
                });
                updateProductDialog.showDialog(new String[]{String.valueOf(currentItem.quantityLeft), String.valueOf(currentItem.price), currentItem.location, currentItem.productId, source});
                return true;
            // Asks before removing, and the dialog cannot be cancelled by touching outside it.
            // Removing from listArray shifts later rows down by one, and the rebuild keeps
            // rowListData aligned with it.
            case R.id.product_remove2:
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setCancelable(false);
                alert.setMessage(getString(R.string.remove_message));
                alert.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.remove)));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // contextPosition still names the long-pressed row here, because the
                            // list is only changed on this thread between the menu and the answer.
                            listArray.remove(contextPosition);
                            rowListData = new InwItem[listArray.size()];
                            for (int i = 0; i < listArray.size(); i++) {
                                JSONObject jsonInner = listArray.get(i);
                                String pId, code, barcode, productName, description, uom, productUrl, location;
                                double quantityTotal, qLeft, price;
                                DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols();
                                otherSymbol.setGroupingSeparator(' ');
                                otherSymbol.setDecimalSeparator('.');
                                final DecimalFormat decimalFormat = new DecimalFormat("###,##0.00", otherSymbol);
                                pId = jsonInner.getString("productId");
                                code = jsonInner.getString("code");
                                barcode = jsonInner.getString("barcode");
                                productName = jsonInner.getString("name");
                                description = jsonInner.getString("description");
                                quantityTotal = jsonInner.getDouble("quantity");
                                qLeft = jsonInner.optDouble("quantityLeft", 0);
                                uom = jsonInner.getString("uom");
                                price = jsonInner.getDouble("price");
                                productUrl = jsonInner.getString("url");
                                location = jsonInner.optString("location", "");
                                rowListData[i] = new InwItem(pId, code, barcode, productName, description, quantityTotal, qLeft, uom, price, productUrl, location);

                            }
                            InwDocAdapter mDocAdapter = new InwDocAdapter(StocktakingSearchActivity.this, rowListData);
                            mDocAdapter.setRecyclerViewEvents(StocktakingSearchActivity.this);
                            list.setAdapter(mDocAdapter);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Kolektor.logError(e);
                        }
                        dialog.dismiss();
                    }
                });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertParams = alert.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alert.show();
                return true;
            // Prints labels for all displayed rows at once, using PrinterDialogDoc in mode 1.
            case R.id.print_label_document:
                PrinterDialogDoc printerDialogDoc = new PrinterDialogDoc(context, 1);
                printerDialogDoc.showDialog(source, rowListData);
                return true;
            // DragDialog reorders mLocations, the location list of the row that raised the
            // location menu. The new order is sent to the server for that row's product.
            case R.id.change_order:
                DragDialog dragDialog = new DragDialog(context);
                dragDialog.setOnOrderChangeListener(new DragDialog.OnOrderChangeListener() {
                    @Override
                    public void onChange(List<RowItems.Location> locations) {
                        ChangeProductLocation changeProductLocation = new ChangeProductLocation(context);
                        changeProductLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean success, String status, String message, String productId, String locationProd) {
                                // This single-location callback only shows a toast on success: the
                                // message, or the generic location error when the message is
                                // empty.
                                if (success) {
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean success, String status, String message, String productID, List<RowItems.Location> locationList) {
                                // On success the returned list replaces the locations of every
                                // displayed row with that product id, and a new adapter shows it.
                                if (success) {
                                    for (int i = 0; i < rowListData.length; i++) {
                                        if (rowListData[i].productId.equals(productID)) {
                                            rowListData[i].locations = locationList;
                                        }
                                    }
                                    InwDocAdapter mDocAdapter = new InwDocAdapter(context, rowListData);
                                    mDocAdapter.setRecyclerViewEvents(StocktakingSearchActivity.this);
                                    list.setAdapter(mDocAdapter);
                                } else {
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                        changeProductLocation.setLocations(locations);
                        changeProductLocation.execute(source, Kolektor.getInstance().getSession(), rowListData[contextPosition].productId);
                    }

                    @Override
                    public void onNothingChange() {
                        // do nothing
                    }
                });
                dragDialog.showDialog(mLocations);
                return true;
            // Works on a copy of the row's locations, so the row itself only changes when the
            // server answers. Entries numbered like mLocation are dropped and the rest are sent.
            case R.id.remove_location:
                List<RowItems.Location> locations = new ArrayList<>(rowListData[contextPosition].locations);
                // Entries are compared by number, not by text, so two locations with the same text
                // but different numbers stay apart.
                for (int i = 0; i < locations.size(); i++) {
                    if (locations.get(i).getNumber() == mLocation.getNumber()) {
                        locations.remove(i);
                    }
                }

                ChangeProductLocation changeProductLocation = new ChangeProductLocation(context);
                changeProductLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean success, String status, String message, String productId, String locationProd) {
                        if (success) {
                            // Do nothing in this case
                        } else {
                            if (message.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onChange(boolean success, String status, String message, String productID, List<RowItems.Location> locationList) {
                        // Writes the returned list into every displayed row of that product and
                        // rebinds the list.
                        for (int i = 0; i < rowListData.length; i++) {
                            if (rowListData[i].productId.equals(productID)) {
                                rowListData[i].locations = locationList;
                            }
                        }
                        InwDocAdapter mDocAdapter = new InwDocAdapter(context, rowListData);
                        mDocAdapter.setRecyclerViewEvents(StocktakingSearchActivity.this);
                        list.setAdapter(mDocAdapter);
                    }
                });

                changeProductLocation.setLocations(locations);
                changeProductLocation.execute(source, Kolektor.getInstance().getSession(), rowListData[contextPosition].productId);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The adapter asks to add a location to the row at position. NotesDialog collects the text,
     * and the location is numbered one above the last entry, or 0 for an empty list. The whole
     * list is then sent for the product.
     */
    @Override
    public void onLocationAdded(final int position) {
        NotesDialog notesDialog = new NotesDialog(context, 1);
        String id = rowListData[position].productId;
        notesDialog.setProductID(id);
        notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
            @Override
            public void updateNote(String note) {
                // do nothing
            }

            @Override
            public void locationChanged(String productID, final String location) {
                final List<RowItems.Location> locations = rowListData[position].locations;
                // Example: existing numbers 0, 1, 4 give the new entry number 5; only the last
                // entry is read, not the largest.
                int notesID = 0;
                if (locations.size() > 0) {
                    notesID = locations.get(locations.size() - 1).getNumber() + 1;
                }
                // The list is the row's own object, so the new entry is already in the row when it
                // is added here, before the server answers.
                locations.add(new RowItems.Location(notesID, location));

                ChangeProductLocation changeProductLocation = new ChangeProductLocation(context);
                changeProductLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean success, String status, String message, String productId, String locationProd) {
                        if (success) {
                            // Do nothing in this case
                        } else {
                            if (message.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onChange(boolean success, String status, String message, String productID, List<RowItems.Location> location) {
                        // On success every row of that product gets the same list object, and a
                        // new adapter shows it.
                        if (success) {
                            for (int i = 0; i < rowListData.length; i++) {
                                if (rowListData[i].productId.equals(productID)) {
                                    rowListData[i].locations = locations;
                                }
                            }
                            InwDocAdapter mDocAdapter = new InwDocAdapter(context, rowListData);
                            mDocAdapter.setRecyclerViewEvents(StocktakingSearchActivity.this);
                            list.setAdapter(mDocAdapter);
                        } else {
                            if (message.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                changeProductLocation.setLocations(locations);
                changeProductLocation.execute(source, Kolektor.getInstance().getSession(), rowListData[position].productId);
            }

            @Override
            public void reject() {

            }

        });
        notesDialog.showDialog("");
    }

    /**
     * The adapter asks to act on one location of a row. The row, the location and its list are
     * stored, then the location menu opens through the same context-menu path as product actions.
     */
    @Override
    public void onLocationRemoved(int position, RowItems.Location location, List<RowItems.Location> locations) {
        contextPosition = position;
        mLocation = location;
        mLocations = locations;
        isLocationMenu = true;
        setContextualMenu(list);
    }


    /**
     * Product lookup by barcode. The parameters are source, session, warehouse id and customer id.
     * The caller reads the result in its own onPostExecute, after this one hides the progress bar
     * and reports a null response.
     */
    private class JSONParse extends AsyncTask<List<String>, String, JSONObject> {
        /**
         * Sent as "ean" in the request; the subclass in researchBarcode also captures the code for
         * comparing with the answer.
         */
        private String barcode = "";
        private Context context;

        private JSONParse(Context context, String barcode) {
            this.context = context;
            this.barcode = barcode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the main thread. It sends the product-details request for source: the session
         * goes under "Bearer" in params, and the JSON with ean, warehouseId, customerId, mode and
         * withImage goes under "params" in dataParams. It returns whatever HttpHandler parses,
         * which may be null.
         */
        @Override
        protected JSONObject doInBackground(List<String>... args) {
            DataHandler.getHugeLogcat(TAG, args[0].get(0) + " // " + args[0].get(2) + " // " + args[0].get(3));
            String sourceDev = args[0].get(0) + DataHandler.getProductDetails();
            Map<String, String> params = new HashMap<>();
            Map<String, String> dataParams = new HashMap<>();
            // args[0] holds source, session, warehouse id and customer id at indexes 0 to 3.
            params.put("Bearer", args[0].get(1));
            JSONObject json = new JSONObject();
            try {
                json.put("ean", barcode); //barcode
                json.put("warehouseId", args[0].get(2)); //stockId
                json.put("customerId", args[0].get(3));
                json.put("mode", "inv");
                json.put("withImage", 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The whole request body travels as one JSON string under the single "params" key.
            dataParams.put("params", json.toString());
            HttpHandler jParser = new HttpHandler(context, sourceDev, params, dataParams);

            return jParser.getJSONFromUrl();
        }

        /**
         * json.length() throws NullPointerException for a null answer, which is how the data-error
         * toast appears. The progress bar is hidden either way.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat(TAG, "onPostExecute: json: " + json.length());
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.data_error,
                        Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * Counts the chosen product in item when the scan did not equal its main barcode, either after
     * the multiple-results dialog or when the single result's barcode differs from the scanned
     * text. Rows are matched by the product's own barcode, or by "id:" plus the product id when it
     * has none, so a product found through another code still lands on its row. It returns true on
     * both the normal and the exception path.
     */
    private boolean researchForEmptyBarcode() {
        boolean isFindedBarcode = true;
        barcodeForSearchingPosition = "";
        finedPosition = 0;
        isInList = false;
        // Mutates item directly, so the "id:" barcode is stored in the row that quantityUpdater
        // may append.
        try {
            String barcode = item.getString("barcode");
            double price = item.getDouble("price");
            // products without a barcode are matched by "id:" + product id
            if (barcode.equals("")) {
                isFindedBarcode = false;
                barcode = "id:" + item.getString("productId");
                item.put("barcode", barcode);
            }
            // Example: productId 42 with an empty barcode becomes "id:42" on item. A counted row
            // with productId 42 then matches, because rows are compared as "id:" plus their
            // productId, and quantityUpdater scrolls to the row whose barcode is "id:42".
            barcodeForSearchingPosition = barcode;
            // Mode 0 never searches the list. In custom mode the dialog opens with a quantity of 1
            // and the product's price, location, id and the source; otherwise quantityUpdater
            // appends the product.
            if (addProductMode == 0) {
                quantity = item.getDouble("quantity");
                quantityLeft = item.optDouble("quantityLeft", 0);
                modeCustomPrice = item.getDouble("price");
                itemLocation = item.optString("location", "");
                itemProductID = item.getString("productId");
                if (itemMode == 2) {
                    String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                    scanModeDialog.setAdvanced(isAdvancedLocation);
                    scanModeDialog.showDialog(array);

                } else {
                    quantityUpdater();
                }
            } else if (addProductMode == 1) {
                // Counts rows with the same barcode, or the same id form. One match updates that
                // row, several show the warning, and none adds the product as a new row.
                if (listArray.size() > 0) {
                    for (int i = 0; i < listArray.size(); i++) {
                        JSONObject jsonInner = listArray.get(i);
                        String lBarcode;
                        if (isFindedBarcode) {
                            lBarcode = jsonInner.getString("barcode");
                        } else {
                            lBarcode = "id:" + jsonInner.getString("productId");
                        }
                        if (barcode.equals(lBarcode)) {
                            numberInList++;
                            isInList = true;
                            listPosition = i;
                        }
                    }
                }
                // Several rows share the code, so nothing changes; isInList stays set until the
                // warning's OK or the next lookup.
                if (isInList && numberInList > 1) {
                    alertYesNo = builder4.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                    alertYesNo.show();
                    ringtoneNotification();
                } else if (isInList && numberInList == 1) {
                    // One match: the row's own counts, price, location and id prefill the custom
                    // dialog or go straight to quantityUpdater.
                    JSONObject o = listArray.get(listPosition);
                    quantity = o.getDouble("quantity");
                    quantityLeft = o.optDouble("quantityLeft", 0);
                    modeCustomPrice = o.getDouble("price");
                    itemLocation = o.optString("location", "");
                    itemProductID = o.getString("productId");
                    if (itemMode == 2) {
                        String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                        scanModeDialog.setAdvanced(isAdvancedLocation);
                        scanModeDialog.showDialog(array);
                    } else {
                        quantityUpdater();
                    }
                } else {
                    quantity = item.getDouble("quantity");
                    quantityLeft = item.optDouble("quantityLeft", 0);
                    modeCustomPrice = item.getDouble("price");
                    itemLocation = item.optString("location", "");
                    itemProductID = item.getString("productId");
                    if (itemMode == 2) {
                        String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                        scanModeDialog.setAdvanced(isAdvancedLocation);
                        scanModeDialog.showDialog(array);
                    } else {
                        quantityUpdater();
                    }
                }
            } else if (addProductMode == 2) {
                // Without custom mode the price comes from the product, so rows must match both
                // barcode and price, with prices compared as equal doubles.
                if (itemMode != 2) {
                    if (listArray.size() > 0) {
                        for (int i = 0; i < listArray.size(); i++) {
                            JSONObject jsonInner = listArray.get(i);
                            String lBarcode;
                            double lPrice = jsonInner.getDouble("price");
                            if (isFindedBarcode) {
                                lBarcode = jsonInner.getString("barcode");
                            } else {
                                lBarcode = "id:" + jsonInner.getString("productId");
                            }
                            DataHandler.getHugeLogcat(TAG, "researchBarcode", "barcode = " + barcode + "/" + barcode + ", price = " + price + "/" + lPrice);
                            // Example: a product at 4.5 matches a row at 4.5 with the same
                            // barcode, but not one at 5.0, which stays a separate row of the same
                            // product.
                            if (barcode.equals(lBarcode) && price == lPrice) {
                                DataHandler.getHugeLogcat(TAG, "researchBarcode (2)", "barcode = " + barcode + "/" + barcode + ", price = " + price + "/" + lPrice);
                                numberInList++;
                                isInList = true;
                                listPosition = i;
                            }
                        }
                    }
                    if (isInList && numberInList > 1) {
                        alertYesNo = builder4.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                        alertYesNo.show();
                        ringtoneNotification();
                    } else if (isInList && numberInList <= 1) {
                        JSONObject o = listArray.get(listPosition);
                        quantity = o.getDouble("quantity");
                        quantityLeft = o.optDouble("quantityLeft");
                        modeCustomPrice = o.getDouble("price");
                        itemProductID = o.getString("productId");
                        itemLocation = o.optString("location", "");
                        quantityUpdater();
                    } else {
                        quantity = item.getDouble("quantity");
                        quantityLeft = item.optDouble("quantityLeft", 0);
                        modeCustomPrice = item.getDouble("price");
                        itemLocation = item.optString("location", "");
                        itemProductID = item.getString("productId");
                        quantityUpdater();
                    }
                } else {
                    // In custom mode the price is not known yet. Every row with the barcode goes
                    // into positionList, and the dialog's actionFilter later picks among them by
                    // the entered price.
                    DataHandler.getHugeLogcat(TAG, "8 item mode == 2");
                    if (listArray.size() > 0) {
                        DataHandler.getHugeLogcat(TAG, "9");
                        for (int i = 0; i < listArray.size(); i++) {
                            DataHandler.getHugeLogcat(TAG, "10 for item " + i + " / " + listArray.size());
                            JSONObject jsonInner = listArray.get(i);
                            String lBarcode;
                            if (isFindedBarcode) {
                                lBarcode = jsonInner.getString("barcode");
                            } else {
                                lBarcode = "id:" + jsonInner.getString("productId");
                            }
                            quantity = jsonInner.getDouble("quantity");
                            quantityLeft = jsonInner.optDouble("quantityLeft");
                            modeCustomPrice = jsonInner.getDouble("price");
                            itemLocation = jsonInner.optString("location", "");
                            itemProductID = jsonInner.getString("productId");
                            if (barcode.equals(lBarcode)) {
                                DataHandler.getHugeLogcat(TAG, "11 barcode equals");
                                // positionList collects indexes only; quantityUpdater clears it
                                // after the update, and the dialog's callback reads it before
                                // then.
                                positionList.add(i);
                            }
                        }
                        // The dialog is prefilled with a quantity of 1 and the price, location and
                        // id read in the loop above.
                        String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                        scanModeDialog.setAdvanced(isAdvancedLocation);
                        scanModeDialog.showDialog(array);
                    } else {
                        DataHandler.getHugeLogcat(TAG, "12 dont search, just add");
                        quantity = item.getDouble("quantity");
                        quantityLeft = item.optDouble("quantityLeft", 0);
                        modeCustomPrice = item.getDouble("price");
                        itemLocation = item.optString("location", "");
                        itemProductID = item.getString("productId");
                        String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                        scanModeDialog.setAdvanced(isAdvancedLocation);
                        scanModeDialog.showDialog(array);
                    }
                }
            }

            // The match count is reset here, after the branch has already used it, so the next
            // lookup starts from zero.
            numberInList = 0;
            return true;
        } catch (Exception e) {
            // Any missing key is only logged; the exception path also returns true, so the caller
            // does not treat the scan as not found.
            e.printStackTrace();
            Kolektor.logError(e);
            isFindedBarcode = true;
        }
        return isFindedBarcode;
    }

    /**
     * Entry point for every scan. It stores the code, resets match state, marks the lookup as the
     * request to repeat after a login, and starts a JSONParse subclass. Its onPostExecute then
     * decides, by the number of results and the add mode, whether to update a row, append the
     * product, ask for custom values, or warn.
     */
    private void researchBarcode(String scannerBarcode) {
        // Stored before the request so that a login retry repeats the same code.
        currentScanningBarcode = scannerBarcode;

        barcodeForSearchingPosition = "";
        finedPosition = 0;
        isInList = false;
        // An empty code is never sent to the server and goes straight to the not-found dialog.
        if (!scannerBarcode.equals("")) {
            StocktakingSearchActivity.TYPE_ASYNC_TASK = 1;
            List<String> actionParams = new ArrayList<>();
            actionParams.add(source);
            actionParams.add(Kolektor.getInstance().getSession());
            actionParams.add(stockID);
            // customerId is never changed from its empty starting value anywhere in this class, so
            // the lookup always sends it empty.
            actionParams.add(customerId);


            // The anonymous subclass runs super.onPostExecute first, which hides the progress bar,
            // and then handles the answer with scannerBarcode captured from this call.
            new JSONParse(context, scannerBarcode) {
                @Override
                protected void onPostExecute(JSONObject j) {
                    super.onPostExecute(j);
                    boolean isFindedBarcode = false;
            try {
                // Everything below runs on the main thread once the request has returned, so it
                // works with the response in hand. A null response makes toString throw, which
                // ends in the catch and is only logged.
                DataHandler.getHugeLogcat(TAG, "researchBarcode: json = ", j.toString());
                // itemsArray holds the lookup result, not the counted list.
                itemsArray = j.getJSONArray("data");
                // Several products share the code, so the user picks one. The picked product
                // always goes through researchForEmptyBarcode, because its main barcode need not
                // be the scanned text.
                if (itemsArray.length() > 1) {
                    List<JSONObject> details = new ArrayList<>();
                    for (int i = 0; i < itemsArray.length(); i++) {
                        details.add(itemsArray.getJSONObject(i));
                    }
                    DialogMultipleDetected dialogMultipleDetected = new DialogMultipleDetected(context);
                    dialogMultipleDetected.setOnDialogActionListener(new DialogMultipleDetected.onDialogActionListener() {
                        @Override
                        public void actionCancel() {
                            // do nothing
                        }

                        @Override
                        public void actionChoose(JSONObject data) {
                            // The chosen product replaces item, and its "locations" array decides
                            // advanced mode before it is counted.
                            item = data;
                            isAdvancedLocation = false;
                            if (item.optJSONArray("locations") != null) {
                                isAdvancedLocation = true;
                            }
                            researchForEmptyBarcode();
                        }
                    });
                    dialogMultipleDetected.showDialog(details);
                } else if (itemsArray.length() == 1) {
                    // A single result whose barcode equals the scanned text is handled here;
                    // otherwise researchForEmptyBarcode handles it. The loop runs once, and
                    // finedPosition set from i is replaced by quantityUpdater's own search.
                    for (int i = 0; i < itemsArray.length(); i++) {
                        if (!isFindedBarcode) {
                            item = itemsArray.getJSONObject(i);
                            isAdvancedLocation = false;
                            if (item.optJSONArray("locations") != null) {
                                isAdvancedLocation = true;
                            }
                            DataHandler.getHugeLogcat(TAG, "json item on start = ", item.toString());
                            String barcode = item.getString("barcode");
                            double price = item.getDouble("price");
                            // An exact match of the main barcode; the match result set here tells
                            // the code below whether the scan was found.
                            if (!scannerBarcode.equals("") && scannerBarcode.equals(barcode)) {
                                isFindedBarcode = true;
                                barcodeForSearchingPosition = barcode;
                                finedPosition = i;
                                if (addProductMode == 0) {
                                    quantity = item.getDouble("quantity");
                                    quantityLeft = item.optDouble("quantityLeft", 0);
                                    if (itemMode == 2) {
                                        // In this path the custom dialog gets only the quantity
                                        // and price, with empty location, product id and source.
                                        String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), "", "", ""};
                                        scanModeDialog.setAdvanced(isAdvancedLocation);
                                        scanModeDialog.showDialog(array);
                                    } else {
                                        quantityUpdater();
                                    }
                                } else if (addProductMode == 1) {
                                    // Counts the rows with the same barcode. More than one match
                                    // is ambiguous, so nothing changes and the user is warned.
                                    // numberInList is reset after the lookup, but isInList stays
                                    // set until the warning's OK or the next lookup.
                                    if (listArray.size() > 0) {
                                        for (int k = 0; k < listArray.size(); k++) {
                                            JSONObject jsonInner = listArray.get(k);
                                            String lBarcode = jsonInner.getString("barcode");
                                            if (barcode.equals(lBarcode)) {
                                                numberInList++;
                                                isInList = true;
                                                listPosition = k;
                                            }
                                        }
                                    }
                                    if (isInList && numberInList > 1) {
                                        alertYesNo = builder4.create();
                                        alertParams = alertYesNo.getWindow().getAttributes();
                                        alertParams.gravity = Gravity.BOTTOM;
                                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                        alertYesNo.show();
                                        ringtoneNotification();
                                    } else if (isInList && numberInList == 1) {
                                        JSONObject o = listArray.get(listPosition);
                                        quantity = o.getDouble("quantity");
                                        quantityLeft = o.optDouble("quantityLeft", 0);
                                        itemLocation = o.optString("location", "");
                                        itemProductID = o.getString("productId");
                                        if (itemMode == 2) {
                                            String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                            scanModeDialog.showDialog(array);
                                        } else {
                                            quantityUpdater();
                                        }
                                    } else {
                                        quantity = item.getDouble("quantity");
                                        quantityLeft = item.optDouble("quantityLeft", 0);
                                        itemLocation = item.optString("location", "");
                                        itemProductID = item.getString("productId");
                                        if (itemMode == 2) {
                                            String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                            scanModeDialog.showDialog(array);
                                        } else {
                                            quantityUpdater();
                                        }
                                    }
                                } else if (addProductMode == 2) {
                                    // As in researchForEmptyBarcode, without custom mode a row
                                    // must match barcode and price, and more than one such row
                                    // stops the update.
                                    if (itemMode != 2) {
                                        if (listArray.size() > 0) {
                                            for (int k = 0; k < listArray.size(); k++) {
                                                JSONObject jsonInner = listArray.get(k);
                                                String lBarcode = jsonInner.getString("barcode");
                                                double lPrice = jsonInner.getDouble("price");
                                                DataHandler.getHugeLogcat(TAG, "researchBarcode", "barcode = " + barcode + "/" + barcode + ", price = " + price + "/" + lPrice);
                                                if (barcode.equals(lBarcode) && price == lPrice) {
                                                    DataHandler.getHugeLogcat(TAG, "researchBarcode (2)", "barcode = " + barcode + "/" + barcode + ", price = " + price + "/" + lPrice);
                                                    numberInList++;
                                                    isInList = true;
                                                    listPosition = k;
                                                }
                                            }
                                        }
                                        if (isInList && numberInList > 1) {
                                            alertYesNo = builder4.create();
                                            alertParams = alertYesNo.getWindow().getAttributes();
                                            alertParams.gravity = Gravity.BOTTOM;
                                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                            alertYesNo.show();
                                            ringtoneNotification();
                                        } else if (isInList && numberInList <= 1) {
                                            JSONObject o = listArray.get(listPosition);
                                            quantity = o.getDouble("quantity");
                                            quantityLeft = o.optDouble("quantityLeft");
                                            quantityUpdater();
                                        } else {
                                            quantity = item.getDouble("quantity");
                                            quantityLeft = item.optDouble("quantityLeft", 0);
                                            quantityUpdater();
                                        }
                                    } else {
                                        // In custom mode with price matching, the rows with this
                                        // barcode are collected for the dialog, which picks by the
                                        // entered price; with no counted rows the product will be
                                        // appended.
                                        DataHandler.getHugeLogcat(TAG, "8 item mode == 2");
                                        if (listArray.size() > 0) {
                                            DataHandler.getHugeLogcat(TAG, "9");
                                            for (int k = 0; k < listArray.size(); k++) {
                                                DataHandler.getHugeLogcat(TAG, "10 for item " + k + " / " + listArray.size());
                                                JSONObject jsonInner = listArray.get(k);
                                                String lBarcode = jsonInner.getString("barcode");
                                                if (barcode.equals(lBarcode)) {
                                                    DataHandler.getHugeLogcat(TAG, "11 barcode equals");
                                                    positionList.add(k);
                                                }
                                            }
                                            String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), "", "", ""};
                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                            scanModeDialog.showDialog(array);
                                        } else {
                                            DataHandler.getHugeLogcat(TAG, "12 dont search, just add");
                                            quantity = item.getDouble("quantity");
                                            quantityLeft = item.optDouble("quantityLeft", 0);
                                            String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), "", "", ""};
                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                            scanModeDialog.showDialog(array);
                                        }
                                    }
                                }
                            } else {
                                // Handles products without a barcode and scans of codes other than
                                // the main barcode; its result decides whether the not-found
                                // dialog appears.
                                isFindedBarcode = researchForEmptyBarcode();
                            }
                            if (!isFindedBarcode) {
                                if (item.optJSONArray("additionalBarcodes").length() > 0) {
                                    DataHandler.getHugeLogcat(TAG, "13 code not found");
                                    JSONArray additionalBarcodesArray = item.getJSONArray("additionalBarcodes");
                                    for (int k = 0; k < additionalBarcodesArray.length(); k++) {
                                        if (!isFindedBarcode) {
                                            JSONObject itemAdiditionalBarcodes = additionalBarcodesArray.getJSONObject(k);
                                            String additBarcode = itemAdiditionalBarcodes.getString("barcode");

                                            if (scannerBarcode.equals(additBarcode)) {
                                                isFindedBarcode = true;
                                                barcodeForSearchingPosition = barcode;
                                                finedPosition = i;
                                                if (addProductMode == 0) {
                                                    quantity = item.getDouble("quantity");
                                                    quantityLeft = item.optDouble("quantityLeft", 0);
                                                    if (itemMode == 2) {
                                                        String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), "", "", ""};
                                                        scanModeDialog.setAdvanced(isAdvancedLocation);
                                                        scanModeDialog.showDialog(array);
                                                    } else {
                                                        quantityUpdater();
                                                    }
                                                } else if (addProductMode == 1) {
                                                    if (listArray.size() > 0) {
                                                        for (int l = 0; l < listArray.size(); l++) {
                                                            JSONObject jsonInner = listArray.get(l);
                                                            String lBarcode = jsonInner.getString("barcode");
                                                            if (barcode.equals(lBarcode)) {
                                                                numberInList++;
                                                                isInList = true;
                                                                listPosition = l;
                                                            }
                                                        }
                                                    }
                                                    if (isInList && numberInList > 1) {
                                                        alertYesNo = builder4.create();
                                                        alertParams = alertYesNo.getWindow().getAttributes();
                                                        alertParams.gravity = Gravity.BOTTOM;
                                                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                                        alertYesNo.show();
                                                        ringtoneNotification();
                                                    } else if (isInList && numberInList == 1) {
                                                        JSONObject o = listArray.get(listPosition);
                                                        quantity = o.getDouble("quantity");
                                                        quantityLeft = o.optDouble("quantityLeft", 0);
                                                        itemLocation = o.optString("location", "");
                                                        itemProductID = o.getString("productId");
                                                        if (itemMode == 2) {
                                                            String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                                            scanModeDialog.showDialog(array);
                                                        } else {
                                                            quantityUpdater();
                                                        }
                                                    } else {
                                                        quantity = item.getDouble("quantity");
                                                        quantityLeft = item.optDouble("quantityLeft", 0);
                                                        itemLocation = item.optString("location", "");
                                                        itemProductID = item.getString("productId");
                                                        if (itemMode == 2) {
                                                            String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                                            scanModeDialog.showDialog(array);
                                                        } else {
                                                            quantityUpdater();
                                                        }
                                                    }
                                                } else if (addProductMode == 2) {
                                                    if (itemMode != 2) {
                                                        if (listArray.size() > 0) {
                                                            for (int l = 0; l < listArray.size(); l++) {
                                                                JSONObject jsonInner = listArray.get(l);
                                                                String lBarcode = jsonInner.getString("barcode");
                                                                double lPrice = jsonInner.getDouble("price");
                                                                if (barcode.equals(lBarcode) && price == lPrice) {
                                                                    numberInList++;
                                                                    isInList = true;
                                                                    listPosition = l;
                                                                }
                                                            }
                                                        }
                                                        if (isInList && numberInList > 1) {
                                                            alertYesNo = builder4.create();
                                                            alertParams = alertYesNo.getWindow().getAttributes();
                                                            alertParams.gravity = Gravity.BOTTOM;
                                                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                                            alertYesNo.show();
                                                            ringtoneNotification();
                                                        } else if (isInList && numberInList == 1) {
                                                            JSONObject o = listArray.get(listPosition);
                                                            quantity = o.getDouble("quantity");
                                                            quantityLeft = o.optDouble("quantityLeft", 0);
                                                            if (itemMode == 2) {
                                                                String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), "", "", ""};
                                                                scanModeDialog.setAdvanced(isAdvancedLocation);
                                                                scanModeDialog.showDialog(array);
                                                            } else {
                                                                quantityUpdater();
                                                            }
                                                        } else {
                                                            quantity = item.getDouble("quantity");
                                                            quantityLeft = item.optDouble("quantityLeft", 0);
                                                            if (itemMode == 2) {
                                                                String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), "", "", ""};
                                                                scanModeDialog.setAdvanced(isAdvancedLocation);
                                                                scanModeDialog.showDialog(array);
                                                            } else {
                                                                quantityUpdater();
                                                            }
                                                        }
                                                    } else {
                                                        if (listArray.size() > 0) {
                                                            for (int l = 0; l < listArray.size(); l++) {
                                                                JSONObject jsonInner = listArray.get(l);
                                                                String lBarcode = jsonInner.getString("barcode");
                                                                if (barcode.equals(lBarcode)) {
                                                                    positionList.add(l);
                                                                }
                                                            }
                                                            String[] array = {String.valueOf(1), String.valueOf(modeCustomPrice), "", "", ""};
                                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                                            scanModeDialog.showDialog(array);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Still unmatched after all checks, so the user hears or feels the not-found
                    // signal and sees the dialog.
                    if (!isFindedBarcode) {
                        alertYesNo = builder.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
                        alertYesNo.show();
                        ringtoneNotification();
                    }
                } else {
                    // An empty "data" array means the server knows no product with this code.
                    alertYesNo = builder.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
                    alertYesNo.show();
                    ringtoneNotification();
                }
                DataHandler.getHugeLogcat(TAG, "researchBarcode: NiL = " + numberInList);
                // Reset after logging, so a warning raised above does not carry its count into the
                // next lookup.
                numberInList = 0;

            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
            }
                }
            }.execute(actionParams);
        } else {
            // Same not-found dialog and signal as for an unknown code.
            alertYesNo = builder.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
            alertYesNo.show();
            ringtoneNotification();
        }
    }

    /**
     * Applies modeCustomNumber to quantityLeft and stores the result, then rebuilds the visible
     * list from listArray, scrolls to the scanned row and clears per-scan state. The caller must
     * have set quantityLeft, isInList, listPosition, itemLocation and barcodeForSearchingPosition
     * beforehand.
     */
    public void quantityUpdater() {
        DataHandler.getHugeLogcat(TAG, "quantityUpdater: use custom = " + useCustomPrice);
        try {
            // Mode 0 appends the product object as a new row whenever the result is positive;
            // there is no lower clamp in this branch.
            if (addProductMode == 0) {
                quantityLeft = quantityLeft + modeCustomNumber;
                item.put("quantityLeft", quantityLeft);
                item.put("location", itemLocation);
                if (useCustomPrice) {
                    if (itemMode == 2) {
                        item.put("price", modeCustomPrice);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomNumber);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomPrice);
                    }
                }
                // Example: with item at 0 and a step of 1, the result is 1 and the product is
                // appended as a new row.
                if (quantityLeft > 0) {
                    listArray.add(item);
                }
            } else {
                // The result is clamped at 0. Example: a row at 2 scanned in decrease mode goes to
                // 1; from 0 it would become -1 and is clamped to 0.
                quantityLeft = quantityLeft + modeCustomNumber;
                if (quantityLeft < 0) {
                    quantityLeft = 0;
                }
                DataHandler.getHugeLogcat(TAG, "quantity left = " + quantityLeft);
                // A matched row is updated in its own JSON object with the new count and location.
                if (isInList) {
                    JSONObject o = listArray.get(listPosition);
                    o.put("quantityLeft", quantityLeft);
                    o.put("location", itemLocation);
                    if (useCustomPrice) {
                        if (itemMode == 2) {
                            o.put("price", modeCustomPrice);
                            DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)=" + modeCustomNumber);
                            DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)=" + modeCustomPrice);
                        }
                    }
                    // The matched row is always taken out and, if its count is still above zero,
                    // put back at the end. The latest scan therefore becomes the last row, a row
                    // brought to 0 disappears, and listPosition no longer points at it.
                    listArray.remove(listPosition);
                    if (quantityLeft > 0) {
                        listArray.add(o);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[inlist] = " + isInList);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[itemmode] = " + itemMode);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[arraySize] = " + listArray.size());
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[item] = " + o.toString());

                    }
                } else {
                    // An unmatched product is written as item and added only when its count is
                    // positive, so a decrease scan of an uncounted product adds nothing.
                    item.put("quantityLeft", quantityLeft);
                    item.put("location", itemLocation);
                    if (useCustomPrice) {
                        if (itemMode == 2) {
                            item.put("price", modeCustomPrice);
                            DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomNumber);
                            DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomPrice);
                        }
                    }
                    if (quantityLeft > 0) {
                        listArray.add(item);
                    }
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[inlist] = " + isInList);
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[itemmode] = " + itemMode);
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[arraySize] = " + listArray.size());
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[item] = " + item.toString());
                }
            }

            // Rebuilds rowListData from listArray in order, so positions from the adapter stay
            // valid for both arrays.
            rowListData = new InwItem[listArray.size()];
            for (int i = 0; i < listArray.size(); i++) {
                JSONObject jsonInner = listArray.get(i);
                String pId, code, barcode, productName, description, uom, productUrl, location;
                double quantityTotal, qLeft, price;
                DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols();
                otherSymbol.setGroupingSeparator(' ');
                otherSymbol.setDecimalSeparator('.');
                final DecimalFormat decimalFormat = new DecimalFormat("###,##0.00", otherSymbol);
                pId = jsonInner.getString("productId");
                code = jsonInner.getString("code");
                barcode = jsonInner.getString("barcode");
                productName = jsonInner.getString("name");
                description = jsonInner.getString("description");
                quantityTotal = jsonInner.getDouble("quantity");
                qLeft = jsonInner.optDouble("quantityLeft", 0);
                uom = jsonInner.getString("uom");
                price = jsonInner.getDouble("price");
                productUrl = jsonInner.getString("url");
                location = jsonInner.optString("location", "");
                if (itemProductID.equals(pId)) {
                    if (locationChanged) {
                        listArray.get(i).put("location", itemLocation);
                        location = itemLocation;
                    }
                }
                rowListData[i] = new InwItem(pId, code, barcode, productName, description, quantityTotal, qLeft, uom, price, productUrl, location);

            }

            // Scrolls to the first row with the scanned barcode. If no row has it, for example
            // after the last count was removed, finedPosition keeps its earlier value.
            for (int i = 0; i < rowListData.length; i++) {
                if (rowListData[i].barcode.equals(barcodeForSearchingPosition)) {
                    finedPosition = i;
                    break;
                }
            }

            // A new adapter is set instead of notifying the old one, because rowListData is a new
            // array each time.
            InwDocAdapter mDocAdapter = new InwDocAdapter(this, rowListData);
            mDocAdapter.setRecyclerViewEvents(this);
            list.setAdapter(mDocAdapter);
            // After an update the field is emptied and the match state and collected positions are
            // cleared, so the next scan starts fresh.
            inputEANEdit.setText("");
            isInList = false;
            positionList.clear();
            if (locationChanged) locationChanged = false;
            list.smoothScrollToPosition(finedPosition);
            itemLocation = "";
        } catch (JSONException e) {
            // A missing required key stops the update part way through, possibly after listArray
            // has changed, but the match state is still cleared so the next scan starts clean.
            isInList = false;
            positionList.clear();
            e.printStackTrace();
            Kolektor.logError(e);
        }
    }

    /**
     * Starts the ZXing scan with BarcodeCaptureActivity for all barcode formats, locked
     * orientation and no beep. The result returns through onActivityResult, where scanDocument
     * says where it belongs.
     */
    private void cameraScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setCaptureActivity(BarcodeCaptureActivity.class);
        integrator.setPrompt(getString(R.string.start_scan));
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    /**
     * Loads the drawable resource through ContextCompat and shows it in the given image view.
     */
    private void setLayerListDrawable(ImageView itemView, int drawableResource) {
        Drawable d = ContextCompat.getDrawable(context, drawableResource);
        itemView.setImageDrawable(d);
    }


    /**
     * Sends the counted rows as one inventory document and shows the server's verdict. A
     * successful send closes the activity once the user confirms the dialog.
     */
    private class SendJSONData extends AsyncTask<List<String>, String, JSONObject> {

        private Context context;

        /**
         * The context is kept for HttpHandler and for the result dialogs.
         */
        private SendJSONData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the main thread and builds the body from the parameter list: warehouse id,
         * document type, items, mode and notes. The body goes under "params" with the session
         * under "Bearer".
         */
        @Override
        protected JSONObject doInBackground(List<String>... args) {
            String source_send;
            // The document endpoint is appended to the server address given as the first
            // parameter.
            source_send = args[0].get(0) + DataHandler.getSendCreateInventoryDocument();
            Map<String, String> params = new HashMap<>();
            Map<String, String> dataParams = new HashMap<>();
            params.put("Bearer", args[0].get(1));
            JSONObject json = new JSONObject();
            try {
                json.put("warehouseId", args[0].get(2));
                json.put("docType", args[0].get(3));
                // The items arrive as a JSON string, because the parameter list holds only
                // strings, and are parsed back into an array here.
                JSONArray array = new JSONArray(args[0].get(4));
                json.put("items", array);
                json.put("mode", "inv");
                json.put("notes", args[0].get(5));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataParams.put("params", json.toString());
            HttpHandler jParser = new HttpHandler(context, source_send, params, dataParams);
            return jParser.getJSONFromUrl();


        }

        /**
         * Reads result, message, documentId and number from the first element of "data". A null or
         * malformed answer throws into the catch, which shows a data error and keeps the rows so
         * the user can send again.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat("json on result", json.toString());
                // Only the first element of "data" is read; any further elements are ignored.
                JSONArray jResult = json.getJSONArray("data");
                JSONObject jMessage = jResult.getJSONObject(0);
                String result = jMessage.getString("result");
                String message = jMessage.getString("message");
                String documentID = jMessage.getString("documentId");
                String number = jMessage.getString("number");
                List<String> dataList = new ArrayList<>();
                dataList.add(result);
                dataList.add(message);
                dataList.add(documentID);
                dataList.add(number);
                DataHandler.getHugeLogcat("DONE!", "DONE");
                // "OK" shows the message under the document number, and that dialog cannot be
                // cancelled; confirming it closes the activity. Any other result shows the message
                // as a send error and leaves the activity open.
                if (result.equals("OK")) {
                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    alert.setCancelable(false);
                    alert.setMessage(message);
                    alert.setCustomTitle(handler.setDialogTitle(context, number));
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    alertParams = alert.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alert.show();
                } else {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(context, getString(R.string.document_send_error), message);
                }
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.data_error,
                        Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * true shows the full notes and hides the one-line summary, and false does the reverse.
     * expandedNotes tells onBackPressed which state is showing.
     */
    private void showNotes(boolean isDraw) {
        if (isDraw) {
            shortDescriptionContainer.setVisibility(View.GONE);
            notesContainer.setVisibility(View.VISIBLE);
            // The separator height is set in pixels: 3 while the notes are expanded and 1 when
            // they are collapsed.
            contentSeparator.getLayoutParams().height = 3;
            expandedNotes = true;
        } else {
            shortDescriptionContainer.setVisibility(View.VISIBLE);
            notesContainer.setVisibility(View.GONE);
            contentSeparator.getLayoutParams().height = 1;
            expandedNotes = false;
        }
    }

    /**
     * Signals a failed or ambiguous scan so it is noticed without looking at the screen.
     */
    private void ringtoneNotification() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Normal ringer mode plays the default notification sound; silent and vibrate modes both
        // vibrate for 1000 milliseconds, one second.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
                break;

            case AudioManager.RINGER_MODE_SILENT:
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator vibrator2 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator2.vibrate(1000);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Back first collapses expanded notes. Otherwise, with counted rows that were not sent,
     * leaving asks for confirmation; an empty list closes the activity at once.
     */
    @Override
    public void onBackPressed() {
        if (expandedNotes) {
            showNotes(false);
        } else {
            // Rows exist only in listArray until SendJSONData succeeds, so confirming here
            // discards them.
            if (listArray.size() > 0) {
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setMessage(getString(R.string.finish_anyway_crate_doc));
                alert.setCustomTitle(handler.setDialogTitle(context, getString(R.string.finish_anyway_crate_doc)));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                alert.show();
            } else {
                finish();
            }
        }
    }
}
