/*
 * Runs one stocktaking count screen. It downloads a document's lines, lets the user scan or type
 * barcodes to raise or lower each line's counted quantity, edits product locations, and sends the
 * counted document back. JSONParse fetches the document in the background, loadData turns its JSON
 * into RowItems held in rowListDataAll, and displayDocument sorts them and binds them to the
 * RecyclerView adapter. researchBarcode finds the scanned row and stores its values in shared
 * fields, and quantityUpdater then applies the current scan mode, spreading a count over rows that
 * share a barcode. prepareDataToSend writes the counts back into the downloaded JSON objects
 * before SendJSONData posts them, and TYPE_ASYNC_TASK records which request to repeat after a new
 * login.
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
import eu.evratix.kolektor.tools.Method;
import eu.evratix.kolektor.tools.PingManager;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.AlertDialogManager;
import eu.evratix.kolektor.tools.dialog.ClickProductDetailsDialog;
import eu.evratix.kolektor.tools.dialog.DialogPrefix;
import eu.evratix.kolektor.tools.dialog.DialogTextViewer;
import eu.evratix.kolektor.tools.dialog.DragDialog;
import eu.evratix.kolektor.tools.dialog.LoginDialog;
import eu.evratix.kolektor.tools.dialog.NotesDialog;
import eu.evratix.kolektor.tools.dialog.PrinterDialog;
import eu.evratix.kolektor.tools.dialog.PrinterDialogDoc;
import eu.evratix.kolektor.tools.dialog.ScanModeDialog;
import eu.evratix.kolektor.tools.interfaces.OnLocationChangeListener;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, long clicks, touches and keys on its views. It also
 * receives HTTP and session callbacks, and handles the adapter's location and row events, so most
 * user actions and server replies arrive as methods on this class.
 */
