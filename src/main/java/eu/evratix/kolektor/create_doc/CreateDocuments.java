/*
 * An Android screen that builds a stock document from scanned or typed barcodes and posts it to a
 * server when the user confirms it. Each code goes to the server through JSONParse. The product
 * that comes back is matched against listArray, the rows collected so far, according to
 * addProductMode and itemMode. quantityUpdater then changes that row's quantityLeft, rebuilds
 * every row as CreateDocItems, sorts them by "no" and hands them to a new adapter. Context menus
 * edit, merge, relabel and remove rows and change locations, and each of these rebuilds the
 * display from listArray afterwards. A 401 answer starts a new session, and the request named by
 * TYPE_ASYNC_TASK (a lookup or the final send) is replayed from serverResponse or from the login
 * dialog.
 */
package eu.evratix.kolektor.create_doc;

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
import eu.evratix.kolektor.control_orders.RowItems.Location;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, long clicks, touches, keys, session callbacks,
 * adapter location events and row events. Each handler below therefore dispatches on a view id or
 * a row position instead of using separate listener objects.
 */
public class CreateDocuments extends AppCompatActivity implements
        View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener,
        View.OnKeyListener,
        HttpHandler.onConnCallback, SessionHandler.AsyncResult, OnLocationChangeListener,
        RecyclerViewEvents {

    /**
     * Log tag passed to DataHandler.getHugeLogcat throughout the class.
     */
    private static final String TAG = "CreateDocuments";
    /**
     * The last code passed to researchBarcode. It is static, so it is shared by every instance of
     * the activity. It is read back when a lookup is replayed after login or a new session, and it
     * presets the add-product dialog.
     */
    public static String currentScanningBarcode = "";

    /**
     * Barcode entry field. While it has focus, key events reach its own key listener instead of
     * the scanner buffer in dispatchKeyEvent. It is cleared after a counted scan and after the
     * not-found and ambiguous-match dialogs.
     */
    private EditText inputEANEdit;
    private ImageButton searchEan;
    private Button confirmCreateButton;
    /**
     * Thin line between the notes area and the list; showNotes sets its height to 1 when notes are
     * collapsed and 3 when they are expanded.
     */
    private View contentSeparator;

    /**
     * Document rows on screen; sortDataSet gives it a new CreateDocAdapter every time the rows
     * change.
     */
    private RecyclerView list;

    /**
     * Shows simple title-and-message alerts for the no-rows and no-connection cases of the confirm
     * button.
     */
    private AlertDialogManager alert;
    /**
     * Window attributes of the dialog about to be shown, fetched only to set bottom gravity before
     * show().
     */
    private WindowManager.LayoutParams alertParams;

    private ConnectionDetector cd;
    /**
     * Used here to build the custom dialog titles and, as a new instance, the device id for a new
     * session.
     */
    private DataHandler handler;
    /**
     * The state map AddProductDialog hands over before a camera scan. onActivityResult writes the
     * scanned code into it and reopens the dialog with it. It stays null until the first such
     * scan.
     */
    private Map<String, Object> mDialogState;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;

    /**
     * Scan-mode button on the options toolbar. Its icon follows itemMode, and a tap opens the
     * scan-mode context menu.
     */
    private ImageButton menuItem;
    /**
     * Grouping-mode button on the options toolbar. Its icon follows addProductMode, and a tap
     * opens the list-options context menu.
     */
    private ImageButton listMenuItem;
    private ImageButton refreshStocks;
    private ImageButton optionsBack;
    private ImageView matrixItemFirst;
    /**
     * matrixItemSecond shows the grouping-mode icon and matrixItemThird the scan-mode icon, so the
     * collapsed toolbar still shows both modes.
     */
    private ImageView matrixItemSecond;
    private ImageView matrixItemThird;
    /**
     * Tapping the matrix swaps the toolbar to the option buttons; options_back swaps it back.
     */
    private LinearLayout matrixContainer;
    /**
     * notesContainer holds the full notes and shortDescriptionContainer the one-line summary;
     * showNotes keeps exactly one of them visible.
     */
    private LinearLayout notesContainer;
    private RelativeLayout shortDescriptionContainer;
    private TextView documentUserNotes;
    private TextView documentShortNotes;
    private ImageButton cameraScanner;

    private RelativeLayout layout;

    /**
     * Default shared preferences. The keys read here are modify_prices, scan_action,
     * doc_custom_quantity, group_control_doc, divider_value and camera_scan.
     */
    private SharedPreferences preferences;

    private Context context;
    /**
     * Kept as a field so onActivityResult can reopen the same dialog after the camera returns a
     * code for it.
     */
    private AddProductDialog addProductDialog;
    /**
     * Built once in onCreate; after a successful login it replays the request named by
     * TYPE_ASYNC_TASK.
     */
    private LoginDialog loginDialog;

    /**
     * Barcode (or code, when the barcode is empty) of the product last matched. quantityUpdater
     * uses it to pick the row index stored in finedPosition.
     */
    private String barcodeForSearchingPosition;
    /**
     * Characters typed by a hardware scanner while the entry field has no focus. dispatchKeyEvent
     * appends letters and digits and hands the text to researchBarcode on Enter.
     */
    private String tmpBarcode;
    private ProgressBar progressBar;
    /**
     * The rows currently shown, sorted ascending by "no". Adapter positions and contextPosition
     * index this array, not listArray.
     */
    private CreateDocItems[] rowListData;

    /**
     * Shared dialog that asks for a custom step, price and location for one scan. Its actionFilter
     * callback finishes the scan that opened it.
     */
    private ScanModeDialog scanModeDialog;

    /**
     * Server base address. Endpoint paths from DataHandler are appended to it, and it is passed to
     * dialogs that make their own requests.
     */
    private String source;
    /**
     * login and password come from the intent and are reused only to request a new session after a
     * 401.
     */
    private String login;
    private String password;
    private String[] users;

    /**
     * Warehouse, customer, document type and name come from the intent extras. The first three are
     * sent with every lookup and with the finished document, and docName is shown as the toolbar
     * subtitle.
     */
    private String chosenStockId;
    private String customerId;
    private String docTypeID;
    private String docName;
    private JSONArray itemsArray;
    /**
     * The document rows as server JSON objects, extended with "quantityLeft", "location" and "no".
     * Their order is the order in which rows were last changed, and this list is what gets sent.
     */
    private List<JSONObject> listArray;
    /**
     * listArray indices of rows sharing the scanned barcode. It is filled only in
     * grouping-by-price mode with custom scans, so actionFilter can compare their prices with the
     * one entered.
     */
    private List<Integer> positionList;
    /**
     * Positions returned by findMultipleRows, kept until the merge confirmation (builder5)
     * answers.
     */
    private List<Integer> mergePositions;
    /**
     * The product chosen from the last lookup. In the non-grouping and no-match cases this same
     * object is appended to listArray, so keys put on it become part of the document row.
     */
    private JSONObject item;
    /**
     * quantity, quantityLeft, itemLocation and itemProductID are scratch copies of the matched row
     * or new item. The matching code fills them and quantityUpdater consumes them.
     */
    private double quantity;
    private double quantityLeft;
    private String itemLocation;
    private String itemProductID;

    private int addProductMode; // 0 - put 1 - group barcode ( content quantity )
    // and 2 - group barcode and price ( create new )
    private int itemMode; // 0 - increase, 1 - decrease and 2 - custom value

    /**
     * The step added to quantityLeft on each scan. The start mode and the menu set 1 or -1, and the
     * scan-mode dialog sets the entered number.
     */
    private double modeCustomNumber;
    /**
     * Copy of the modify_prices preference. quantityUpdater writes modeCustomPrice into a row only
     * when this is true and itemMode is 2.
     */
    private boolean useCustomPrice;
    /**
     * Price for the current scan. It is pre-filled from the matched row or item and replaced by
     * the value typed in the scan-mode dialog.
     */
    private double modeCustomPrice;

    /**
     * Row index to scroll to after a change. researchBarcode and researchForEmptyBarcode reset it
     * to 0, and quantityUpdater sets it to the first row with the matched barcode or code.
     */
    private int finedPosition;
    /**
     * isInList, listPosition and numberInList describe how a scan matched existing rows. Exactly
     * one match updates that row, more than one shows the ambiguous-match warning, and none adds a
     * new row.
     */
    private boolean isInList;
    private int listPosition;
    private int numberInList;
    /**
     * Adapter position of the row a context menu or edit dialog refers to; listIndex maps it to a
     * listArray index.
     */
    private int contextPosition;
    /**
     * When true and Kolektor.sAllowAddProduct is 1, a lookup with no result offers to add the
     * product; onCreate and the search button set it to true.
     */
    private boolean emptyEan;
    private int productAdded;
    /**
     * Highest row number handed out so far. Every rebuild gives a row without "no" the value ++lp,
     * so numbers only grow. A row re-appended to listArray keeps its number, and sorting by "no"
     * therefore keeps the order of first appearance.
     */
    private int lp;
    /**
     * Which request to replay after login or a new session: 1 repeats the barcode lookup and 2
     * resends the document. The starting value -1 matches neither case, so nothing is replayed.
     */
    private static Integer TYPE_ASYNC_TASK = -1;
    /**
     * Set from the orientation in onCreate and onConfigurationChanged; it picks the divider layout
     * and whether the toolbar title hides in options mode.
     */
    private boolean isPortrait;
    /**
     * True while the full notes are visible; the back key collapses them before anything else.
     */
    private boolean expandedNotes;
    /**
     * Free-text notes for the document, edited through NotesDialog and sent as "notes".
     */
    private String userNotes;
    private boolean cameraRunning;
    private boolean scanDocument; // true - scan document, false - add product using camera scan

    /**
     * builder shows the plain not-found message, builder2 confirms sending, builder3 offers to add
     * an unknown product, builder4 reports several matching rows and builder5 offers a merge. Each
     * is turned into a fresh dialog with create() whenever it is needed.
     */
    private AlertDialog.Builder builder = null;
    private AlertDialog.Builder builder2 = null;
    private AlertDialog.Builder builder3 = null;
    private AlertDialog.Builder builder4 = null;
    private AlertDialog.Builder builder5 = null;

    /**
     * The last dialog created from one of the builders; it is replaced each time another one is
     * shown.
     */
    private AlertDialog alertYesNo = null;

    /**
     * When true, the next long press on the list builds the location menu for mLocation instead of
     * the product menu. onCreateContextMenu resets it after every list menu.
     */
    private boolean isLocationMenu;
    /**
     * The location chosen from a row's chip for removal, and that row's location list
     * (mLocations). They are set by onLocationRemoved; change_order also sets mLocations.
     */
    private Location mLocation = null;
    private List<Location> mLocations = null;

    /**
     * Becomes true once any looked-up product carries a "locations" array; nothing in this class
     * sets it back. It is passed to the adapter and dialogs, and it hides the single-location menu
     * item.
     */
    private boolean isAdvancedLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the activity as the Context used by the dialogs and callbacks built below.
        super.onCreate(savedInstanceState);
        context = this;

        tmpBarcode = "";
        barcodeForSearchingPosition = "";
        customerId = "";
        item = null;
        quantity = 0;
        quantityLeft = 0;
        itemLocation = "";
        itemProductID = "";
        numberInList = 0;
        productAdded = 0;
        itemMode = 0;
        // A step of 1 means each scan adds one unit until the start preference or the scan-mode
        // menu changes it.
        modeCustomNumber = 1;
        modeCustomPrice = 0;
        emptyEan = true;
        expandedNotes = false;
        userNotes = "";
        cameraRunning = false;
        scanDocument = false;
        lp = 0;
        isLocationMenu = false;

        // Without extras these ids stay null, and they are still placed into the request lists
        // later.
        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            customerId = extras.getString("customerId");
            chosenStockId = extras.getString("choosedStockId");
            docTypeID = extras.getString("docTypeId");
            docName = extras.getString("docName");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
        }

        cd = new ConnectionDetector(this);
        alert = new AlertDialogManager();

        itemsArray = new JSONArray(); // items returned by the server for the last scanned barcode
        // Empty on start, so the confirm button reports that there are no positions until the
        // first scan is counted.
        listArray = new ArrayList<>();
        positionList = new ArrayList<>();

        // Preferences are read before the mode switches below and before initView, which both
        // depend on them.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        useCustomPrice = preferences.getBoolean("modify_prices", false); // true if is active custom price change

        handler = new DataHandler();
        // An empty array lets initView call sortDataSet safely before anything has been scanned.
        rowListData = new CreateDocItems[0];

        // The orientation at start decides the divider style and the toolbar layout;
        // onConfigurationChanged keeps it current.
        int orientation = getResources().getConfiguration().orientation;
        if ( orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;
        else
            isPortrait = false;

        // Created once and reused for every custom scan. The callback set below reads the shared
        // scan fields, so they must already hold the current scan when the dialog returns.
        scanModeDialog = new ScanModeDialog(context, 1);
        scanModeDialog.setOnDialogActionListener(new ScanModeDialog.onDialogActionListener() {

            @Override
            public void actionCancel() {}

            @Override
            public void actionFilter(String[] filter) {

                try {
                    // A value that does not parse becomes a step of 0, so the scan changes the
                    // location and price but not the quantity.
                    modeCustomNumber = Double.valueOf(filter[0]);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    modeCustomNumber = 0;
                    Kolektor.logError(ex);
                }

                try {
                    // An unparsable price becomes 0, and that 0 is written to the row when custom
                    // prices are enabled.
                    modeCustomPrice = Double.valueOf(filter[1]);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    modeCustomPrice = 0;
                    Kolektor.logError(ex);
                }

                try {
                    // If the dialog returns fewer than three values, the location read before the
                    // dialog opened stays in use.
                    itemLocation = filter[2];
                    DataHandler.getHugeLogcat(TAG, "dialog location = " + filter[2]);
                }catch(Exception ex) {
                    ex.printStackTrace();
                    Kolektor.logError(ex);
                }

                // In price-grouping mode the lookup only collected same-barcode rows in
                // positionList; here the entered price picks among them. With rows 0 at 3.0 and 4
                // at 3.5 and an entered price of 3.5, listPosition becomes 4; with 4.0 nothing
                // matches and the item becomes a new row.
                if ( addProductMode == 2 ) {
                    DataHandler.getHugeLogcat(TAG, "1 position list size = " + positionList.size());
                    try {

                        // The same counters researchBarcode uses are reused here, so a price
                        // shared by two rows takes the warning branch.
                        if (positionList.size() > 0) {
                            for (Integer pos : positionList) {
                                DataHandler.getHugeLogcat(TAG, "positionList = " + pos + "/" + positionList.size());
                                DataHandler.getHugeLogcat(TAG, "listArray size = " + listArray.size());
                                double price = listArray.get(pos).getDouble("price");
                                if (price == modeCustomPrice) {
                                    numberInList++;
                                    isInList = true;
                                    listPosition = pos;
                                }
                            }

                            // Two rows with the same barcode and price cannot be told apart, so
                            // the user is warned and nothing is counted.
                            if (isInList && numberInList > 1) {
                                alertYesNo = builder4.create();
                                alertParams = alertYesNo.getWindow().getAttributes();
                                alertParams.gravity = Gravity.BOTTOM;
                                alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                alertYesNo.show();
                                ringtoneNotification();
                            } else if (isInList && numberInList == 1) {
                                JSONObject it = listArray.get(listPosition);
                                quantity = it.getDouble("quantity");
                                quantityLeft = it.optDouble("quantityLeft", 0);
                                quantityUpdater();
                            } else {
                                quantity = item.getDouble("quantity");
                                quantityLeft = item.optDouble("quantityLeft", 0);
                                quantityUpdater();
                            }
                        } else {
                            // No row shares the barcode at all, so the item's own quantities are
                            // the starting point.
                            quantity = item.getDouble("quantity");
                            quantityLeft = item.optDouble("quantityLeft", 0);
                            quantityUpdater();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        Kolektor.logError(ex);
                    }
                } else {
                    // In the other grouping modes the row was chosen before the dialog opened, so
                    // the entered values only need to be applied.
                    quantityUpdater();
                }
            }
        });

        // The start mode comes from scan_action: 0 adds one per scan and 1 subtracts one. 2 asks
        // for values on each scan, but only if custom quantities or prices are enabled; otherwise
        // it falls back to adding one.
        switch ( preferences.getInt("scan_action", 0)) {
            case 0:
                // normal scanning
                itemMode = 0;
                break;
            case 1:
                // decrease mode
                itemMode = 1;
                // Decrease mode is a negative step: quantityUpdater adds -1, and in grouping modes
                // the result stops at 0.
                modeCustomNumber = -1;
                break;
            case 2:
                // custom value, quantity and/or price
                if ( preferences.getBoolean("doc_custom_quantity", false) ||
                        preferences.getBoolean("modify_prices", false) ) {
                    // Custom mode keeps modeCustomNumber at 1 until the dialog supplies a value
                    // for each scan.
                    itemMode = 2;
                } else {
                    itemMode = 0;
                }
                break;
        }

        // 0 means every scan adds a separate row and 2 means grouping by barcode and price. 1, the
        // default, and any unknown value mean grouping by barcode or code alone.
        switch ( preferences.getInt("group_control_doc", 1)) {
            case 0:
                addProductMode = 0;
                break;
            case 2:
                addProductMode = 2;
                break;
            default:
                addProductMode = 1;
                break;
        }

        // Plain not-found dialog; OK clears the entry field for the next code.
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.scanned_ean_not_found);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                inputEANEdit.setText("");
                dialog.dismiss();
            }
        });


        // Confirmation before sending. Yes copies all rows into one JSON array and starts
        // SendJSONData.
        builder2=new AlertDialog.Builder(this);
        builder2.setMessage(R.string.finish_document);
        builder2.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Marked before sending, so a 401 during the send replays the send instead of a
                // lookup.
                TYPE_ASYNC_TASK = 2;

                // Rows go over in listArray order, which is the order they were last changed, not
                // the shown order by "no".
                JSONArray array = new JSONArray();
                for (int i=0; i < listArray.size(); i++) {
                    array.put(listArray.get(i));
                }

                // SendJSONData reads this list by index: 0 source, 1 session, 2 warehouse, 3
                // document type, 4 customer, 5 notes, 6 items. Reordering here breaks the request.
                List<String> listParams = new ArrayList<>();
                listParams.add(source);
                listParams.add(Kolektor.getInstance().getSession());
                listParams.add(chosenStockId);
                listParams.add(docTypeID);

                listParams.add(customerId);
                listParams.add(userNotes);
                listParams.add(array.toString());

                DataHandler.getHugeLogcat(TAG, docTypeID + " / " + customerId);

                // The progress bar stays visible until the server answers; a positive answer ends
                // the activity from its result dialog.
                SendJSONData sendJSONData = new SendJSONData(context);
                sendJSONData.execute(listParams);
                dialog.dismiss();
            }
        });

        builder2.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Shown when the lookup finds nothing and adding products is allowed; it can open
        // AddProductDialog preset with the scanned code.
        builder3 = new AlertDialog.Builder(this);
        builder3.setMessage(R.string.scanned_ean_not_found_with_add);
        builder3.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Selecting the text lets the next scanned or typed code replace it.
                inputEANEdit.selectAll();
                dialog.dismiss();
            }
        });
        builder3.setPositiveButton(R.string.add_product, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A new dialog per use. Its callbacks tie the camera flow back to this activity
                // through mDialogState and scanDocument.
                addProductDialog = new AddProductDialog(context);
                addProductDialog.setOnDialogActionListener(new AddProductDialog.OnDialogActionListener() {
                    @Override
                    public void actionScan(Map<String, Object> map) {
                        cameraRunning = true;
                        scanDocument = false;
                        mDialogState = map;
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

                // The empty map starts the dialog fresh; onActivityResult reopens it with the
                // saved map instead.
                addProductDialog.showDialog(source, login, password, chosenStockId, currentScanningBarcode, new HashMap<String, Object>());
                dialog.dismiss();
            }
        });

        // Ambiguous-match warning. OK clears the field and isInList, so the next scan starts
        // without a stale match.
        builder4 = new AlertDialog.Builder(this);
        builder4.setMessage(R.string.multiple_list_values_error);
        builder4.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                inputEANEdit.setText("");
                isInList = false;
            }
        });

        // Offered when an edit would leave two rows of the same product at the same price; Yes
        // merges them through mergePositions.
        builder5 = new AlertDialog.Builder(this);
        builder5.setMessage(R.string.merge_positons);
        builder5.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mergePositions(mergePositions);
                dialogInterface.dismiss();
            }
        });
        builder5.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // After a successful login the pending request is replayed; a failed login shows the
        // returned title and message at the bottom of the screen.
        loginDialog = new LoginDialog(context);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean isLogged, String title, String message) {
                // The login state is kept in a static field of Kolektor, so other screens read the
                // same value.
                Kolektor.sIsLogged = isLogged;

                if ( isLogged ) {
                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();

                    DataHandler.getHugeLogcat(TAG, "logged() type of async = " + String.valueOf(TYPE_ASYNC_TASK));

                    // 1 repeats the last lookup with currentScanningBarcode and 2 rebuilds and
                    // resends the document with the same parameter order as builder2.
                    switch ( TYPE_ASYNC_TASK ) {
                        case 1:
                            researchBarcode(currentScanningBarcode);
                            break;
                        case 2:
                            JSONArray array = new JSONArray();
                            for (int i=0; i < listArray.size(); i++) {
                                array.put(listArray.get(i));
                            }

                            List<String> listParams = new ArrayList<>();
                            listParams.add(source);
                            listParams.add(Kolektor.getInstance().getSession());
                            listParams.add(chosenStockId);
                            listParams.add(docTypeID);

                            listParams.add(customerId);
                            listParams.add(userNotes);
                            listParams.add(array.toString());

                            SendJSONData sendJSONData = new SendJSONData(context);
                            sendJSONData.execute(listParams);
                            break;
                    }

                } else {
                    // A new dialog per failure, cancellable, with the server's title and message.
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, title));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                }

            }
        });

        // Runs last because initView reads the modes, the notes and the preferences set above.
        initView();
    }

    //end onCreate

    private void initView () {
        // Called again from onConfigurationChanged, so every view field is rebound and every
        // listener re-attached for the new layout, while rowListData and listArray keep the
        // document.
        setContentView(R.layout.activity_create_documents);

        // Title, subtitle, option buttons and matrix are looked up inside the toolbar.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView)toolbar.findViewById(R.id.toolbar_subtitle);

        // The root layout gets the touch listener that hides the keyboard.
        layout = (RelativeLayout)findViewById(R.id.activity_create_documents);

        menuItem = (ImageButton)toolbar.findViewById(R.id.scan_mode_button);
        listMenuItem = (ImageButton)toolbar.findViewById(R.id.list_product_mode_button);
        refreshStocks = (ImageButton)toolbar.findViewById(R.id.refresh_stocks);
        optionsBack = (ImageButton)toolbar.findViewById(R.id.options_back);

        // RecyclerView of rows; its adapter is set in sortDataSet.
        list = (RecyclerView)findViewById(R.id.listItems);

        inputEANEdit = (EditText)findViewById(R.id.inputEAN);
        searchEan = (ImageButton)findViewById(R.id.searchEanButton);
        confirmCreateButton = (Button)findViewById(R.id.confirmCreateDoc);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // The container is found in the toolbar; the three matrix images are found through the
        // activity.
        matrixContainer = (LinearLayout)toolbar.findViewById(R.id.matrix_container);
        matrixItemFirst = (ImageView)findViewById(R.id.matrix_first);
        matrixItemSecond = (ImageView)findViewById(R.id.matrix_second);
        matrixItemThird = (ImageView)findViewById(R.id.matrix_third);

        shortDescriptionContainer = (RelativeLayout)findViewById(R.id.short_description_container);
        notesContainer = (LinearLayout)findViewById(R.id.notes_container);
        documentUserNotes = (TextView)findViewById(R.id.document_user_notes);
        documentShortNotes = (TextView)findViewById(R.id.document_notes_short);
        contentSeparator = findViewById(R.id.content_separator);
        cameraScanner = (ImageButton)findViewById(R.id.camera_scan);

        // One listener instance (this) serves all these views, so onClick, onLongClick, onTouch
        // and onKey tell them apart by id.
        layout.setOnTouchListener(this);
        menuItem.setOnClickListener(this);
        listMenuItem.setOnClickListener(this);
        refreshStocks.setOnClickListener(this);
        optionsBack.setOnClickListener(this);
        inputEANEdit.setOnKeyListener(this);
        searchEan.setOnClickListener(this);
        confirmCreateButton.setOnClickListener(this);
        matrixContainer.setOnClickListener(this);
        shortDescriptionContainer.setOnClickListener(this);
        documentShortNotes.setOnClickListener(this);
        notesContainer.setOnLongClickListener(this);
        cameraScanner.setOnClickListener(this);

        // The toolbar becomes the action bar, and the document name passed in the intent is shown
        // under the title.
        setSupportActionBar(toolbar);
        toolbarSubtitle.setText(docName);
        documentUserNotes.setText(userNotes);

        // Vertical list; the divider decoration is added on every initView, against a freshly
        // inflated RecyclerView.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(mLayoutManager);
        // Divider style comes from the divider_value preference and the current orientation.
        VerticalDividerItemDecoration divider = new VerticalDividerItemDecoration(preferences.getInt("divider_value", 0), isPortrait);
        list.addItemDecoration(divider);

        // The button and the third matrix image show the same icon, so both views reflect the
        // current scan mode.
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

        // Same for the grouping mode in the second matrix image.
        switch ( addProductMode ) {
            case 0:
                listMenuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_swstawianie));
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_swstawianie);
                break;
            case 1:
                listMenuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sgrupowanie));
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_sgrupowanie);
                break;
            case 2:
                listMenuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sgrupowaniecena));
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_sgrupowaniecena);
                break;
        }

        // The camera button is shown only when the camera_scan preference is on.
        if (preferences.getBoolean("camera_scan", false)) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }

        // The summary shows the warnings label alone, or the label followed by the notes.
        if (userNotes.length() == 0 || userNotes.isEmpty()) {
            String mark = getString(R.string.warnings);
            documentShortNotes.setText(mark);
        } else {
            String mark = getString(R.string.warnings);
            mark += " " + userNotes;
            documentShortNotes.setText(mark);
        }

        // Focus on the entry field lets hardware-scanner keystrokes arrive through onKey; without
        // focus, dispatchKeyEvent collects them instead.
        if ( ! inputEANEdit.hasFocus() )
            inputEANEdit.requestFocus();

        // Shows the kept rows without scrolling; on first start the array is empty.
        sortDataSet(rowListData, false);
    }
    //end init view

    /**
     * OnClick for all views
     */
    @Override
    public void onClick( View v ) {
        // The checks are separate ifs, but each view id matches one branch only. Tapping the
        // matrix collapses the notes and shows the option buttons.
        if (v.getId() == R.id.matrix_container) {
            showNotes(false);
            showToolbarOptions();
        }
        // Both the back arrow and the refresh button return the toolbar to the matrix view.
        if (v.getId() == R.id.options_back) {
            showMatrixImage();
        }
        if (v.getId() == R.id.refresh_stocks) {
            showMatrixImage();
        }
        // Opens the scan-mode menu anchored to the button; onCreateContextMenu builds it by view
        // id.
        if (v.getId() == R.id.scan_mode_button) {
            setContextualMenu(menuItem);
        }
        if (v.getId() == R.id.list_product_mode_button) {
            setContextualMenu(listMenuItem);
        }
        // Search collapses the notes and looks up the typed code; an empty field only shows a hint
        // toast.
        if (v.getId() == R.id.searchEanButton) {
            showNotes(false);
            if (inputEANEdit.getText().toString().equals("")) {
                Toast.makeText(this, R.string.enter_barcode, Toast.LENGTH_SHORT).show();
            } else {
                // Typed searches may offer to add an unknown product when the server finds
                // nothing.
                emptyEan = true;
                researchBarcode(inputEANEdit.getText().toString());
                if ( finedPosition != 0 )
                    list.smoothScrollToPosition(finedPosition);
            }
        }
        // Sending needs a connection and at least one row; otherwise an explanatory alert is shown
        // instead of the confirmation.
        if ( v.getId() == R.id.confirmCreateDoc ) {
            showNotes(false);
            if (cd.isConnectingToInternet()) {
                if ( listArray.size() == 0 ) {
                    alert.showAlertDialog(this,
                            getString(R.string.no_position_found),
                            getString(R.string.start_scan));
                }
                else {
                    // The confirmation is built from builder2 and placed at the bottom of the
                    // screen.
                    alertYesNo = builder2.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.scan_accept)));
                    alertYesNo.show();
                }
            } else {
                alert.showAlertDialog(this,
                        getResources().getString(R.string.toastNoConnectionHeader),
                        getResources().getString(R.string.toastNoConnectionMessage));
            }
        }
        // Tapping the summary or its text expands the full notes.
        if (v.getId() == R.id.short_description_container) {
            showNotes(true);
        }
        if (v.getId() == R.id.document_notes_short) {
            showNotes(true);
        }
        // scanDocument true sends the camera result to researchBarcode; the field is emptied so it
        // can show the new code.
        if (v.getId() == R.id.camera_scan) {
            cameraRunning = true;
            scanDocument = true;
            inputEANEdit.setText("");
            cameraScanner();
        }
    }

    /**
     * Row taps do nothing here; long presses and touches are handled below.
     */
    @Override
    public void onClickListener(int position) {}
    //end onclick

    @Override
    public boolean onLongClick(View v) {
        // A long press on the expanded notes opens NotesDialog with the current text. updateNote
        // writes the new text into userNotes and refreshes both the full and the short label.
        if (v.getId() == R.id.notes_container) {
            NotesDialog dialog = new NotesDialog(context, 0);
            dialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                @Override
                public void updateNote(String note) {
                    userNotes = note;
                    documentUserNotes.setText(userNotes);
                    if (note.length() == 0 || note.isEmpty()) {
                        String mark = getString(R.string.warnings);
                        documentShortNotes.setText(mark);
                    } else {
                        String mark = getString(R.string.warnings);
                        mark += " " + note;
                        documentShortNotes.setText(mark);
                    }
                }
                @Override
                public void reject() {}
                @Override
                public void locationChanged(String productID, String location) {

                }
            });
            // The dialog starts with the current notes so the user edits them instead of retyping.
            dialog.showDialog(userNotes);
            return true;
        }
        // Other views do not consume the long press.
        return false;
    }

    @Override
    public boolean onLongClickListener(int position) {
        // The adapter position is kept for the menu handlers. It indexes rowListData; listIndex
        // finds the same row in listArray.
        contextPosition = position;
        // onCreateContextMenu checks isLocationMenu to choose between the product and location
        // menus for this position.
        setContextualMenu(list);
        return true;
    }
    //end long click

    /**
     * on touch listener for all UI
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching empty space hides the keyboard and consumes the event.
        if ( v.getId() == R.id.activity_create_documents ) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchListener(int position) {
        // Touching any row collapses the notes. Returning false leaves the touch to the row's own
        // handling.
        showNotes(false);
        return false;
    }
    //end on touch listener

    /**
     * onkey listener for edittext
     */
    @Override
    public boolean onKey( View v, int keyCode, KeyEvent event ) {
        // Key-down Enter in the entry field becomes a click on search, so typing plus Enter and a
        // scanner ending with Enter run the same lookup path.
        if (v.getId() == R.id.inputEAN) {
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchEan.performClick();
                    return true;
                }
            } catch( Exception ex) { ex.printStackTrace(); }
        }

        // Other keys fall through, so the field still receives the typed characters.
        return false;
    }
    //end onkey listener

    /**
     * on configuration changes ( orientation ), and refresh view
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the configuration change is delivered here instead of recreating the activity;
        // the fields survive and only the layout is rebuilt.
        super.onConfigurationChanged(newConfig);
        if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
            isPortrait = true;
        else
            isPortrait = false;

        // Rebuilds the layout for the new orientation and shows rowListData again.
        initView();
    }
    //end on config change

    /**
     * handles the camera scan result, either for the document or for the add product dialog
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The ZXing helper returns null for results that are not from its scan request.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        cameraRunning = false;
        DataHandler.getHugeLogcat(TAG, "" + requestCode);
        DataHandler.getHugeLogcat(TAG, "" + resultCode);
        DataHandler.getHugeLogcat(TAG, "" + intent);
        DataHandler.getHugeLogcat(TAG, "" + scanningResult);

        // Document scans go straight to a lookup, and add-product scans go back into the dialog.
        if ( scanDocument ) {
            if (scanningResult != null) {
                String scanContent = scanningResult.getContents();
                // A cancelled scan has no contents. The empty code then takes researchBarcode's
                // empty branch and shows the not-found dialog.
                if (scanContent == null) {
                    DataHandler.getHugeLogcat(TAG, "scanContent null");
                    scanContent = "";
                }

                researchBarcode(scanContent);

                // The field shows the scanned code selected, so the next code replaces it.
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
                // Nothing to reopen, so the camera result is dropped.
                return;
            }
            // A cancelled scan leaves the saved state as it was, but the dialog is still reopened.
            if (scanningResult != null) {
                String scanContent = scanningResult.getContents();

                if (scanContent == null) {
                    DataHandler.getHugeLogcat(TAG, "scanContent null");
                } else {
                    // Mode 0 means the dialog asked for the product code, and any other mode means
                    // a location code.
                    if ((int) mDialogState.get("mode") == 0) {
                        mDialogState.put("ean", scanContent);
                    } else {
                        mDialogState.put("location", scanContent);
                    }
                }
            }

            // Reopens the dialog with the saved map so its other inputs come back.
            addProductDialog.showDialog(source, login, password, chosenStockId, mDialogState);
        }
    }
    //end activity result

    /**
     * callback when need user credentials and ask user for them
     */
    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int serverVersion) {
        // Asked for when a new session needs credentials; the dialog gets the server address and
        // the user list, and its result replays the pending request.
        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }

    @Override
    public void serverResponse(boolean version2, String message, String result, int version) {

        // version2 true means the new session is ready, so the request named by TYPE_ASYNC_TASK is
        // repeated. Case 2 builds the send parameters in the same order as builder2.
        if (version2) {
            DataHandler.getHugeLogcat(TAG, "serverResponse() type of async = " + String.valueOf(TYPE_ASYNC_TASK));
            switch ( TYPE_ASYNC_TASK ) {
                case 1:
                    researchBarcode(currentScanningBarcode);
                    break;
                case 2:
                    JSONArray array = new JSONArray();
                    for (int i=0; i < listArray.size(); i++) {
                        array.put(listArray.get(i));
                    }

                    List<String> listParams = new ArrayList<>();
                    listParams.add(source);
                    listParams.add(Kolektor.getInstance().getSession());
                    listParams.add(chosenStockId);
                    listParams.add(docTypeID);

                    listParams.add(customerId);
                    listParams.add(userNotes);
                    listParams.add(array.toString());

                    SendJSONData sendJSONData = new SendJSONData(this);
                    sendJSONData.execute(listParams);
                    break;
            }

        } else {
            // Any other outcome shows the message as the title and the result as the body.
            AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(result);
            alertBuilder.setCustomTitle(handler.setDialogTitle(context, message));
            alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            alertBuilder.show();
        }
    }

    /**
     * on 401 a new session is requested
     */
    @Override
    public void responseCode(int session, String url ) {
        // Only a 401 is handled. A new session is requested with the device id, the stored login
        // and password and the app version, and its answer arrives in serverResponse or
        // needUserCredentials.
        if ( session == 401 ) {
            List<String> listParams = new ArrayList<>();
            DataHandler data = new DataHandler();
            listParams.add(source);
            // SessionHandler receives the list in this order: source, device id, login, password,
            // app version.
            listParams.add(data.getDeviceID(this));
            listParams.add(login);
            listParams.add(password);
            listParams.add(Kolektor.getAppVersion());

            SessionHandler task = new SessionHandler(this);
            task.execute(listParams);
        }
    }
    //end response code

    /**
     * dispatchKeyEvent listen keyboard button and scanner if its possible
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the entry field focused, keys are dispatched normally and its onKey handles Enter;
        // the result of the normal dispatch is not returned.
        if ( inputEANEdit.hasFocus() ) {
            super.dispatchKeyEvent(event);
        } else {
            // Without focus, each key-down is treated as scanner input. Key-ups are consumed
            // without action because the method returns true below.
            if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
                // Back is handled by hand because the event never reaches the normal dispatch
                // here.
                if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                    onBackPressed();
                    return true;
                }
                // Keys that map to no character give 0, which is neither a letter nor a digit and
                // is skipped.
                int unicodeChar = event.getUnicodeChar();
                try {
                    char pressedKey = (char) unicodeChar;
                    if ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
                        System.out.println(event.getAction() + " " + event.getKeyCode() + " - " + (char) event.getUnicodeChar());

                        // Keys 5, 9, 0, 1 and Enter give tmpBarcode "5901", which is looked up
                        // before the buffer is cleared. Enter with an empty buffer leads to the
                        // not-found dialog.
                        researchBarcode(tmpBarcode);

                        tmpBarcode = "";
                    }
                    else if (Character.isDigit(pressedKey) || Character.isLetter(pressedKey))
                        tmpBarcode += pressedKey;

                    DataHandler.getHugeLogcat(TAG, "dispatchKeyEvent: TmpBarcde: " + tmpBarcode);
                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
        // Every event is reported as handled.
        return true;
    }
    //end dispatch key event

    /**
     * set contextual menu
     */
    private void setContextualMenu(View view) {
        // Registering and opening in one step lets any view show a menu on demand;
        // onCreateContextMenu receives that view and builds the matching menu.
        registerForContextMenu(view);
        openContextMenu(view);
    }
    //end contextual menu

    /**
     * show notes
     */
    private void showNotes(boolean bool) {
        // true shows the full notes and hides the summary, and false does the reverse;
        // expandedNotes follows so the back key knows which state is on screen.
        if (bool) {
            shortDescriptionContainer.setVisibility(View.GONE);
            notesContainer.setVisibility(View.VISIBLE);
            // The separator height is set in pixels through its existing layout params.
            contentSeparator.getLayoutParams().height = 3;
            expandedNotes = true;
        } else {
            shortDescriptionContainer.setVisibility(View.VISIBLE);
            notesContainer.setVisibility(View.GONE);
            contentSeparator.getLayoutParams().height = 1;
            expandedNotes = false;
        }
    }
    //end show notes

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // One header layout is used for all menus; its title text is replaced according to the
        // view that opened the menu.
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header is inflated without a parent because it is handed to the menu as its header
        // view.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.contxtual_header, null);

        TextView title = (TextView) header.findViewById(R.id.context_menu_title);
        title.setText(R.string.choose_action);

        menu.setHeaderView(header);

        // The scan-mode menu hides the custom item unless custom quantities or prices are enabled
        // in preferences, matching the start-mode rule in onCreate.
        if (v.getId() == R.id.scan_mode_button) {
            title.setText(R.string.scan_options);
            menu.setHeaderView(header);
            getMenuInflater().inflate(R.menu.create_doc_context_menu, menu);

            MenuItem customQuantity = menu.findItem(R.id.mode_custom);
            if ( preferences.getBoolean("doc_custom_quantity", false) ||
                    preferences.getBoolean("modify_prices", false) ) {
                customQuantity.setVisible(true);
            } else {
                customQuantity.setVisible(false);
            }


        } else if ( v.getId() == R.id.list_product_mode_button ) {
            // The grouping menu holds the three add modes handled in onContextItemSelected.
            title.setText(R.string.list_options);
            menu.setHeaderView(header);
            getMenuInflater().inflate(R.menu.create_doc_context_add, menu);

        } else if (v.getId() == R.id.listItems) {
            // For the list, isLocationMenu (set by onLocationRemoved) chooses the location menu
            // for mLocation over the product menu.
            if (isLocationMenu) {
                title.setText(R.string.location_options);
                menu.setHeaderView(header);
                getMenuInflater().inflate(R.menu.location_menu, menu);

                MenuItem removeLocationItem = menu.findItem(R.id.remove_location);
                // The remove item names the chosen location through the remove_loc format string.
                removeLocationItem.setTitle(String.format(getString(R.string.remove_loc), mLocation.getValue()));
            } else {

                // Product menu for the row at contextPosition.
                title.setText(R.string.product_options);
                menu.setHeaderView(header);
                getMenuInflater().inflate(R.menu.create_doc_context_list, menu);
                MenuItem printerItemPrd = menu.findItem(R.id.print_label_product);
                MenuItem printerItemDoc = menu.findItem(R.id.print_label_document);
                // Removal is offered through product_remove2, which asks for confirmation; this
                // entry is hidden.
                MenuItem itemRemove = menu.findItem(R.id.product_remove);
                itemRemove.setVisible(false);

                // Label printing entries appear only when Kolektor.sAllowPrintLabels is not 0.
                if (Kolektor.sAllowPrintLabels == 0) {
                    printerItemPrd.setVisible(false);
                    printerItemDoc.setVisible(false);
                } else {
                    printerItemPrd.setVisible(true);
                    printerItemDoc.setVisible(true);
                }

                // With multi-location products the single-location edit is hidden; those rows
                // change locations through add, remove and reorder instead.
                MenuItem menuItemLocation = menu.findItem(R.id.modify_location);
                if (isAdvancedLocation) {
                    menuItemLocation.setVisible(false);
                } else {
                    menuItemLocation.setVisible(true);
                }
            }

            // Resets after every list menu, so the next long press opens the product menu unless a
            // location chip sets the flag again.
            isLocationMenu = false;
        }
    }
    //end oncreatecontext menu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Scan modes set itemMode and the step, grouping modes set addProductMode, and every mode
        // change updates the button and matrix icon and returns the toolbar to the matrix view.
        // The other items act on rowListData[contextPosition].
        switch(item.getItemId()) {
            // Add one per scan.
            case R.id.mode_increase:
                itemMode = 0;
                modeCustomNumber = 1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_splus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                return true;

            // Subtract one per scan. In grouping modes a row that reaches 0 is removed by
            // quantityUpdater.
            case R.id.mode_decrease:
                itemMode = 1;
                modeCustomNumber = -1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sminus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                return true;

            // The step is not changed here, because the scan-mode dialog supplies it on every
            // scan.
            case R.id.mode_custom:
                itemMode = 2;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sdodaj));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                return true;

            // Rows group by barcode or code alone.
            case R.id.mode_group_barcode:
                addProductMode = 1;
                listMenuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sgrupowanie));
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_sgrupowanie);
                return true;
            // Every scan adds its own row.
            case R.id.mode_add:
                addProductMode = 0;
                listMenuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_swstawianie));
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_swstawianie);
                return true;
            // Rows group by barcode or code and by equal price.
            case R.id.mode_group_barcode_price:
                addProductMode = 2;
                listMenuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sgrupowaniecena));
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_sgrupowaniecena);
                return true;

            // Label printing for one product, with the row's total quantity as the preset number.
            case R.id.print_label_product:
                String productID = rowListData[contextPosition].getProductId();

                PrinterDialog printerDialog = new PrinterDialog(context);
                // The cast truncates toward zero: 2.7 becomes 2.
                printerDialog.setNumber( (int)rowListData[contextPosition].getQuantity() );
                printerDialog.showDialog(source, productID);
                return true;

            // Document labels use every row currently shown.
            case R.id.print_label_document:
                PrinterDialogDoc printerDialogDoc = new PrinterDialogDoc(context, 1);
                printerDialogDoc.showDialog(source, rowListData);
                return true;

            // The row is captured as final, so the callback edits the product that was
            // long-pressed even if contextPosition changes later.
            case R.id.product_modify:
                final CreateDocItems row = rowListData[contextPosition];

                UpdateProductDialog updateProductDialog = new UpdateProductDialog(context, 1);
                updateProductDialog.setOnDialogActionListener(new UpdateProductDialog.onDialogActionListener() {

                    @Override
                    public void actionUpdate(String[] filter) {
                        // filter holds [0] quantityLeft, [1] price and [2] location, in the order
                        // the dialog was filled below.
                        try {
                            // quantityLeft is written first, so a later merge sums the new value.
                            listArray.get(listIndex(contextPosition)).put("quantityLeft", Double.valueOf(filter[0]));

                            // The location belongs to the product, so every row of that product
                            // gets it, not only the edited one.
                            for (int i = 0; i < listArray.size(); i++) {
                                String productId = listArray.get(i).getString("productId");

                                if (row.getProductId().equals(productId)) {
                                    listArray.get(i).put("location", filter[2]);
                                }
                            }
                        } catch( Exception ex ) {
                            ex.printStackTrace();
                        }

                        // Rows sharing the product and the new price are collected. Rows A at 2.0
                        // (index 0, edited) and A at 3.0 (index 2), with the price changed to 3.0,
                        // give [0, 2], and the merge dialog appears.
                        mergePositions = findMultipleRows(row.getProductId(), Double.valueOf(filter[1]));
                        DataHandler.getHugeLogcat(TAG, "mergePositions = " + mergePositions.size());
                        // One or no position means no duplicate would arise, so the values are
                        // written straight into the edited row.
                        if ( mergePositions.size() > 1 ) {
                            alertYesNo = builder5.create();
                            alertParams = alertYesNo.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.merge_positons_title)));
                            alertYesNo.show();
                        } else {
                            // changePosition writes quantityLeft, price and location into the
                            // edited row and rebuilds the display.
                            changePosition(filter);
                        }
                    }

                });
                // The dialog offers multi-location fields only when products carry location lists.
                updateProductDialog.setAdvanced(isAdvancedLocation);
                // Order of the preset values: quantityLeft, price, location, product id, source.
                updateProductDialog.showDialog(new String[]{
                        String.valueOf(row.getQuantityLeft()),
                        String.valueOf(row.getPrice()),
                        row.getLocation(),
                        row.getProductId(),
                        source
                });
                return true;

            // Single-location edit: NotesDialog takes the new location, and ChangeProductLocation
            // sends it for the product.
            case R.id.modify_location:
                String location = rowListData[contextPosition].getLocation();

                // Mode 1 with a product id makes the dialog report locationChanged instead of
                // updateNote.
                NotesDialog dialog = new NotesDialog(context, 1);
                dialog.setProductID(rowListData[contextPosition].getProductId());
                dialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String note) {}
                    @Override
                    public void reject() {}
                    @Override
                    public void locationChanged(String productID, String location) {
                        // A new request per change; its single-location callback updates the rows
                        // only after the server accepts.
                        ChangeProductLocation cpl = new ChangeProductLocation(context);
                        cpl.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean version2, String message, String result, String productID, String location) {
                                // After the server confirms, the new location goes to every
                                // stored and displayed row of that product.
                                if ( version2 ) {
                                    for (JSONObject json : listArray) {
                                        if ( productID.equals(json.optString("productId")) ) {
                                            try {
                                                json.put("location", location);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // rowListData entries are edited in place, so redrawing them
                                    // shows the new location without rebuilding them from
                                    // listArray.
                                    for (int i = 0; i < rowListData.length; ++i) {
                                        if ( rowListData[i].getProductId().equals(productID) ) {
                                            rowListData[i].setLocation(location);
                                        }
                                    }
                                    // The list is redrawn without scrolling.
                                    sortDataSet(rowListData, false);
                                } else {
                                    // An empty server result falls back to a generic error text.
                                    if ( result.equals("") )
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onChange(boolean version2, String message, String result, String productID, List<Location> location) {

                            }
                        });
                        // The new location goes with the source, session and product id; the
                        // product id is read again from rowListData at the moment of sending.
                        cpl.setLocation(location);
                        cpl.execute(source, Kolektor.getInstance().getSession(), rowListData[contextPosition].getProductId());
                    }
                });
                dialog.showDialog(location);
                return true;

            // The details dialog can change barcode, code, name and location of the product; the
            // modify callback copies them into every row of that product and rebuilds the display.
            case R.id.show_details:
                try {
                    // The product id is captured as final for the callback, since contextPosition
                    // can change while the dialog is open.
                    final String prodId = rowListData[contextPosition].getProductId();

                    ClickProductDetailsDialog detailsDialog = new ClickProductDetailsDialog(context);
                    detailsDialog.setOnActionClickListener(new ClickProductDetailsDialog.OnActionClickListener() {
                        @Override
                        public void modify(String barcode, String ean, String description, String location,
                                           boolean isAdvanced, List<Location> locations) {
                            try {

                                DataHandler.getHugeLogcat(TAG, "actionupdate");
                                // Several rows can hold the same product (for example at different
                                // prices), so all of them receive the new data.
                                for (int i = 0; i <listArray.size(); i++) {
                                    String pid = listArray.get(i).getString("productId");
                                    if (prodId.equals(pid)) {
                                        listArray.get(i).put("barcode", barcode);
                                        listArray.get(i).put("code", ean);
                                        listArray.get(i).put("name", description);
                                        listArray.get(i).put("location", location);

                                        if (isAdvanced) {
                                            listArray.get(i).put("locations", locations);
                                        }
                                    }
                                }

                                // The row behind the long-pressed position is written again and
                                // set back into the list; it is the same object, already covered
                                // by the loop above.
                                JSONObject json = listArray.get(listIndex(contextPosition));
                                json.put("barcode", barcode);
                                json.put("code", ean);
                                json.put("name", description);
                                json.put("location", location);
                                if (isAdvanced) {
                                    json.put("locations", locations);
                                }

                                listArray.set(listIndex(contextPosition), json);
                                // The display rows are rebuilt from listArray in its current
                                // order; rows still without "no" get the next number from lp.
                                CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
                                for (int i = 0; i < listArray.size(); i++) {
                                    JSONObject json2 = listArray.get(i);

                                    int no = json2.optInt("no", 0);
                                    if (no == 0) {
                                        lp++;
                                        no = lp;
                                        listArray.get(i).put("no", no);
                                    }

                                    String productId2 = json2.getString("productId");
                                    String code2 = json2.getString("code");
                                    String barcode2 = json2.getString("barcode");
                                    String name2 = json2.getString("name");
                                    String description2 = json2.getString("description");
                                    double quantity2 = json2.getDouble("quantity");
                                    double quantityLeft2 = json2.optDouble("quantityLeft", 0);
                                    String uom2 = json2.getString("uom");
                                    double price2 = json2.getDouble("price");
                                    String url2 = json2.getString("url");
                                    String location2 = json2.optString("location", "");

                                    // Location entries are renumbered from 0 in array order,
                                    // whatever numbers they had before.
                                    List<Location> locations2 = new ArrayList<>();
                                    if (json2.optJSONArray("locations") != null) {
                                        JSONArray array = json2.getJSONArray("locations");
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject json3 = array.getJSONObject(j);
                                            String locationInd = json3.getString("location");
                                            locations2.add(new Location(j, locationInd));
                                        }
                                    }

                                    rowData[i] = new CreateDocItems(no, productId2, code2, barcode2, name2, description2, quantity2, quantityLeft2,
                                            uom2, price2, url2, location2, locations2);
                                }

                                // Rebuilding and sorting replace the adapter and scroll to
                                // finedPosition or to the end.
                                sortDataSet(rowData, true);

                            } catch(JSONException e) {
                                e.printStackTrace();
                                Kolektor.logError(e);
                            }

                            // The dialog closes even when reading a row failed.
                            detailsDialog.closeDialog();
                        }
                    });
                    // The dialog gets the same multi-location switch as the adapter.
                    detailsDialog.setAdvanced(isAdvancedLocation);
                    // Preset order: source, login, password, product id, warehouse id.
                    detailsDialog.showDialog(new String[] { source, login, password, prodId, chosenStockId });
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            // Row removal after a confirmation that cannot be dismissed by tapping outside.
            case R.id.product_remove2:
                AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(getString(R.string.remove_message));
                alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.remove)));

                // Yes removes the listArray row behind the long-pressed position and rebuilds the
                // display.
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i2) {
                                try {

                                    // listIndex is needed because listArray and the shown rows are
                                    // ordered differently.
                                    listArray.remove(listIndex(contextPosition));

                                    // Remaining rows keep their numbers, so gaps stay: with rows
                                    // 1, 2, 3, removing row 2 shows 1 and 3.
                                    CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
                                    for (int i = 0; i < listArray.size(); i++) {
                                        JSONObject json = listArray.get(i);
                                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                                        otherSymbols.setGroupingSeparator(' ');
                                        otherSymbols.setDecimalSeparator('.');
                                        DecimalFormat decimalFormat = new DecimalFormat("###,##0.00", otherSymbols);

                                        int no = json.optInt("no", 0);
                                        if (no == 0) {
                                            lp++;
                                            no = lp;
                                            listArray.get(i).put("no", no);
                                        }

                                        String productId = json.getString("productId");
                                        String code = json.getString("code");
                                        String barcode = json.getString("barcode");
                                        String name = json.getString("name");
                                        String description = json.getString("description");
                                        double quantity = json.getDouble("quantity");
                                        double quantityLeft = json.optDouble("quantityLeft", 0);
                                        String uom = json.getString("uom");
                                        double price = json.getDouble("price");
                                        String url = json.getString("url");
                                        String location = json.optString("location");

                                        List<Location> locations = new ArrayList<>();
                                        if (json.optJSONArray("locations") != null) {
                                            JSONArray array = json.getJSONArray("locations");
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject json2 = array.getJSONObject(j);
                                                String locationInd = json2.getString("location");
                                                locations.add(new Location(j, locationInd));
                                            }
                                        }

                                        rowData[i] = new CreateDocItems(no, productId, code, barcode, name, description, quantity, quantityLeft,
                                                uom, price, url, location, locations);
                                    }

                                    // Redrawn without scrolling after a removal.
                                    sortDataSet(rowData, false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Kolektor.logError(ex);
                                }

                                dialogInterface.dismiss();
                            }
                        });

                alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                // Placed at the bottom of the screen like the other dialogs here.
                alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.show();

                return true;

            // Adds a location to a multi-location product: the new entry is appended to the row's
            // list and the whole list is sent.
            case R.id.add_location:
                NotesDialog addLocationDialog = new NotesDialog(context, 1);
                // The product id is read when the menu item is chosen; the callback reads
                // rowListData[contextPosition] again when the location comes back.
                String productID2 = rowListData[contextPosition].getProductId();
                addLocationDialog.setProductID(productID2);
                addLocationDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String note) {}
                    @Override
                    public void reject() {}
                    @Override
                    public void locationChanged(String productID, String location) {
                        // The row's own list is changed in place before the server answers, so the
                        // entry stays there even if the request fails.
                        List<Location> locations = rowListData[contextPosition].getLocations();
                        int no = 0;
                        if (locations.size() > 0) {
                            // The new number is one past the last entry's number: with numbers 0,
                            // 1, 4 it gets 5; an empty list starts at 0.
                            no = locations.get(locations.size() - 1).getNumber() + 1;
                        }
                        locations.add(new Location(no, location));

                        // The list overload of onChange carries the outcome of a list update; the
                        // single-location overload only reports failures here.
                        ChangeProductLocation cpl = new ChangeProductLocation(context);
                        cpl.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean version2, String message, String result,
                                                 String productID, String location) {
                                if (!version2) {
                                    if ( result.equals("") )
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                                }
                            }
                            @Override
                            public void onChange(boolean version2, String message, String result,
                                                 String productID, List<Location> location) {
                                // On success the server's list replaces "locations" on every row
                                // of the product as a JSON array of {"location": value}, and the
                                // display is rebuilt from listArray.
                                if (version2) {
                                    try {
                                        // Every row with the same product id gets the same list.
                                        for (int i = 0; i < listArray.size(); i++) {
                                            String pid = listArray.get(i).getString("productId");
                                            if (pid.equals(productID)) {
                                                JSONArray array = new JSONArray();

                                                for (int z = 0; z < location.size(); z++) {
                                                    JSONObject json = new JSONObject();
                                                    json.put("location", location.get(z).getValue());
                                                    array.put(json);
                                                }

                                                // The old key is removed before the new array is put
                                                // under it.
                                                listArray.get(i).remove("locations");
                                                listArray.get(i).put("locations", array);
                                            }
                                        }

                                        // Rebuilt display rows number their locations from 0 in
                                        // the order the server returned them.
                                        CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
                                        for (int i = 0; i < listArray.size(); i++) {
                                            JSONObject json = listArray.get(i);

                                            int no = json.optInt("no", 0);
                                            if (no == 0) {
                                                lp++;
                                                no = lp;
                                                listArray.get(i).put("no", no);
                                            }

                                            String productId = json.getString("productId");
                                            String code = json.getString("code");
                                            String barcode = json.getString("barcode");
                                            String name = json.getString("name");
                                            String description = json.getString("description");
                                            double quantity = json.getDouble("quantity");
                                            double quantityLeft = json.optDouble("quantityLeft", 0);
                                            String uom = json.getString("uom");
                                            double price = json.getDouble("price");
                                            String url = json.getString("url");
                                            String locationInd = json.optString("location", "");

                                            List<Location> locations = new ArrayList<>();
                                            if (json.optJSONArray("locations") != null) {
                                                JSONArray array = json.getJSONArray("locations");
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject json2 = array.getJSONObject(j);
                                                    String locationInd2 = json2.getString("location");
                                                    locations.add(new Location(j, locationInd2));
                                                }
                                            }

                                            rowData[i] = new CreateDocItems(no, productId, code, barcode, name, description, quantity,
                                                    quantityLeft, uom, price, url, locationInd, locations);
                                        }

                                        // Redraws the list and scrolls as set by sortDataSet.
                                        sortDataSet(rowData, true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    if (result.equals(""))
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The whole updated list is sent, not only the new entry.
                        cpl.setLocations(locations);
                        cpl.execute(source, Kolektor.getInstance().getSession(), rowListData[contextPosition].getProductId());
                    }
                });
                // The dialog starts empty for a new location.
                addLocationDialog.showDialog("");
                return true;

            // Removes the location picked from a chip (mLocation) from the row and sends the
            // shorter list.
            case R.id.remove_location:
                // Entries are matched by number, not by value, and the row's list is changed
                // before the request is sent.
                List<Location> locs = rowListData[contextPosition].getLocations();
                for (int i = 0; i < locs.size(); i++) {
                    if (locs.get(i).getNumber() == mLocation.getNumber()) {
                        locs.remove(i);
                    }
                }

                // Failure reporting and the success rewrite follow the same pattern as
                // add_location.
                ChangeProductLocation cpl = new ChangeProductLocation(context);
                cpl.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean version2, String message, String result,
                                         String productID, String location) {
                        if (!version2) {
                            if (result.equals(""))
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onChange(boolean version2, String message, String result,
                                         String productID, List<Location> location) {
                        // On success the returned list replaces "locations" on every row of the
                        // product, and the display is rebuilt.
                        if (version2) {
                            try {
                                for (int i = 0; i < listArray.size(); i++) {
                                    String pid = listArray.get(i).getString("productId");
                                    if (pid.equals(productID)) {
                                        JSONArray array = new JSONArray();

                                        for (int z = 0; z < location.size(); z++) {
                                            JSONObject json = new JSONObject();
                                            json.put("location", location.get(z).getValue());
                                            array.put(json);
                                        }

                                        listArray.get(i).remove("locations");
                                        listArray.get(i).put("locations", array);
                                    }
                                }

                                CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
                                for (int i = 0; i < listArray.size(); i++) {
                                    JSONObject json = listArray.get(i);

                                    int no = json.optInt("no", 0);
                                    if (no == 0) {
                                        lp++;
                                        no = lp;
                                        listArray.get(i).put("no", no);
                                    }

                                    String productId = json.getString("productId");
                                    String code = json.getString("code");
                                    String barcode = json.getString("barcode");
                                    String name = json.getString("name");
                                    String description = json.getString("description");
                                    double quantity = json.getDouble("quantity");
                                    double quantityLeft = json.optDouble("quantityLeft", 0);
                                    String uom = json.getString("uom");
                                    double price = json.getDouble("price");
                                    String url = json.getString("url");
                                    String locationInd = json.optString("location", "");

                                    List<Location> locations = new ArrayList<>();
                                    if (json.optJSONArray("locations") != null) {
                                        JSONArray array = json.getJSONArray("locations");
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject json2 = array.getJSONObject(j);
                                            String locationInd2 = json2.getString("location");
                                            locations.add(new Location(j, locationInd2));
                                        }
                                    }

                                    rowData[i] = new CreateDocItems(no, productId, code, barcode, name, description, quantity, quantityLeft,
                                            uom, price, url, locationInd, locations);
                                }

                                sortDataSet(rowData, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            if ( result.equals("") )
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                        }

                    }
                });
                // The trimmed list is sent with the source, session and product id of the
                // long-pressed row.
                cpl.setLocations(locs);
                cpl.execute(source, Kolektor.getInstance().getSession(), rowListData[contextPosition].getProductId());
                return true;

            // Reordering locations: DragDialog returns the list in its new order, which is then
            // sent as a whole.
            case R.id.change_order:
                // The row's current list is handed to the dialog to reorder.
                mLocations = rowListData[contextPosition].getLocations();
                DragDialog dragDialog = new DragDialog(context);
                dragDialog.setOnOrderChangeListener(new DragDialog.OnOrderChangeListener() {
                    @Override
                    public void onChange(List<Location> location) {
                        // Sent only when the order actually changed; onNothingChange sends
                        // nothing.
                        ChangeProductLocation cpl = new ChangeProductLocation(context);
                        cpl.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean version2, String message, String result,
                                                 String productID, String location) {
                                if ( !version2 ) {
                                    if ( result.equals("") )
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                                }
                            }
                            @Override
                            public void onChange(boolean version2, String message, String result,
                                                 String mproductID, List<Location> mlocation) {
                                if ( version2 ) {
                                    try {

                                        for (int i = 0; i < listArray.size(); i++) {
                                            String pid = listArray.get(i).getString("productId");
                                            if (pid.equals(mproductID)) {
                                                JSONArray array = new JSONArray();

                                                for (int z = 0; z < mlocation.size(); z++) {
                                                    JSONObject json = new JSONObject();
                                                    json.put("location", mlocation.get(z).getValue());
                                                    array.put(json);
                                                }

                                                listArray.get(i).remove("locations");
                                                listArray.get(i).put("locations", array);
                                            }
                                        }

                                        CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
                                        for (int i = 0; i < listArray.size(); i++) {
                                            JSONObject json = listArray.get(i);

                                            int no = json.optInt("no", 0);
                                            if (no == 0) {
                                                lp++;
                                                no = lp;
                                                listArray.get(i).put("no", no);
                                            }

                                            String productId = json.getString("productId");
                                            String code = json.getString("code");
                                            String barcode = json.getString("barcode");
                                            String name = json.getString("name");
                                            String description = json.getString("description");
                                            double quantity = json.getDouble("quantity");
                                            double quantityLeft = json.optDouble("quantityLeft", 0);
                                            String uom = json.getString("uom");
                                            double price = json.getDouble("price");
                                            String url = json.getString("url");
                                            String locationInd = json.optString("location", "");

                                            List<Location> locations = new ArrayList<>();
                                            if (json.optJSONArray("locations") != null) {
                                                JSONArray array = json.getJSONArray("locations");
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject json2 = array.getJSONObject(j);
                                                    String locationInd2 = json2.getString("location");
                                                    locations.add(new Location(j, locationInd2));
                                                }
                                            }

                                            rowData[i] = new CreateDocItems(no, productId, code, barcode, name, description, quantity, quantityLeft,
                                                    uom, price, url, locationInd, locations);
                                        }

                                        sortDataSet(rowData, true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    if ( result.equals("") )
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The reordered list is sent and, on success, stored on every row of the
                        // product as in add_location.
                        cpl.setLocations(location);
                        cpl.execute(source, Kolektor.getInstance().getSession(), rowListData[contextPosition].getProductId());
                    }
                    @Override
                    public void onNothingChange() {}
                });
                // The dialog opens with the row's current locations.
                dragDialog.showDialog(mLocations);
                return true;
        }
        return super.onContextItemSelected(item);
    }
    //end oncontextitemselected

    @Override
    public void onLocationAdded(int position) {
        // The adapter's add-location action for a row. It works like add_location but uses the
        // given position instead of contextPosition.
        NotesDialog dialog = new NotesDialog(context, 1);
        String productID = rowListData[position].getProductId();
        dialog.setProductID(productID);
        dialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
            @Override
            public void updateNote(String note) {}
            @Override
            public void reject() {}
            @Override
            public void locationChanged(String productID, String location) {
                // The row's list is extended in place before the server answers; a number one past
                // the last entry is used, or 0 for an empty list.
                List<Location> locations = rowListData[position].getLocations();
                int no = 0;
                if (locations.size() > 0) {
                    no = locations.get(locations.size() - 1).getNumber() + 1;
                }
                // Appended at the end of the list, so the new location comes last.
                locations.add(new Location(no, location));

                ChangeProductLocation cpl = new ChangeProductLocation(context);
                cpl.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean version2, String message, String result,
                                         String productID, String location) {
                        if (!version2) {
                            if ( result.equals("") )
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onChange(boolean version2, String message, String result,
                                         String productID, List<Location> location) {
                        if (version2) {
                            try {
                                for (int i = 0; i < listArray.size(); i++) {
                                    String pid = listArray.get(i).getString("productId");
                                    if (pid.equals(productID)) {
                                        JSONArray array = new JSONArray();

                                        for (int z = 0; z < location.size(); z++) {
                                            JSONObject json = new JSONObject();
                                            json.put("location", location.get(z).getValue());
                                            array.put(json);
                                        }

                                        listArray.get(i).remove("locations");
                                        listArray.get(i).put("locations", array);
                                    }
                                }

                                CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
                                for (int i = 0; i < listArray.size(); i++) {
                                    JSONObject json = listArray.get(i);

                                    int no = json.optInt("no", 0);
                                    if (no == 0) {
                                        lp++;
                                        no = lp;
                                        listArray.get(i).put("no", no);
                                    }

                                    String productId = json.getString("productId");
                                    String code = json.getString("code");
                                    String barcode = json.getString("barcode");
                                    String name = json.getString("name");
                                    String description = json.getString("description");
                                    double quantity = json.getDouble("quantity");
                                    double quantityLeft = json.optDouble("quantityLeft", 0);
                                    String uom = json.getString("uom");
                                    double price = json.getDouble("price");
                                    String url = json.getString("url");
                                    String locationInd = json.optString("location", "");

                                    List<Location> locations = new ArrayList<>();
                                    if (json.optJSONArray("locations") != null) {
                                        JSONArray array = json.getJSONArray("locations");
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject json2 = array.getJSONObject(j);
                                            String locationInd2 = json2.getString("location");
                                            locations.add(new Location(j, locationInd2));
                                        }
                                    }

                                    rowData[i] = new CreateDocItems(no, productId, code, barcode, name, description, quantity,
                                            quantityLeft, uom, price, url, locationInd, locations);
                                }

                                sortDataSet(rowData, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            if (result.equals(""))
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // On success the server's list is stored on every row of the product and the
                // display is rebuilt.
                cpl.setLocations(locations);
                cpl.execute(source, Kolektor.getInstance().getSession(), rowListData[position].getProductId());
            }
        });
        dialog.showDialog("");
    }

    @Override
    public void onLocationRemoved(int position, Location location, List<Location> locations) {
        // Without Kolektor's advanced module, a tap on a location opens the location menu for that
        // entry; with it, the product menu opens instead.
        if (!Kolektor.getInstance().sModuleAdvance) {
            contextPosition = position;
            mLocation = location;
            mLocations = locations;
            isLocationMenu = true;
            setContextualMenu(list);
        } else {
            isLocationMenu = false;
            contextPosition = position;
            setContextualMenu(list);
        }
    }

    /**
     * adds the current item when the scanned code is not its barcode or code;
     * an empty barcode is replaced by "id:" + productId
     */
    private boolean researchForEmptyBarcode() {

        // Reached when the lookup's product was not matched on barcode or code, including the case
        // where the user picked one of several results. It counts the current item under its
        // barcode, or under "id:" + productId when the barcode is empty, and it returns true in
        // every case.
        boolean hasBarcode = true;

        // The target position is reset, so a failed match does not scroll to an old row.
        barcodeForSearchingPosition = "";
        finedPosition = 0;

        try {
            // Barcode and price are read before the grouping checks; missing keys end in the catch
            // below.
            String barcode = item.getString("barcode");
            double price = item.getDouble("price");

            // For a product without a barcode the key becomes "id:" + productId, for example
            // "id:42". It is stored on the item so the row added to listArray carries it and
            // matches the next scan of that product.
            if ( barcode.equals("") ) {
                hasBarcode = false;
                barcode = "id:" + item.getString("productId");
                // we need to put a barcode for parsing because code is using a barcode
                item.put("barcode", barcode);
            }

            // quantityUpdater looks for this key to set the row to scroll to.
            barcodeForSearchingPosition = barcode;

            // Without grouping the item always becomes a new row, either at once or after the
            // scan-mode dialog.
            if ( addProductMode == 0 ) {
                quantity = item.getDouble("quantity"); // quantity
                quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                modeCustomPrice = item.getDouble("price"); // price
                itemLocation = item.optString("location", ""); // location
                itemProductID = item.getString("productId");

                // Custom mode shows the dialog preset with step 1, the current price and location;
                // actionFilter then runs quantityUpdater.
                if ( itemMode == 2 ) {
                    String[] dialogData = new String[] { String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source };
                    scanModeDialog.setAdvanced(isAdvancedLocation);
                    scanModeDialog.showDialog(dialogData);
                } else {
                    quantityUpdater();
                }
            } else if ( addProductMode == 1) {
                // Grouping by barcode: rows are compared by their barcode, or by "id:" + productId
                // when the item had no barcode, and each match is counted.
                if ( listArray.size() > 0 ) {
                    for ( int i = 0; i < listArray.size(); ++i ) {
                        JSONObject object = listArray.get(i);
                        String mBarcode;
                        // The comparison key is chosen by whether the scanned item had a barcode,
                        // and the same rule is applied to every row.
                        if ( hasBarcode ) {
                            mBarcode = object.getString("barcode");
                        } else {
                            mBarcode = "id:" + object.getString("productId");
                        }

                        // The last matching row wins listPosition; numberInList tells whether it
                        // was the only one.
                        if ( barcode.equals( mBarcode ) ) {
                            numberInList++;
                            isInList = true;
                            listPosition = i;
                        }

                    }
                }

                // More than one row shares the key, so nothing is counted and the user is warned
                // with a sound or vibration.
                if ( isInList && numberInList > 1 ) {
                    DataHandler.getHugeLogcat(TAG, "message 1");
                    alertYesNo = builder4.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                    alertYesNo.show();
                    ringtoneNotification();

                }
                else if ( isInList && numberInList == 1 ) {
                    // A single match: the row's quantities become the base, so the step is added
                    // to that row.
                    JSONObject it = listArray.get(listPosition);

                    quantity = it.getDouble("quantity"); // quantity
                    quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                    modeCustomPrice = it.getDouble("price"); // price
                    itemLocation = it.optString("location", ""); // location
                    itemProductID = it.getString("productId");

                    if ( itemMode == 2 ) {
                        String[] dialogData = new String[] { String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source };
                        scanModeDialog.setAdvanced(isAdvancedLocation);
                        scanModeDialog.showDialog(dialogData);
                    } else {
                        quantityUpdater();
                    }

                } else {
                    // No match: the item's own values start a new row.
                    quantity = item.getDouble("quantity"); // quantity
                    quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                    modeCustomPrice = item.getDouble("price"); // price
                    itemLocation = item.optString("location", ""); // location
                    itemProductID = item.getString("productId");

                    if (itemMode == 2) {
                        String[] dialogData = new String[]{String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                        scanModeDialog.setAdvanced(isAdvancedLocation);
                        scanModeDialog.showDialog(dialogData);
                    } else {
                        quantityUpdater();
                    }
                }
            } else if ( addProductMode == 2 ) {
                // Grouping by barcode and price without custom values: a row matches only if both
                // the key and the price are equal.
                if ( itemMode != 2 ) {
                    if ( listArray.size() > 0 ) {
                        for ( int i = 0; i < listArray.size(); ++i ) {
                            JSONObject object = listArray.get(i);
                            double pr = object.getDouble("price");

                            String mBarcode;
                            if ( hasBarcode ) {
                                mBarcode = object.getString("barcode");
                            } else {
                                mBarcode = "id:" + object.getString("productId");
                            }

                            DataHandler.getHugeLogcat(TAG, "researchForEmptyBarcode", "barcode = " + barcode + "/" + mBarcode + ", price = " + price + "/" + pr);

                            // Prices are compared as exact doubles, so 2.5 and 2.50 match but any
                            // rounding difference would not.
                            if ( barcode.equals(mBarcode) && price == pr ) {
                                DataHandler.getHugeLogcat(TAG, "researchForEmptyBarcode (2)", "barcode = " + barcode + "/" + mBarcode + ", price = " + price + "/" + pr);
                                numberInList++;
                                isInList = true;
                                listPosition = i;
                            }
                        }
                    }

                    if ( isInList && numberInList > 1 ) {
                        DataHandler.getHugeLogcat(TAG, "messagee 2");
                        alertYesNo = builder4.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                        alertYesNo.show();
                        ringtoneNotification();
                    }
                    else if ( isInList && numberInList == 1 ) {
                        JSONObject it = listArray.get(listPosition);

                        quantity = it.getDouble("quantity"); // quantity
                        quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                        modeCustomPrice = it.getDouble("price"); // price
                        itemProductID = it.getString("productId");
                        itemLocation = it.optString("location", ""); // location

                        quantityUpdater();
                    } else {
                        quantity = item.getDouble("quantity"); // quantity
                        quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                        modeCustomPrice = item.getDouble("price"); // price
                        itemLocation = item.optString("location", ""); // location
                        itemProductID = item.getString("productId");

                        quantityUpdater();
                    }
                } else {
                    DataHandler.getHugeLogcat(TAG, "8 item mode == 2");
                    DataHandler.getHugeLogcat(TAG, "9");
                    // Custom mode in price grouping: only same-key rows are collected, because the
                    // price that decides the match is typed later in the dialog.
                    for ( int i = 0; i < listArray.size(); ++i) {
                        DataHandler.getHugeLogcat(TAG, "10 for item " + i + " / " + listArray.size());
                        JSONObject object = listArray.get(i);

                        String mBarcode;
                        if ( hasBarcode ) {
                            mBarcode = object.getString("barcode");
                        } else {
                            mBarcode = "id:" + object.getString("productId");
                        }

                        if ( barcode.equals(mBarcode) ) {
                            DataHandler.getHugeLogcat(TAG, "11 barcode equals");
                            positionList.add(i);
                        }
                    }

                    // With exactly one same-key row the dialog is preset from that row; otherwise
                    // it is preset from the item.
                    if ( positionList.size() == 1 ) {
                        JSONObject it = listArray.get(positionList.get(0));
                        quantity = it.getDouble("quantity");
                        quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                        modeCustomPrice = it.getDouble("price"); // price
                        itemLocation = it.optString("location", ""); // location
                        itemProductID = it.getString("productId");
                    } else {
                        quantity = item.getDouble("quantity");
                        quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                        modeCustomPrice = item.getDouble("price"); // price
                        itemLocation = item.optString("location", ""); // location
                        itemProductID = item.getString("productId");
                    }

                    // Preset order: step, price, location, product id, source; actionFilter
                    // finishes the scan.
                    String[] dialogData = new String[]{ String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                    scanModeDialog.setAdvanced(isAdvancedLocation);
                    scanModeDialog.showDialog(dialogData);
                }
            }
            // The counter is reset after every path, so the next scan starts counting from 0;
            // isInList is cleared later by quantityUpdater or builder4.
            numberInList = 0; // reset the match counter
        } catch(Exception ex) { ex.printStackTrace(); Kolektor.logError(ex); }

        // The caller treats true as found, so no further search or not-found message follows this
        // method.
        return true;
    }
    //end research for empty barcode

    /**
     * on barcode research
     */
    private void researchBarcode(String barcode) {
        // Marks a lookup as pending, so a 401 during the request replays this barcode after
        // re-login.
        TYPE_ASYNC_TASK = 1;
        // Stored for replays and for the add-product dialog.
        currentScanningBarcode = barcode;

        // Per-scan matching state is cleared before the request, because the answer arrives later
        // on the main thread.
        barcodeForSearchingPosition = "";
        positionList = new ArrayList<>();
        finedPosition = 0;
        numberInList = 0;

        // Only a non-empty code reaches the server; an empty one goes straight to the not-found
        // dialog.
        if ( ! barcode.equals("") ) {
            // JSONParse reads this list by index as 0 source, 1 session, 2 warehouse, 3 customer,
            // 4 document type. The order differs from the send list, which places the document
            // type before the customer.
            List<String> listParams = new ArrayList<>();
            listParams.add(source);
            listParams.add(Kolektor.getInstance().getSession());
            listParams.add(chosenStockId);
            listParams.add(customerId);
            listParams.add(docTypeID);

            // An anonymous JSONParse carries this barcode and overrides onPostExecute, so the
            // whole match runs after the answer arrives.
            new JSONParse(this, barcode) {
                @Override
                protected void onPostExecute(JSONObject obj) {
                    super.onPostExecute(obj);
                    // Set when any branch has counted or opened a dialog for the scan; it decides
                    // whether the not-found dialog appears.
                    boolean isFindedBarcode = false;
            // A null answer or a missing "data" array ends in the catch at the bottom, which only
            // logs.
            try {
                // Everything below runs on the main thread once the request has returned, so it
                // works on the finished server answer. The onPostExecute of JSONParse hides the
                // progress bar first.
                DataHandler.getHugeLogcat(TAG, "researchBarcode: json = ", obj.toString());
                // Each element of "data" is one product matching the code.
                itemsArray = obj.getJSONArray("data");
                // Several products match, so the user picks one. The pick skips the barcode
                // comparison and goes to researchForEmptyBarcode.
                if ( itemsArray.length() > 1 ) {
                    List<JSONObject> dummyList = new ArrayList<>();
                    for ( int i = 0; i < itemsArray.length(); ++i ) {
                        dummyList.add(itemsArray.getJSONObject(i));
                    }
                    // The dialog lists all returned products as JSON objects.
                    DialogMultipleDetected multipleDetectedDialog = new DialogMultipleDetected(context);
                    multipleDetectedDialog.setOnDialogActionListener(new DialogMultipleDetected.onDialogActionListener() {
                        @Override
                        public void actionCancel() {}

                        @Override
                        public void actionChoose(JSONObject json) {
                            // The picked product becomes the shared item for the matching code.
                            item = json;

                            // A product with a location list switches the screen to multi-location
                            // mode for good.
                            if (item.optJSONArray("locations") != null) {
                                isAdvancedLocation = true;
                            }

                            // The picked item is counted through the no-barcode path.
                            researchForEmptyBarcode();
                        }
                    });
                    multipleDetectedDialog.showDialog(dummyList);
                }
                else if ( itemsArray.length() == 1 ){
                    // With one result the loop runs once, so i and finedPosition are 0.
                    for (int i = 0; i < itemsArray.length(); i++) {
                        if (!isFindedBarcode) { // search on items if barcode or code match the scanner data
                            item = itemsArray.getJSONObject(i);

                            // As in the pick path, a location list turns on multi-location mode.
                            if (item.optJSONArray("locations") != null) {
                                isAdvancedLocation = true;
                            }

                            DataHandler.getHugeLogcat(TAG, "json item on start = ", item.toString());
                            // Barcode, code and price are required keys; a missing one ends the
                            // lookup in the catch.
                            String item_barcode = item.getString("barcode");
                            String item_code = item.getString("code");
                            double item_price = item.getDouble("price"); // price

                            DataHandler.getHugeLogcat(TAG, "scannerBarcode = " + barcode);
                            DataHandler.getHugeLogcat(TAG, "scannerBarcode = " + barcode.toUpperCase());
                            DataHandler.getHugeLogcat(TAG, "barcode = " + item_barcode);
                            DataHandler.getHugeLogcat(TAG, "code = " + item_code);

                            if (!barcode.equals("")) {
                                // The scan matches the barcode exactly or the code
                                // case-insensitively on the scan side only: "ab12" matches code
                                // "AB12" but not barcode "AB12".
                                if ( barcode.equals(item_barcode) || barcode.toUpperCase().equals(item_code) ) {
                                    // The barcode is preferred as the key for locating the row;
                                    // the code is used only when the barcode is empty.
                                    if ( !item_barcode.equals("")) {
                                        barcodeForSearchingPosition = item_barcode;
                                    } else {
                                        barcodeForSearchingPosition = item_code;
                                    }
                                    // The index in the server answer, here 0.
                                    finedPosition = i;

                                    // Without grouping the scan always starts a new row from the
                                    // item.
                                    if (addProductMode == 0) {
                                        isFindedBarcode = true;
                                        quantity = item.getDouble("quantity"); // quantity
                                        quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                        modeCustomPrice = item.getDouble("price"); // price
                                        itemLocation = item.optString("location", "");
                                        itemProductID = item.getString("productId");

                                        if (itemMode == 2) {
                                            String[] dialogData = new String[]{String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                            scanModeDialog.showDialog(dialogData);
                                        } else {
                                            quantityUpdater();
                                        }
                                    }

                                    else if (addProductMode == 1) {
                                        // Grouping by barcode: this branch counts as found even
                                        // when no row matches, because a new row is then added.
                                        isFindedBarcode = true;
                                        // A row matches on an equal non-empty barcode or an equal
                                        // code. The empty-barcode guard keeps products without
                                        // barcodes from all matching each other.
                                        if (listArray.size() > 0) {
                                            for (int z = 0; z < listArray.size(); ++z) {
                                                JSONObject object = listArray.get(z);
                                                String barc = object.getString("barcode");
                                                String cod = object.getString("code");
                                                // With rows (barcode "", code "X1") and ("5901",
                                                // "X2"), an item with barcode "" and code "X1"
                                                // matches only the first row.
                                                if ((!item_barcode.equals("") && item_barcode.equals(barc)) || item_code.equals(cod)) {
                                                    numberInList++;
                                                    isInList = true;
                                                    listPosition = z;
                                                }
                                            }
                                        }

                                        // Several equal rows: warn and count nothing.
                                        if (isInList && numberInList > 1) {
                                            DataHandler.getHugeLogcat(TAG, "message 3");
                                            alertYesNo = builder4.create();
                                            alertParams = alertYesNo.getWindow().getAttributes();
                                            alertParams.gravity = Gravity.BOTTOM;
                                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                            alertYesNo.show();
                                            ringtoneNotification();
                                        }
                                        else if (isInList && numberInList == 1) {
                                            // One equal row: its quantities are the base, and the
                                            // dialog or quantityUpdater continues from there.
                                            JSONObject it = listArray.get(listPosition);

                                            quantity = it.getDouble("quantity"); // quantity
                                            quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                                            modeCustomPrice = it.getDouble("price"); // price
                                            itemLocation = it.optString("location", "");
                                            itemProductID = it.getString("productId");

                                            if (itemMode == 2) {
                                                String[] dialogData = new String[]{String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                                scanModeDialog.setAdvanced(isAdvancedLocation);
                                                scanModeDialog.showDialog(dialogData);
                                            } else {
                                                quantityUpdater();
                                            }
                                        }
                                        else {
                                            // No equal row: the item starts a new row.
                                            quantity = item.getDouble("quantity"); // quantity
                                            quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                            modeCustomPrice = item.getDouble("price"); // price
                                            itemLocation = item.optString("location", "");
                                            itemProductID = item.getString("productId");

                                            if (itemMode == 2) {
                                                String[] dialogData = new String[]{String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                                scanModeDialog.setAdvanced(isAdvancedLocation);
                                                scanModeDialog.showDialog(dialogData);
                                            } else {
                                                quantityUpdater();
                                            }
                                        }
                                    }

                                    else if (addProductMode == 2) {
                                        // Price grouping without custom values: barcode or code
                                        // must match and the price must be exactly equal.
                                        if (itemMode != 2) {
                                            isFindedBarcode = true;
                                            if (listArray.size() > 0) {
                                                for (int z = 0; z < listArray.size(); ++z) {
                                                    JSONObject object = listArray.get(z);
                                                    String barc = object.getString("barcode");
                                                    String cod = object.getString("code");
                                                    double price = object.getDouble("price"); // price

                                                    DataHandler.getHugeLogcat(TAG, "researchBarcode", "barcode = " + item_barcode + "/" + item_barcode +
                                                            ", code = " + item_code + "/" + cod + ", price = " + item_price + "/" + price);

                                                    // Same barcode-or-code rule as in barcode grouping.
                                                    if ((!item_barcode.equals("") && item_barcode.equals(barc)) || item_code.equals(cod)) {
                                                        // Rows with the same product but another price do
                                                        // not count, so a new price creates a separate row.
                                                        if (item_price == price) {
                                                            DataHandler.getHugeLogcat(TAG, "researchBarcode (2)", "barcode = " + item_barcode + "/" + item_barcode +
                                                                    ", code = " + item_code + "/" + cod + ", price = " + item_price + "/" + price);
                                                            numberInList++;
                                                            isInList = true;
                                                            listPosition = z;
                                                        }
                                                    }
                                                }
                                            }

                                            // Two rows with the same code and price are ambiguous,
                                            // so the warning is shown.
                                            if (isInList && numberInList > 1) {
                                                DataHandler.getHugeLogcat(TAG, "message 4");
                                                alertYesNo = builder4.create();
                                                alertParams = alertYesNo.getWindow().getAttributes();
                                                alertParams.gravity = Gravity.BOTTOM;
                                                alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                                alertYesNo.show();
                                                ringtoneNotification();
                                            }
                                            else if (isInList && numberInList == 1) {
                                                // One row with the same code and price is updated.
                                                JSONObject it = listArray.get(listPosition);

                                                quantity = it.getDouble("quantity"); // quantity
                                                quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                                                modeCustomPrice = it.getDouble("price"); // price
                                                itemProductID = it.getString("productId");
                                                itemLocation = it.optString("location", "");

                                                quantityUpdater();
                                            } else {
                                                // No row with this price: a new row starts from the
                                                // item.
                                                quantity = item.getDouble("quantity"); // quantity
                                                quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                                modeCustomPrice = item.getDouble("price"); // price
                                                itemLocation = item.optString("location", "");
                                                itemProductID = item.getString("productId");

                                                quantityUpdater();
                                            }
                                        } else {
                                            DataHandler.getHugeLogcat(TAG, "8 item mode == 2");
                                            DataHandler.getHugeLogcat(TAG, "9");
                                            // Custom values in price grouping: same-code rows are
                                            // only collected, and actionFilter picks among them by
                                            // the typed price.
                                            for (int z = 0; z < listArray.size(); ++z) {
                                                DataHandler.getHugeLogcat(TAG, "10 for item " + z + " / " + listArray.size());
                                                JSONObject object = listArray.get(z);
                                                String barc = object.getString("barcode");
                                                String cod = object.getString("code");

                                                if ((!item_barcode.equals("") && item_barcode.equals(barc)) || item_code.equals(cod)) {
                                                    DataHandler.getHugeLogcat(TAG, "11 barcode equals");
                                                    positionList.add(z);
                                                }
                                            }

                                            // With exactly one same-code row the dialog is preset
                                            // from it; otherwise from the item.
                                            if (positionList.size() == 1) {
                                                DataHandler.getHugeLogcat(TAG, "get item at: " + String.valueOf(positionList.get(0)));
                                                DataHandler.getHugeLogcat(TAG, "items array size = " + itemsArray.length());
                                                JSONObject it = listArray.get(positionList.get(0));
                                                quantity = it.getDouble("quantity");
                                                quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                                                modeCustomPrice = it.getDouble("price"); // price
                                                itemLocation = it.optString("location", "");
                                                itemProductID = it.getString("productId");
                                            } else {
                                                quantity = item.getDouble("quantity");
                                                quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                                modeCustomPrice = item.getDouble("price"); // price
                                                itemLocation = item.optString("location", "");
                                                itemProductID = item.getString("productId");
                                            }

                                            // The dialog's callback finishes this scan.
                                            String[] dialogData = new String[]{String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                            scanModeDialog.showDialog(dialogData);

                                            // Marked found because the dialog now owns the rest of
                                            // the scan.
                                            isFindedBarcode = true;
                                        }
                                    }
                                }
                                else {
                                    // search for same product without barcode
                                    isFindedBarcode = researchForEmptyBarcode();
                                }
                            }
                            else {
                                // search for same product without barcode
                                isFindedBarcode = researchForEmptyBarcode();
                            }

                            if ( ! isFindedBarcode ) {
                                JSONArray additionalArray = null;
                                if ( item.optJSONArray("additionalBarcodes").length() > 0 ) {
                                    DataHandler.getHugeLogcat(TAG, "13 code not found");
                                    additionalArray = item.getJSONArray("additionalBarcodes");
                                    for ( int j = 0; j < additionalArray.length(); ++j ) {
                                        if ( ! isFindedBarcode) {
                                            JSONObject data = additionalArray.getJSONObject(j);
                                            String additionalBarcode = data.getString("barcode");

                                            if (barcode.equals(additionalBarcode)) {
                                                isFindedBarcode = true;

                                                if ( ! item_barcode.equals( "" ) ) {
                                                    barcodeForSearchingPosition = item_barcode;
                                                } else {
                                                    barcodeForSearchingPosition = item_code;
                                                }
                                                finedPosition = i;

                                                if ( addProductMode == 0 ) {
                                                    quantity = item.getDouble("quantity"); // quantity
                                                    quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                                    modeCustomPrice = item.getDouble("price"); // price
                                                    itemLocation = item.optString("location", "");
                                                    itemProductID = item.getString("productId");

                                                    if ( itemMode == 2 ) {
                                                        String[] dialogData = new String[] { String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source };
                                                        scanModeDialog.setAdvanced(isAdvancedLocation);
                                                        scanModeDialog.showDialog(dialogData);
                                                    } else {
                                                        quantityUpdater();
                                                    }
                                                }
                                                else if ( addProductMode == 1 ) {
                                                    if (listArray.size() > 0) {
                                                        for (int z = 0; z < listArray.size(); ++z) {
                                                            JSONObject object = listArray.get(z);
                                                            String barc = object.getString("barcode");

                                                            if ( item_barcode.equals( barc ) ) {
                                                                numberInList++;
                                                                isInList = true;
                                                                listPosition = z;
                                                            }
                                                        }
                                                    }

                                                    if ( isInList && numberInList > 1 ) {
                                                        DataHandler.getHugeLogcat(TAG, "message 5");
                                                        alertYesNo = builder4.create();
                                                        alertParams = alertYesNo.getWindow().getAttributes();
                                                        alertParams.gravity = Gravity.BOTTOM;
                                                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                                        alertYesNo.show();
                                                        ringtoneNotification();
                                                    }
                                                    else if ( isInList && numberInList == 1 ) {
                                                        JSONObject it = listArray.get(listPosition);

                                                        quantity = it.getDouble("quantity"); // quantity
                                                        quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                                                        modeCustomPrice = it.getDouble("price"); // price
                                                        itemLocation = it.optString("location", "");
                                                        itemProductID = it.getString("productId");

                                                        if ( itemMode == 2 ) {
                                                            String[] dialogData = new String[] { String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source };
                                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                                            scanModeDialog.showDialog(dialogData);
                                                        } else {
                                                            quantityUpdater();
                                                        }
                                                    } else {
                                                        quantity = item.getDouble("quantity"); // quantity
                                                        quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                                        modeCustomPrice = item.getDouble("price"); // price
                                                        itemLocation = item.optString("location", "");
                                                        itemProductID = item.getString("productId");

                                                        if ( itemMode == 2 ) {
                                                            String[] dialogData = new String[] { String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source };
                                                            scanModeDialog.setAdvanced(isAdvancedLocation);
                                                            scanModeDialog.showDialog(dialogData);
                                                        } else {
                                                            quantityUpdater();
                                                        }
                                                    }
                                                }
                                                else if ( addProductMode == 2 ) {
                                                    if ( itemMode != 2 ) {
                                                        if (listArray.size() > 0) {
                                                            for (int z = 0; z < listArray.size(); ++z) {
                                                                JSONObject object = listArray.get(z);
                                                                String barc = object.getString("barcode");
                                                                double price = object.getDouble("price"); // price

                                                                if (!item_barcode.equals("") && item_barcode.equals(barc)) {
                                                                    if (item_price == price) {
                                                                        numberInList++;
                                                                        isInList = true;
                                                                        listPosition = z;
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        if ( isInList && numberInList > 1 ) {
                                                            DataHandler.getHugeLogcat(TAG, "message 6");
                                                            alertYesNo = builder4.create();
                                                            alertParams = alertYesNo.getWindow().getAttributes();
                                                            alertParams.gravity = Gravity.BOTTOM;
                                                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.multiple_list_values)));
                                                            alertYesNo.show();
                                                            ringtoneNotification();
                                                        }
                                                        else if ( isInList && numberInList == 1 ) {
                                                            JSONObject it = listArray.get(listPosition);

                                                            quantity = it.getDouble("quantity"); // quantity
                                                            quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                                                            modeCustomPrice = it.getDouble("price"); // price
                                                            itemLocation = it.optString("location", "");
                                                            itemProductID = it.getString("productId");

                                                            if ( itemMode == 2 ) {
                                                                String[] dialogData = new String[] { String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source };
                                                                scanModeDialog.setAdvanced(isAdvancedLocation);
                                                                scanModeDialog.showDialog(dialogData);
                                                            } else {
                                                                quantityUpdater();
                                                            }
                                                        } else {
                                                            quantity = item.getDouble("quantity"); // quantity
                                                            quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                                            modeCustomPrice = item.getDouble("price"); // price
                                                            itemLocation = item.optString("location", "");
                                                            itemProductID = item.getString("productId");

                                                            if ( itemMode == 2 ) {
                                                                String[] dialogData = new String[] { String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source };
                                                                scanModeDialog.setAdvanced(isAdvancedLocation);
                                                                scanModeDialog.showDialog(dialogData);
                                                            } else {
                                                                quantityUpdater();
                                                            }
                                                        }

                                                    } else {
                                                        for (int z = 0; z < listArray.size(); ++z) {
                                                            JSONObject object = listArray.get(z);
                                                            String barc = object.getString("barcode");

                                                            if ( !item_barcode.equals("") && item_barcode.equals(barc) ) {
                                                                positionList.add(z);
                                                            }
                                                        }

                                                        if ( positionList.size() == 1 ) {
                                                            JSONObject it = listArray.get(positionList.get(0));
                                                            quantity = it.getDouble("quantity");
                                                            quantityLeft = it.optDouble("quantityLeft", 0); // quantity
                                                            modeCustomPrice = it.getDouble("price"); // price
                                                            itemLocation = it.optString("location", "");
                                                            itemProductID = it.getString("productId");
                                                        } else {
                                                            quantity = item.getDouble("quantity");
                                                            quantityLeft = item.optDouble("quantityLeft", 0); // quantity
                                                            modeCustomPrice = item.getDouble("price"); // price
                                                            itemLocation = item.optString("location", "");
                                                            itemProductID = item.getString("productId");
                                                        }

                                                        String[] dialogData = new String[]{String.valueOf(1), String.valueOf(modeCustomPrice), itemLocation, itemProductID, source};
                                                        scanModeDialog.setAdvanced(isAdvancedLocation);
                                                        scanModeDialog.showDialog(dialogData);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // No branch counted the scan or opened a dialog for it: the plain not-found
                    // dialog is shown with a sound or vibration.
                    if ( !isFindedBarcode ) {
                        DataHandler.getHugeLogcat(TAG, "message 7");
                        alertYesNo = builder.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
                        alertYesNo.show();
                        ringtoneNotification();
                    }

                    DataHandler.getHugeLogcat(TAG, "researchBarcode: NiL = " + numberInList);
                    // The counter is reset for the next scan.
                    numberInList = 0; // reset the match counter
                }
                else if ( emptyEan && Kolektor.sAllowAddProduct == 1 ) { // itemsArray.length() == 0

                    // An empty answer with adding allowed offers to create the product.
                    DataHandler.getHugeLogcat(TAG, "message 8");
                    alertYesNo = builder3.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
                    alertYesNo.show();
                    ringtoneNotification();
                } else {
                    // An empty answer with adding not allowed only reports not found.
                    DataHandler.getHugeLogcat(TAG, "message 9");
                    alertYesNo = builder.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
                    alertYesNo.show();
                    ringtoneNotification();
                }
            } catch ( Exception e) { e.printStackTrace(); Kolektor.logError(e); }
                }
            }.execute(listParams);
        } else {
            // empty barcode -> ean_not_found
            DataHandler.getHugeLogcat(TAG, "message 10");
            // Same dialog and signal as an unmatched server answer.
            alertYesNo = builder.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
            alertYesNo.show();
            ringtoneNotification();
        }
    }
    //end research code

    /**
     * quantity updater on main activity, if current barcode is found
     */
    public void quantityUpdater() {
        // Applies the step to the chosen base quantity and stores it in a new row or the matched
        // row. Then every display row is rebuilt from listArray, numbered, sorted and scrolled.
        DataHandler.getHugeLogcat(TAG, "quantityUpdater: use custom = " + useCustomPrice);
        try {
            // Without grouping the step is added without a lower limit, and a new row is stored
            // only when the result is above 0. A base of 0 with step -1 gives -1 and adds nothing.
            if ( addProductMode == 0 ) {
                // quantityLeft was set from the item just before, so a base of 0 with step 1 gives
                // 1.
                quantityLeft += modeCustomNumber;
                item.put("quantityLeft", quantityLeft);
                item.put("location", itemLocation);

                // The price is overwritten only in custom mode with custom prices enabled;
                // otherwise the server price stays.
                if ( useCustomPrice && itemMode == 2 ) {
                    item.put("price", modeCustomPrice);
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomNumber);
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomPrice);
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + itemLocation);
                }

                // The item object itself is stored, so the keys put on it above become part of the
                // row.
                if ( quantityLeft > 0 )
                    listArray.add(item);

                // The location applies to the product, so every row of it gets the scanned
                // location.
                for (JSONObject json : listArray) {
                    String productId = json.getString("productId");
                    if (itemProductID.equals(productId)) {
                        json.put("location", itemLocation);
                    }
                }
            } else {
                // In grouping modes the result is clamped at 0, so a row never goes negative.
                quantityLeft += modeCustomNumber;
                // With a base of 1 and step -1 the result is 0; with a base of 0 it would be -1
                // and is clamped to 0.
                if ( quantityLeft < 0 )
                    quantityLeft = 0; // minimum qty

                DataHandler.getHugeLogcat(TAG, "quantity left = " + quantityLeft);

                // A matched row is updated in place, then moved so that listArray keeps the order
                // of last change.
                if ( isInList ) {
                    JSONObject it = listArray.get(listPosition);
                    it.put("quantityLeft", quantityLeft);
                    it.put("location", itemLocation);

                    if ( useCustomPrice && itemMode == 2 ) {
                        it.put("price", modeCustomPrice);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)=" + modeCustomNumber);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)=" + modeCustomPrice);
                    }

                    // Removing and re-appending puts the row at the end of listArray; its "no"
                    // stays, so its place on screen does not move.
                    listArray.remove(listPosition); // remove that object from old position...

                    DataHandler.getHugeLogcat(TAG, "on remove, no = " + it.optInt("no", -1));

                    // A row whose quantity reaches 0 is left out, which removes it from the
                    // document: a row at 1 scanned in decrease mode disappears.
                    if ( quantityLeft > 0 ) {
                        listArray.add(it); // append it at the end of the list

                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[inlist] = " + isInList);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[itemmode] = " + itemMode);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[arraySize] = " + listArray.size());
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (1)[item] = " + it.toString());
                    }
                } else {
                    // No matching row: the item becomes a new row if the result is above 0.
                    item.put("quantityLeft", quantityLeft);
                    item.put("location", itemLocation);
                    if ( useCustomPrice && itemMode == 2 ) {
                        item.put("price", modeCustomPrice);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomNumber);
                        DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)=" + modeCustomPrice);
                    }

                    // With a base of 0 in decrease mode the clamped 0 adds no row.
                    if ( quantityLeft > 0 )
                        listArray.add(item);

                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[inlist] = " + isInList);
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[itemmode] = " + itemMode);
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[arraySize] = " + listArray.size());
                    DataHandler.getHugeLogcat(TAG, "quantityUpdater: (2)[item] = " + item.toString());
                }
            }

            // Display rows are rebuilt from listArray in its order and sorted by "no" in
            // sortDataSet.
            CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
            for (int i = 0; i < listArray.size(); i++) {
                JSONObject json = listArray.get(i);
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                otherSymbols.setGroupingSeparator(' ');
                otherSymbols.setDecimalSeparator('.');
                DecimalFormat decimalFormat = new DecimalFormat("###,##0.00", otherSymbols);

                // Rows get their number the first time they are rebuilt: if lp is 3, a new row
                // gets 4, and the number is written back into the JSON row.
                int no = json.optInt("no", 0);
                if (no == 0) {
                    lp++;
                    no = lp;
                    listArray.get(i).put("no", no);
                }

                String productId = json.getString("productId");
                String code = json.getString("code");
                String barcode = json.getString("barcode");
                String name = json.getString("name");
                String description = json.getString("description");
                double quantity2 = json.getDouble("quantity");
                double quantityLeft2 = json.optDouble("quantityLeft", 0);
                String uom = json.getString("uom");
                double price = json.getDouble("price");
                String url = json.getString("url");
                String location = json.optString("location", "");

                List<Location> locations = new ArrayList<>();
                // Entries of a location list are numbered 0, 1, 2 in array order.
                if (json.optJSONArray("locations") != null) {
                    JSONArray array = json.getJSONArray("locations");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject json2 = array.getJSONObject(j);
                        String locationInd = json2.getString("location");
                        // With Kolektor's advanced module each location also carries its
                        // "quantity", defaulting to 0.
                        if (Kolektor.getInstance().sModuleAdvance) {
                            double quantity3 = json2.optDouble("quantity", 0);
                            locations.add(new Location(j, locationInd, quantity3, 0));
                        } else {
                            locations.add(new Location(j, locationInd));
                        }
                    }
                }

                rowData[i] = new CreateDocItems(no, productId, code, barcode, name, description, quantity2,
                        quantityLeft2, uom, price, url, location, locations);
            }

            for ( int i = 0; i < rowData.length; ++i ) {
                if ( rowData[i].getBarcode().equals( barcodeForSearchingPosition ) || rowData[i].getCode().equals(barcodeForSearchingPosition)) {
                    finedPosition = i;
                    break;
                }
            }

            // The field and the match state are cleared so the next scan starts fresh.
            inputEANEdit.setText("");
            isInList = false;
            positionList.clear();

            // Redraws and scrolls: to the last row in custom mode, otherwise to finedPosition.
            sortDataSet(rowData, true);
        } catch ( JSONException e ) {
            // A missing key in any row aborts the redraw, but the match state is still cleared so
            // the next scan is not affected.
            isInList = false;
            positionList.clear();
            e.printStackTrace();
            Kolektor.logError(e);
        }
    }
    //end quantity updater

    /**
     * The listArray index of the shown row at position. The shown rows are sorted by "no", while
     * listArray keeps the order in which rows were last counted.
     */
    private int listIndex(int position) {
        // Rows are matched by "no": with shown numbers [1, 2, 3] and listArray holding numbers [2,
        // 3, 1], position 0 maps to index 2.
        for (int i = 0; i < listArray.size(); i++) {
            if (listArray.get(i).optInt("no") == rowListData[position].getNo()) return i;
        }
        // -1 when no row carries that number.
        return -1;
    }

    /**
     * Collects the listArray indices that would hold the same product at the given price after an
     * edit, together with the edited row itself when its current price differs. More than one
     * index means the edit would create a duplicate.
     */
    private List<Integer> findMultipleRows(String productID, double price) {
        List<Integer> positions = new ArrayList<>();
        for ( int pos = 0; pos < listArray.size(); ++pos) {
            try {
                JSONObject object = listArray.get(pos);
                String pid = object.getString("productId");
                double pr = object.getDouble("price");

                // A row counts when it has the same product and exactly the same price. The edited
                // row is also added when its old price still differs, so it joins the rows it will
                // merge with.
                if ( productID.equals(pid) && price == pr ) {
                    positions.add(pos);
                } else if ( pos == listIndex(contextPosition) && price != pr ) {
                    positions.add(pos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return positions;
    }

    /**
     * Merges the rows at the given listArray indices into the lowest index, with the summed
     * quantityLeft and the price of the rows that already had the target price. The positions must
     * be in ascending order, as findMultipleRows returns them.
     */
    private void mergePositions(List<Integer> positions) {

        // With rows of quantityLeft 2 and 3, the kept row ends with 5.
        double mergeQuantity = 0;
        double mergePrice = 0;
        // The edited row is found by number, so it can be told apart from the rows that already
        // carry the new price.
        int editedIndex = listIndex(contextPosition);

        for (int p : positions) {
            try {
                JSONObject json = listArray.get(p);
                // Every row other than the edited one already has the target price.
                if (p != editedIndex)
                    mergePrice = json.getDouble("price");
                // Every merged row needs "quantityLeft"; a row without it is skipped in the sum by
                // the catch.
                double quantity = json.getDouble("quantityLeft");
                mergeQuantity += quantity;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Rows are removed from the highest index down, so the lower indices still point at the
        // right rows: [0, 2] removes index 2 and keeps 0.
        int j = positions.size() - 1;
        while (positions.size() > 1) {
            int posToRemove = positions.get(j);
            listArray.remove(posToRemove);
            positions.remove(j);
            j--;
        }

        try {
            // The kept row is the lowest index, which need not be the edited row.
            int pos = positions.get(0);
            listArray.get(pos).put("quantityLeft", mergeQuantity);
            listArray.get(pos).put("price", mergePrice);

            // The empty array makes changePosition skip writing values and only rebuild and sort
            // the display.
            changePosition(new String[] { });
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * data holds [0] quantityLeft, [1] price and [2] location, and is written into the listArray
     * row of the shown row at contextPosition. An empty array skips the write and only rebuilds and sorts the
     * display rows. data[0] and data[1] must parse as doubles.
     */
    private void changePosition(String[] data) {
        // Writes the edited values when data is not empty, then rebuilds every display row from
        // listArray as quantityUpdater does and scrolls.
        try {
            DataHandler.getHugeLogcat(TAG, "actionupdate");

            // The values go into the listArray row that matches the shown row by "no".
            if (data.length > 0) {
                JSONObject json = listArray.get(listIndex(contextPosition));
                json.put("quantityLeft", Double.valueOf(data[0]));
                json.put("price", Double.valueOf(data[1]));
                json.put("location", data[2]);

                // Sets the same object back; the puts above already changed it in place.
                listArray.set(listIndex(contextPosition), json);
            }

            // Rows still without a number get the next value from lp.
            CreateDocItems rowData[] = new CreateDocItems[listArray.size()];
            for (int i = 0; i < listArray.size(); i++) {
                JSONObject json = listArray.get(i);

                int no = json.optInt("no", 0);
                if (no == 0) {
                    lp++;
                    no = lp;
                    listArray.get(i).put("no", no);
                }

                String productId = json.getString("productId");
                String code = json.getString("code");
                String barcode = json.getString("barcode");
                String name = json.getString("name");
                String description = json.getString("description");
                double quantity2 = json.getDouble("quantity");
                double quantityLeft2 = json.optDouble("quantityLeft", 0);
                String uom = json.getString("uom");
                double price = json.getDouble("price");
                String url = json.getString("url");
                String location = json.optString("location", "");

                List<Location> locations = new ArrayList<>();
                if (json.optJSONArray("locations") != null) {
                    JSONArray array = json.getJSONArray("locations");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject json2 = array.getJSONObject(j);
                        String locationInd = json2.getString("location");
                        locations.add(new Location(j, locationInd));
                    }
                }

                rowData[i] = new CreateDocItems(no, productId, code, barcode, name, description, quantity2, quantityLeft2,
                        uom, price, url, location, locations);
            }

            // Sorts by "no" and scrolls to the end in custom mode, otherwise to finedPosition.
            sortDataSet(rowData, true);

        } catch(JSONException e) {
            e.printStackTrace();
            Kolektor.logError(e);
        }
    }
    //end change position

    private void cameraScanner() {
        // Starts the ZXing scan with every barcode format. The result arrives in onActivityResult,
        // and scanDocument decides where it goes.
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        // A custom capture activity is used instead of the library's default one.
        scanIntegrator.setCaptureActivity(BarcodeCaptureActivity.class);
        scanIntegrator.setPrompt(getString(R.string.start_scan));
        // The orientation is locked during the scan and the beep is turned off.
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.initiateScan();
    }

    /**
     * showMatrixImage on toolbar
     */
    private void showMatrixImage() {
        // Matrix state: title, subtitle and mode icons visible, option buttons hidden.
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarSubtitle.setVisibility(View.VISIBLE);
        matrixContainer.setVisibility(View.VISIBLE);
        menuItem.setVisibility(View.GONE);
        listMenuItem.setVisibility(View.GONE);
        refreshStocks.setVisibility(View.GONE);
        optionsBack.setVisibility(View.GONE);
    }

    /**
     * Options state: matrix hidden and the two mode buttons plus the back arrow visible; refresh
     * stays hidden in both states.
     */
    private void showToolbarOptions() {
        // In portrait the title and subtitle give way to the buttons; in landscape they stay.
        if ( isPortrait ) {
            toolbarTitle.setVisibility(View.GONE);
            toolbarSubtitle.setVisibility(View.GONE);
        } else {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarSubtitle.setVisibility(View.VISIBLE);
        }
        matrixContainer.setVisibility(View.GONE);
        menuItem.setVisibility(View.VISIBLE);
        listMenuItem.setVisibility(View.VISIBLE);
        refreshStocks.setVisibility(View.GONE);
        optionsBack.setVisibility(View.VISIBLE);
    }

    /**
     * Sets a drawable resource on one of the matrix images.
     */
    private void setLayerListDrawable( ImageView imageDrawable, int id ) {
        Drawable layers = ContextCompat.getDrawable(context, id);
        imageDrawable.setImageDrawable(layers);
    }

    /**
     * vibrates in silent/vibrate mode, plays the notification sound otherwise
     */
    private void ringtoneNotification() {
        // Every warning that calls this gives a signal that respects the ringer mode.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Modes other than these three give no signal.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // One second of vibration in silent and in vibrate mode.
                vibrator.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator vibrator2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator2.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                // The default notification sound plays only in normal mode.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(this, notification);
                r.play();
                break;
        }
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    protected void onUserLeaveHint() { super.onUserLeaveHint(); }

    @Override
    public void onBackPressed() {
        // Back first collapses expanded notes. With rows in the document it asks before leaving;
        // with none it leaves at once.
        if ( expandedNotes ) {
            showNotes(false);
        }
        else if ( listArray.size() > 0 ) {
            // Rows exist but were not sent, so leaving needs confirmation.
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(getString(R.string.finish_anyway_crate_doc));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Yes closes the screen and the unsent rows are dropped.
                            finish();
                        }
                    });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alert.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            alert.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_not_send)));
            alert.show();
        } else {
            // Nothing collected, so nothing is lost.
            finish();
        }
    }

    /**
     * Sorts the given rows by "no", makes them the shown rows and builds a new adapter around
     * them. When smooth is true it also scrolls to the last row in custom mode or to finedPosition
     * otherwise.
     */
    private void sortDataSet(CreateDocItems[] listData, boolean smooth) {

        // The array is sorted in place and returned as is, so rowListData and listData are the
        // same array afterwards.
        rowListData = sortArray(listData);

        // A new adapter per call wires this activity in again as location listener and row event
        // handler, and passes the current multi-location switch.
        CreateDocAdapter adapter = new CreateDocAdapter(context, rowListData, isAdvancedLocation);
        adapter.setOnLocationChangeListener(this);
        adapter.setRecyclerViewEvents(this);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // In custom mode new rows may land at the end of the list, so the list scrolls there.
        if ( smooth ) {
            if ( itemMode == 2 )
                list.smoothScrollToPosition( rowListData.length - 1 );
            else
                list.smoothScrollToPosition( finedPosition );
        }

        // Logs the number and name of each shown row.
        for (CreateDocItems item : rowListData) {
            DataHandler.getHugeLogcat(TAG, "sortDataSet " + item.getNo() + " for " + item.getName());
        }
    }

    /**
     * Returns the same array object after sorting it.
     */
    private CreateDocItems[] sortArray(CreateDocItems[] list) {
        sortByDefault(list);
        return list;
    }

    /**
     * Arrays.sort on objects is stable, so rows with equal numbers keep their relative order.
     */
    private void sortByDefault(CreateDocItems[] list) {
        Arrays.sort(list, new Comparator<CreateDocItems>() {
            @Override
            public int compare(CreateDocItems o1, CreateDocItems o2) {
                // Ascending by number: 3 against 5 gives -2, so 3 comes first. Numbers from lp are
                // small positive values, so the subtraction does not overflow.
                return o1.getNo() - o2.getNo();
            }
        });
    }

    /**
     * sendJSON to server
     */
    private class SendJSONData extends AsyncTask<List<String>, String, JSONObject> {

        /**
         * Used for the HTTP call and the result dialogs.
         */
        private Context context;

        private SendJSONData(Context _context) {
            context = _context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared progress bar is visible for the whole request.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(List<String>... data) {

            // The document endpoint is appended to the source address in element 0.
            String source = data[0].get(0) + DataHandler.addDocument();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> postParams = new HashMap<>();
            // The session from element 1 is sent in a header named "Bearer".
            headers.put("Bearer", data[0].get(1));
            JSONObject obj = new JSONObject();

            try {
                // Body keys: warehouseId, docType, customerId, notes and items, taken from
                // elements 2 to 6 of the parameter list.
                obj.put("warehouseId", data[0].get(2));
                obj.put("docType", data[0].get(3));
                obj.put("customerId", data[0].get(4));
                obj.put("notes", data[0].get(5));

                // The rows arrive as a JSON string and are parsed back into an array, so they are
                // sent as nested objects and not as one string.
                JSONArray array = new JSONArray(data[0].get(6));
                obj.put("items", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The whole body is sent as one form field named "params".
            postParams.put("params", obj.toString());
            HttpHandler handler = new HttpHandler(context, source, headers, postParams);
            // Runs on the background thread; the answer is handled in onPostExecute.
            return handler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Hidden before reading the answer, so it also disappears when the answer is invalid.
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat("json on result", json.toString());
                // The first element of "data" carries result, message, documentId and number; any
                // missing key ends in the catch.
                JSONArray jResult = json.getJSONArray("data");
                JSONObject jMessage1 = jResult.getJSONObject(0);

                String result = jMessage1.getString("result");
                String message = jMessage1.getString("message");
                String mdocumentID = jMessage1.getString("documentId");
                String number = jMessage1.getString("number");
                List<String> data = new ArrayList<>();
                data.add(result);
                data.add(message);
                data.add(mdocumentID);
                data.add(number);

                DataHandler.getHugeLogcat("DONE!", "DONE");

                // Only the exact result "OK" counts as success.
                if ( result.equals("OK")) {
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    // The success dialog cannot be dismissed by tapping outside, so the user must
                    // press OK, which closes the screen.
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, number));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // The document was accepted, so the screen is finished and the
                                    // collected rows are discarded with it.
                                    finish();
                                }
                            });
                    alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertBuilder.show();

                } else {

                    // A rejected document leaves the rows in place so the user can retry.
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(context, getString(R.string.document_send_error), message);
                }
            } catch( Exception ex ) {
                // A null or malformed answer shows a data error toast, and the rows stay unsent.
                progressBar.setVisibility(View.GONE);
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.data_error, Toast.LENGTH_SHORT).show();
                Kolektor.logError(ex);
            }
        }
    }
    //end sendJSON to server

    private class JSONParse extends AsyncTask<List<String>, String, JSONObject> {

        /**
         * The code to look up, fixed per task instance; researchBarcode creates a new task for
         * every scan.
         */
        private String barcode = "";
        private Context context;
        private JSONParse( Context c, String b ) {
            context = c;
            barcode = b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown while the server looks up the code.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(List<String>... data) {
            DataHandler.getHugeLogcat(TAG, data[0].get(0) + " // " + data[0].get(1) + " // " + data[0].get(2) + " // " + data[0].get(3));
            // The product-details endpoint is appended to the source address.
            String source = data[0].get(0) + DataHandler.getProductDetails();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> postParams = new HashMap<>();
            headers.put("Bearer", data[0].get(1));

            JSONObject obj = new JSONObject();
            try {
                // Body keys: ean, warehouseId, customerId and docType, taken from elements 2 to 4
                // of the parameter list.
                obj.put("ean", barcode);
                obj.put("warehouseId", data[0].get(2));
                obj.put("customerId", data[0].get(3));
                obj.put("docType", data[0].get(4));
                // withImage is sent as 0 with every lookup.
                obj.put("withImage", 0);
            } catch( Exception e){ e.printStackTrace(); }

            postParams.put("params", obj.toString());
            HttpHandler handler = new HttpHandler(context, source, headers, postParams);
            return handler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // Hidden first, and the override in researchBarcode calls this before it reads the
            // answer.
            progressBar.setVisibility(View.GONE);
            try {
                // A null answer fails here and shows the data error toast.
                DataHandler.getHugeLogcat(TAG, "onPostExecute: json: " + json.length());
            } catch( Exception ex ) {
                progressBar.setVisibility(View.GONE);
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.data_error, Toast.LENGTH_SHORT).show();
                Kolektor.logError(ex);
            }
        }
    }
    //end json parse
}