public class StocktakingListActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener,
        HttpHandler.onConnCallback, SessionHandler.AsyncResult, OnLocationChangeListener, RecyclerViewEvents {

    /**
     * Set by researchBarcode on every lookup, including lookups that find nothing. Being public
     * and static, other classes can read it without a reference to this activity.
     */
    public static String currentScanningBarcode = "";

    //region Static fields
    private static final String TAG = "StocktakingList";
    /**
     * Records the request in progress: 1 is the document download and 2 is the send. After a
     * successful login or session renewal, the code reads it to repeat that request. Because it is
     * static, the value is shared by every instance of this activity and outlives each one.
     */
    private static Integer TYPE_ASYNC_TASK = 1;
    //endregion

    //region Other
    private Context context;
    /**
     * Ping timer for this document. It starts after the document is displayed, after each scan and
     * after a login. It stops while the login dialog is open, when the user goes back, and in
     * onStop.
     */
    private PingManager pingManager;
    /**
     * The last download response whose status was OK. loadData reads its "data" array.
     */
    private JSONObject jsonDocument;
    /**
     * Every downloaded item object, in download order. prepareDataToSend writes the counts into
     * these same objects, and reset_item reads the original location from them.
     */
    private List<JSONObject> jsonObjectList;
    /**
     * Primary barcodes of the items parsed so far. loadData uses it to mark items whose barcode
     * repeats as multiple.
     */
    private List<String> barcodeList;
    private DataHandler handler;
    private SharedPreferences preferences;
    private DialogTextViewer dialogTextViewer;
    /**
     * Location prefixes offered by DialogPrefix. Each key is the first prefixSize characters of a
     * location. The TreeMap keeps the keys sorted, and a duplicate prefix overwrites its own
     * entry.
     */
    private Map<String, String> prefixMap;
    /**
     * Dialog for the custom scan mode (itemMode 2). Its actionFilter callback applies the amount,
     * price and location the user entered.
     */
    private ScanModeDialog scanModeDialog;
    private LoginDialog loginDialog;
    //endregion

    //region FindViews
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private ImageButton menuItem;
    private ImageButton itemsVisibility;
    private ImageButton sortProducts;
    private ImageButton optionsBack;
    private ImageButton advancedLocation;
    private RelativeLayout layout;
    private EditText inputEan;
    private ImageButton searchEan;
    private RecyclerView list;
    private Button confirm;
    private ProgressBar progressBar;
    private LinearLayout matrixContainer;
    private ImageView matrixItemFirst;
    private ImageView matrixItemSecond;
    private ImageView matrixItemThird;
    private ImageView matrixItemFourth;
    private TextView documentNotesShort;
    private LinearLayout notesContainer;
    private TextView documentNotesFull;
    private TextView documentUserNotes;
    private RelativeLayout shortDescriptionContainer;
    private ImageView notesArrow;
    private View contentSeparator;
    private LinearLayout userNotesContent;
    private ImageButton cameraScanner;
    //endregion

    //region Document params
    // connection detector class
    private ConnectionDetector cd;
    /**
     * Rebuilt whenever the visibility mode changes or a document is displayed, because
     * visibilityMode and isAdvancedLocation are passed only to its constructor.
     */
    private InwRelAdapter adapter;
    /**
     * The rows on screen. displayDocument replaces this reference with the list loadData returns.
     * sortByAdvancedLocation clears and refills it in place, so the current adapter keeps seeing
     * the same list.
     */
    private List<RowItems> rowListDataAll;
    private AlertDialogManager alert;
    private WindowManager.LayoutParams alertParams;
    /**
     * Overcount confirmation. quantityUpdater and checkItemsToIncrease show it when a scan would
     * push the counted amount above the expected quantity.
     */
    private AlertDialog.Builder builder = null;
    /**
     * Send confirmation. The title and message are set on each click of the confirm button,
     * depending on whether every row is complete.
     */
    private AlertDialog.Builder builder2 = null;
    /**
     * Shown by researchBarcode when no row matches the scanned code.
     */
    private AlertDialog.Builder builder3 = null;
    private AlertDialog alertYesNo = null;
    /**
     * quantity, quantityLeft and quantityReverse are copies of the matched row's expected, counted
     * and remaining amounts. researchBarcode fills them, and each scan moves the step from
     * remaining to counted: with quantity 5, a counted 2 and a remaining 3 become 3 and 2.
     */
    private double quantity = 0.0;
    private double quantityLeft = 0.0;
    private double quantityReverse = 0.0;
    private String location = "";
    /**
     * Index of the row found by the last lookup, reset to 0 before each search.
     * checkItemsToIncrease moves it to the first row that shares the barcode before it asks about
     * an overcount.
     */
    private int finedPosition = 0;
    private String docID = "";
    private String stockID = "";
    private String source = "";
    private String login = "";
    private String password = "";
    /**
     * Scan mode: 0 increases, 1 decreases and 2 asks for a custom amount, per the icon switch in
     * initView.
     */
    private int itemMode = 0;
    /**
     * Signed amount that each scan adds to the counted quantity. It is 1 in increase mode and -1
     * in decrease mode; in custom mode actionFilter sets it from the dialog.
     */
    private double modeCustomNumber = 1.0;
    private double modeCustomPrice = 0;
    private int productPosition = 0;
    private String number = "";
    /**
     * 0 shows all rows and 1 hides completed ones, as the labels in initView state. It is passed
     * to each new adapter.
     */
    private int visibilityMode = 0;
    /**
     * The row found by the last successful lookup. quantityUpdater, actionFilter and the overcount
     * dialog write the new counts into this object.
     */
    private RowItems rowItems = null;
    private int numChanges = 0;
    /**
     * The part of a scan still to be spread over rows that share a barcode. When it is positive
     * after checkItemsToIncrease, the overcount dialog decides whether the rest is added to the
     * first matching row.
     */
    private double totalQuantityChange = 0;
    private boolean isPortrait;
    /**
     * Set by onBackPressed, so that onStop does not send a second ping after the one sent while
     * finishing.
     */
    private boolean finishPressed = false;
    private boolean expandedNotes = false;
    private String notes = "";
    private String userNotes = "";
    private String productID = "";
    /**
     * Taken from the intent. When it is 1, loadData starts each row from its quantitySaved value
     * instead of quantityLeft.
     */
    private int load = 0;
    /**
     * Sort direction: 0 is ascending (A to Z icon) and 1 is descending.
     */
    private int sort = 0;
    //endregion

    private boolean isDialogTextViewerShown = false;
    /**
     * True while the camera scan activity is in front. onStop then leaves the ping timer running,
     * because that stop happens only because this screen is covered.
     */
    private boolean cameraRunning = false;
    /**
     * Picks the menu that onCreateContextMenu inflates for the list: the location menu when true,
     * the product menu when false. It is cleared after each list menu is built.
     */
    private boolean isLocationMenu = false;
    /**
     * mLocation is the location whose remove item was pressed, and mLocations is that row's
     * location list. Both are saved by onLocationRemoved and used by the remove_location and
     * change_order menu items.
     */
    private RowItems.Location mLocation = null;
    private List<RowItems.Location> mLocations = null;
    /**
     * Case-insensitive location prefix chosen in DialogPrefix. An empty value means rows are
     * sorted by the user's sort preference instead of by location.
     */
    private String advancedLocationPrefix = "";
    private boolean isAdvancedLocation = false;
    /**
     * Number of leading characters of a location that form a prefixMap key. It is read from the
     * loc_prefix_size_value preference and defaults to 4.
     */
    private int prefixSize = 0;

    //region Override methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Without extras, every document parameter keeps its empty default and load stays 0.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stockID = extras.getString("choosedStockId");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
            docID = extras.getString("docID");
            number = extras.getString("number");
            load = extras.getInt("load");
        }

        // Read again in onConfigurationChanged. The divider decoration and showToolbarOptions use
        // it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;
        else
            isPortrait = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        pingManager = new PingManager(context, Method.Inventory);

        alert = new AlertDialogManager();
        cd = new ConnectionDetector(getApplicationContext());
        jsonDocument = new JSONObject();
        jsonObjectList = new ArrayList<>();
        barcodeList = new ArrayList<>();
        handler = new DataHandler();
        rowListDataAll = new ArrayList<>();
        dialogTextViewer = new DialogTextViewer(context);
        // Seeded with an empty key. In onClick, an empty prefix chosen in DialogPrefix restores
        // normal sorting.
        prefixMap = new TreeMap<>();
        prefixMap.put("", "");
        // actionFilter receives the entered amount, price and location as filter[0], filter[1] and
        // filter[2]. Double.valueOf throws NumberFormatException if either number is not numeric.
        scanModeDialog = new ScanModeDialog(context, 2);
        scanModeDialog.setOnDialogActionListener(new ScanModeDialog.onDialogActionListener() {
            @Override
            public void actionCancel() {

            }

            @Override
            public void actionFilter(String[] filter) {
                modeCustomNumber = Double.valueOf(filter[0]);
                modeCustomPrice = Double.valueOf(filter[1]);
                location = filter[2];

                // A positive amount that would pass the expected quantity goes to
                // checkItemsToIncrease even for a single row. For example, quantity 10, counted 8
                // and an entry of 5 gives 13, which is over 10, so it is spread or confirmed. An
                // entry of 2 is added directly, giving 10.
                if (modeCustomNumber > 0) {
                    if (quantityLeft + modeCustomNumber > quantity) {

                        rowItems.setLocation(location);
                        checkItemsToIncrease();

                    } else {
                        quantityLeft += modeCustomNumber;
                        quantityReverse -= modeCustomNumber;
                        rowItems.setQuantityLeft(quantityLeft);
                        rowItems.setQuantityReverse(quantityReverse);
                        rowItems.setLocation(location);
                        rowListDataAll.set(finedPosition, rowItems);

                        adapter.notifyDataSetChanged();
                        list.smoothScrollToPosition(finedPosition);
                    }
                } else {
                    // A negative amount that would drop below zero is spread across rows that
                    // share the barcode when the row is multiple. A single row is clamped instead:
                    // counted 2 with an entry of -5 becomes counted 0 and remaining equal to
                    // quantity.
                    if (quantityLeft + modeCustomNumber < 0) {

                        if (rowItems.isMultiple()) {
                            checkItemsToDecrease();
                        } else {
                            quantityLeft = 0;
                            quantityReverse = quantity;
                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);
                            rowItems.setLocation(location);
                            rowListDataAll.set(finedPosition, rowItems);

                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                        }
                    } else {
                        quantityLeft += modeCustomNumber;
                        quantityReverse -= modeCustomNumber;
                        rowItems.setQuantityLeft(quantityLeft);
                        rowItems.setQuantityReverse(quantityReverse);
                        rowItems.setLocation(location);
                        rowListDataAll.set(finedPosition, rowItems);

                        adapter.notifyDataSetChanged();
                        list.smoothScrollToPosition(finedPosition);
                    }
                }

                // For a multiple row, the entered location is copied to every row with the same
                // product id, whichever branch ran above.
                if (rowItems.isMultiple()) {
                    for (RowItems item : rowListDataAll) {
                        if (item.getProductId().equals(rowItems.getProductId())) {
                            item.setLocation(location);
                        }
                    }
                }
            }
        });

        // Starting scan mode comes from the inv_rel_scan preference. Mode 2 is used only when
        // inv_rel_quantity is enabled and otherwise falls back to increase. Case 0 keeps the
        // default step of 1.0.
        switch (preferences.getInt("inv_rel_scan", 0)) {
            case 0:
                itemMode = 0;
                break;
            case 1:
                itemMode = 1;
                modeCustomNumber = -1;
                break;
            case 2:
                if (!preferences.getBoolean("inv_rel_quantity", false))
                    itemMode = 0;
                else
                    itemMode = 2;
                break;
        }

        // loadData can also switch this on later, when any downloaded item carries a locations
        // array.
        if (Kolektor.sMultipleLocations)
            isAdvancedLocation = true;
        else
            isAdvancedLocation = false;

        prefixSize = preferences.getInt("loc_prefix_size_value", 4);

        // Confirmation shown when a scan would count more than expected. Yes accepts the
        // overcount; No drops any remainder and scrolls back to the row.
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.add_stock);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // A positive remainder comes from checkItemsToIncrease, which points
                        // finedPosition at the first matching row, so the rest is added there. For
                        // example, quantity 5 with counted 5 and a remainder of 2 becomes counted
                        // 7 and remaining -2. Values below zero are clamped to 0 counted and the
                        // full quantity remaining.
                        if (totalQuantityChange > 0) {
                            rowItems = rowListDataAll.get(finedPosition);
                            quantityLeft = rowItems.getQuantityLeft();
                            quantityReverse = rowItems.getQuantityReverse();

                            quantityLeft += totalQuantityChange;
                            quantityReverse -= totalQuantityChange;

                            if (quantityLeft < 0) {
                                quantityLeft = 0;
                                quantityReverse = quantity;
                            }

                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);
                            totalQuantityChange = 0;
                        } else {
                            // Single-row case: the step is applied to the values that
                            // researchBarcode copied into the fields.
                            quantityLeft += modeCustomNumber;
                            quantityReverse -= modeCustomNumber;

                            if (quantityLeft < 0) {
                                quantityLeft = 0;
                                quantityReverse = quantity;
                            }

                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);
                        }

                        adapter.notifyDataSetChanged();
                        list.smoothScrollToPosition(finedPosition);

                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.button_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Rows that checkItemsToIncrease already filled keep their new counts.
                        // Only the undistributed rest is dropped.
                        totalQuantityChange = 0;
                        list.smoothScrollToPosition(finedPosition);

                        dialog.dismiss();
                    }
                });

        builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(R.string.send_continue);
        builder2.setCancelable(false);

        builder2.setPositiveButton(R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // TYPE_ASYNC_TASK becomes 2 before sending, so that a login prompted by
                        // the request repeats the send. The order of the action list matches the
                        // indices that SendJSONData reads: address, session, warehouse, document,
                        // items, notes, user notes.
                        JSONArray myArray = prepareDataToSend();
                        DataHandler.getHugeLogcat(TAG, "myArray = ", myArray.toString());
                        TYPE_ASYNC_TASK = 2;
                        List<String> action = new ArrayList<>();
                        action.add(source);
                        action.add(Kolektor.getInstance().getSession());
                        action.add(stockID);
                        action.add(docID);
                        action.add(myArray.toString());
                        action.add(notes);
                        action.add(documentUserNotes.getText().toString());
                        SendJSONData sendJSONData = new SendJSONData(context);
                        sendJSONData.execute(action);
                    }
                });

        builder2.setNegativeButton(R.string.button_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });

        builder3 = new AlertDialog.Builder(this);
        builder3.setMessage(R.string.control_ean_not_found);
        builder3.setCancelable(false);

        builder3.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Selecting the text means the next typed or scanned code replaces the one
                        // that was not found.
                        dialog.dismiss();
                        inputEan.selectAll();
                    }
                });

        loginDialog = new LoginDialog(context);
        // After a successful login the ping timer is restarted and the request in TYPE_ASYNC_TASK
        // runs again. A download runs only while no rows are loaded. A failed login shows the
        // returned title and message at the bottom of the screen.
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean isSuccess, String title, String information) {
                Kolektor.sIsLogged = isSuccess;
                if (isSuccess) {

                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG)
                            .show();
                    loginDialog.dismiss();
                    // The session is read again at this point, so the ping uses the session from
                    // the new login.
                    pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});


                    switch (TYPE_ASYNC_TASK) {

                        case 1:

                            if (rowListDataAll.size() == 0) {
                                JSONParse jsonParse = new JSONParse(context);
                                jsonParse.execute(source, Kolektor.getInstance().getSession(), docID, stockID);
                            }
                            break;
                        case 2:
                            JSONArray myArray = prepareDataToSend();
                            List<String> action = new ArrayList<>();
                            action.add(source);
                            action.add(Kolektor.getInstance().getSession());
                            action.add(stockID);
                            action.add(docID);
                            action.add(myArray.toString());
                            action.add(notes);
                            action.add(documentUserNotes.getText().toString());
                            SendJSONData sendJSONData = new SendJSONData(context);
                            sendJSONData.execute(action);
                            break;
                    }
                } else {

                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(information);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, title));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                }
                            });
                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;

                    alertBuilder.show();
                }
            }
        });
        // Views are built last, after all dialogs and builders exist, because initView's click
        // targets use them.
        initView();
    }

    /**
     * Runs from onCreate and again after each configuration change. It inflates the layout, binds
     * every view, restores the icons from the mode fields, and attaches a new adapter over the
     * existing rowListDataAll. The rows and counts survive a rotation because only the views are
     * rebuilt.
     */
    private void initView() {
        //region Initialize view elements
        setContentView(R.layout.activity_stocktaking_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        menuItem = (ImageButton) toolbar.findViewById(R.id.scan_mode_button);
        itemsVisibility = (ImageButton) toolbar.findViewById(R.id.items_visibility);
        sortProducts = (ImageButton) toolbar.findViewById(R.id.sort_products);
        optionsBack = (ImageButton) toolbar.findViewById(R.id.options_back);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        layout = (RelativeLayout) findViewById(R.id.activity_control_document_items);
        searchEan = (ImageButton) findViewById(R.id.searchEanButton);
        inputEan = (EditText) findViewById(R.id.inputEanTest);
        list = (RecyclerView) findViewById(R.id.list);
        confirm = (Button) findViewById(R.id.confirmButton);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        matrixContainer = (LinearLayout) findViewById(R.id.matrix_container);
        matrixItemFirst = (ImageView) findViewById(R.id.matrix_first);
        matrixItemSecond = (ImageView) findViewById(R.id.matrix_second);
        matrixItemThird = (ImageView) findViewById(R.id.matrix_third);
        matrixItemFourth = (ImageView) findViewById(R.id.matrix_fourth);
        documentNotesShort = (TextView) findViewById(R.id.document_notes_short);
        notesContainer = (LinearLayout) findViewById(R.id.notes_container);
        documentNotesFull = (TextView) findViewById(R.id.document_notes_full);
        documentUserNotes = (TextView) findViewById(R.id.document_user_notes);
        shortDescriptionContainer = (RelativeLayout) findViewById(R.id.short_description_container);
        notesArrow = (ImageView) findViewById(R.id.notes_arrow);
        contentSeparator = findViewById(R.id.content_separator);
        userNotesContent = (LinearLayout) findViewById(R.id.user_notes_content);
        cameraScanner = (ImageButton) findViewById(R.id.camera_scan);
        advancedLocation = (ImageButton) toolbar.findViewById(R.id.adv_location);
        //endregion

        //region Set click listeners
        menuItem.setOnClickListener(this);
        itemsVisibility.setOnClickListener(this);
        sortProducts.setOnClickListener(this);
        matrixContainer.setOnClickListener(this);
        optionsBack.setOnClickListener(this);
        confirm.setOnClickListener(this);
        searchEan.setOnClickListener(this);
        shortDescriptionContainer.setOnClickListener(this);
        documentNotesShort.setOnClickListener(this);
        notesContainer.setOnClickListener(this);
        documentNotesFull.setOnClickListener(this);
        layout.setOnTouchListener(this);
        userNotesContent.setOnLongClickListener(this);
        inputEan.setOnKeyListener(this);
        cameraScanner.setOnClickListener(this);
        advancedLocation.setOnClickListener(this);
        //endregion

        //region RecyclerView initializing
        setSupportActionBar(toolbar);
        // The scan-mode button gets its context menu here. setContextualMenu registers the other
        // buttons the first time they are clicked.
        registerForContextMenu(menuItem);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);

        // Divider size comes from the divider_value preference, and the orientation is passed
        // along with it.
        VerticalDividerItemDecoration dividerItemDecoration = new VerticalDividerItemDecoration(preferences
                .getInt("divider_value", 0), isPortrait);

        list.addItemDecoration(dividerItemDecoration);
        //endregion

        switch (itemMode) {
            // increase
            case 0:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_splus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                break;
            // decrease
            case 1:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sminus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                break;
            // custom
            case 2:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sdodaj));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                break;
        }
        switch (visibilityMode) {
            // show all
            case 0:
                itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wwszystkie));
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wwszystkie);
                break;
            // hide completed
            case 1:
                itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wniezatwierdzone));
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wniezatwierdzone);
                break;
        }

        switch (sort) {
            case 0:
                sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_a_z));
                break;
            case 1:
                sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_z_a));
                break;
        }

        if (preferences.getBoolean("camera_scan", false)) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }

        // The adapter gets the server address, the login and password, the current session, the
        // warehouse id and "0" as its string parameters, plus the advanced location flag.
        adapter = new InwRelAdapter(context, rowListDataAll, visibilityMode,
                new String[]{source, login, password, Kolektor.getInstance().getSession(), stockID, "0"},
                isAdvancedLocation);
        list.setAdapter(adapter);
        adapter.setOnLocationChangeListener(this);
        adapter.setRecyclerViewEvents(this);
        adapter.notifyDataSetChanged();

        // Keeping focus in inputEan lets dispatchKeyEvent hand key input, including a scanner's
        // Enter, to the text field.
        if (!inputEan.hasFocus())
            inputEan.requestFocus();
        // check network connection

        if (cd.isConnectingToInternet() && rowListDataAll.size() == 0) {

            TYPE_ASYNC_TASK = 1;
            // download document details
            JSONParse jsonParse = new JSONParse(context);
            jsonParse.execute(source, Kolektor.getInstance().getSession(), docID, stockID);
        }

        toolbarSubtitle.setText(number);
        documentNotesFull.setText(notes);
        documentUserNotes.setText(userNotes);

        // The short notes label shows the warnings caption, followed by the user notes when there
        // are any.
        if (userNotes.length() != 0 && !userNotes.isEmpty()) {
            String warnings = getString(R.string.warnings);
            warnings = warnings + " " + userNotes;
            documentNotesShort.setText(warnings);
        } else {
            String warnings = getString(R.string.warnings);
            documentNotesShort.setText(warnings);
        }


        // After a rotation the old viewer is closed and a new one is shown with the same texts, so
        // it stays attached to the new window.
        if (isDialogTextViewerShown) {
            dialogTextViewer.closeDialog();
            dialogTextViewer.showDialog(notes, userNotes);
        }
    }

    @Override
    public void onClick(View v) {
        // Each view id is checked by its own if, and a click carries one id, so at most one branch
        // runs.
        int id = v.getId();

        //region Click interpreters

        if (id == R.id.scan_mode_button) {
            setContextualMenu(menuItem);
        }
        if (id == R.id.items_visibility) {
            setContextualMenu(itemsVisibility);
        }
        if (id == R.id.sort_products) {
            setContextualMenu(sortProducts);
        }
        if (id == R.id.matrix_container) {
            // Tapping the collapsed mode icons closes the notes and swaps the icons for the real
            // toolbar buttons.
            showNotes(false);
            showToolbarOptions();
        }
        if (id == R.id.options_back) {
            showMatrixImage();
        }
        if (id == R.id.confirmButton) {
            // Without a connection an alert is shown and nothing is sent. An incomplete document
            // can still be sent: only the dialog title and message change, and Yes starts the same
            // send.
            showNotes(false);
            if (cd.isConnectingToInternet()) {
                if (isDocumentComplete()) {
                    builder2.setTitle(R.string.end_control);
                    builder2.setMessage(R.string.send_continue);
                    alertYesNo = builder2.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.show();
                } else {
                    builder2.setTitle(R.string.document_not_complete);
                    builder2.setMessage(R.string.document_not_complete_message);
                    alertYesNo = builder2.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;

                    alertYesNo.show();
                }
            } else {

                alert.showAlertDialog(
                        context,
                        getResources()
                                .getString(R.string.toastNoConnectionHeader),
                        getResources()
                                .getString(R.string.toastNoConnectionMessage));
            }
        }
        if (id == R.id.searchEanButton) {
            showNotes(false);
            // Typed text is looked up and then cleared, so the field is ready for the next code.
            if (inputEan.getText().toString().equals("")) {
                Toast.makeText(context, R.string.enter_barcode, Toast.LENGTH_SHORT).show();
            } else {
                researchBarcode(inputEan.getText().toString());
                inputEan.setText("");
            }
        }
        if (id == R.id.short_description_container) {
            showNotes(true);
        }
        if (id == R.id.document_notes_short) {
            showNotes(true);
        }
        if (id == R.id.notes_container) {
            showNotes(false);
        }
        // The listener is set before the dialog opens, so isDialogTextViewerShown tracks the
        // dialog shown here.
        if (id == R.id.document_notes_full) {
            dialogTextViewer.setOnTextViewerDialogListener(new DialogTextViewer.OnTextViewerDialogListener() {
                @Override
                public void show() {
                    isDialogTextViewerShown = true;
                }

                @Override
                public void dismiss() {
                    isDialogTextViewerShown = false;
                }
            });
            dialogTextViewer.showDialog(notes, userNotes);
        }
        if (id == R.id.camera_scan) {
            // cameraRunning keeps onStop from stopping the ping timer while the capture activity
            // covers this one. The result arrives in onActivityResult, and the built-in beep is
            // turned off.
            cameraRunning = true;
            inputEan.setText("");
            IntentIntegrator integrator = new IntentIntegrator(this);

            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setCaptureActivity(BarcodeCaptureActivity.class);
            integrator.setPrompt(getString(R.string.start_scan));
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        }

        if (id == R.id.adv_location) {
            DialogPrefix dialogPrefix = new DialogPrefix(context);
            dialogPrefix.setOnNotesChangeListener(new DialogPrefix.OnPrefixChangeListener() {
                @Override
                public void onPrefixChange(String prefix) {
                    // An empty prefix sorts by position first and then by the user's preference.
                    // Both helpers sort rowListDataAll in place and return it. Any other prefix
                    // moves the rows with matching locations to the top.
                    if (prefix.equals("")) {
                        advancedLocationPrefix = "";
                        makeListSortedByUser(makeListDefaultSorted(rowListDataAll));
                        adapter.notifyDataSetChanged();
                    } else {
                        advancedLocationPrefix = prefix;
                        sortByAdvancedLocation(rowListDataAll);
                    }
                }
            });
            dialogPrefix.showDialog(prefixMap, advancedLocationPrefix);
        }
        //endregion
    }

    @Override
    public void onClickListener(int position) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the background hides the soft keyboard and consumes the touch.
        if (v.getId() == R.id.activity_control_document_items) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Any touch on a row collapses the expanded notes. Returning false lets the adapter go on
     * handling the touch.
     */
    @Override
    public boolean onTouchListener(int position) {
        showNotes(false);
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the user notes opens an editor. Its result updates userNotes, the full
        // text view and the short label. The send reads the text view, so the edited notes go to
        // the server.
        if (v.getId() == R.id.user_notes_content) {
            NotesDialog notesDialog = new NotesDialog(context, 0);
            notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                @Override
                public void updateNote(String notes) {
                    userNotes = notes;
                    documentUserNotes.setText(userNotes);

                    if (notes.length() != 0 && !notes.isEmpty()) {
                        String warnings = getString(R.string.warnings);
                        warnings = warnings + " " + notes;
                        documentNotesShort.setText(warnings);
                    } else {
                        String warnings = getString(R.string.warnings);
                        documentNotesShort.setText(warnings);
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
     * Stores the row index that the product context menu items then act on.
     */
    @Override
    public boolean onLongClickListener(int position) {
        productPosition = position;
        setContextualMenu(list);
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.inputEanTest) {

            try {
                // Only the key-down Enter event fires a search, so the matching key-up does not
                // search a second time.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchEan.performClick();
                    inputEan.setText("");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The activity stays alive through this change, so only the orientation flag and the views are
     * refreshed, and rows and mode fields are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DataHandler.getHugeLogcat(TAG, "onConfigurationChanged");

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;
        else
            isPortrait = false;

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null when the request did not come from the integrator,
        // which leads to the camera error toast. A cancelled scan has no contents and becomes an
        // empty string, which researchBarcode ignores.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        cameraRunning = false;

        DataHandler.getHugeLogcat(TAG, "" + requestCode);
        DataHandler.getHugeLogcat(TAG, "" + resultCode);
        DataHandler.getHugeLogcat(TAG, "" + data);
        DataHandler.getHugeLogcat(TAG, "" + scanningResult);

        if (scanningResult != null) {

            String scanContent = scanningResult.getContents();
            if (scanContent == null) {
                DataHandler.getHugeLogcat(TAG, "scanContent null");
                scanContent = "";
            }
            researchBarcode(scanContent);
            inputEan.setText(scanContent);
            inputEan.selectAll();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.camera_scan_error),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * The session needs new credentials. The timer is stopped while the login dialog is open, and
     * its success callback restarts it.
     */
    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] userSpinner, int method) {
        pingManager.stopTimer();
        loginDialog.setUrl(source);
        loginDialog.setUsers(userSpinner);
        loginDialog.show();
    }

    @Override
    public void serverResponse(boolean isSuccess, String title, String information, int method) {
        if (isSuccess) {
            switch (TYPE_ASYNC_TASK) {

                case 1:

                    if (jsonObjectList.size() == 0) {
                        JSONParse jsonParse = new JSONParse(context);
                        jsonParse.execute(source, Kolektor.getInstance().getSession(), docID, stockID);
                    }
                    break;
                case 2:
                    JSONArray myArray = prepareDataToSend();
                    List<String> action = new ArrayList<>();
                    action.add(source);
                    action.add(Kolektor.getInstance().getSession());
                    action.add(stockID);
                    action.add(docID);
                    action.add(myArray.toString());
                    action.add(notes);
                    action.add(documentUserNotes.getText().toString());
                    SendJSONData sendJSONData = new SendJSONData(context);
                    sendJSONData.execute(action);
                    break;
            }
        } else {

            AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(information);
            alertBuilder.setCustomTitle(handler.setDialogTitle(context, title));
            alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });
            alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;

            alertBuilder.show();
        }
    }

    @Override
    public void responseCode(int responseCode, String url) {
        // A 401 response starts a new login with the stored login and password. The outcome comes
        // back through serverResponse or needUserCredentials.
        if (responseCode == 401) {
            List<String> params = new ArrayList<>();
            params.add(source);
            params.add(handler.getDeviceID(context));
            params.add(login);
            params.add(password);
            params.add(Kolektor.getAppVersion());
            SessionHandler sessionHandler = new SessionHandler(context);
            sessionHandler.execute(params);
        }
    }

    // contextual menu
    private void setContextualMenu(final View view) {

        // Registering first means openContextMenu builds the menu through onCreateContextMenu for
        // this view. Registering again on later calls is harmless.
        registerForContextMenu(view);
        openContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every menu shares an inflated custom header, and only its title text changes per view.
        ViewGroup header = (ViewGroup) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.contxtual_header, null);

        TextView title = (TextView) header.findViewById(R.id.context_menu_title);

        if (v.getId() == R.id.scan_mode_button) {

            title.setText(R.string.scan_options);
            menu.setHeaderView(header);
            getMenuInflater().inflate(R.menu.create_doc_context_menu, menu);

            MenuItem menuItem = menu.findItem(R.id.mode_custom);

            // The custom amount mode is offered only when the inv_rel_quantity preference is
            // enabled, the same rule used for the starting mode in onCreate.
            if (!preferences.getBoolean("inv_rel_quantity", false))
                menuItem.setVisible(false);
            else
                menuItem.setVisible(true);
        } else if (v.getId() == R.id.list) {
            // The location menu names the location chosen in onLocationRemoved, so mLocation must
            // be set before it opens.
            if (isLocationMenu) {
                title.setText(R.string.location_options);
                menu.setHeaderView(header);
                getMenuInflater().inflate(R.menu.location_menu, menu);

                MenuItem menuItem = menu.findItem(R.id.remove_location);
                menuItem.setTitle(String.format(getString(R.string.remove_loc), mLocation.getValue()));
            } else {
                title.setText(R.string.product_options);
                menu.setHeaderView(header);
                getMenuInflater().inflate(R.menu.inv_list_context_item, menu);

                MenuItem menuItem = menu.findItem(R.id.modify_location);
                // The single-location editor is shown only when sAllowChangeLocation is 1 and rows
                // do not use location lists.
                if (Kolektor.sAllowChangeLocation == 1) {
                    if (isAdvancedLocation)
                        menuItem.setVisible(false);
                    else
                        menuItem.setVisible(true);
                } else
                    menuItem.setVisible(false);

                MenuItem printerItemPrd = menu.findItem(R.id.print_label_product);
                MenuItem printerItemDoc = menu.findItem(R.id.print_label_document);

                if (Kolektor.sAllowPrintLabels == 0) {
                    printerItemPrd.setVisible(false);
                    printerItemDoc.setVisible(false);
                } else {
                    printerItemPrd.setVisible(true);
                    printerItemDoc.setVisible(true);
                }

                MenuItem scanOption = menu.findItem(R.id.scan_position);
                // Whether the row can be counted from the menu is decided by the row itself
                // through allowScanByPositionClick.
                if (!rowListDataAll.get(productPosition).allowScanByPositionClick())
                    scanOption.setVisible(false);
                else
                    scanOption.setVisible(true);
            }

            // Cleared after each list menu, so the next long press on a row opens the product menu
            // unless onLocationRemoved sets it again.
            isLocationMenu = false;
        } else if (v.getId() == R.id.items_visibility) {
            title.setText(R.string.view_options);
            menu.setHeaderView(header);
            getMenuInflater().inflate(R.menu.releases_context_show_hide, menu);

        } else if (v.getId() == R.id.sort_products) {
            title.setText(R.string.sort_options);
            menu.setHeaderView(header);
            getMenuInflater().inflate(R.menu.context_doc_sort, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.hide_scanned:
                // The visibility mode is a constructor argument of the adapter, so changing it
                // builds and attaches a new adapter with the same listeners.
                visibilityMode = 1;
                itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wniezatwierdzone));
                adapter = new InwRelAdapter(context, rowListDataAll, visibilityMode,
                        new String[]{source, login, password, Kolektor.getInstance().getSession(),
                                stockID, "0"}, isAdvancedLocation);
                list.setAdapter(adapter);
                adapter.setOnLocationChangeListener(this);
                adapter.setRecyclerViewEvents(this);
                adapter.notifyDataSetChanged();
                showMatrixImage();

                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wniezatwierdzone);
                return true;
            case R.id.show_all:
                visibilityMode = 0;
                itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wwszystkie));
                adapter = new InwRelAdapter(context, rowListDataAll, visibilityMode,
                        new String[]{source, login, password, Kolektor.getInstance().getSession(),
                                stockID, "0"}, isAdvancedLocation);
                list.setAdapter(adapter);
                adapter.setOnLocationChangeListener(this);
                adapter.setRecyclerViewEvents(this);
                adapter.notifyDataSetChanged();
                showMatrixImage();

                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wwszystkie);
                return true;
            case R.id.mode_increase:
                // Choosing increase or decrease resets the step to +1 or -1. Custom mode leaves
                // the step as it is, because the dialog sets it on each scan.
                itemMode = 0;
                modeCustomNumber = 1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_splus));
                showMatrixImage();

                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                return true;
            case R.id.mode_decrease:
                itemMode = 1;
                modeCustomNumber = -1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sminus));
                showMatrixImage();

                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                return true;
            case R.id.mode_custom:
                itemMode = 2;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sdodaj));
                showMatrixImage();

                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                return true;
            case R.id.print_label_product: {
                String productIDPrt = rowListDataAll.get(productPosition).getProductId();

                PrinterDialog printerDialog = new PrinterDialog(context);
                printerDialog.showDialog(source, productIDPrt);

                return true;
            }
            case R.id.print_label_document: {
                PrinterDialogDoc printerDialogDoc = new PrinterDialogDoc(context, 0);
                printerDialogDoc.showDialog(source, rowListDataAll.toArray(new Object[rowListDataAll.size()]));

                return true;
            }
            case R.id.scan_position: {
                // Counts the row as if its barcode had been scanned, or its code when the barcode
                // is empty. researchBarcode picks the first matching row, which may differ from
                // the pressed row when several rows share that code.
                RowItems items = rowListDataAll.get(productPosition);
                String scannedBarcode;
                if (!items.getBarcode().equals("")) {
                    scannedBarcode = items.getBarcode();
                } else {
                    scannedBarcode = items.getCode();
                }
                researchBarcode(scannedBarcode);
                return true;
            }
            case R.id.show_details: {
                String prodId = rowListDataAll.get(productPosition).getProductId();

                ClickProductDetailsDialog detailsDialog = new ClickProductDetailsDialog(context);
                // The details dialog writes the edited barcode, code, name and location into the
                // row at productPosition. It replaces the location list only when advanced mode is
                // reported.
                detailsDialog.setOnActionClickListener(new ClickProductDetailsDialog.OnActionClickListener() {
                    @Override
                    public void modify(String ean, String pos, String name, String location, boolean isAdvanced, List<RowItems.Location> locations) {
                        RowItems items = rowListDataAll.get(productPosition);
                        items.setBarcode(ean);
                        items.setCode(pos);
                        items.setName(name);
                        items.setLocation(location);
                        if(isAdvanced)
                            items.setLocations(locations);
                        adapter.notifyDataSetChanged();
                        detailsDialog.closeDialog();
                    }
                });
                detailsDialog.setAdvanced(isAdvancedLocation);
                detailsDialog.showDialog(new String[]{source, login, password, prodId, stockID});
                return true;
            }
            case R.id.modify_location: {
                String location = rowListDataAll.get(productPosition).getLocation();

                NotesDialog dialog = new NotesDialog(context, 1);
                dialog.setProductID(rowListDataAll.get(productPosition).getProductId());
                dialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String notes) {

                    }

                    @Override
                    public void reject() {

                    }

                    @Override
                    public void locationChanged(String productID, String location) {
                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean isSuccess, String status,
                                                 String message, String prodID, String location) {
                                if (isSuccess) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        if (rowListDataAll.get(i).getProductId().equals(prodID))
                                            rowListDataAll.get(i).setLocation(location);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (message.equals(""))
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onChange(boolean isSuccess, String status, String message, String prodID, List<RowItems.Location> locations) {

                            }
                        });
                        changeAsync.setLocation(location);
                        changeAsync.execute(new String[]{source, Kolektor.getInstance().getSession(),
                                rowListDataAll.get(productPosition).getProductId()});
                    }
                });
                dialog.showDialog(location);
                return true;
            }
            case R.id.add_location: {
                NotesDialog notesDialog = new NotesDialog(context, 1);
                String productID = rowListDataAll.get(productPosition).getProductId();
                notesDialog.setProductID(productID);
                notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String notes) {

                    }

                    @Override
                    public void reject() {

                    }

                    @Override
                    public void locationChanged(String productID, String location) {
                        // New locations are numbered one past the last entry: with numbers 0, 1
                        // and 3 the new one is 4, and an empty list starts at 0. The entry is
                        // added before the request and removed again when the request fails.
                        List<RowItems.Location> locations = rowListDataAll.get(productPosition).getLocations();
                        int itemNo = 0;
                        if (locations.size() > 0) {
                            itemNo = locations.get(locations.size() - 1).getNumber() + 1;
                        }
                        RowItems.Location newLocation = new RowItems.Location(itemNo, location);
                        locations.add(newLocation);

                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean isSuccess, String status,
                                                 String message, String prodID, String location) {
                                if (!isSuccess) {
                                    if (message.equals(""))
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    locations.remove(newLocation);
                                }

                            }

                            @Override
                            public void onChange(boolean isSuccess, String status, String message,
                                                 String prodID, List<RowItems.Location> location) {
                                if (isSuccess) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {

                                        if (rowListDataAll.get(i).getProductId().equals(prodID))
                                            rowListDataAll.get(i).setLocations(locations);
                                    }
                                    adapter.notifyDataSetChanged();

                                    // Prefixes from the location list returned by the server are
                                    // added to prefixMap, so DialogPrefix offers the new
                                    // location's prefix.
                                    for (RowItems.Location l : location) {
                                        if (l.getValue().length() > prefixSize) {
                                            String sub = l.getValue().substring(0, prefixSize);
                                            prefixMap.put(sub, sub);
                                        } else {
                                            prefixMap.put(l.getValue(), l.getValue());
                                        }
                                    }
                                } else {
                                    locations.remove(newLocation);
                                    if (message.equals(""))
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        changeAsync.setLocations(locations);
                        changeAsync.execute(new String[]{source, Kolektor.getInstance().getSession(),
                                rowListDataAll.get(productPosition).getProductId()});
                    }
                });
                notesDialog.showDialog("");
                return true;
            }
            case R.id.remove_location: {

                // Entries whose number equals mLocation's number are removed from the list
                // returned by getLocations. That list is then sent, and on success it is given to
                // every row with the same product id.
                List<RowItems.Location> locations = rowListDataAll.get(productPosition).getLocations();
                for (int i = 0; i < locations.size(); i++) {
                    if (locations.get(i).getNumber() == mLocation.getNumber())
                        locations.remove(i);
                }
                ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean isSuccess, String status,
                                         String message, String prodID, String location) {
                        if (!isSuccess) {
                            if (message.equals(""))
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onChange(boolean isSuccess, String status, String message, String prodID, List<RowItems.Location> location) {
                        if (isSuccess) {
                            for (int i = 0; i < rowListDataAll.size(); i++) {

                                if (rowListDataAll.get(i).getProductId().equals(prodID))
                                    rowListDataAll.get(i).setLocations(locations);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            if (message.equals(""))
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                changeAsync.setLocations(locations);
                changeAsync.execute(new String[]{source, Kolektor.getInstance().getSession(),
                        rowListDataAll.get(productPosition).getProductId()});
                return true;
            }
            case R.id.change_order:
                DragDialog dragDialog = new DragDialog(context);
                dragDialog.setOnOrderChangeListener(new DragDialog.OnOrderChangeListener() {
                    @Override
                    public void onChange(List<RowItems.Location> locations) {
                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean isSuccess, String status,
                                                 String message, String prodID, String location) {
                                if (!isSuccess) {
                                    if (message.equals(""))
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onChange(boolean isSuccess, String status, String message, String prodID, List<RowItems.Location> location) {
                                if (isSuccess) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {

                                        if (rowListDataAll.get(i).getProductId().equals(prodID))
                                            rowListDataAll.get(i).setLocations(locations);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (message.equals(""))
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        changeAsync.setLocations(locations);
                        changeAsync.execute(new String[]{source, Kolektor.getInstance().getSession(),
                                rowListDataAll.get(productPosition).getProductId()});
                    }

                    @Override
                    public void onNothingChange() {

                    }
                });
                dragDialog.showDialog(mLocations);
                return true;
            case R.id.reset_item:

                AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(getString(R.string.reset_scan_message));
                alertBuilder.setCustomTitle(handler.setDialogTitle(context,
                        context.getString(R.string.reset_scan)));
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                try {
                                    // The row's location is restored from its downloaded JSON
                                    // object, its count is set to 0 and its remaining amount to
                                    // the full quantity. If the product id is not found, the row
                                    // is left as it is and only stored back.
                                    RowItems rowItems = rowListDataAll.get(productPosition);
                                    for (JSONObject object : jsonObjectList) {
                                        String productID = object.getString("productId");
                                        if (rowItems.getProductId().equals(productID)) {
                                            rowItems.setLocation(object.optString("location", ""));
                                            rowItems.setQuantityLeft(0);
                                            rowItems.setQuantityReverse(rowItems.getQuantity());
                                            break;
                                        }
                                    }
                                    rowListDataAll.set(productPosition, rowItems);
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        });
                alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;

                alertBuilder.show();

                return true;
            case R.id.sort_ascending:
                // Sorting does nothing while the list is empty. With a prefix active,
                // sortByAdvancedLocation keeps matching rows on top, ordered by the new direction.
                if (rowListDataAll.size() > 0) {
                    sort = 0;
                    sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_a_z));
                    if (advancedLocationPrefix.equals(""))
                        sortItems(rowListDataAll, preferences.getInt("inv_rel_sort", 0), sort);
                    else
                        sortByAdvancedLocation(rowListDataAll);
                    setLayerListDrawable(matrixItemFirst, R.drawable.ic_sorting_a_z);
                    showMatrixImage();
                    adapter.notifyDataSetChanged();
                }
                return true;
            case R.id.sort_descending:
                if (rowListDataAll.size() > 0) {
                    sort = 1;
                    sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_z_a));
                    if (advancedLocationPrefix.equals(""))
                        sortItems(rowListDataAll, preferences.getInt("inv_rel_sort", 0), sort);
                    else
                        sortByAdvancedLocation(rowListDataAll);

                    setLayerListDrawable(matrixItemFirst, R.drawable.ic_sorting_z_a);
                    showMatrixImage();
                    adapter.notifyDataSetChanged();
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // if edittext is in focus
        if (inputEan.hasFocus()) {
            super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_BACK:");
                    onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_ENTER:");
                    System.out.println(event.getAction()
                            + " " + event.getKeyCode() + " - "
                            + (char) event.getUnicodeChar());
                    researchBarcode(inputEan.getText().toString());
                    inputEan.setText("");
                    return true;
                default:
                    DataHandler.getHugeLogcat(TAG, "super.dispatchKeyEvent(event);");
                    super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        // Events that reach this point count as handled.
        return true;
    }
    //endregion

    //region Other methods
    public void quantityUpdater() {

        if (itemMode == 0) {

            if (quantityLeft + modeCustomNumber > quantity) {

                if (rowItems.isMultiple()) {
                    checkItemsToIncrease();
                } else {
                    ringtoneNotification();
                    alertYesNo = builder.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;

                    alertYesNo.setCustomTitle(handler.setDialogTitle(context,
                            getString(R.string.exceeded_value)));
                    alertYesNo.show();
                }
            } else {
                quantityLeft += modeCustomNumber;
                quantityReverse -= modeCustomNumber;
                rowItems.setQuantityLeft(quantityLeft);
                rowItems.setQuantityReverse(quantityReverse);
                rowListDataAll.set(finedPosition, rowItems);

                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(finedPosition);
            }
        } else if (itemMode == 1) {
            if (quantityLeft + modeCustomNumber < 0) {

                if (rowItems.isMultiple()) {
                    checkItemsToDecrease();
                } else {
                    quantityLeft = 0;
                    quantityReverse = quantity;
                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);

                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                }
            } else {
                quantityLeft += modeCustomNumber;
                quantityReverse -= modeCustomNumber;
                rowItems.setQuantityLeft(quantityLeft);
                rowItems.setQuantityReverse(quantityReverse);
                rowListDataAll.set(finedPosition, rowItems);

                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(finedPosition);
            }
        } else {

            // The dialog starts with an amount of 1, the current price and the row's location,
            // product id and server address.
            String selectedSingle[] = new String[]{String.valueOf(1), String.valueOf(modeCustomPrice),
                    location, productID, source};
            scanModeDialog.showDialog(selectedSingle);
        }

        // The change counter and ping restart run for every mode, including custom mode before its
        // dialog is confirmed.
        numChanges++;
        pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});

    }

    private void researchBarcode(String scannerBarcode) {

        // find the first item in list matching scanned ean
        boolean isFindedBarcode = false;
        // finedPosition is reset before searching. Until a match, every row's values are copied
        // into the shared fields, so after a miss they hold the last row's values.
        finedPosition = 0;
        currentScanningBarcode = scannerBarcode;

        // do something if list isn't empty
        if (rowListDataAll.size() != 0 && !scannerBarcode.equals("")) {

            // check every item in list for scanned ean
            for (int i = 0; i < rowListDataAll.size(); i++) {

                if (isFindedBarcode == false) {

                    rowItems = rowListDataAll.get(i);
                    String productBarcode = rowItems.getBarcode();
                    String productPosition = rowItems.getCode();
                    quantity = rowItems.getQuantity();
                    quantityLeft = rowItems.getQuantityLeft();
                    quantityReverse = rowItems.getQuantityReverse();
                    location = rowItems.getLocation();
                    productID = rowItems.getProductId();

                    DataHandler.getHugeLogcat(TAG, "quantity", quantity + "/" + quantityLeft);

                    // scanner ean is not null and matches list ean or uppercase position
                    if (!scannerBarcode.equals("") && (scannerBarcode.equals(productBarcode) || scannerBarcode.toUpperCase().equals(productPosition))) {
                        // set finded position
                        isFindedBarcode = true;
                        finedPosition = i;
                    }

                    // check additional barcodes
                    if (!isFindedBarcode && rowItems.getAdditionalBarcodes().length > 0) {
                        String[] barcodes = rowItems.getAdditionalBarcodes();
                        for (int j = 0; j < barcodes.length; j++) {
                            String barcode = barcodes[j];
                            if (scannerBarcode.equals(barcode)) {
                                isFindedBarcode = true;
                                finedPosition = i;
                            }
                        }
                    }
                }
            }

            // if there is no match
            if (isFindedBarcode == false) {

                // notify user that the ean was not found
                ringtoneNotification();
                alertYesNo = builder3.create();
                alertParams = alertYesNo.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;

                alertYesNo.setCustomTitle(handler.setDialogTitle(context,
                        getString(R.string.ean_not_found)));
                alertYesNo.show();

            } else {
                quantityUpdater();
            }
        }
    }

    /**
     * The adapter's add-location action for the row at position. It works like the add_location
     * menu item: the new entry is numbered one past the last, the updated list is sent, and on
     * success it goes to every row with the product id and its prefixes to prefixMap.
     */
    @Override
    public void onLocationAdded(final int position) {
        NotesDialog notesDialog = new NotesDialog(context, 1);
        String productID = rowListDataAll.get(position).getProductId();
        notesDialog.setProductID(productID);
        notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
            @Override
            public void updateNote(String notes) {

            }

            @Override
            public void reject() {

            }

            @Override
            public void locationChanged(String productID, String location) {
                List<RowItems.Location> locations = rowListDataAll.get(position).getLocations();
                int itemNo = 0;
                if (locations.size() > 0) {
                    itemNo = locations.get(locations.size() - 1).getNumber() + 1;
                }
                locations.add(new RowItems.Location(itemNo, location));

                ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean isSuccess, String status,
                                         String message, String prodID, String location) {
                        if (!isSuccess) {
                            if (message.equals(""))
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onChange(boolean isSuccess, String status, String message,
                                         String prodID, List<RowItems.Location> location) {
                        if (isSuccess) {
                            for (int i = 0; i < rowListDataAll.size(); i++) {

                                if (rowListDataAll.get(i).getProductId().equals(prodID))
                                    rowListDataAll.get(i).setLocations(locations);
                            }
                            adapter.notifyDataSetChanged();

                            for (RowItems.Location l : location) {
                                if (l.getValue().length() > prefixSize) {
                                    String sub = l.getValue().substring(0, prefixSize);
                                    prefixMap.put(sub, sub);
                                } else {
                                    prefixMap.put(l.getValue(), l.getValue());
                                }
                            }
                        } else {
                            if (message.equals(""))
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                changeAsync.setLocations(locations);
                changeAsync.execute(new String[]{source, Kolektor.getInstance().getSession(),
                        rowListDataAll.get(position).getProductId()});
            }
        });
        notesDialog.showDialog("");
    }

    @Override
    public void onLocationRemoved(final int position, final RowItems.Location location, final List<RowItems.Location> locations) {
        // Without the sModuleAdvance flag, the location's own menu opens for that location. With
        // the flag, the row's product menu opens instead.
        if(!Kolektor.getInstance().sModuleAdvance) {
            productPosition = position;
            mLocation = location;
            mLocations = locations;
            isLocationMenu = true;
            setContextualMenu(list);
        }
        else {
            isLocationMenu = false;
            productPosition = position;
            setContextualMenu(list);
        }
    }

    // parses data downloaded from server into list items
    private List<RowItems> loadData() {

        String getEntries = "";
        List<RowItems> rowItems = new ArrayList<>();
        // fill list
        try {
            if (jsonDocument.length() > 0) {
                JSONArray jsonArray = jsonDocument.getJSONArray("data");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jObject = jsonArray.getJSONObject(i);
                    JSONArray jArray = jObject.getJSONArray("items");

                    notes = jObject.getString("notes");

                    for (int j = 0; j < jArray.length(); j++) {

                        JSONObject jsonObject = jArray.getJSONObject(j);
                        // Each item object is also kept in jsonObjectList, in the same order, for
                        // reset_item and for the send.
                        jsonObjectList.add(jsonObject);
                        String band = jsonObject.getString("productId");
                        String numer = jsonObject.getString("code");
                        String barcode = jsonObject.getString("barcode");
                        String opis = jsonObject.getString("name");
                        String uwagi = jsonObject.getString("description");
                        double quantity = jsonObject.getDouble("quantity");
                        // Defaults: nothing counted and the full quantity remaining. Both can be
                        // overridden by the server's quantityLeft and quantityReverse.
                        double quantityLeft = jsonObject.optDouble("quantityLeft", 0);
                        double quantityReverse = jsonObject.optDouble("quantityReverse", quantity);
                        double quantitySaved = jsonObject.optDouble("quantitySaved", 0);

                        // With load 1 the saved count is used: quantity 10 with 4 saved gives
                        // counted 4 and remaining 6.
                        if(load == 1){
                            quantityLeft = quantitySaved;
                            quantityReverse = quantity - quantitySaved;
                        }

                        String jm = jsonObject.getString("uom");
                        String cena = jsonObject.getString("price");
                        String location = jsonObject.getString("location");
                        double weight = handler.parseStringWithComma(jsonObject
                                .getString("weight"));
                        double volume = handler.parseStringWithComma(jsonObject
                                .getString("volume"));
                        DataHandler.getHugeLogcat(TAG, "weight = " + weight);
                        DataHandler.getHugeLogcat(TAG, "volume = " + volume);
                        String imageurl = jsonObject.getString("url");
                        String enscription = jsonObject.optString("image", getEntries);
                        int hasImage = jsonObject.optInt("hasImage", 0);
                        double stock = jsonObject.optDouble("stock", 0);
                        int sortOrder = jsonObject.getInt("sortOrder");
                        String ean2;
                        List<String> ean2List = new ArrayList<>();
                        String[] multipleArray = {};
                        boolean multiple = false;

                        // if there are additional barcodes
                        if (jsonObject.optJSONArray("additionalBarcodes") != null) {
                            JSONArray multipleBarcodes = jsonObject
                                    .getJSONArray("additionalBarcodes");

                            for (int k = 0; k < multipleBarcodes.length(); k++) {
                                JSONObject makeItem = multipleBarcodes.getJSONObject(k);
                                ean2 = makeItem.getString("barcode");
                                // add all additional to a list
                                ean2List.add(ean2);
                            }
                            multipleArray = new String[ean2List.size() + 0];

                            for (int k = 0; k < ean2List.size(); k++) {
                                multipleArray[k] = ean2List.get(k);
                            }
                        }

                        // Index l of barcodeList is used as an index into the rows built so far.
                        // When the barcode repeats, the earlier row and this one are both marked
                        // multiple, and scans then spread over them.
                        for (int l = 0; l < barcodeList.size(); l++) {
                            if (barcodeList.get(l).equals(barcode)) {
                                multiple = true;
                                rowItems.get(l).setMultiple(true);
                            }
                        }

                        barcodeList.add(barcode);
                        List<RowItems.Location> multiLoc = new ArrayList<>();
                        // Any item with a locations array switches the whole screen to location
                        // lists. That flag is passed to adapters and controls the send format.
                        if (jsonObject.optJSONArray("locations") != null) {
                            isAdvancedLocation = true;
                            JSONArray locationsArray = jsonObject.getJSONArray("locations");
                            for (int k = 0; k < locationsArray.length(); k++) {
                                JSONObject locationsObj = locationsArray.getJSONObject(k);
                                String locationS = locationsObj.getString("location");
                                // With sModuleAdvance set, an empty location is shown as "(none)"
                                // and its quantity is kept. Otherwise only the index and the value
                                // are stored.
                                if (Kolektor.getInstance().sModuleAdvance) {
                                    if(locationS.equals(getEntries))
                                        locationS = "(" + getString(R.string.none) + ")";
                                    double locationQuantity = locationsObj.optDouble("quantity", 0);
                                    multiLoc.add(new RowItems.Location(k, locationS, locationQuantity, 0));
                                } else {
                                    multiLoc.add(new RowItems.Location(k, locationS));
                                }

                                // With prefixSize 4, "A01-03" adds the key "A01-". A location of 4
                                // or fewer characters, such as "B2", is added whole.
                                if (locationS.length() > prefixSize) {
                                    String sub = locationS.substring(0, prefixSize);
                                    DataHandler.getHugeLogcat(TAG, "sub = " + sub);
                                    prefixMap.put(sub, sub);
                                } else {
                                    prefixMap.put(locationS, locationS);
                                }
                            }
                        }

                        // sortOrder goes into the row. prepareDataToSend later pairs rows with
                        // their JSON objects by product id and by getNo against sortOrder.
                        RowItems items = new RowItems(band, numer, barcode, opis, stock,
                                uwagi, quantity, quantityLeft, jm, cena, quantityReverse,
                                imageurl, location, weight, volume, enscription, hasImage,
                                multipleArray, multiple, sortOrder, preferences.getBoolean("inv_rel_loc", true));
                        items.setLocations(multiLoc);
                        // add values to list
                        rowItems.add(items);
                    }
                }
                this.documentNotesFull.setText(notes);
                return rowItems;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Kolektor.logError(e);
        }

        return rowItems;
    }

    // show document notes
    private void showNotes(boolean show) {
        // Expanding shows the full notes and makes the separator 3 pixels tall. Collapsing
        // restores the one-line summary and 1 pixel. expandedNotes lets the back key collapse
        // before leaving.
        if (show) {
            shortDescriptionContainer.setVisibility(View.GONE);
            notesContainer.setVisibility(View.VISIBLE);
            contentSeparator.getLayoutParams().height = 3;
            expandedNotes = true;
        } else {
            shortDescriptionContainer.setVisibility(View.VISIBLE);
            notesContainer.setVisibility(View.GONE);
            contentSeparator.getLayoutParams().height = 1;
            expandedNotes = false;
        }
    }

    // displays document
    private void displayDocument() {

        // apply proper sorting, default and then user set
        rowListDataAll = makeListSortedByUser(makeListDefaultSorted(loadData()));
        adapter = new InwRelAdapter(context, rowListDataAll, visibilityMode,
                new String[]{source, login, password, Kolektor.getInstance().getSession(),
                        stockID, "0"}, isAdvancedLocation);
        list.setAdapter(adapter);
        adapter.setOnLocationChangeListener(this);
        adapter.setRecyclerViewEvents(this);
        adapter.notifyDataSetChanged();
        // The ping timer starts once the document is on screen.
        pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});

        for (RowItems rows : rowListDataAll) {

            DataHandler.getHugeLogcat(TAG, "" + rows.getWeight());
        }
    }

    // sort list by given int
    private List<RowItems> makeListDefaultSorted(List<RowItems> itemList) {

        // Mode 0 with order 0 is ascending by position (getNo).
        sortItems(itemList, 0, 0);

        return itemList;
    }


    private List<RowItems> makeListSortedByUser(List<RowItems> itemList) {

        // Mode comes from the inv_rel_sort preference and direction from the sort field. The list
        // is sorted in place and the same object is returned.
        sortItems(itemList, preferences.getInt("inv_rel_sort", 0), sort);

        return itemList;
    }

    // sort by position default, location, weight, name, symbol
    private void sortItems(List<RowItems> list, int mode, int order) {

        // Modes: 0 position, 1 location, 2 weight, 3 name, 4 code. Order 0 is ascending and any
        // other order is descending. An unknown mode leaves the list unchanged.
        switch (mode) {
            case 0:
                if (order == 0)
                    sortByDefault(list, false);
                else
                    sortByDefault(list, true);
                break;

            case 1:
                if (order == 0)
                    sortByLocation(list, false);
                else
                    sortByLocation(list, true);
                break;

            case 2:
                if (order == 0)
                    sortByWeight(list, false);
                else
                    sortByWeight(list, true);
                break;

            case 3:
                if (order == 0)
                    sortByName(list, false);
                else
                    sortByName(list, true);
                break;
            case 4:
                if (order == 0)
                    sortBySymbol(list, false);
                else
                    sortBySymbol(list, true);
                break;
        }
    }

    /**
     * Sorts list by name
     *
     * @param list  - List to sort
     * @param order - value that sets order as ascending or descending
     */
    private void sortByName(List<RowItems> list, boolean order) {
        // Descending is made by swapping the compared items. String compareTo is case-sensitive,
        // so "Zeta" sorts before "apple" ascending.
        if (order) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return rhs.getName().compareTo(lhs.getName());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
    }


    // sort by default position
    private void sortByDefault(List<RowItems> list, boolean order) {
        // Position order compares getNo by subtraction: numbers 3 and 7 give -4 ascending, so 3
        // comes first.
        if (order) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return rhs.getNo() - lhs.getNo();
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return lhs.getNo() - rhs.getNo();
                }
            });
        }
    }

    // sort by location
    private void sortByLocation(List<RowItems> list, boolean order) {
        // Locations are compared as plain strings, so "A10" comes before "A9".
        if (order) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return rhs.getLocation().compareTo(lhs.getLocation());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return lhs.getLocation().compareTo(rhs.getLocation());
                }
            });
        }
    }

    // sort by weight
    private void sortByWeight(List<RowItems> list, boolean order) {
        // Double.compare orders weights numerically, including equal and fractional values.
        if (order) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return Double.compare(rhs.getWeight(), lhs.getWeight());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return Double.compare(lhs.getWeight(), rhs.getWeight());
                }
            });
        }
    }


    /**
     * Sorts list by symbol
     *
     * @param list  - List to sort
     * @param order - value that sets order as ascending or descending
     */
    private void sortBySymbol(List<RowItems> list, boolean order) {
        // Codes are compared as case-sensitive strings, like names.
        if (order) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return rhs.getCode().compareTo(lhs.getCode());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return lhs.getCode().compareTo(rhs.getCode());
                }
            });
        }
    }

    /**
     * Sorts list of items by location and order
     *
     * @param rowItems List of items
     */
    private void sortByAdvancedLocation(List<RowItems> rowItems) {
        // Puts rows with a location starting with advancedLocationPrefix (ignoring case) first,
        // ordered by that location. All other rows follow, ordered by inv_rel_sort. The list is
        // refilled in place, so the adapter keeps its reference.
        List<RowItems> filtered = new ArrayList<>();
        List<RowItems> others = new ArrayList<>();
        for (RowItems item : rowItems) {
            boolean isAdd = false;
            for (RowItems.Location l : item.getLocations()) {
                // The first location that starts with the prefix becomes the row's sort key. For
                // example, the prefix "a0" matches "A01-02" and the key is "A01-02". Rows with no
                // such location go to the second group.
                if (l.getValue().toLowerCase().startsWith(advancedLocationPrefix.toLowerCase())) {
                    item.setAdvancedLocalization(l.getValue());
                    isAdd = true;
                    break;
                }
            }
            if (isAdd) {
                filtered.add(item);
            } else {
                if (item.getLocations().size() > 0) {
                    others.add(item);
                } else {
                    others.add(item);
                }
            }
        }

        // The matching group is ordered by that key in the current sort direction.
        if (sort == 0) {
            Collections.sort(filtered, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return lhs.getAdvancedLocalization().compareTo(rhs.getAdvancedLocalization());
                }
            });
        } else {
            Collections.sort(filtered, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems lhs, RowItems rhs) {
                    return rhs.getAdvancedLocalization().compareTo(lhs.getAdvancedLocalization());
                }
            });
        }

        // The other rows keep the user's chosen sort mode and direction.
        sortItems(others, preferences.getInt("inv_rel_sort", 0), sort);

        rowListDataAll.clear();
        rowListDataAll.addAll(filtered);
        rowListDataAll.addAll(others);

        adapter.notifyDataSetChanged();
    }

    // matrix
    private void showMatrixImage() {
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarSubtitle.setVisibility(View.VISIBLE);
        matrixContainer.setVisibility(View.VISIBLE);
        menuItem.setVisibility(View.GONE);
        itemsVisibility.setVisibility(View.GONE);
        sortProducts.setVisibility(View.GONE);
        optionsBack.setVisibility(View.GONE);
        advancedLocation.setVisibility(View.GONE);
        if(Kolektor.sMultipleLocations)
            matrixItemFourth.setVisibility(View.VISIBLE);
        else
            matrixItemFourth.setVisibility(View.GONE);
    }

    /**
     * Expanded toolbar: in portrait the title and subtitle are hidden to leave room for the
     * buttons. The prefix button and fourth icon follow sMultipleLocations.
     */
    private void showToolbarOptions() {
        if (isPortrait) {
            toolbarTitle.setVisibility(View.GONE);
            toolbarSubtitle.setVisibility(View.GONE);
        } else {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarSubtitle.setVisibility(View.VISIBLE);
        }
        matrixContainer.setVisibility(View.GONE);
        menuItem.setVisibility(View.VISIBLE);
        itemsVisibility.setVisibility(View.VISIBLE);
        sortProducts.setVisibility(View.VISIBLE);
        optionsBack.setVisibility(View.VISIBLE);
        if(Kolektor.sMultipleLocations) {
            advancedLocation.setVisibility(View.VISIBLE);
            matrixItemFourth.setVisibility(View.VISIBLE);
        } else {
            advancedLocation.setVisibility(View.GONE);
            matrixItemFourth.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the drawable resource and puts it into the given image view.
     */
    private void setLayerListDrawable(ImageView imageResource, int drawableResource) {
        Drawable image = ContextCompat.getDrawable(context, drawableResource);
        imageResource.setImageDrawable(image);
    }

    // device notification for various events
    private void ringtoneNotification() {

        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes both vibrate for one second. Normal mode plays the default
        // notification sound. Any other ringer mode gives no signal.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                // device MUTED
                Vibrator v = (Vibrator) this
                        .getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Uri notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator vb = (Vibrator) this
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vb.vibrate(1000);
                break;
        }
    }
    //endregion

    //region Stock office methods
    private void checkItemsToIncrease() {
        // Spreads a positive step over rows with the same non-empty barcode or the same code, in
        // list order. Full rows are skipped and partial rows are filled up to their quantity.
        // Example: row A (quantity 2, counted 2) and row B (quantity 3, counted 1) with a step of
        // 5. A is skipped, B gets 2 and reaches 3, and 3 is left over, so the overcount dialog
        // opens for A.
        totalQuantityChange = modeCustomNumber;
        boolean toScroll = false;
        int scrollPos = 0;
        int positionToScroll = 0;
        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                if (!toScroll) {
                    scrollPos = i;
                    toScroll = true;
                }
                double qua = item.getQuantity();
                double qul = item.getQuantityLeft();
                double qur = item.getQuantityReverse();
                if (qul >= qua) continue;
                // The row can take only part of the rest: it is filled to its quantity and the
                // leftover continues to the next match.
                if (qul < qua && totalQuantityChange + qul > qua) {
                    double difference = qua - qul;
                    qul += difference;
                    qur -= difference;
                    totalQuantityChange -= difference;
                    item.setQuantityLeft(qul);
                    item.setQuantityReverse(qur);

                    rowListDataAll.set(i, item);
                    positionToScroll = i;
                } else {
                    // The rest fits in this row, so it is added in full and the loop ends.
                    qul += totalQuantityChange;
                    qur -= totalQuantityChange;
                    item.setQuantityLeft(qul);
                    item.setQuantityReverse(qur);
                    rowListDataAll.set(i, item);
                    positionToScroll = i;

                    totalQuantityChange = 0;
                    break;
                }
            }

            if (totalQuantityChange == 0) {
                break;
            }
        }

        adapter.notifyDataSetChanged();
        // Any leftover is confirmed through the overcount dialog, whose Yes adds it to the first
        // matching row. Otherwise the list scrolls to the last row changed.
        if (totalQuantityChange > 0) {
            finedPosition = scrollPos;
            ringtoneNotification();
            alertYesNo = builder.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;

            alertYesNo.setCustomTitle(handler.setDialogTitle(context,
                    getString(R.string.exceeded_value)));
            alertYesNo.show();
        } else {
            list.smoothScrollToPosition(positionToScroll);
        }
    }

    private void checkItemsToDecrease() {
        // Spreads a negative step over rows with the same barcode or code, skipping rows with
        // nothing counted. When counted plus remaining equals quantity, dif equals the counted
        // amount, so an emptied row drops to 0. Example: A counted 1 and B counted 2 with a step
        // of -2: A goes to 0 leaving -1, and B goes to 1.
        totalQuantityChange = modeCustomNumber;
        int positionToScroll = 0;
        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                double qua = item.getQuantity();
                double qul = item.getQuantityLeft();
                double qur = item.getQuantityReverse();

                if (qul <= 0) continue;
                if (totalQuantityChange + qul < 0) {
                    DataHandler.getHugeLogcat(TAG, "less then 0", "TQC=" + totalQuantityChange + ", QL=" + qul + ", QR=" + qur);
                    double dif = qua - qur;

                    qul -= dif;
                    qur += dif;
                    totalQuantityChange += dif;
                    item.setQuantityLeft(qul);
                    item.setQuantityReverse(qur);

                    rowListDataAll.set(i, item);
                    positionToScroll = i;
                } else {
                    DataHandler.getHugeLogcat(TAG, "high than or equal 0", "TQC=" + totalQuantityChange + ", QL=" + qul + ", QR=" + qur);
                    qul += totalQuantityChange;
                    qur -= totalQuantityChange;
                    item.setQuantityLeft(qul);
                    item.setQuantityReverse(qur);
                    rowListDataAll.set(i, item);
                    totalQuantityChange = 0;

                    break;
                }
            }

            // The list scrolls only when the whole step was applied. Any negative leftover is
            // dropped after the loop.
            if (totalQuantityChange == 0) {
                list.smoothScrollToPosition(positionToScroll);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        if (totalQuantityChange < 0) {
            totalQuantityChange = 0;
        }
    }

    private JSONArray prepareDataToSend() {
        // For each downloaded item it looks for the row with the same product id and a getNo equal
        // to the item's sortOrder. It writes the counts and edited fields into that same JSON
        // object and adds it to the result. Items without a matching row are left out, and an item
        // whose keys fail is skipped.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < jsonObjectList.size(); i++) {
            JSONObject jsonObject = jsonObjectList.get(i);
            try {
                String productId = jsonObject.getString("productId");
                int no = jsonObject.getInt("sortOrder");

                for (int j = 0; j < rowListDataAll.size(); j++) {
                    RowItems rowItems = rowListDataAll.get(j);
                    if (rowItems.getProductId().equals(productId) && rowItems.getNo() == no) {
                        jsonObject.put("quantityLeft", rowItems.getQuantityLeft());
                        jsonObject.put("quantityReverse", rowItems.getQuantityReverse());
                        jsonObject.put("barcode", rowItems.getBarcode());
                        jsonObject.put("code", rowItems.getCode());
                        jsonObject.put("name", rowItems.getName());
                        jsonObject.put("location", rowItems.getLocation());
                        // With location lists, only each location's value is sent, in the row's
                        // current order.
                        if (isAdvancedLocation) {
                            JSONArray jsonArray1 = new JSONArray();
                            for (RowItems.Location loc : rowItems.getLocations()) {
                                JSONObject obj = new JSONObject();
                                obj.put("location", loc.getValue());
                                jsonArray1.put(obj);
                            }
                            jsonObject.put("locations", jsonArray1);
                        }
                        jsonArray.put(jsonObject);

                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DataHandler.getHugeLogcat(TAG, "myArray = ", jsonArray.toString());

        return jsonArray;
    }

    /**
     * True only when every row's counted amount equals its quantity exactly as doubles. An empty
     * list counts as complete, and any exception counts as incomplete.
     */
    private boolean isDocumentComplete() {
        DataHandler.getHugeLogcat(TAG, "" + jsonObjectList.size());
        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems rowItems = rowListDataAll.get(i);
            try {
                DataHandler.getHugeLogcat(TAG, rowItems.getQuantity() + " / " + rowItems.getQuantityLeft());
                if (rowItems.getQuantity() != rowItems.getQuantityLeft()) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    //endregion

    //region LifeCycle override
    @Override
    protected void onResume() {
        super.onResume();
    }

    // automatically stops when activity faded to background
    @Override
    protected void onStop() {
        // The timer is stopped and one ping is sent when the screen leaves the foreground. This is
        // skipped while the camera scan is open, and after back was pressed, because back already
        // sent it.
        if (!cameraRunning && !finishPressed) {
            pingManager.stopTimer();
            pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                @Override
                public void result(JSONObject jsonObject) {

                }
            });
        }

        super.onStop();
    }

    // stop ping timer and return to previous activity
    @Override
    public void onBackPressed() {
        // The first back press collapses expanded notes. The next one stops the timer, sends a
        // final ping, raises StocktakingListDocActivity.refreshView and finishes.
        if (expandedNotes)
            showNotes(false);
        else {
            finishPressed = true;
            pingManager.stopTimer();
            pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                @Override
                public void result(JSONObject jsonObject) {

                }
            });

            StocktakingListDocActivity.refreshView = true;
            finish();
        }
    }
    //endregion

    //region AsyncTaskClasses
    // class that sends user entered data to server
    private class SendJSONData extends AsyncTask<List<String>, String, JSONObject> {

        private Context context;

        private SendJSONData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(List<String>... args) {
            String serverAddress = args[0].get(0) + DataHandler.getSendControlInventoryDocument();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> parameters = new HashMap<>();
            // The session is sent in a header named "Bearer", and the whole request body is one
            // "params" value holding the JSON.
            headers.put("Bearer", args[0].get(1));

            JSONObject json = new JSONObject();
            try {
                json.put("warehouseId", args[0].get(2));
                json.put("documentId", docID);
                JSONArray jsonArray = new JSONArray(args[0].get(4));
                json.put("items", jsonArray);
                json.put("mode", "inv");
                json.put("notes", args[0].get(5));
                json.put("userNotes", args[0].get(6));
            } catch (Exception e) {
                e.printStackTrace();
            }
            parameters.put("params", json.toString());
            HttpHandler sh = new HttpHandler(context, serverAddress, headers, parameters);
            return sh.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);

            try {
                DataHandler.getHugeLogcat(TAG, "json on result", json.toString());
                // The reply's first data entry carries result, message and number. Any exception
                // while reading it, including a missing key, ends in the no_connection toast.
                JSONArray jArray = json.getJSONArray("data");
                JSONObject resultObject = jArray.getJSONObject(0);
                String result = resultObject.getString("result");
                String detailMessage = resultObject.getString("message");
                resultObject.getString("documentId");
                String number = resultObject.getString("number");

                // On OK, a dialog titled with the returned number shows the message. Its button
                // raises the refresh flag and finishes. Any other result shows the send error with
                // the server message.
                if (result.equals("OK")) {

                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(detailMessage);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context,
                            number));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    StocktakingListDocActivity.refreshView = true;
                                    finish();
                                }
                            });
                    alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;

                    alertBuilder.show();

                } else {
                    AlertDialogManager alertManager = new AlertDialogManager();
                    alertManager.showAlertDialog(context, getString(R.string.document_send_error), detailMessage);
                }

            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.no_connection,
                        Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }


    // class that downloads data from server
    private class JSONParse extends AsyncTask<String, String, JSONObject> {

        private Context context;

        private JSONParse(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progress bar while user wait
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected JSONObject doInBackground(String... args) {

            String serverAddress = args[0] + DataHandler.getControlInventoryDocumentsDetails();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> parameters = new HashMap<>();
            headers.put("Bearer", args[1]);

            JSONObject json = new JSONObject();
            try {
                json.put("documentId", args[2]);
                json.put("warehouseId", args[3]);
                json.put("withImage", preferences.getInt("image_mode", 0));
                json.put("mode", "inv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            parameters.put("params", json.toString());
            HttpHandler sh = new HttpHandler(context, serverAddress, headers, parameters);
            return sh.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // removes progress bar
            progressBar.setVisibility(View.GONE);

            // result analyze
            try {

                DataHandler.getHugeLogcat(TAG, "json object control", json.toString());
                DataHandler.getHugeLogcat(TAG, "json object control", "" + json.length());

                String status = json.getString("status");
                String errorMessage = json.getString("message");

                // An OK status stores the response and displays it. Any other status shows the
                // server message, and its button raises the refresh flag and finishes.
                if (status.equals("OK")) {
                    jsonDocument = json;
                    // show data to user
                    displayDocument();
                } else {

                    // show error dialog
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(errorMessage);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context,
                            getString(R.string.document_send_error)));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    StocktakingListDocActivity.refreshView = true;
                                    finish();
                                }
                            });
                    alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;

                    alertBuilder.show();
                }

            } catch (Exception e) {
                // Reading a malformed or missing response ends in the no_connection toast, with
                // the error logged.
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.no_connection,
                        Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }

        }
    }
    //endregion
}
