/*
 * Runs the on-device check of an order document: rows come from the server, each scan of a barcode
 * or code finds a row and raises or lowers its scanned count, and the counts are sent back or
 * saved. onCreate reads extras and preferences and builds reusable dialogs, then initView starts
 * JSONParse, or MergeDocuments first when kind is not 1, and the result reaches displayDocument
 * and loadData. researchBarcode copies the matched row into shared fields that quantityUpdater,
 * manageQuantityInLocation and the dialog callbacks read later, so it must run first. Confirming
 * sends via SendJSONData, leaving saves via RememberDocumentState, and a 401 renews the session
 * and repeats the task TYPE_ASYNC_TASK names.
 */
package eu.evratix.kolektor.control_orders;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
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
import eu.evratix.kolektor.locations.HistoryItem;
import eu.evratix.kolektor.locations.LocationMask;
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
import eu.evratix.kolektor.tools.dialog.DialogHistory;
import eu.evratix.kolektor.tools.dialog.DialogPrefix;
import eu.evratix.kolektor.tools.dialog.DialogTextViewer;
import eu.evratix.kolektor.tools.dialog.DragDialog;
import eu.evratix.kolektor.tools.dialog.LoginDialog;
import eu.evratix.kolektor.tools.dialog.MaskDialog;
import eu.evratix.kolektor.tools.dialog.NotesDialog;
import eu.evratix.kolektor.tools.dialog.ScanModeDialog;
import eu.evratix.kolektor.tools.interfaces.OnLocationChangeListener;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own listener for view clicks, touches, long clicks and key presses, for HTTP
 * status codes through responseCode, for session renewal through needUserCredentials and
 * serverResponse, and for the row and location events raised by AdapterItems. Most state sits in
 * fields that one callback sets and a later dialog button reads, so the order in which these
 * callbacks fire decides what a button acts on.
 */
public class ControlItems extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, View.OnKeyListener, HttpHandler.onConnCallback, SessionHandler.AsyncResult, OnLocationChangeListener, RecyclerViewEvents {

    private final static String TAG = "ReleasesDoc";

    private SharedPreferences preferences;
    private DataHandler handler;
    private AdapterItems adapter;

    private ConnectionDetector cd;
    private AlertDialogManager alert;

    /**
     * Last successful response of JSONParse; loadData reads its "data" array. While it is still
     * the empty object created in onCreate, loadData returns an empty list and changes nothing
     * else.
     */
    private JSONObject jsonDocument;
    /**
     * Raw item objects from the server response, in the order loadData met them; loadData appends
     * to this list and nothing in this class clears it. prepareDataToSend writes the current
     * counts into these same objects and sends them, and serverResponse repeats the load only
     * while this list is empty.
     */
    private List<JSONObject> jsonObjectList;

    private Toolbar toolbar;
    private ImageButton menuItem;
    private ImageButton optionsBack;
    private ImageButton itemsVisibility;
    private ImageButton sortProducts;
    private ImageButton searchEan;
    private Button confirm;
    private LinearLayout matrixContainer;
    private ImageView matrixItemFirst;
    private ImageView matrixItemSecond;
    private ImageView matrixItemThird;
    private ImageView matrixItemFourth;

    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private TextView documentNotesShort;
    private TextView documentNotesFull;
    private TextView documentUserNotes;
    private EditText inputEan;
    private RecyclerView list;
    private ProgressBar progressBar;

    private LinearLayout notesContainer;
    private RelativeLayout shortDescriptionContainer;

    private RelativeLayout layout;
    private LinearLayout userNotesContent;
    private ImageView notesArrow;

    private View contentSeparator;

    /**
     * Rows shown on screen. AdapterItems is handed this same list, so in-place sorts and row
     * setters show up after notifyDataSetChanged; displayDocument replaces the reference itself,
     * which is why it also builds a new adapter.
     */
    private List<RowItems> rowListDataAll;
    /**
     * Barcodes of the rows parsed so far, appended by loadData in step with the rows it creates; a
     * barcode that repeats marks the earlier row as multiple.
     */
    private List<String> barcodeList;
    /**
     * Log of location stock changes made in the advance module. Each entry is created with
     * history.size() as its id, and a negative amount in manageQuantityInLocation lets the user
     * pick one entry to undo.
     */
    private List<HistoryItem> history;

    private DateFormat dateFormat;

    /**
     * Reusable dialog builders: builder confirms passing the ordered quantity, builder2 confirms
     * sending, builder3 reports an unknown code, builder4 reports too little stock in a location,
     * builder5 offers the unallocated location, builder6 reports no location for the product, and
     * the two Exceeded builders confirm passing the ordered quantity in the advance module for one
     * row or for rows sharing a code.
     */
    private AlertDialog.Builder builder = null;
    private AlertDialog.Builder builder2 = null;
    private AlertDialog.Builder builder3 = null;
    private AlertDialog.Builder builder4 = null;
    private AlertDialog.Builder builder5 = null;
    private AlertDialog.Builder builder6 = null;
    private AlertDialog.Builder builderExceededLoc = null;
    private AlertDialog.Builder builderExceededLocMultiple = null;
    /**
     * Holds whichever dialog was created last from the builders; every show path creates a fresh
     * one, takes alertParams from its window and sets bottom gravity before calling show.
     */
    private AlertDialog alertYesNo = null;
    private WindowManager.LayoutParams alertParams;
    private Context context;

    /**
     * Copies of the matched row's ordered quantity, scanned count and remaining amount, loaded by
     * researchBarcode. The single-row paths add to quantityLeft what they take from
     * quantityReverse, so 10 ordered with 3 scanned gives 3 and 7, and both values are written
     * back to rowItems after each change.
     */
    private double quantity = 0.0;
    private double quantityLeft = 0.0;
    private double quantityReverse = 0.0;

    /**
     * Index in rowListDataAll of the row found by the last scan; researchBarcode resets it to 0
     * before searching, and checkItemsToIncrease moves it to the first sharing row before asking
     * builder.
     */
    private int finedPosition = 0;
    private String docID = "";
    private String docType = "";
    private String recID = "";
    private String notes = "";
    private String userNotes = "";
    private String chosenStockId = "";

    /**
     * Location prefixes offered by DialogPrefix, with the same text as key and value; the TreeMap
     * keeps them in sorted key order and drops duplicates. onCreate seeds it with an empty key,
     * and choosing the empty prefix makes onPrefixChange return to the normal sort.
     */
    private Map<String, String> prefixMap;

    /**
     * The row found by the last scan. It is the object held in rowListDataAll, not a copy, so its
     * setters change the listed row directly; later dialog buttons act on it, so a new scan before
     * a button press moves their target.
     */
    private RowItems rowItems;
    private ImageButton cameraScanner;
    private ImageButton advancedLocation;

    private String source = "";

    private String login = "";
    private String password = "";
    /**
     * Launch extra; when 1, loadData takes the scanned count from "quantitySaved" instead of
     * "quantityLeft" and derives the remaining amount from it.
     */
    private int saved = 0;
    /**
     * Scan mode: 0 adds one unit per scan, 1 removes one, and 2 asks for an amount through
     * ScanModeDialog on each scan.
     */
    private int itemMode = 0;
    /**
     * Step applied per scan outside the advance module: 1 when adding, -1 when removing, or the
     * amount last entered in ScanModeDialog; builder5 also passes it on in mode 2.
     */
    private double modeCustomNumber = 1.0;
    private double modeCustomPrice = 0.0;
    private int productPosition = 0;
    /**
     * Passed to AdapterItems at construction: 1 after choosing hide_scanned, 0 after show_all; the
     * adapter is rebuilt whenever it changes.
     */
    private int visibilityMode = 0;

    /**
     * Counts scans that reached quantityUpdater; above zero, Back offers to save and onStop saves
     * the document state.
     */
    private int numChanges = 0;
    /**
     * Amount of the current change still to place. The multi-row loops subtract from it as they
     * fill rows, and the dialog buttons read whatever is left once the user answers, so it carries
     * state across an open dialog.
     */
    private double totalQuantityChange = 0;

    private boolean expandedNotes = false;
    /**
     * Set when the user leaves on purpose or the server accepted the document, so onStop neither
     * saves nor finishes a second time; the Stay button and a failed RememberDocumentState leave
     * it false again.
     */
    private boolean finishPressed = false;

    /**
     * Launch extra, default 1. Value 1 loads docID directly with JSONParse; any other value treats
     * docID as several ids joined by ":::" and merges them with MergeDocuments, which sets it to 1
     * after a successful merge.
     */
    private int kind = 0;

    private PingManager pingManager;
    private String number;

    private int sort = 0;
    private boolean isPortrait;
    private boolean isDialogTextViewerShown = false;
    private DialogTextViewer dialogTextViewer;
    private ScanModeDialog scanModeDialog;

    /**
     * Static copy of the text passed to the last researchBarcode call, written before any match is
     * tried, so it also holds codes that were not found.
     */
    public static String currentScanningBarcode = "";

    /**
     * True while the camera scanner activity is in front; onStop checks it so that opening the
     * scanner does not stop pinging, save or finish this activity.
     */
    private boolean cameraRunning = false;

    /**
     * One-shot switch read by onCreateContextMenu for the list: true builds the location menu for
     * mLocation, and the menu code sets it back to false after building either list menu.
     */
    private boolean isLocationMenu = false;

    /**
     * Location and full location list passed by the last onLocationRemoved call; remove_location
     * matches mLocation's number and change_order hands mLocations to DragDialog.
     */
    private RowItems.Location mLocation = null;
    private List<RowItems.Location> mLocations = null;

    /**
     * Prefix chosen in DialogPrefix; while it is not empty, sorting goes through
     * sortByAdvancedLocation, which puts rows with a matching location first.
     */
    private String advancedLocationPrefix = "";
    private boolean isAdvancedLocation = false;

    /**
     * Number of leading characters of a location stored in prefixMap, read from the
     * loc_prefix_size_value preference with a default of 4; shorter locations are stored whole.
     */
    private int prefixSize = 0;
    /**
     * Location text set when a scan matches a location mask in the advance module, with any
     * MaskDialog suffix appended; manageQuantityInLocation looks for a row location with exactly
     * this value. It stays set for later product scans until another location mask matches.
     */
    private String mLocationForStock = "";

    /**
     * State handed from manageQuantityInLocation to the dialog buttons: the location text written
     * into history, the index of the chosen location in the row's list and its stock at the time
     * of the check.
     */
    private String mCacheLocationForStock = "";
    private int mCacheLocationIndex = 0;
    private double mCacheLocationStock = 0.0;
    private String mMaskSufix = "";
    /**
     * Static, so shared by every instance: 1 means the pending request is the document load, 2
     * means the send. The login dialog callback and serverResponse switch on it to repeat the
     * right request after the session is renewed.
     */
    private static Integer TYPE_ASYNC_TASK = 1;

    private LoginDialog loginDialog;

    /**
     * Launch extra "advance"; when true each scan changes per-location stock through
     * manageQuantityInLocation, and a product scan must follow a location scan unless the row has
     * an unallocated location.
     */
    private boolean mUseModuleAdvance = false;

    /**
     * Reads the launch extras and preferences, creates helpers and every reusable dialog builder,
     * and calls initView last so that all of them exist before the first load can finish. Builder
     * buttons read the shared fields when clicked, not when built, so they act on the row of the
     * latest scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = ControlItems.this;

        // Cached for showToolbarOptions and the list divider; onConfigurationChanged refreshes it
        // before rebuilding the views.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) isPortrait = true;
        else isPortrait = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        alert = new AlertDialogManager();
        cd = new ConnectionDetector(this.getApplicationContext());

        jsonDocument = new JSONObject();
        jsonObjectList = new ArrayList<>();
        barcodeList = new ArrayList<>();

        handler = new DataHandler();
        rowListDataAll = new ArrayList<>();

        dialogTextViewer = new DialogTextViewer(context);

        prefixMap = new TreeMap<>();
        prefixMap.put("", "");

        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        history = new ArrayList<>();

        // getStringExtra yields null for an absent extra; only documentType and number are
        // replaced by an empty string below, so the other string fields stay null when the caller
        // leaves them out.
        Intent i = getIntent();
        source = i.getStringExtra("source");
        login = i.getStringExtra("login");
        password = i.getStringExtra("password");
        chosenStockId = i.getStringExtra("choosedStockId");
        docID = i.getStringExtra("docID");
        recID = i.getStringExtra("recipientID");
        saved = i.getIntExtra("saved", 0);
        kind = i.getIntExtra("kind", 1);
        mUseModuleAdvance = i.getBooleanExtra("advance", false);

        if (i.getStringExtra("documentType") != null) {
            docType = i.getStringExtra("documentType");
        } else {
            docType = "";
        }

        if (i.getStringExtra("number") != null) {
            number = i.getStringExtra("number");
        } else {
            number = "";
        }

        // Started after each load and each counted scan with source, session and docID, stopped
        // when credentials are needed and in onStop, and used for one last request when leaving
        // without saving.
        pingManager = new PingManager(context, Method.Orders);

        // Handles mode 2 amounts: quantityUpdater only opens this dialog, and actionFilter applies
        // the entered amount once the user confirms; cancelling changes nothing.
        scanModeDialog = new ScanModeDialog(context, 0);
        scanModeDialog.setOnDialogActionListener(new ScanModeDialog.onDialogActionListener() {
            @Override
            public void actionFilter(String[] filter) {
                // filter[0] holds the amount and filter[1] the price, both parsed with
                // Double.valueOf; quantityUpdater opens the dialog with 1 and the last price.
                modeCustomNumber = Double.valueOf(filter[0]);
                modeCustomPrice = Double.valueOf(filter[1]);

                // In the advance module the amount goes to manageQuantityInLocation with
                // useUnallocated 0, so it may still ask about the unallocated location.
                if (mUseModuleAdvance) {
                    manageQuantityInLocation(modeCustomNumber, 0);
                } else {
                    // A positive amount that would pass the ordered quantity goes to
                    // checkItemsToIncrease without checking isMultiple, so a single row is filled
                    // to its quantity there and builder asks about the rest. Example: 8 of 10
                    // scanned plus 5 gives 13, which takes that path; otherwise the amount is
                    // simply added and written back.
                    if (modeCustomNumber > 0) {
                        if (quantityLeft + modeCustomNumber > quantity) {
                            checkItemsToIncrease();
                        } else {
                            quantityLeft = quantityLeft + modeCustomNumber;
                            quantityReverse = quantityReverse - modeCustomNumber;
                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);
                            rowListDataAll.set(finedPosition, rowItems);
                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                        }
                    } else {
                        // Zero or a negative amount: dropping below zero is spread over sharing
                        // rows by checkItemsToDecrease for a multiple row, or clamped for a single
                        // row, so 2 scanned minus 5 becomes 0 scanned with the full quantity
                        // remaining.
                        if (quantityLeft + modeCustomNumber < 0.0) {
                            if (rowItems.isMultiple()) {
                                checkItemsToDecrease();
                            } else {
                                quantityLeft = 0.0;
                                quantityReverse = quantity;
                                rowItems.setQuantityLeft(quantityLeft);
                                rowItems.setQuantityReverse(quantityReverse);
                                rowListDataAll.set(finedPosition, rowItems);
                                adapter.notifyDataSetChanged();
                                list.smoothScrollToPosition(finedPosition);
                            }
                        } else {
                            quantityLeft = quantityLeft + modeCustomNumber;
                            quantityReverse = quantityReverse - modeCustomNumber;
                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);
                            rowListDataAll.set(finedPosition, rowItems);
                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                        }
                    }
                }
            }

            @Override
            public void actionCancel() {
            }
        });

        // Initial scan mode from preferences: 1 also sets the step to -1, and 2 is honoured only
        // when rel_custom_quantity is on, else it falls back to adding; any other stored value
        // leaves mode 0 with the default step of 1.
        int scanAction = preferences.getInt("scan_action_rel", 0);

        switch (scanAction) {
            case 0:
                itemMode = 0;
                break;
            case 1:
                itemMode = 1;
                modeCustomNumber = -1;
                break;
            case 2:
                boolean customAmount = preferences.getBoolean("rel_custom_quantity", false);

                if (customAmount) {
                    itemMode = 2;
                } else {
                    itemMode = 0;
                }
                break;
        }

        // control_rel_hide defaults to true, so without the preference the list starts in
        // visibilityMode 1, the same mode the hide_scanned menu item selects.
        boolean hideItems = preferences.getBoolean("control_rel_hide", true);

        if (hideItems) {
            visibilityMode = 1;
        } else {
            visibilityMode = 0;
        }

        // Starts from the global multiple-locations flag; loadData also sets it when any item
        // carries a "locations" array.
        if (Kolektor.sMultipleLocations) {
            isAdvancedLocation = true;
        } else {
            isAdvancedLocation = false;
        }

        prefixSize = preferences.getInt("loc_prefix_size_value", 4);

        // Shown when a plain-mode scan would pass the ordered quantity. Yes applies the excess
        // anyway and No drops it; both scroll back to finedPosition.
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.add_stock);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A positive remainder means checkItemsToIncrease already filled the sharing rows
                // and left this amount over; it goes onto the row at finedPosition, the first
                // sharing row. Example: two rows of 5 with 5 and 3 scanned and a step of 4 fill
                // the second row by 2, and Yes adds the other 2 to the first row, giving 7.
                if (totalQuantityChange > 0) {
                    rowItems = rowListDataAll.get(finedPosition);
                    quantityLeft = rowItems.getQuantityLeft();
                    quantityReverse = rowItems.getQuantityReverse();
                    quantityLeft = quantityLeft + totalQuantityChange;
                    quantityReverse = quantityReverse - totalQuantityChange;

                    if (quantityLeft < 0) {
                        quantityLeft = 0;
                        quantityReverse = quantity;
                    }

                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);

                    totalQuantityChange = 0;

                } else {
                    // Otherwise the step itself is applied to the single scanned row, so a step of
                    // 1 on 10 of 10 gives 11 scanned and -1 remaining; the clamp below only acts
                    // on a negative step.
                    quantityLeft = quantityLeft + modeCustomNumber;
                    quantityReverse = quantityReverse - modeCustomNumber;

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
        // Declining discards any remainder so the next change starts from zero.
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                totalQuantityChange = 0;
                list.smoothScrollToPosition(finedPosition);
                dialog.dismiss();
            }
        });

        // Advance module, single row, when the amount would pass the ordered quantity. Yes takes
        // the whole amount from the cached location if its stock allows, otherwise hands over to
        // builder4; No takes only what still fits.
        builderExceededLoc = new AlertDialog.Builder(this);
        builderExceededLoc.setMessage(R.string.add_stock);
        builderExceededLoc.setCancelable(false);

        builderExceededLoc.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Too little stock in the chosen location hands over to builder4, whose choices
                // are taking everything there or stopping.
                if (mCacheLocationStock < totalQuantityChange) {
                    alertYesNo = builder4.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                    alertYesNo.show();
                    ringtoneNotification();
                } else {
                    // The location stock drops by the full amount and the scanned count rises past
                    // the ordered quantity by the same amount; the row's location list is updated
                    // in place at the cached index.
                    RowItems.Location l = rowItems.getLocations().get(mCacheLocationIndex);
                    l.setStock(l.getStock() - totalQuantityChange);
                    rowItems.getLocations().set(mCacheLocationIndex, l);
                    quantityLeft = quantityLeft + totalQuantityChange;
                    quantityReverse = quantityReverse - totalQuantityChange;

                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);
                    // History stores the barcode or the code depending on display_product, which
                    // is why the undo filter in manageQuantityInLocation compares entries against
                    // both.
                    int display = preferences.getInt("display_product", 0);
                    if (display == 0) {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    } else {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    }

                    mCacheLocationIndex = 0;
                    mCacheLocationStock = 0.0;
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                }

                dialog.dismiss();
            }
        });
        builderExceededLoc.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int stockToChange = 0;
                // Adds whole units until the next one would pass the ordered quantity, counting
                // them in stockToChange: 8 of 10 adds 2, while 9.5 of 10 adds none because 10.5 is
                // over. Only that count leaves the location and goes into history.
                while (quantityLeft + 1 <= quantity) {
                    quantityLeft = quantityLeft + 1;
                    quantityReverse = quantityReverse - 1;
                    mCacheLocationStock = mCacheLocationStock - 1;
                    stockToChange++;
                }
                RowItems.Location l = rowItems.getLocations().get(mCacheLocationIndex);
                l.setStock(l.getStock() - stockToChange);
                rowItems.getLocations().set(mCacheLocationIndex, l);

                rowItems.setQuantityLeft(quantityLeft);
                rowItems.setQuantityReverse(quantityReverse);
                rowListDataAll.set(finedPosition, rowItems);

                int display = preferences.getInt("display_product", 0);
                if (display == 0) {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, stockToChange, itemMode));
                } else {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, stockToChange, itemMode));
                }

                mCacheLocationIndex = 0;
                mCacheLocationStock = 0.0;

                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(finedPosition);
                dialog.dismiss();
            }
        });

        // Advance module, rows sharing the code, when the amount would pass their total ordered
        // quantity. Yes fills each row and puts the rest on the row at finedPosition; No fills the
        // rows only.
        builderExceededLocMultiple = new AlertDialog.Builder(this);
        builderExceededLocMultiple.setMessage(R.string.add_stock);
        builderExceededLocMultiple.setCancelable(false);

        builderExceededLocMultiple.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The stock check comes first; builder4 takes over when the location holds less
                // than the amount.
                if (mCacheLocationStock - totalQuantityChange < 0.0) {
                    alertYesNo = builder4.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                    alertYesNo.show();
                    ringtoneNotification();
                } else {
                    // findSamePositions includes the scanned row itself, so the walks below cover
                    // it too.
                    List<Integer> multiplePositions = findSamePositions();

                    double allQuantity = 0;
                    double allQuantityLeft = 0;
                    double allQuantityRev = 0;

                    for (int position : multiplePositions) {
                        allQuantity = allQuantity + rowListDataAll.get(position).getQuantity();
                        allQuantityLeft = allQuantityLeft + rowListDataAll.get(position).getQuantityLeft();
                        allQuantityRev = allQuantityRev + rowListDataAll.get(position).getQuantityReverse();
                    }

                    double stockToChange = totalQuantityChange;

                    // Each row below its quantity is raised one unit at a time while it is still
                    // below, and each unit is taken off totalQuantityChange; a fractional gap
                    // overshoots, so 4.5 of 5 ends at 5.5.
                    for (int position : multiplePositions) {
                        RowItems item = rowListDataAll.get(position);
                        double quantity = item.getQuantity();
                        double quantityLeft = item.getQuantityLeft();
                        double quantityReverse = item.getQuantityReverse();

                        if (quantityLeft < quantity) {
                            while (quantityLeft < quantity) {
                                quantityLeft = quantityLeft + 1;
                                quantityReverse = quantityReverse - 1;
                                totalQuantityChange--;
                            }
                            item.setQuantityLeft(quantityLeft);
                            item.setQuantityReverse(quantityReverse);

                            rowListDataAll.set(position, item);
                        }
                    }

                    // The remainder goes onto the row at finedPosition, read back from the list
                    // after the loop changed it; rowItems is that listed object, so setting it
                    // updates the same row.
                    quantityLeft = rowListDataAll.get(finedPosition).getQuantityLeft();
                    quantityReverse = rowListDataAll.get(finedPosition).getQuantityReverse();


                    quantityLeft = quantityLeft + totalQuantityChange;
                    quantityReverse = quantityReverse - totalQuantityChange;

                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);

                    // The full amount taken is subtracted from the location at the cached index in
                    // each sharing row's own location list, so the same index is assumed to name
                    // the location in every one of them.
                    for (int position : multiplePositions) {
                        RowItems.Location l = rowListDataAll.get(position).getLocations().get(mCacheLocationIndex);
                        l.setStock(l.getStock() - stockToChange);
                        rowListDataAll.get(position).getLocations().set(mCacheLocationIndex, l);
                    }

                    int display = preferences.getInt("display_product", 0);
                    if (display == 0) {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, stockToChange, itemMode));
                    } else {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, stockToChange, itemMode));
                    }

                    mCacheLocationIndex = 0;
                    mCacheLocationStock = 0.0;
                    totalQuantityChange = 0;

                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                }
                dialog.dismiss();
            }
        });

        // No: each sharing row below its quantity is filled in whole units while the next unit
        // still fits, and only the units added leave the location at the cached index in every
        // sharing row.
        builderExceededLocMultiple.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                List<Integer> multiplePositions = findSamePositions();
                int stockToChange = 0;

                for (int position : multiplePositions) {
                    RowItems item = rowListDataAll.get(position);
                    double quantity = item.getQuantity();
                    double quantityLeft = item.getQuantityLeft();
                    double quantityReverse = item.getQuantityReverse();

                    if (quantityLeft < quantity) {
                        while (quantityLeft + 1 <= quantity) {
                            quantityLeft = quantityLeft + 1;
                            quantityReverse = quantityReverse - 1;
                            totalQuantityChange--;
                            stockToChange++;
                        }
                        item.setQuantityLeft(quantityLeft);
                        item.setQuantityReverse(quantityReverse);

                        rowListDataAll.set(position, item);
                    }
                }


                for (int position : multiplePositions) {
                    RowItems.Location l = rowListDataAll.get(position).getLocations().get(mCacheLocationIndex);
                    l.setStock(l.getStock() - stockToChange);
                    rowListDataAll.get(position).getLocations().set(mCacheLocationIndex, l);
                }

                int display = preferences.getInt("display_product", 0);
                if (display == 0) {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, stockToChange, itemMode));
                } else {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, stockToChange, itemMode));
                }

                mCacheLocationIndex = 0;
                mCacheLocationStock = 0.0;

                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(finedPosition);
                dialog.dismiss();
            }
        });

        // Confirms sending. onClick swaps its message for complete and incomplete documents, but
        // both versions send on Yes.
        this.builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(R.string.send_continue);
        builder2.setCancelable(false);

        builder2.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                JSONArray myArray = prepareDataToSend();

                DataHandler.getHugeLogcat(TAG, "myArray = ", myArray.toString());

                // Marks the send as the pending request, so a 401 during it leads the login
                // callback or serverResponse to send again. The ten arguments follow the index
                // order SendJSONData reads: source, session, warehouse, document, type, recipient,
                // notes, items, user notes and completion date.
                TYPE_ASYNC_TASK = 2;
                SendJSONData sendJSONData = new SendJSONData(ControlItems.this);
                sendJSONData.execute(source,
                        Kolektor.getInstance().getSession(),
                        chosenStockId,
                        docID,
                        docType,
                        recID,
                        notes,
                        myArray.toString(),
                        documentUserNotes.getText().toString(),
                        dateFormat.format(new Date()));
            }
        });

        builder2.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Shown when no row matches the scanned or typed text.
        this.builder3 = new AlertDialog.Builder(this);
        builder3.setMessage(R.string.control_ean_not_found);
        builder3.setCancelable(false);

        builder3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Selecting the text lets the next typed or scanned code replace it.
                inputEan.selectAll();
            }
        });

        // Shown when the chosen location holds less than the amount. Get all takes exactly the
        // stock left there; the negative button changes nothing.
        builder4 = new AlertDialog.Builder(this);
        builder4.setCancelable(false);
        builder4.setMessage(getString(R.string.location_stock_too_low_break));
        builder4.setPositiveButton(getString(R.string.get_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The amount becomes the location's stock, for example 2 when 5 were asked for and
                // only 2 remain.
                totalQuantityChange = mCacheLocationStock;

                if (rowItems.isMultiple()) {
                    List<Integer> multiplePositions = findSamePositions();

                    double allQuantity = 0;
                    double allQuantityLeft = 0;
                    double allQuantityRev = 0;

                    for (int position : multiplePositions) {
                        allQuantity = allQuantity + rowListDataAll.get(position).getQuantity();
                        allQuantityLeft = allQuantityLeft + rowListDataAll.get(position).getQuantityLeft();
                        allQuantityRev = allQuantityRev + rowListDataAll.get(position).getQuantityReverse();
                    }

                    // Sharing rows are first checked against their total ordered quantity; if
                    // taking all stock would pass it, builderExceededLocMultiple asks again with
                    // this new amount.
                    if (mCacheLocationStock + allQuantityLeft > allQuantity) {
                        alertYesNo = builderExceededLocMultiple.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
                        alertYesNo.show();
                        ringtoneNotification();
                    } else {
                        int display = preferences.getInt("display_product", 0);
                        if (display == 0) {
                            history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                        } else {
                            history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                        }

                        // Units go to the rows in list order, one at a time, until a row reaches
                        // its quantity exactly or the amount runs out. Example: two rows of 3 with
                        // 1 and 3 scanned and 2 in stock fill the first row to 3 and stop.
                        for (int position : multiplePositions) {
                            RowItems item = rowListDataAll.get(position);
                            double quantity = item.getQuantity();
                            double quantityLeft = item.getQuantityLeft();
                            double quantityReverse = item.getQuantityReverse();

                            if (quantityLeft < quantity) {

                                while (totalQuantityChange > 0) {
                                    quantityLeft = quantityLeft + 1;
                                    quantityReverse = quantityReverse - 1;
                                    totalQuantityChange--;
                                    if (quantity == quantityLeft) break;
                                }

                                item.setQuantityLeft(quantityLeft);
                                item.setQuantityReverse(quantityReverse);
                                rowListDataAll.set(position, item);
                                if (totalQuantityChange == 0) break;
                            }
                        }

                        // The location at the cached index is set to zero in each sharing row, as
                        // its whole stock was taken.
                        for (int loc : multiplePositions) {
                            RowItems.Location l = rowListDataAll.get(loc).getLocations().get(mCacheLocationIndex);
                            l.setStock(0);
                            rowListDataAll.get(loc).getLocations().set(mCacheLocationIndex, l);
                        }

                        adapter.notifyDataSetChanged();
                        list.smoothScrollToPosition(finedPosition);
                    }
                } else {
                    // Single row: the location is emptied and its stock added to the scanned count
                    // without a check against the ordered quantity.
                    RowItems.Location l = rowItems.getLocations().get(mCacheLocationIndex);
                    l.setStock(0);
                    rowItems.getLocations().set(mCacheLocationIndex, l);

                    quantityLeft = quantityLeft + totalQuantityChange;
                    quantityReverse = quantityReverse - totalQuantityChange;

                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);

                    int display = preferences.getInt("display_product", 0);
                    if (display == 0) {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    } else {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    }

                    rowListDataAll.set(finedPosition, rowItems);

                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                }
                dialogInterface.dismiss();
            }
        });
        // The negative button leaves counts and stock untouched.
        builder4.setNegativeButton(getString(R.string.make_break), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });


        // Asks whether the unallocated location, the one with an empty value, may supply the
        // stock. Yes calls manageQuantityInLocation again with useUnallocated 1 and No with 2,
        // which does not ask again, using the step of the current mode.
        builder5 = new AlertDialog.Builder(this);
        builder5.setCancelable(false);
        builder5.setMessage(getString(R.string.unallocated_stock_possible));
        builder5.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));

        builder5.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The step per mode mirrors quantityUpdater: +1, -1, or the amount actionFilter
                // stored in modeCustomNumber.
                switch (itemMode) {
                    case 0:
                        manageQuantityInLocation(1.0, 1);
                        break;
                    case 1:
                        manageQuantityInLocation(-1.0, 1);
                        break;
                    case 2:
                        manageQuantityInLocation(modeCustomNumber, 1);
                    default:
                        break;
                }


                dialogInterface.dismiss();
            }
        });

        builder5.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (itemMode) {
                    case 0:
                        manageQuantityInLocation(1.0, 2);
                        break;
                    case 1:
                        manageQuantityInLocation(-1.0, 2);
                        break;
                    case 2:
                        manageQuantityInLocation(modeCustomNumber, 2);
                    default:
                        break;
                }
                dialogInterface.dismiss();
            }
        });


        // Shown when no location of the row matches the scanned location and the unallocated one
        // cannot be used.
        builder6 = new AlertDialog.Builder(this);
        builder6.setCancelable(false);
        builder6.setMessage(getString(R.string.no_location_roduct_found));
        builder6.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Login dialog shown by needUserCredentials; on success it stores the login state,
        // restarts the ping timer and repeats the pending request.
        loginDialog = new LoginDialog(context);
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean result, String status, final String message) {
                Kolektor.sIsLogged = result;
                if (result) {
                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});

                    // Repeats the request named by TYPE_ASYNC_TASK: the load only while no rows
                    // exist yet, the send with data prepared now and a new completion date.
                    switch (TYPE_ASYNC_TASK) {
                        case 1:
                            if (rowListDataAll.size() == 0) {
                                if (kind == 1) {
                                    JSONParse jsonParse = new JSONParse(context);
                                    jsonParse.execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
                                } else {
                                    MergeDocuments mergeDocuments = new MergeDocuments(context);
                                    mergeDocuments.execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
                                }
                            }
                            break;
                        case 2:
                            JSONArray myArray = prepareDataToSend();
                            SendJSONData sendJSONData = new SendJSONData(ControlItems.this);
                            sendJSONData.execute(source,
                                    Kolektor.getInstance().getSession(),
                                    chosenStockId,
                                    docID,
                                    docType,
                                    recID,
                                    notes,
                                    myArray.toString(),
                                    documentUserNotes.getText().toString(),
                                    dateFormat.format(new Date()));
                            break;
                        default:
                            break;
                    }

                } else {
                    // A failed login shows the returned status as title and the message as body,
                    // and the pending request stays unsent.
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, status));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    WindowManager.LayoutParams params = alertBuilder.getWindow().getAttributes();
                    params.gravity = Gravity.BOTTOM;

                    alertBuilder.show();
                }
            }
        });

        initView();
    }

    /**
     * Inflates the layout and rebinds every view and listener, so it also serves
     * onConfigurationChanged. Data fields survive the call: the adapter is rebuilt over the
     * existing rowListDataAll, the document is fetched only when no rows exist, and the notes
     * labels and text viewer are restored.
     */
    private void initView() {
        setContentView(R.layout.activity_control_orders_items);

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

        // advancedLocation sits in the toolbar and becomes visible only with the toolbar options
        // when multiple locations are on.
        advancedLocation = (ImageButton) toolbar.findViewById(R.id.adv_location);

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

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);

        VerticalDividerItemDecoration dividerItemDecoration = new VerticalDividerItemDecoration(preferences.getInt("divider_value", 0), isPortrait);
        list.addItemDecoration(dividerItemDecoration);

        setSupportActionBar(toolbar);

        registerForContextMenu(menuItem);

        // The mode button and the third collapsed-toolbar icon show the current scan mode; the
        // second icon shows the visibility mode and the first the sort direction.
        switch (itemMode) {
            case 0:
                menuItem.setImageDrawable(getDrawable(R.drawable.ic_splus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                break;
            case 1:
                menuItem.setImageDrawable(getDrawable(R.drawable.ic_sminus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                break;
            case 2:
                menuItem.setImageDrawable(getDrawable(R.drawable.ic_sdodaj));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                break;
        }

        if (visibilityMode == 1) {
            itemsVisibility.setImageDrawable(getDrawable(R.drawable.ic_wniezatwierdzone));
            showMatrixImage();
            setLayerListDrawable(matrixItemSecond, R.drawable.ic_wniezatwierdzone);
        } else {
            itemsVisibility.setImageDrawable(getDrawable(R.drawable.ic_wwszystkie));
            showMatrixImage();
            setLayerListDrawable(matrixItemSecond, R.drawable.ic_wwszystkie);
        }

        // sort is 0 in a fresh activity, so a rebuild after rotation keeps the chosen direction
        // while a new activity starts ascending.
        if (sort == 0) {
            sortProducts.setImageDrawable(getDrawable(R.drawable.ic_sorting_a_z));
        } else {
            sortProducts.setImageDrawable(getDrawable(R.drawable.ic_sorting_z_a));
        }

        if (preferences.getBoolean("camera_scan", false)) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }

        // The adapter receives the rows, the visibility mode, a parameter array of source, login,
        // password, session, stock id and "0", and whether rows use location lists.
        adapter = new AdapterItems(this, rowListDataAll, visibilityMode, new String[] {source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
        list.setAdapter(adapter);
        adapter.setOnLocationChangeListener(this);
        adapter.setRecyclerViewEvents(this);

        adapter.notifyDataSetChanged();

        // Focus in the input field matters: dispatchKeyEvent passes keys through normally only
        // while it has focus, and onKey then turns Enter into a search.
        if (!inputEan.hasFocus()) {
            inputEan.requestFocus();
        }

        // The first load needs a connection and an empty list, so a rebuild after rotation does
        // not fetch again. Setting TYPE_ASYNC_TASK to 1 lets a 401 during the load repeat it after
        // the session is renewed.
        if (cd.isConnectingToInternet() && rowListDataAll.size() == 0) {
            TYPE_ASYNC_TASK = 1;
            if (kind == 1) {
                JSONParse jsonParse = new JSONParse(this);
                jsonParse.execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
            } else {
                MergeDocuments mergeDocuments = new MergeDocuments(context);
                mergeDocuments.execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
            }
        }

        // Before the first load finishes notes is still empty; loadData later fills it and sets
        // the full notes view itself.
        toolbarSubtitle.setText(number);
        documentNotesFull.setText(notes);
        documentUserNotes.setText(userNotes);

        // The short label shows the warnings caption alone, or followed by a space and the user
        // notes when there are any.
        if (userNotes.length() == 0 || userNotes.isEmpty()) {
            String warnings = getString(R.string.warnings);
            documentNotesShort.setText(warnings);
        } else {
            String warnings = getString(R.string.warnings);
            warnings = warnings + " " + userNotes;
            documentNotesShort.setText(warnings);
        }

        // Reopens the text viewer after a rebuild if it was showing, so it is attached to the new
        // views.
        if (isDialogTextViewerShown) {
            dialogTextViewer.closeDialog();
            dialogTextViewer.showDialog(notes, userNotes);
        }
    }

    /**
     * Dispatches by view id through a chain of independent if blocks; the ids are distinct, so one
     * block runs per click. Most branches first collapse the notes panel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_mode_button) {
            setContextualMenu(menuItem);
        }

        if (v.getId() == R.id.items_visibility) {
            setContextualMenu(itemsVisibility);
        }

        if (v.getId() == R.id.sort_products) {
            setContextualMenu(sortProducts);
        }

        // Tapping the collapsed icon strip opens the full toolbar; options_back returns to the
        // strip.
        if (v.getId() == R.id.matrix_container) {
            showNotes(false);
            showToolbarOptions();
        }

        if (v.getId() == R.id.options_back) {
            showMatrixImage();
        }

        // Sending needs a connection; otherwise a no-connection alert is shown and nothing
        // changes.
        if (v.getId() == R.id.confirmButton) {
            showNotes(false);

            if (cd.isConnectingToInternet()) {
                if (isDocumentComplete()) {
                    // builder2 is reused, so its message is set before each create; the title
                    // tells whether every row is fully counted, but Yes sends in both cases.
                    builder2.setMessage(R.string.send_continue);
                    alertYesNo = builder2.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.end_control)));
                    alertYesNo.show();
                } else {
                    builder2.setMessage(R.string.document_not_complete_message);
                    alertYesNo = builder2.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_not_complete)));
                    alertYesNo.show();
                }
            } else {
                alert.showAlertDialog(ControlItems.this, getResources().getString(R.string.toastNoConnectionHeader), getResources().getString(R.string.toastNoConnectionMessage));
            }
        }

        if (v.getId() == R.id.searchEanButton) {
            showNotes(false);

            // An empty field gives a hint instead of a search.
            if (inputEan.getText().toString().equals("")) {
                Toast.makeText(this, R.string.enter_barcode, Toast.LENGTH_SHORT).show();
            } else {
                researchBarcode(inputEan.getText().toString());
            }
        }

        if (v.getId() == R.id.short_description_container) {
            showNotes(true);
        }

        if (v.getId() == R.id.document_notes_short) {
            showNotes(true);
        }

        if (v.getId() == R.id.notes_container) {
            showNotes(false);
        }

        if (v.getId() == R.id.document_notes_full) {
            // The listener tracks whether the viewer is open so initView can reopen it after a
            // rebuild.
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

        if (v.getId() == R.id.camera_scan) {
            // Set before the scanner activity starts, since starting it stops this one;
            // onActivityResult clears the flag. The field is emptied so the result written back
            // later stands alone.
            cameraRunning = true;
            inputEan.setText("");
            // The ZXing IntentIntegrator accepts every barcode format, uses BarcodeCaptureActivity
            // as the scanning screen, keeps its orientation locked and turns its beep off.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setCaptureActivity(BarcodeCaptureActivity.class);
            integrator.setPrompt(getString(R.string.start_scan));
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        }

        // The prefix dialog lists prefixMap with the current prefix preselected or shown.
        if (v.getId() == R.id.adv_location) {
            DialogPrefix dialogPrefix = new DialogPrefix(context);
            dialogPrefix.setOnNotesChangeListener(new DialogPrefix.OnPrefixChangeListener() {
                @Override
                public void onPrefixChange(String result) {
                    // An empty result restores the number order followed by the user's sort; any
                    // other text moves rows whose location starts with it to the top.
                    if (result.equals("")) {
                        advancedLocationPrefix = "";
                        makeListSortedByUser(makeListDefaultSorted(rowListDataAll));
                        adapter.notifyDataSetChanged();
                    } else {
                        advancedLocationPrefix = result;
                        sortByAdvancedLocation(rowListDataAll);
                    }
                }
            });
            dialogPrefix.showDialog(prefixMap, advancedLocationPrefix);
        }
    }

    @Override
    public void onClickListener(int position) {

    }

    /**
     * A touch on the root layout hides the soft keyboard and consumes the touch; touches on other
     * views are left to them.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.activity_control_document_items) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Touching a row collapses the notes panel; returning false lets the row handle the touch as
     * well.
     */
    @Override
    public boolean onTouchListener(int position) {
        showNotes(false);
        return false;
    }

    /**
     * Long-pressing the user notes opens NotesDialog in mode 0 to edit them; the update refreshes
     * both the full notes view and the short label in the same way initView does.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.user_notes_content) {
            NotesDialog notesDialog = new NotesDialog(context, 0);
            notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                @Override
                public void updateNote(String note) {
                    userNotes = note;
                    documentUserNotes.setText(userNotes);
                    if (note.length() == 0 || note.isEmpty()) {
                        String warnings = getString(R.string.warnings);
                        documentNotesShort.setText(warnings);
                    } else {
                        String warnings = getString(R.string.warnings);
                        warnings = warnings + " " + note;
                        documentNotesShort.setText(warnings);
                    }
                }

                @Override
                public void reject() {

                }

                @Override
                public void locationChanged(String productId, String s) {

                }
            });
            notesDialog.showDialog(userNotes);
            return true;
        }
        return false;
    }

    /**
     * Remembers the pressed row so the product menu items act on it, then opens the menu anchored
     * to the list.
     */
    @Override
    public boolean onLongClickListener(int position) {
        productPosition = position;
        setContextualMenu(list);
        return true;
    }

    /**
     * Enter on the input field presses the search button, which reads the field, and only then
     * clears it; clearing first would search an empty text.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.inputEanTest) {
            try {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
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
     * Receives the camera scan. The result is searched, then left in the input field and selected
     * so that a following code replaces it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for a request that did not come from IntentIntegrator,
        // which leads to the camera error toast; a cancelled scan returns a result whose contents
        // are null.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        cameraRunning = false;
        DataHandler.getHugeLogcat(TAG, requestCode + "");
        DataHandler.getHugeLogcat(TAG, resultCode + "");
        DataHandler.getHugeLogcat(TAG, data + "");
        DataHandler.getHugeLogcat(TAG, scanningResult + "");
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            // A null scan is searched as an empty text, which skips the row search and, unless a
            // location mask matches it, ends in the not-found dialog.
            if (scanContent == null) {
                DataHandler.getHugeLogcat(TAG, "scanContent null");
                scanContent = "";
            }

            researchBarcode(scanContent);

            inputEan.setText(scanContent);
            inputEan.selectAll();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.camera_scan_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Called by SessionHandler with a list of users; stops the ping timer and shows the login
     * dialog for source with those users.
     */
    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] users, int status) {
        pingManager.stopTimer();

        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }

    /**
     * Result of the SessionHandler started in responseCode. On success the request named by
     * TYPE_ASYNC_TASK runs again with the new session; on failure the headline and message are
     * shown.
     */
    @Override
    public void serverResponse(boolean status, String headline, String message, int sessionKey) {
        if (status) {
            switch (TYPE_ASYNC_TASK) {
                case 1:
                    // The load repeats only while no item objects were parsed, so a renewed
                    // session after the document is on screen does not load it again.
                    if (jsonObjectList.size() == 0) {
                        if (kind == 1) {
                            JSONParse jsonParse = new JSONParse(this);
                            jsonParse.execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
                        } else {
                            MergeDocuments mergeDocuments = new MergeDocuments(context);
                            mergeDocuments.execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
                        }
                    }
                    break;
                case 2:
                    JSONArray myArray = prepareDataToSend();
                    Date finish = new Date();
                    DataHandler.getHugeLogcat(TAG, "date = " + finish.toString());
                    SendJSONData sendJSONData = new SendJSONData(ControlItems.this);
                    sendJSONData.execute(source,
                            Kolektor.getInstance().getSession(),
                            chosenStockId,
                            docID,
                            docType,
                            recID,
                            notes,
                            myArray.toString(),
                            documentUserNotes.getText().toString(),
                            dateFormat.format(new Date()));
                    break;
                default:
                    break;
            }
        } else {
            AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(message);
            alertBuilder.setCustomTitle(handler.setDialogTitle(context, headline));
            alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            WindowManager.LayoutParams params = alertBuilder.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;

            alertBuilder.show();
        }
    }

    /**
     * Only status 401 is handled; it starts SessionHandler with source, device id, login, password
     * and app version in that order, and the answer comes back through serverResponse or
     * needUserCredentials.
     */
    @Override
    public void responseCode(int status, String message) {
        if (status == 401) {
            List<String> params = new ArrayList<>();
            params.add(source);
            params.add(handler.getDeviceID(this));
            params.add(login);
            params.add(password);
            params.add(Kolektor.getAppVersion());

            SessionHandler session = new SessionHandler(this);
            session.execute(params);
        }
    }

    /**
     * Registering right before opening lets a plain click show a context menu for any view, the
     * list included.
     */
    private void setContextualMenu(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
    }

    /**
     * Builds the menu for the view that opened it, with a freshly inflated header each time.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.contxtual_header, null);
        TextView title = (TextView) header.findViewById(R.id.context_menu_title);

        // The custom amount item appears only when rel_custom_quantity is on, the same preference
        // onCreate checks for mode 2.
        if (v.getId() == R.id.scan_mode_button) {
            title.setText(R.string.scan_options);

            menu.setHeaderView(header);

            getMenuInflater().inflate(R.menu.create_doc_context_menu, menu);

            MenuItem singleItem = menu.findItem(R.id.mode_custom);
            boolean customAmount = preferences.getBoolean("rel_custom_quantity", false);

            if (customAmount) {
                singleItem.setVisible(true);
            } else {
                singleItem.setVisible(false);
            }
        } else if (v.getId() == R.id.list) {

            // isLocationMenu, set by onLocationRemoved together with mLocation, picks the location
            // menu, whose remove item is titled with the remove_loc text filled with mLocation's
            // value.
            if (isLocationMenu) {
                title.setText(R.string.location_options);

                menu.setHeaderView(header);

                getMenuInflater().inflate(R.menu.location_menu, menu);

                MenuItem locationItem = menu.findItem(R.id.remove_location);
                String item = String.format(getString(R.string.remove_loc), mLocation.getValue());
                locationItem.setTitle(item);
            } else {
                title.setText(R.string.product_options);

                menu.setHeaderView(header);

                getMenuInflater().inflate(R.menu.control_doc_context_list, menu);

                // Modify location is hidden when changing locations is not allowed globally or
                // when rows use location lists.
                MenuItem modifyLocationItem = menu.findItem(R.id.modify_location);
                MenuItem resetItem = menu.findItem(R.id.reset_item2);

                resetItem.setVisible(false);

                if (Kolektor.sAllowChangeLocation == 0) {
                    DataHandler.getHugeLogcat(TAG, "menu invisible");
                    modifyLocationItem.setVisible(false);
                } else {
                    DataHandler.getHugeLogcat(TAG, "menu visible");
                    if (isAdvancedLocation) {
                        modifyLocationItem.setVisible(false);
                    } else {
                        modifyLocationItem.setVisible(true);
                    }
                }

                // Scan by position is offered according to the pressed row's
                // allowScanByPositionClick.
                MenuItem scanByPositionClick = menu.findItem(R.id.scan_position);
                boolean isAllowedClickByPosition = rowListDataAll.get(productPosition).allowScanByPositionClick();

                if (!isAllowedClickByPosition) {
                    scanByPositionClick.setVisible(false);
                } else {
                    scanByPositionClick.setVisible(true);
                }

                MenuItem printLabelsPrd = menu.findItem(R.id.print_label_product);
                MenuItem printLabelsDoc = menu.findItem(R.id.print_label_document);

                // Both print items are hidden on this screen.
                printLabelsPrd.setVisible(false);
                printLabelsDoc.setVisible(false);
            }

            // Cleared after either list menu, so the next list menu shows product options unless
            // onLocationRemoved sets the flag again.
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

    /**
     * Carries out the chosen menu item. Row items act on productPosition, set by the long press or
     * the location callback; location changes are made on the row's list, sent through
     * ChangeProductLocation, and on success copied to every row with the same product id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // quantityUpdater adds modeCustomNumber in mode 0, so it is reset to 1 after decrease
            // or a custom amount changed it; decrease sets it to -1 for the same reason.
            case R.id.mode_increase:
                itemMode = 0;
                modeCustomNumber = 1;
                menuItem.setImageDrawable(getDrawable(R.drawable.ic_splus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                return true;
            case R.id.mode_decrease:
                itemMode = 1;
                modeCustomNumber = -1;
                menuItem.setImageDrawable(getDrawable(R.drawable.ic_sminus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                return true;
            // The step is not set here: quantityUpdater opens ScanModeDialog on each scan and
            // actionFilter applies the entered amount.
            case R.id.mode_custom:
                itemMode = 2;
                menuItem.setImageDrawable(getDrawable(R.drawable.ic_sdodaj));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                return true;
            // Sorting does nothing on an empty list. With a location prefix active the prefix
            // grouping is kept and only the direction changes.
            case R.id.sort_ascending:
                if (rowListDataAll.size() > 0) {
                    sort = 0;
                    sortProducts.setImageDrawable(getDrawable(R.drawable.ic_sorting_a_z));

                    if (advancedLocationPrefix.equals("")) {
                        sortItems(rowListDataAll, preferences.getInt("sort_order", 0), sort);
                    } else {
                        sortByAdvancedLocation(rowListDataAll);
                    }

                    setLayerListDrawable(matrixItemFirst, R.drawable.ic_sorting_a_z);
                    showMatrixImage();
                    adapter.notifyDataSetChanged();
                }
                return true;
            case R.id.sort_descending:
                if (rowListDataAll.size() > 0) {
                    sort = 1;
                    sortProducts.setImageDrawable(getDrawable(R.drawable.ic_sorting_z_a));

                    if (advancedLocationPrefix.equals("")) {
                        sortItems(rowListDataAll, preferences.getInt("sort_order", 0), sort);
                    } else {
                        sortByAdvancedLocation(rowListDataAll);
                    }
                    setLayerListDrawable(matrixItemFirst, R.drawable.ic_sorting_z_a);
                    showMatrixImage();
                    adapter.notifyDataSetChanged();
                }
                return true;
            // Adds a location typed in NotesDialog mode 1 to the pressed row and sends the row's
            // full location list to the server.
            case R.id.add_location:
                NotesDialog notesDialog = new NotesDialog(context, 1);
                final String productID = rowListDataAll.get(productPosition).getProductId();
                notesDialog.setProductID(productID);

                notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String result) {

                    }

                    @Override
                    public void reject() {

                    }

                    @Override
                    public void locationChanged(String id, String value) {
                        List<RowItems.Location> locations = rowListDataAll.get(productPosition).getLocations();
                        int locID = 0;
                        if (locations.size() > 0) {
                            // The new location is numbered one past the last entry's number, or 0
                            // for an empty list: numbers 0, 1 and 4 give 5.
                            locID = locations.get(locations.size() - 1).getNumber() + 1;
                        }
                        // The location is appended to the row's own list before the request is
                        // sent.
                        locations.add(new RowItems.Location(locID, value));

                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean status, String errorCode, String message, String id, String value) {
                                if (status) {
                                    //do nothing
                                } else {
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean status, String errorCode, String message, String id, List<RowItems.Location> value) {
                                if (status) {
                                    // On success every row with the returned product id gets this
                                    // list, so rows of the same product show the same locations.
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        if (rowListDataAll.get(i).getProductId().equals(id)) {
                                            rowListDataAll.get(i).setLocations(locations);
                                        }
                                    }

                                    adapter.notifyDataSetChanged();

                                    // Prefixes of the returned locations are added to prefixMap
                                    // the same way loadData adds them.
                                    for (RowItems.Location l : value) {
                                        if (l.getValue().length() > prefixSize) {
                                            String sub = l.getValue().substring(0, prefixSize);
                                            prefixMap.put(sub, sub);
                                        } else {
                                            prefixMap.put(l.getValue(), l.getValue());
                                        }
                                    }
                                } else {
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                        // The request carries the whole list for the product, not just the new
                        // entry.
                        changeAsync.setLocations(locations);
                        changeAsync.execute(source, Kolektor.getInstance().getSession(), rowListDataAll.get(productPosition).getProductId());
                    }
                });
                notesDialog.showDialog("");
                return true;
            // Reorders the locations last passed to onLocationRemoved with DragDialog and sends
            // the new order; on success rows with the returned product id take the new list.
            case R.id.change_order:
                DragDialog dragDialog = new DragDialog(context);
                dragDialog.setOnOrderChangeListener(new DragDialog.OnOrderChangeListener() {
                    @Override
                    public void onChange(List<RowItems.Location> locationList) {

                        for (RowItems.Location l : locationList) {
                            DataHandler.getHugeLogcat(TAG, "order locations = " + l.getValue());
                        }

                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean status, String errorCode, String message, String id, String value) {
                                if (status) {
                                    //do nothing
                                } else {
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean status, String errorCode, String message, String id, List<RowItems.Location> value) {
                                if (status) {
                                    DataHandler.getHugeLogcat(TAG, "product id for locations = " + id);
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        DataHandler.getHugeLogcat(TAG, "compare product with = " + rowListDataAll.get(i).getProductId());
                                        if (rowListDataAll.get(i).getProductId().equals(id)) {
                                            DataHandler.getHugeLogcat(TAG, "compare success in (" + i + ")");
                                            rowListDataAll.get(i).setLocations(locationList);
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                        changeAsync.setLocations(locationList);
                        changeAsync.execute(source, Kolektor.getInstance().getSession(), rowListDataAll.get(productPosition).getProductId());
                    }

                    @Override
                    public void onNothingChange() {

                    }
                });
                dragDialog.showDialog(mLocations);
                return true;
            // Treats the pressed row as scanned, using its barcode or, when that is empty, its
            // code, and runs the normal search and count.
            case R.id.scan_position:
                RowItems product = rowListDataAll.get(productPosition);

                String code = "";

                if (!product.getBarcode().equals("")) {
                    code = product.getBarcode();
                } else {
                    code = product.getCode();
                }

                researchBarcode(code);
                return true;
            // Shows product details for editing; saving copies barcode, code, name and location,
            // and the location list when advanced, to every row with the same product id.
            case R.id.show_details:
                String id = rowListDataAll.get(productPosition).getProductId();
                final ClickProductDetailsDialog clickProductDetailsDialog = new ClickProductDetailsDialog(context);
                clickProductDetailsDialog.setOnActionClickListener(new ClickProductDetailsDialog.OnActionClickListener() {
                    @Override
                    public void modify(String barcode, String code, String name, String location, boolean isLocationAdvanced, List<RowItems.Location> locationList) {
                        RowItems item = rowListDataAll.get(productPosition);
                        for (int i = 0; i < rowListDataAll.size(); i++) {
                            if (rowListDataAll.get(i).getProductId().equals(item.getProductId())) {
                                rowListDataAll.get(i).setBarcode(barcode);
                                rowListDataAll.get(i).setCode(code);
                                rowListDataAll.get(i).setName(name);
                                rowListDataAll.get(i).setLocation(location);
                                if (isLocationAdvanced) {
                                    rowListDataAll.get(i).setLocations(locationList);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();

                        clickProductDetailsDialog.closeDialog();
                    }
                });
                clickProductDetailsDialog.setAdvanced(isAdvancedLocation);
                clickProductDetailsDialog.showDialog(new String[]{source, login, password, id, chosenStockId});
                return true;
            // The visibility mode is fixed when AdapterItems is built, so switching it builds a
            // new adapter over the same rows and reattaches the listeners.
            case R.id.hide_scanned:
                visibilityMode = 1;
                itemsVisibility.setImageDrawable(getDrawable(R.drawable.ic_wniezatwierdzone));
                adapter = new AdapterItems(context, rowListDataAll, visibilityMode, new String[] {source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
                list.setAdapter(adapter);
                adapter.setOnLocationChangeListener(this);
                adapter.setRecyclerViewEvents(this);
                adapter.notifyDataSetChanged();
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wniezatwierdzone);
                return true;
            case R.id.show_all:
                visibilityMode = 0;
                itemsVisibility.setImageDrawable(getDrawable(R.drawable.ic_wwszystkie));
                adapter = new AdapterItems(context, rowListDataAll, visibilityMode, new String[] {source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
                list.setAdapter(adapter);
                adapter.setOnLocationChangeListener(this);
                adapter.setRecyclerViewEvents(this);
                adapter.notifyDataSetChanged();
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wwszystkie);
                return true;
            // Asks before setting the pressed row back to nothing scanned with its full quantity
            // remaining; location stock, history and numChanges are left as they are.
            case R.id.reset_item:
                final AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(getString(R.string.reset_scan_message));
                alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.reset_scan)));
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An error while resetting is printed, and the dialog closes in either
                        // case.
                        try {
                            RowItems item = rowListDataAll.get(productPosition);
                            item.setQuantityLeft(0);
                            item.setQuantityReverse(item.getQuantity());

                            rowListDataAll.set(productPosition, item);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialogInterface.dismiss();
                    }
                });
                alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.show();
                return true;
            // Removes the location with mLocation's number from the pressed row's list, then sends
            // the shortened list; on success every row with the product id takes that list.
            case R.id.remove_location:
                List<RowItems.Location> locations = rowListDataAll.get(productPosition).getLocations();
                for (int i = 0; i < locations.size(); i++) {
                    if (locations.get(i).getNumber() == mLocation.getNumber()) {
                        locations.remove(i);
                    }
                }

                ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean status, String errorCode, String message, String id, String value) {
                        if (status) {
                            //do nothing
                        } else {
                            if (message.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onChange(boolean status, String errorCode, String message, String id, List<RowItems.Location> value) {
                        if (status) {
                            for (int i = 0; i < rowListDataAll.size(); i++) {
                                if (rowListDataAll.get(i).getProductId().equals(id)) {
                                    rowListDataAll.get(i).setLocations(locations);
                                }
                            }

                            adapter.notifyDataSetChanged();
                        } else {
                            if (message.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                changeAsync.setLocations(locations);
                changeAsync.execute(source, Kolektor.getInstance().getSession(), rowListDataAll.get(productPosition).getProductId());
                return true;
            // Edits the single location text of the pressed row, prefilled with its current value;
            // on success every row with the returned product id shows the new value.
            case R.id.modify_location:
                String previousLocation = rowListDataAll.get(productPosition).getLocation();
                NotesDialog dialog = new NotesDialog(context, 1);
                String pid = rowListDataAll.get(productPosition).getProductId();
                dialog.setProductID(pid);
                dialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String result) {

                    }

                    @Override
                    public void reject() {

                    }

                    @Override
                    public void locationChanged(String id, String value) {
                        ChangeProductLocation changeLocation = new ChangeProductLocation(context);
                        changeLocation.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean status, String errorCode, String message, String id, String value) {
                                if (status) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        if (rowListDataAll.get(i).getProductId().equals(id)) {
                                            rowListDataAll.get(i).setLocation(value);
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (message.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean status, String errorCode, String message, String id, List<RowItems.Location> value) {

                            }
                        });
                        // The new location is given both to setLocation and as the fourth execute
                        // argument.
                        changeLocation.setLocation(value);
                        changeLocation.execute(source, Kolektor.getInstance().getSession(), rowListDataAll.get(productPosition).getProductId(), value);
                    }
                });

                dialog.showDialog(previousLocation);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Routes hardware keys. While the input field has focus everything goes through normal
     * dispatch, so its onKey sees Enter; otherwise a key press is handled here and any other
     * action goes to the default handler with its result returned.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        DataHandler.getHugeLogcat(TAG, "key event characters = " + event.getCharacters());

        if (inputEan.hasFocus()) {
            super.dispatchKeyEvent(event);
        } else {
            // Without focus in the field, Back runs onBackPressed, Enter searches the field's
            // current text and clears it, and other presses go to the default handler.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_BACK:");

                        onBackPressed();

                        return true;
                    case KeyEvent.KEYCODE_ENTER:
                        DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_ENTER:");

                        System.out.println(event.getAction() + " " + event.getKeyCode() + " - " + (char) event.getUnicodeChar());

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
        }
        // Events that reach this point count as handled.
        return true;
    }

    /**
     * Same flow as the add_location menu item, for the row at the position reported by the
     * adapter.
     */
    @Override
    public void onLocationAdded(final int position) {
        NotesDialog notesDialog = new NotesDialog(context, 1);
        final String productID = rowListDataAll.get(position).getProductId();
        notesDialog.setProductID(productID);

        notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
            @Override
            public void updateNote(String result) {

            }

            @Override
            public void locationChanged(String id, String value) {
                // The list is the row's own, changed in place before the request is sent, and on
                // success the same list is set on every row of the product.
                List<RowItems.Location> locations = rowListDataAll.get(position).getLocations();
                int locID = 0;
                if (locations.size() > 0) {
                    locID = locations.get(locations.size() - 1).getNumber() + 1;
                }
                locations.add(new RowItems.Location(locID, value));

                ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean status, String errorCode, String message, String id, String value) {
                        if (status) {
                            //do nothing
                        } else {
                            if (message.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onChange(boolean status, String errorCode, String message, String id, List<RowItems.Location> value) {
                        if (status) {
                            for (int i = 0; i < rowListDataAll.size(); i++) {
                                if (rowListDataAll.get(i).getProductId().equals(id)) {
                                    rowListDataAll.get(i).setLocations(locations);
                                }
                            }

                            adapter.notifyDataSetChanged();

                            for (RowItems.Location l : value) {
                                if (l.getValue().length() > prefixSize) {
                                    String sub = l.getValue().substring(0, prefixSize);
                                    prefixMap.put(sub, sub);
                                } else {
                                    prefixMap.put(l.getValue(), l.getValue());
                                }
                            }
                        } else {
                            if (message.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                changeAsync.setLocations(locations);
                changeAsync.execute(source, Kolektor.getInstance().getSession(), rowListDataAll.get(position).getProductId());
            }

            @Override
            public void reject() {

            }
        });
        notesDialog.showDialog("");
    }

    /**
     * Without the advance module a tap on a location opens the location menu for it and remembers
     * the list for reordering; with it the product menu opens for that row instead.
     */
    @Override
    public void onLocationRemoved(int position, RowItems.Location location, List<RowItems.Location> locationList) {
        if (!Kolektor.getInstance().sModuleAdvance) {
            productPosition = position;
            mLocation = location;
            mLocations = locationList;

            isLocationMenu = true;
            setContextualMenu(list);

            DataHandler.getHugeLogcat(TAG, "listener values are (position) " + position + " (location) " + location.getNumber() + ", " + location.getValue());
            for (RowItems.Location l : locationList) {
                DataHandler.getHugeLogcat(TAG, "all locations = " + l.getNumber() + ", " + l.getValue());
            }
        } else {
            isLocationMenu = false;

            productPosition = position;

            setContextualMenu(list);
        }
    }


    /**
     * Applies a change in the advance module, where each row has locations with stock.
     * useUnallocated is 0 for a first attempt that may ask about the unallocated location, 1 when
     * the user agreed to use it, and 2 when the user declined. A positive or zero amount moves
     * stock from the chosen location into the scanned count; a negative one opens the history to
     * pick a change to undo. Several paths finish later in dialog buttons that read the cached
     * fields.
     */
    private void manageQuantityInLocation(double quantityToChange, int useUnallocated) {

        boolean foundLoc = false;
        boolean unallocatedExists = false;
        List<RowItems.Location> locationList = rowItems.getLocations();
        double unallocatedStock = 0;
        int unallocatedIndex = 0;
        mCacheLocationIndex = 0;
        mCacheLocationStock = 0.0;
        int i;
        // Looks up the location scanned last; with no location scanned nothing matches and the
        // cache stays at index 0 with stock 0.
        for (i = 0; i < locationList.size(); i++) {
            RowItems.Location l = locationList.get(i);
            if (!mLocationForStock.equals("") && l.getValue().equals(mLocationForStock)) {
                foundLoc = true;
                mCacheLocationIndex = i;
                mCacheLocationStock = l.getStock();
                break;
            }
        }

        // Finds the first location with an empty value, the unallocated one; its existence is
        // recorded whatever useUnallocated is.
        for (i = 0; i < locationList.size(); i++) {
            RowItems.Location l = locationList.get(i);

            DataHandler.getHugeLogcat(TAG, "location value = " + l.getValue());

            if (l.getValue().equals("")) {
                unallocatedExists = true;
                // the unallocated location is only remembered when it may be used
                if (useUnallocated == 0 || useUnallocated == 1) {
                    unallocatedIndex = i;
                    unallocatedStock = l.getStock();
                }
                break;
            }
        }

        DataHandler.getHugeLogcat(TAG, "useUnallocated = " + useUnallocated);

        // Offers the unallocated location on a first attempt when the chosen location lacks stock.
        // With no location found the cached stock is 0, so any positive amount asks, while a
        // negative amount does not, as 0 is not below it.
        if (unallocatedExists && mCacheLocationStock < quantityToChange && useUnallocated == 0) {
            ringtoneNotification();
            alertYesNo = builder5.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
            alertYesNo.show();
        } else {

            DataHandler.getHugeLogcat(TAG, "It's a brake");
            DataHandler.getHugeLogcat(TAG, "total quantity = " + totalQuantityChange);

            // After the user agreed, the unallocated location becomes the chosen one, and history
            // records it with an empty location text.
            if (useUnallocated == 1) {
                foundLoc = true;
                mCacheLocationIndex = unallocatedIndex;
                mCacheLocationStock = unallocatedStock;
                mCacheLocationForStock = "";
            }

            // Zero counts as an increase and goes through the same checks.
            totalQuantityChange = quantityToChange;
            if (quantityToChange >= 0) {
                if (foundLoc) {
                    // Rows sharing the code are checked on their totals: passing the total ordered
                    // quantity asks builderExceededLocMultiple, too little location stock asks
                    // builder4, and otherwise the amount is spread.
                    if (rowItems.isMultiple()) {

                        List<Integer> multiplePositions = findSamePositions();

                        double allQuantity = 0;
                        double allQuantityLeft = 0;
                        double allQuantityRev = 0;

                        for (int position : multiplePositions) {
                            allQuantity = allQuantity + rowListDataAll.get(position).getQuantity();
                            allQuantityLeft = allQuantityLeft + rowListDataAll.get(position).getQuantityLeft();
                            allQuantityRev = allQuantityRev + rowListDataAll.get(position).getQuantityReverse();
                        }

                        if (allQuantityLeft + totalQuantityChange > allQuantity) {
                            ringtoneNotification();
                            alertYesNo = builderExceededLocMultiple.create();
                            alertParams = alertYesNo.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
                            alertYesNo.show();
                        } else if (mCacheLocationStock - totalQuantityChange < 0.0) {
                            ringtoneNotification();
                            alertYesNo = builder4.create();
                            alertParams = alertYesNo.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                            alertYesNo.show();
                        } else {
                            // Example: rows of 2 and 3 with 2 and 0 scanned, an amount of 2 and a
                            // stock of 5: 4 stays within 5 ordered and 5 minus 2 is not negative,
                            // so the first row is skipped, the second reaches 2, and each sharing
                            // row's location at the index loses 2.
                            double stockToChange = totalQuantityChange;

                            for (int position : multiplePositions) {
                                RowItems item = rowListDataAll.get(position);
                                double quantity = item.getQuantity();
                                double quantityLeft = item.getQuantityLeft();
                                double quantityReverse = item.getQuantityReverse();

                                if (quantityLeft < quantity) {

                                    while (totalQuantityChange > 0) {
                                        quantityLeft = quantityLeft + 1;
                                        quantityReverse = quantityReverse - 1;
                                        totalQuantityChange--;
                                        if (quantity == quantityLeft) break;
                                    }

                                    item.setQuantityLeft(quantityLeft);
                                    item.setQuantityReverse(quantityReverse);
                                    rowListDataAll.set(position, item);
                                    if (totalQuantityChange == 0) break;
                                }
                            }

                            for (int loc : multiplePositions) {
                                RowItems.Location l = rowListDataAll.get(loc).getLocations().get(mCacheLocationIndex);
                                l.setStock(l.getStock() - stockToChange);
                                rowListDataAll.get(loc).getLocations().set(mCacheLocationIndex, l);
                            }

                            int display = preferences.getInt("display_product", 0);
                            if (display == 0) {
                                history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, quantityToChange, itemMode));
                            } else {
                                history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, quantityToChange, itemMode));
                            }

                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                        }
                    } else {
                        // A single row checks its own ordered quantity first, then the location
                        // stock; quantityLeft here is the field loaded by researchBarcode.
                        if (quantityLeft + totalQuantityChange > quantity) {
                            ringtoneNotification();
                            alertYesNo = builderExceededLoc.create();
                            alertParams = alertYesNo.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
                            alertYesNo.show();
                        } else if (mCacheLocationStock - totalQuantityChange < 0.0) {
                            ringtoneNotification();
                            alertYesNo = builder4.create();
                            alertParams = alertYesNo.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                            alertYesNo.show();
                        } else {
                            // Example: 10 ordered, 4 scanned, 3 to add, 5 in the location: 7 stays
                            // within 10 and 5 minus 3 leaves 2, so the location shows 2 and the
                            // row 7 scanned with 3 remaining.
                            RowItems.Location l = locationList.get(mCacheLocationIndex);
                            mCacheLocationStock = mCacheLocationStock - totalQuantityChange;
                            l.setStock(mCacheLocationStock);

                            locationList.set(mCacheLocationIndex, l);
                            rowItems.setLocations(locationList);

                            quantityLeft = quantityLeft + totalQuantityChange;
                            quantityReverse = quantityReverse - totalQuantityChange;

                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);

                            int display = preferences.getInt("display_product", 0);
                            if (display == 0) {
                                history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, quantityToChange, itemMode));
                            } else {
                                history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, quantityToChange, itemMode));
                            }

                            rowListDataAll.set(finedPosition, rowItems);

                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                        }
                    }
                } else {
                    // With no matching location, builder5 can still be offered here when the first
                    // check let the amount through, for instance an amount of zero; otherwise
                    // builder6 reports that the product has no such location.
                    if (unallocatedExists && useUnallocated == 0) {
                        ringtoneNotification();
                        alertYesNo = builder5.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                        alertYesNo.show();
                    } else {
                        ringtoneNotification();
                        alertYesNo = builder6.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.no_product_found)));
                        alertYesNo.show();
                    }
                }
            } else {
                // Negative amount: the user picks which earlier change to undo from this product's
                // history entries.
                List<HistoryItem> listHistory = new ArrayList<>();

                for (int a = 0; a < history.size(); a++) {
                    HistoryItem item = history.get(a);
                    // Entries hold either barcode or code depending on display_product, so both
                    // are compared. setId sets each matching entry's id to its index in history,
                    // and actionClick reads history at the value it is given.
                    if (item.getBarcode().equals(rowItems.getBarcode()) || item.getBarcode().equals(rowItems.getCode())) {
                        item.setId(a);
                        listHistory.add(item);
                    }
                }

                DialogHistory dialogHistory = new DialogHistory(context);
                final List<RowItems.Location> locations = locationList;
                dialogHistory.setOnNotesChangeListener(new DialogHistory.ScanHistoryActionListener() {
                    @Override
                    public void actionCancel() {

                    }

                    @Override
                    public void actionClick(int value) {
                        // The picked entry's location text selects the location to give stock back
                        // to; when none matches, the index and stock cached earlier stay in use.
                        HistoryItem h = history.get(value);
                        for (int j=0; j<locations.size(); j++) {
                            RowItems.Location l = locations.get(j);
                            if (l.getValue().equals(h.getLocation())) {
                                mCacheLocationIndex = j;
                                mCacheLocationStock = l.getStock();
                                break;
                            }
                        }

                        // The stored change is negative here; it is turned into the number of
                        // units to remove.
                        if (totalQuantityChange < 0) {
                            totalQuantityChange = totalQuantityChange * -1;
                        }

                        if (rowItems.isMultiple()) {
                            List<Integer> multiplePositions = findSamePositions();

                            double allQuantity = 0;
                            double allQuantityLeft = 0;
                            double allQuantityRev = 0;

                            for (int position : multiplePositions) {
                                allQuantity = allQuantity + rowListDataAll.get(position).getQuantity();
                                allQuantityLeft = allQuantityLeft + rowListDataAll.get(position).getQuantityLeft();
                                allQuantityRev = allQuantityRev + rowListDataAll.get(position).getQuantityReverse();
                            }

                            // The removal cannot exceed the total scanned over sharing rows, so
                            // asking to remove 5 with 3 scanned in all removes 3.
                            if (totalQuantityChange > allQuantityLeft) {
                                totalQuantityChange = allQuantityLeft;
                            }

                            for (int position : multiplePositions) {
                                RowItems item = rowListDataAll.get(position);
                                double quantity = item.getQuantity();
                                double quantityLeft = item.getQuantityLeft();
                                double quantityReverse = item.getQuantityReverse();

                                // Rows with something scanned give back one unit at a time, each
                                // unit adding one to the cached stock, until the amount is used up
                                // or the row reaches zero.
                                if (quantityLeft > 0) {

                                    while (totalQuantityChange > 0) {
                                        quantityLeft = quantityLeft - 1;
                                        quantityReverse = quantityReverse + 1;
                                        totalQuantityChange--;

                                        mCacheLocationStock++;
                                        if (quantityLeft == 0) break;
                                    }

                                    item.setQuantityLeft(quantityLeft);
                                    item.setQuantityReverse(quantityReverse);
                                    rowListDataAll.set(position, item);
                                    if (totalQuantityChange == 0) {
                                        break;
                                    }
                                }
                            }

                            // Every sharing row's location at the index is set to the new total,
                            // the cached stock plus the units given back; for example 4 in stock
                            // and 3 returned gives 7.
                            for (int pos : multiplePositions) {
                                RowItems.Location l = rowListDataAll.get(pos).getLocations().get(mCacheLocationIndex);
                                l.setStock(mCacheLocationStock);

                                rowListDataAll.get(pos).getLocations().set(mCacheLocationIndex, l);
                            }
                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                        } else {
                            // Single row: the removal is capped at the scanned count, so 3 scanned
                            // and 5 asked removes 3 and returns 3 to the location.
                            if (totalQuantityChange > quantityLeft) {
                                totalQuantityChange = quantityLeft;
                            }
                            quantityLeft = quantityLeft - totalQuantityChange;
                            quantityReverse = quantityReverse + totalQuantityChange;

                            RowItems.Location loc = rowItems.getLocations().get(mCacheLocationIndex);
                            loc.setStock(mCacheLocationStock+totalQuantityChange);

                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);
                            rowListDataAll.set(finedPosition, rowItems);

                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                        }
                    }
                });
                dialogHistory.showDialog(listHistory);
            }
        }
    }

    /**
     * Returns the indices, in list order, of rows sharing the scanned row's non-empty barcode or
     * its code, the scanned row included; with codes A, B, A the result is [0, 2]. Rows with an
     * empty barcode match by code only.
     */
    private List<Integer> findSamePositions() {
        List<Integer> listPosition = new ArrayList<>();

        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                listPosition.add(i);
            }
        }

        return listPosition;
    }

    /**
     * Applies one scan to rowItems according to the mode. The advance module routes through
     * manageQuantityInLocation; the plain branch changes counts directly and spreads over sharing
     * rows when one row cannot absorb the step. Mode 2 only opens ScanModeDialog, whose
     * actionFilter makes the change. Both branches then count the change and restart the ping
     * timer.
     */
    public void quantityUpdater() {
        if (mUseModuleAdvance) {
            if (itemMode == 0) {
                manageQuantityInLocation(1.0, 0);
            } else if (itemMode == 1) {
                manageQuantityInLocation(-1.0, 0);
            } else {
                // The dialog opens with an amount of 1, the last price and three empty fields.
                String[] filter = new String[5];
                filter[0] = String.valueOf(1);
                filter[1] = String.valueOf(modeCustomPrice);
                filter[2] = "";
                filter[3] = "";
                filter[4] = "";

                scanModeDialog.showDialog(filter);
            }

            // Counted even when only the dialog opened and the user later cancels it.
            numChanges++;

            pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});
        } else {
            if (itemMode == 0) {
                // The step is modeCustomNumber: 1, or -1 in decrease mode. A single row
                // that would pass its quantity asks via builder; duplicates are filled through
                // checkItemsToIncrease first.
                if (quantityLeft + modeCustomNumber > quantity) {
                    if (rowItems.isMultiple()) {
                        checkItemsToIncrease();
                    } else {
                        ringtoneNotification();
                        alertYesNo = builder.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
                        alertYesNo.show();
                    }
                } else {
                    quantityLeft = quantityLeft + modeCustomNumber;
                    quantityReverse = quantityReverse - modeCustomNumber;
                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                }
            } else if (itemMode == 1) {
                // modeCustomNumber is -1 in this mode. Going below zero spreads over sharing rows
                // for a multiple row and clamps a single row at 0 scanned with the full quantity
                // remaining.
                if (quantityLeft + modeCustomNumber < 0.0) {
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
                    quantityLeft = quantityLeft + modeCustomNumber;
                    quantityReverse = quantityReverse - modeCustomNumber;
                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                }
            } else {
                String[] filter = new String[5];
                filter[0] = String.valueOf(1);
                filter[1] = String.valueOf(modeCustomPrice);
                filter[2] = "";
                filter[3] = "";
                filter[4] = "";

                scanModeDialog.showDialog(filter);
            }

            numChanges++;

            pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});
        }
    }

    /**
     * Finds the row for a scanned or typed text and hands it to quantityUpdater. The first
     * matching row wins: exact barcode, the upper-cased text against the code, or any additional
     * barcode. In the advance module a text matching a location mask is taken as a location and
     * ends the call without counting.
     */
    private void researchBarcode(String barcode) {
        boolean actionQuantity = false;

        // finedPosition falls back to 0 when nothing matches.
        finedPosition = 0;
        currentScanningBarcode = barcode;
        if (rowListDataAll.size() != 0 && !barcode.equals("")) {
            // Each visited row is loaded into rowItems and the quantity fields before it is
            // tested, so when nothing matches they hold the last row's values.
            for (int i = 0; i < rowListDataAll.size(); i++) {
                if (!actionQuantity) {
                    rowItems = rowListDataAll.get(i);
                    String bc = rowItems.getBarcode();
                    String ci = rowItems.getCode();
                    quantity = rowItems.getQuantity();
                    quantityLeft = rowItems.getQuantityLeft();
                    quantityReverse = rowItems.getQuantityReverse();

                    DataHandler.getHugeLogcat(TAG, "quantity", quantity + "/" + quantityLeft);

                    // Only the scanned text is upper-cased before comparing with the code, so
                    // typing abc finds code ABC.
                    if (barcode.equals(bc) || barcode.toUpperCase().equals(ci)) {
                        actionQuantity = true;
                        finedPosition = i;
                    }

                    if (!actionQuantity) {
                        // Additional barcodes are tried only when neither the barcode nor the code
                        // matched; a hit on any of them selects the row.
                        if (rowItems.getAdditionalBarcodes().length > 0) {
                            String[] additionalBarcodes = rowItems.getAdditionalBarcodes();
                            for (int a = 0; a < additionalBarcodes.length; a++) {
                                if (barcode.equals(additionalBarcodes[a])) {
                                    actionQuantity = true;
                                    finedPosition = i;
                                }
                            }
                        }
                    }

                    if (actionQuantity) {
                        break;
                    }
                }
            }
        }

        boolean shouldThrowError = false;
        boolean breakAll = false;
        boolean askUser = false;

        if (mUseModuleAdvance) {
            // Each location mask from the global list is tried; the first match makes the text the
            // current location, shows it in a toast and stops the product handling below.
            for (LocationMask m : Kolektor.getInstance().sRegex) {
                if (DataHandler.mathRegex(m, barcode)) {
                    mLocationForStock = barcode;
                    mCacheLocationForStock = barcode;
                    shouldThrowError = true;
                    breakAll = true;
                    // A flagged mask also asks for a suffix through MaskDialog, which is appended
                    // to the location.
                    if (m.getFlag()) {
                        askUser = true;
                    }

                    Toast.makeText(context, "Location: " + mLocationForStock, Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            // A product scanned before any location counts only when the row has an unallocated
            // location; otherwise the user is told to scan a location first and nothing is
            // counted.
            if (!breakAll && mLocationForStock.equals("") && actionQuantity) {
                boolean shouldStop = false;
                List<RowItems.Location> locations = rowItems.getLocations();
                for (RowItems.Location l : locations) {
                    if (l.getValue().equals("")) {
                        shouldStop = true;
                        break;
                    }
                }

                // shouldStop set above means the row has an unallocated location, so the scan goes
                // on to the count.
                if (shouldStop) {
                    shouldThrowError = false;
                } else {
                    shouldThrowError = true;
                    ringtoneNotification();
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(getString(R.string.pass_location_first));
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                }
            }

            if (shouldThrowError) {
                DataHandler.getHugeLogcat(TAG, "should break");
                if (askUser) {
                    MaskDialog maskDialog = new MaskDialog(context);
                    maskDialog.setOnNotesChangeListener(new MaskDialog.MaskChangeListener() {
                        @Override
                        public void setMask(String mask) {

                            mMaskSufix = mask;
                            mLocationForStock = mLocationForStock + mask;
                            mCacheLocationForStock = mLocationForStock;
                        }
                    });
                    maskDialog.showDialog(mLocationForStock);
                }
                // Location scans and the location-first warning stop here; the MaskDialog answer
                // arrives later and only changes the stored location.
                return;
            }
        }

        // Not found and not a location: alert with sound or vibration, and the input text is
        // selected when OK is pressed.
        if (!actionQuantity) {
            ringtoneNotification();
            alertYesNo = builder3.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.ean_not_found)));
            alertYesNo.show();
        } else {
            quantityUpdater();
        }
    }

    /**
     * Builds rows from jsonDocument's "data" entries and their "items". An absent required key or
     * wrong type throws a JSONException, caught below, so the rows parsed before it are still
     * returned. Side effects: notes, jsonObjectList, barcodeList, isAdvancedLocation, prefixMap
     * and the full notes view are updated.
     */
    private List<RowItems> loadData() {
        List<RowItems> localDataForList = new ArrayList<>();
        try {
            if (jsonDocument.length() > 0) {
                JSONArray jsonArray = jsonDocument.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    JSONArray itemsArray = jObject.getJSONArray("items");

                    // Each entry overwrites notes, so with several entries the last one's notes
                    // are kept.
                    notes = jObject.getString("notes");

                    for (int j = 0; j < itemsArray.length(); j++) {
                        JSONObject json = itemsArray.getJSONObject(j);

                        // Each raw item is stored for prepareDataToSend, which later pairs it with
                        // its row by product id and number.
                        jsonObjectList.add(json);

                        String productId = json.getString("productId");
                        String code = json.getString("code");
                        String barcode = json.getString("barcode");
                        String name = json.getString("name");
                        String description = json.getString("description");
                        double quantity = json.getDouble("quantity");
                        // An absent quantityLeft counts as nothing scanned and an absent
                        // quantityReverse as the whole quantity remaining.
                        double quantityLeft = json.optDouble("quantityLeft", 0);
                        double quantityReverse = json.optDouble("quantityReverse", quantity);
                        // For a saved document the scanned count comes from quantitySaved and the
                        // remaining amount is derived: 10 ordered with 4 saved gives 6.
                        if (saved == 1) {
                            quantityLeft = json.optDouble("quantitySaved", 0.0);
                            quantityReverse = quantity - quantityLeft;
                        }
                        String uom = json.getString("uom");
                        String price = json.getString("price");
                        String location = json.getString("location");
                        double weight = handler.parseStringWithComma(json.getString("weight"));
                        double volume = handler.parseStringWithComma(json.getString("volume"));

                        DataHandler.getHugeLogcat(TAG, "weight = " + weight);
                        DataHandler.getHugeLogcat(TAG, "volume = " + volume);

                        String image = json.getString("url");

                        String codePhoto = json.optString("image", "");

                        int hasPhoto = json.optInt("hasImage", 0);

                        double stock = json.optDouble("stock", 0);

                        int sortOrder = json.getInt("sortOrder");

                        List<String> additBarcodes = new ArrayList<>();
                        String[] additionalBarcodesArray = new String[0];
                        boolean shouldBeHighlighted = false;

                        // optJSONArray returns null when the key is absent or not an array, so
                        // such items get an empty additional-barcode array.
                        if (json.optJSONArray("additionalBarcodes") != null) {
                            JSONArray array = json.getJSONArray("additionalBarcodes");
                            for (int k = 0; k < array.length(); k++) {
                                JSONObject jObj = array.getJSONObject(k);
                                String bc = jObj.getString("barcode");
                                additBarcodes.add(bc);
                            }
                            additionalBarcodesArray = new String[additBarcodes.size()];

                            for (int s = 0; s < additBarcodes.size(); s++) {
                                additionalBarcodesArray[s] = additBarcodes.get(s);
                            }
                        }

                        // A barcode seen before marks the row at the same index in
                        // localDataForList as multiple and highlights the new one. Example:
                        // barcodes X, Y, X flag the first row when the third is read. Empty
                        // barcodes are equal too, so rows without a barcode are flagged among
                        // themselves.
                        for (int l = 0; l < barcodeList.size(); l++) {
                            if (barcodeList.get(l).equals(barcode)) {
                                shouldBeHighlighted = true;
                                localDataForList.get(l).setMultiple(true);
                            }
                        }


                        // Appended after the check so a barcode is not compared with its own row.
                        barcodeList.add(barcode);

                        List<RowItems.Location> locations = new ArrayList<>();
                        // An item with a locations array turns location lists on for the whole
                        // screen. Locations are numbered from 0 in server order.
                        if (json.optJSONArray("locations") != null) {
                            isAdvancedLocation = true;
                            JSONArray locArray = json.getJSONArray("locations");
                            for (int k = 0; k < locArray.length(); k++) {
                                JSONObject locObj = locArray.getJSONObject(k);
                                String locationValue = locObj.getString("location");

                                // In the advance module each location also carries its own stock
                                // from its "quantity" key, defaulting to 0, and the row's
                                // remaining amount.
                                if (mUseModuleAdvance) {
                                    double stockRow = locObj.optDouble("quantity", 0.0);
                                    locations.add(new RowItems.Location(k, locationValue, stockRow, quantityReverse));
                                } else {
                                    locations.add(new RowItems.Location(k, locationValue));
                                }

                                // Prefix example with a size of 4: A01-03 stores A01-, and B2 is
                                // stored whole.
                                if (locationValue.length() > prefixSize) {
                                    String sub = locationValue.substring(0, prefixSize);
                                    DataHandler.getHugeLogcat(TAG, "sub = " + sub);
                                    prefixMap.put(sub, sub);
                                } else {
                                    prefixMap.put(locationValue, locationValue);
                                }
                            }
                        }

                        RowItems rowItem = new RowItems(productId,
                                code,
                                barcode,
                                name,
                                stock,
                                description,
                                quantity,
                                quantityLeft,
                                uom,
                                price,
                                quantityReverse,
                                image,
                                location,
                                weight,
                                volume,
                                codePhoto,
                                hasPhoto,
                                additionalBarcodesArray,
                                shouldBeHighlighted,
                                sortOrder,
                                preferences.getBoolean("localization", true));
                        rowItem.setLocations(locations);

                        localDataForList.add(rowItem);
                    }
                }

                for (RowItems r : localDataForList) {
                    DataHandler.getHugeLogcat(TAG, "row items = " + r.toString());
                }

                documentNotesFull.setText(notes);
            }
        } catch (Exception e) {
            // Errors are printed and logged; the rows parsed so far are returned.
            e.printStackTrace();
            Kolektor.logError(e);
        }

        return localDataForList;
    }

    /**
     * Switches between the one-line warnings label and the full notes panel; the separator height
     * is 3 pixels expanded and 1 collapsed, and expandedNotes lets Back collapse the panel before
     * leaving.
     */
    private void showNotes(boolean show) {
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

    /**
     * Turns the loaded document into the list: parse, sort, attach a new adapter and start
     * pinging.
     */
    private void displayDocument() {
        rowListDataAll = loadData();
        // Collections.sort is stable, so sorting by number first and then by the user's key keeps
        // rows with equal keys in number order; two rows with the same name stay in their
        // sortOrder order.
        rowListDataAll = makeListSortedByUser(makeListDefaultSorted(rowListDataAll));
        // A new adapter is needed because rowListDataAll now refers to the list from loadData, not
        // the one the old adapter holds.
        adapter = new AdapterItems(this, rowListDataAll, visibilityMode, new String[] {source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
        list.setAdapter(adapter);
        adapter.setOnLocationChangeListener(this);
        adapter.setRecyclerViewEvents(this);
        adapter.notifyDataSetChanged();

        pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});

        for (RowItems items : rowListDataAll) {
            DataHandler.getHugeLogcat(TAG, "" + items.getWeight());
        }
    }

    private List<RowItems> makeListDefaultSorted(List<RowItems> list) {

        sortItems(list, 0, 0);

        return list;
    }

    private List<RowItems> makeListSortedByUser(List<RowItems> list) {

        sortItems(list, preferences.getInt("sort_order", 0), sort);

        return list;
    }

    /**
     * order comes from the sort_order preference: 0 number, 1 location, 2 weight, 3 name, 4 code;
     * any other value leaves the list as it is. sort 0 is ascending and 1 descending.
     */
    private void sortItems(List<RowItems> list, int order, int sort) {
        switch (order) {
            case 0:
                // default
                if (sort == 0) {
                    sortByDefault(list, false);
                } else {
                    sortByDefault(list, true);
                }
                break;
            case 1:
                // by location
                if (sort == 0) {
                    sortByLocation(list, false);
                } else {
                    sortByLocation(list, true);
                }
                break;
            case 2:
                // by weight
                if (sort == 0) {
                    sortByWeight(list, false);
                } else {
                    sortByWeight(list, true);
                }
                break;
            case 3:
                // by name
                if (sort == 0) {
                    sortByName(list, false);
                } else {
                    sortByName(list, true);
                }
                break;
            case 4:
                // by symbol
                if (sort == 0) {
                    sortBySymbol(list, false);
                } else {
                    sortBySymbol(list, true);
                }
                break;
        }
    }

    /**
     * Orders by getNo through the difference of the two numbers; desc swaps the operands.
     */
    private void sortByDefault(List<RowItems> list, boolean desc) {
        if (desc) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems2.getNo() - rowItems.getNo();
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems.getNo() - rowItems2.getNo();
                }
            });
        }
    }

    /**
     * String.compareTo orders by character code, so upper-case letters sort before lower-case
     * ones.
     */
    private void sortByLocation(List<RowItems> list, boolean desc) {
        if (desc) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems2.getLocation().compareTo(rowItems.getLocation());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems.getLocation().compareTo(rowItems2.getLocation());
                }
            });
        }
    }

    private void sortByWeight(List<RowItems> list, boolean desc) {
        if (desc) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return Double.compare(rowItems2.getWeight(), rowItems.getWeight());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return Double.compare(rowItems.getWeight(), rowItems2.getWeight());
                }
            });
        }
    }

    private void sortByName(List<RowItems> list, boolean desc) {
        if (desc) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems2.getName().compareTo(rowItems.getName());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems.getName().compareTo(rowItems2.getName());
                }
            });
        }
    }

    /**
     * Symbol sort uses the product code.
     */
    private void sortBySymbol(List<RowItems> list, boolean desc) {
        if (desc) {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems2.getCode().compareTo(rowItems.getCode());
                }
            });
        } else {
            Collections.sort(list, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems.getCode().compareTo(rowItems2.getCode());
                }
            });
        }
    }

    /**
     * Puts rows first that have a location starting with advancedLocationPrefix, ignoring case,
     * ordered by that first matching location in the chosen direction; the other rows follow in
     * the user's sort. Example: prefix a0 with locations B02 and A01 puts the row first with key
     * A01.
     */
    private void sortByAdvancedLocation(List<RowItems> list) {
        List<RowItems> newList = new ArrayList<>();
        List<RowItems> oldList = new ArrayList<>();

        for (RowItems item : list) {
            boolean checker = false;
            for (RowItems.Location l : item.getLocations()) {
                String original = advancedLocationPrefix;
                String toRemove = l.getValue();

                // The first matching location in list order becomes the row's sort key through
                // setAdvancedLocalization.
                if (toRemove.toLowerCase().startsWith(original.toLowerCase())) {
                    item.setAdvancedLocalization(toRemove);
                    checker = true;
                    break;
                }
            }
            if (checker) {
                newList.add(item);
            } else {
                if (item.getLocations().size() > 0) {
                    oldList.add(item);
                } else {
                    oldList.add(item);
                }
            }
        }

        if (sort == 0) {
            Collections.sort(newList, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems.getAdvancedLocalization().compareTo(rowItems2.getAdvancedLocalization());
                }
            });
        } else {
            Collections.sort(newList, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems rowItems, RowItems rowItems2) {
                    return rowItems2.getAdvancedLocalization().compareTo(rowItems.getAdvancedLocalization());
                }
            });
        }

        sortItems(oldList, preferences.getInt("sort_order", 0), sort);
        // The two lists hold the rows before rowListDataAll is cleared, and refilling it keeps the
        // list instance the adapter holds.
        rowListDataAll.clear();
        rowListDataAll.addAll(newList);
        rowListDataAll.addAll(oldList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Collapsed toolbar: title, subtitle and icon strip visible, option buttons hidden; the fourth
     * icon follows the multiple-locations flag.
     */
    private void showMatrixImage() {
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarSubtitle.setVisibility(View.VISIBLE);
        matrixContainer.setVisibility(View.VISIBLE);
        menuItem.setVisibility(View.GONE);
        itemsVisibility.setVisibility(View.GONE);
        sortProducts.setVisibility(View.GONE);
        optionsBack.setVisibility(View.GONE);
        advancedLocation.setVisibility(View.GONE);

        if (Kolektor.sMultipleLocations) {
            matrixItemFourth.setVisibility(View.VISIBLE);
        } else {
            matrixItemFourth.setVisibility(View.GONE);
        }
    }

    /**
     * Expanded toolbar: option buttons visible, the strip hidden, and in portrait the title and
     * subtitle hidden as well; the location prefix button follows the multiple-locations flag.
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

        if (Kolektor.sMultipleLocations) {
            advancedLocation.setVisibility(View.VISIBLE);
            matrixItemFourth.setVisibility(View.VISIBLE);
        } else {
            advancedLocation.setVisibility(View.GONE);
            matrixItemFourth.setVisibility(View.GONE);
        }
    }

    private void setLayerListDrawable(ImageView imageResource, int id) {
        Drawable image = getDrawable(id);
        imageResource.setImageDrawable(image);
    }

    /**
     * Alerts the user by ringer mode: one second of vibration in silent or vibrate mode, the
     * default notification sound in normal mode.
     */
    private void ringtoneNotification() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(1000); // 1000 Milliseconds.
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vb.vibrate(1000); // 1000 Milliseconds.
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                ringtone.play();
                break;
        }
    }

    /**
     * Spreads modeCustomNumber over rows sharing the scanned row's barcode or code in list order.
     * Full rows are skipped, a row that cannot take the rest is filled to its quantity and the
     * remainder carried on, and the first row that can take the rest gets it and ends the walk.
     * Anything left asks builder, aimed at the first sharing row.
     */
    private void checkItemsToIncrease() {
        totalQuantityChange = modeCustomNumber;
        int position = 0;
        boolean finedPos = false;
        int posToScroll = 0;

        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                // The first sharing row is remembered as the target for builder when some amount
                // is left over.
                if (!finedPos) {
                    position = i;
                    finedPos = true;
                }

                double quantity = item.getQuantity();
                double quantityLeft = item.getQuantityLeft();
                double quantityReverse = item.getQuantityReverse();

                // Full rows, over-scanned ones included, take nothing.
                if (quantityLeft >= quantity) {
                    continue;

                } else if (quantityLeft < quantity) {
                    // Example: 3 of 5 scanned with 4 to place fills the row by 2 and carries 2 on.
                    if (quantityLeft + totalQuantityChange > quantity) {
                        double possibility = quantity - quantityLeft;
                        double newQuantityLeft = quantityLeft + possibility;
                        double newQuantityReverse = quantityReverse - possibility;

                        totalQuantityChange = totalQuantityChange - possibility;

                        item.setQuantityLeft(newQuantityLeft);
                        item.setQuantityReverse(newQuantityReverse);

                        rowListDataAll.set(i, item);

                        posToScroll = i;
                        continue;
                    }
                }

                // This row can take the whole remainder, so it gets it and the walk ends.
                double newQuantityLeft = quantityLeft + totalQuantityChange;
                double newQuantityReverse = quantityReverse - totalQuantityChange;
                totalQuantityChange = 0;

                item.setQuantityLeft(newQuantityLeft);
                item.setQuantityReverse(newQuantityReverse);

                rowListDataAll.set(i, item);

                posToScroll = i;

                break;
            } else if (totalQuantityChange == 0) {
                break;
            }
        }

        // Leftover shows builder with finedPosition on the first sharing row; otherwise the list
        // scrolls to the last row changed.
        adapter.notifyDataSetChanged();
        if (totalQuantityChange > 0) {
            finedPosition = position;
            ringtoneNotification();
            alertYesNo = builder.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
            alertYesNo.show();
        } else {
            list.smoothScrollToPosition(posToScroll);
        }
    }

    /**
     * Spreads a negative modeCustomNumber over sharing rows in list order: a row with less than
     * the removal is emptied and the rest carried on, and the first row that can absorb it takes
     * it. Example: 2 and 3 scanned with -4 leave 0 and 1. A removal larger than everything scanned
     * is dropped at the end.
     */
    private void checkItemsToDecrease() {
        totalQuantityChange = modeCustomNumber;
        int posToScroll = 0;

        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                double quantity = item.getQuantity();
                double quantityLeft = item.getQuantityLeft();
                double quantityReverse = item.getQuantityReverse();

                // Rows with nothing scanned have nothing to give back.
                if (quantityLeft <= 0) continue;

                if (totalQuantityChange + quantityLeft < 0) {
                    DataHandler.getHugeLogcat(TAG, "less then 0", "TQC=" + totalQuantityChange + ", QL=" + quantityLeft + ", QR=" + quantityReverse);
                    // quantity minus quantityReverse equals the scanned count when the pair is
                    // consistent, so the row drops to 0 and that count is added back to the
                    // negative remainder.
                    double newQuantityLeft = quantityLeft - (quantity - quantityReverse);
                    double newQuantityReverse = quantityReverse + (quantity - quantityReverse);

                    totalQuantityChange = totalQuantityChange + (quantity - quantityReverse);

                    item.setQuantityLeft(newQuantityLeft);
                    item.setQuantityReverse(newQuantityReverse);
                    rowListDataAll.set(i, item);

                    posToScroll = i;
                    continue;
                }

                DataHandler.getHugeLogcat(TAG, "high than or equal 0", "TQC=" + totalQuantityChange + ", QL=" + quantityLeft + ", QR=" + quantityReverse);
                // This row can absorb the rest of the removal; it takes it and the walk ends.
                double newQuantityLeft = quantityLeft + totalQuantityChange;
                double newQuantityReverse = quantityReverse - totalQuantityChange;

                item.setQuantityLeft(newQuantityLeft);
                item.setQuantityReverse(newQuantityReverse);
                rowListDataAll.set(i, item);

                totalQuantityChange = 0;
                break;
            } else if (totalQuantityChange == 0) {
                list.smoothScrollToPosition(posToScroll);
                break;
            }
        }

        adapter.notifyDataSetChanged();
        // A remainder still below zero found nothing more to remove and is discarded.
        if (totalQuantityChange < 0) {
            totalQuantityChange = 0;
        }
    }

    /**
     * Builds the items to send from the server's item objects: each is paired with the row of the
     * same product id and number, given the current counts and details, and added. Objects without
     * a pair are left out, and an error in one object skips only that object. The objects in
     * jsonObjectList are changed in place.
     */
    private JSONArray prepareDataToSend() {
        JSONArray myArray = new JSONArray();

        for (int j = 0; j < jsonObjectList.size(); j++) {
            JSONObject obj = jsonObjectList.get(j);
            try {
                String obId = obj.getString("productId");
                int order = obj.getInt("sortOrder");
                for (int i = 0; i < rowListDataAll.size(); i++) {
                    RowItems item = rowListDataAll.get(i);
                    // Pairing on number as well as product id keeps two rows of the same product
                    // apart.
                    if (item.getProductId().equals(obId) && item.getNo() == order) {
                        obj.put("quantityLeft", item.getQuantityLeft());
                        obj.put("quantityReverse", item.getQuantityReverse());
                        obj.put("barcode", item.getBarcode());
                        obj.put("code", item.getCode());
                        obj.put("name", item.getName());
                        obj.put("location", item.getLocation());

                        // With location lists the locations array is rewritten in current order;
                        // in the advance module each location also gets its quantity.
                        if (isAdvancedLocation) {
                            JSONArray locationList = new JSONArray();
                            for (RowItems.Location l : item.getLocations()) {
                                JSONObject o = new JSONObject();
                                o.put("location", l.getValue());
                                if (mUseModuleAdvance) {
                                    o.put("quantity", l.getQuantity());
                                }
                                locationList.put(o);
                            }
                            obj.put("locations", locationList);
                        }

                        // break stops at the first paired row, so each object is added at most
                        // once.
                        myArray.put(obj);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DataHandler.getHugeLogcat(TAG, "myArray = ", myArray.toString());
        return myArray;
    }

    /**
     * True when every row's scanned count equals its ordered quantity exactly, so over-scanned
     * rows count as incomplete; an empty list counts as complete.
     */
    private boolean isDocumentComplete() {
        DataHandler.getHugeLogcat(TAG, "" + jsonObjectList.size());
        for (int j = 0; j < rowListDataAll.size(); j++) {
            RowItems item = rowListDataAll.get(j);

            try {
                DataHandler.getHugeLogcat(TAG, item.getQuantity() + " / " + item.getQuantityLeft());
                if (item.getQuantity() != item.getQuantityLeft()) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Posts the checked document and, on an OK result, closes the screen after the user
     * acknowledges the returned message.
     */
    private class SendJSONData extends AsyncTask<String, String, JSONObject> {
        private Context context;

        private SendJSONData(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            // Arguments by index: 0 source, 1 session, 2 warehouse, 3 document, 4 type, 5
            // recipient, 6 notes, 7 items as JSON text, 8 user notes, 9 completion date.
            String url = args[0] + DataHandler.getSendControlOrderDocument();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            // The session goes into the header map under the key Bearer.
            headers.put("Bearer", args[1]);

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("warehouseId", args[2]);
                jsonObject.put("documentId", args[3]);
                jsonObject.put("type", args[4]);
                jsonObject.put("recipientId", args[5]);
                jsonObject.put("notes", args[6]);
                jsonObject.put("userNotes", args[8]);
                jsonObject.put("completionDate", args[9]);

                // The items text from prepareDataToSend is parsed back into an array so it is
                // nested as JSON rather than as a string.
                JSONArray jsonArray = new JSONArray(args[7]);
                jsonObject.put("items", jsonArray);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The whole body travels as one parameter named params holding the JSON text.
            params.put("params", jsonObject.toString());

            HttpHandler jsonParser = new HttpHandler(context, url, headers, params);
            return jsonParser.getJSONFromUrl();
        }

        /**
         * Expects data[0] with result, message, documentId and number. A null response or an
         * absent key ends in the catch, which shows the no-connection toast.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat(TAG, "json on result", json.toString());

                JSONArray jArray = json.getJSONArray("data");
                JSONObject jObj = jArray.getJSONObject(0);

                String result = jObj.getString("result");
                String mess = jObj.getString("message");
                String documentID = jObj.getString("documentId");
                String number = jObj.getString("number");

                // On OK the dialog is titled with the returned number, and pressing OK marks a
                // deliberate finish, sets ControlDocuments.refreshView and closes.
                if (result.equals("OK")) {
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(mess);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, number));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finishPressed = true;
                            ControlDocuments.refreshView = true;
                            finish();
                        }
                    });

                    alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;

                    alertBuilder.show();
                } else {

                    AlertDialogManager dialogManager = new AlertDialogManager();
                    dialogManager.showAlertDialog(context, getString(R.string.document_send_error), mess);
                }

            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * Merges several documents on the server and, on OK, loads the merged one with JSONParse; any
     * other result closes the screen once the message is acknowledged.
     */
    private class MergeDocuments extends AsyncTask<String, String, JSONObject> {
        private Context context;

        private MergeDocuments(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            String url = args[0] + DataHandler.getMergeDocuments();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            headers.put("Bearer", args[1]);

            JSONObject jsonObject = new JSONObject();
            try {
                String idList = args[2];
                // docID carries the ids joined by ":::"; each part becomes one entry of
                // documentIdList.
                String[] array = idList.split(":::");
                JSONArray jsonArray = new JSONArray();
                for (String s : array) {
                    jsonArray.put(s);
                }

                jsonObject.put("documentIdList", jsonArray);
                jsonObject.put("warehouseId", args[3]);
                // withImage follows the image_mode preference, as in JSONParse.
                jsonObject.put("withImage", preferences.getInt("image_mode", 0));

            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", jsonObject.toString());

            HttpHandler jsonParser = new HttpHandler(context, url, headers, params);
            return jsonParser.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat(TAG, "json object control", json.toString());
                DataHandler.getHugeLogcat(TAG, "json object control", json.length() + "");
                JSONArray array = json.getJSONArray("data");

                JSONObject jsonObject = array.getJSONObject(0);

                // The result is read from status, falling back to result and then to an empty
                // text.
                final String result = jsonObject.optString("status", jsonObject.optString("result", ""));
                String message = jsonObject.getString("message");

                AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(message);
                alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.merge_documents)));
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (result.equals("OK")) {
                            try {
                                kind = 1;
                                // The merged document becomes the current one: kind 1, its id and
                                // number, and the subtitle updated before loading it.
                                docID = String.valueOf(jsonObject.getInt("documentId"));
                                number = jsonObject.getString("number");
                                toolbarSubtitle.setText(number);

                                JSONParse jsonParse = new JSONParse(ControlItems.this);
                                jsonParse.execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            finishPressed = true;
                            ControlDocuments.refreshView = true;
                            finish();
                        }
                    }
                });

                WindowManager.LayoutParams alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.show();
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * Loads one document's details; this response carries status and message at the top level, and
     * OK hands it to displayDocument through jsonDocument.
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {
        private Context context;

        private JSONParse(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            String url = args[0] + DataHandler.getControlOrderDetails();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            headers.put("Bearer", args[1]);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("documentId", args[2]);
                jsonObject.put("warehouseId", args[3]);
                jsonObject.put("withImage", preferences.getInt("image_mode", 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", jsonObject.toString());

            HttpHandler jsonParser = new HttpHandler(context, url, headers, params);
            return jsonParser.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat(TAG, "json object control", json.toString());
                DataHandler.getHugeLogcat(TAG, "json object control", json.length() + "");

                String status = json.getString("status");
                String message = json.getString("message");

                // Any other status shows the message and closes the screen on OK.
                if (status.equals("OK")) {
                    jsonDocument = json;
                    displayDocument();
                } else {
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_send_error)));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ControlDocuments.refreshView = true;
                            finish();
                        }
                    });

                    alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                }
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * Saves the current counts as the document state without completing it; on OK it toasts and
     * closes, otherwise it shows the message and the screen stays.
     */
    private class RememberDocumentState extends AsyncTask<String, Void, JSONObject> {

        private Context context;

        private RememberDocumentState(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            String url = args[0] + DataHandler.getSaveDocumentState();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            JSONObject jsonObject = new JSONObject();
            headers.put("Bearer", args[1]);

            try {
                jsonObject.put("warehouseId", args[2]);
                // The document id is read from the docID field rather than from args[3]; the other
                // arguments follow the SendJSONData layout without the date.
                jsonObject.put("documentId", docID);
                jsonObject.put("type", args[4]);
                jsonObject.put("recipientId", args[5]);
                jsonObject.put("notes", args[6]);
                jsonObject.put("userNotes", args[8]);
                JSONArray myArray = new JSONArray(args[7]);
                jsonObject.put("items", myArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("params", jsonObject.toString());

            HttpHandler jsonParser = new HttpHandler(context, url, headers, params);
            return jsonParser.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            // finishPressed is cleared first and set again only on success, so after a failed save
            // onStop may save again.
            finishPressed = false;
            try {
                // A null response gives the document-not-sent toast and keeps the screen open.
                if (json != null) {
                    JSONArray jArray = json.getJSONArray("data");
                    JSONObject jObj = jArray.getJSONObject(0);

                    String status = jObj.getString("result");
                    String message = jObj.getString("message");

                    if (status.equals("OK")) {
                        DataHandler.getHugeLogcat(TAG, "json object", json.toString());

                        Toast.makeText(context, getString(R.string.document_saved), Toast.LENGTH_SHORT).show();
                        ControlDocuments.refreshView = true;
                        finishPressed = true;
                        finish();
                    } else {
                        AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                        alertBuilder.setCancelable(false);
                        alertBuilder.setMessage(message);
                        alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.document_send_error)));
                        alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        alertParams = alertBuilder.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertBuilder.show();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.document_not_send), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(context, getString(R.string.document_not_send), Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Android calls this only for configuration changes the activity handles itself; the fields
     * survive, so initView rebuilds the views around the rows already loaded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DataHandler.getHugeLogcat(TAG, "onConfigurationChanged");

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) isPortrait = true;
        else isPortrait = false;

        initView();
    }

    @Override
    protected void onUserLeaveHint() {
        DataHandler.getHugeLogcat(TAG, "onUserLeaveHint");

        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        DataHandler.getHugeLogcat(TAG, "onPause");

        super.onPause();
    }

    /**
     * Unless the camera scanner caused the stop, pinging stops; without a deliberate finish,
     * changes are saved through RememberDocumentState, which closes the screen on success, and
     * without changes a single ping is sent and the screen closes.
     */
    @Override
    protected void onStop() {
        DataHandler.getHugeLogcat(TAG, "onStop");

        if (!cameraRunning) {

            pingManager.stopTimer();

            // A deliberate finish, set by Back or by a successful send or save, skips both the
            // save and the extra finish.
            if (!finishPressed) {
                if (numChanges > 0) {
                    JSONArray myArray = prepareDataToSend();
                    RememberDocumentState rememberDocumentState = new RememberDocumentState(context);
                    rememberDocumentState.execute(source,
                            Kolektor.getInstance().getSession(),
                            chosenStockId,
                            docID,
                            docType,
                            recID,
                            notes,
                            myArray.toString(),
                            documentUserNotes.getText().toString());
                } else {
                    // The single ping's result is ignored.
                    pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                        @Override
                        public void result(JSONObject obj) {
                            // do nothing
                        }
                    });
                    ControlDocuments.refreshView = true;
                    finish();
                }
            }
        }
        super.onStop();
    }

    /**
     * Back first collapses open notes. Otherwise finishPressed is set before anything else so that
     * an onStop while the dialog is open neither saves nor finishes; with changes the user picks
     * discard and exit, stay, or save and exit.
     */
    @Override
    public void onBackPressed() {
        if (expandedNotes) {
            showNotes(false);
        } else {
            finishPressed = true;

            if (numChanges > 0) {
                AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
                alertBuilder.setMessage(getString(R.string.finish_anyway));
                alertBuilder.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_not_send)));
                alertBuilder.setCancelable(false);
                // Discard: one last ping, the refresh flag, and close without saving.
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.reject_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ControlDocuments.refreshView = true;
                        pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                            @Override
                            public void result(JSONObject obj) {
                                // do nothing
                            }
                        });
                        finish();
                    }
                });

                // Stay clears finishPressed so a later onStop saves again.
                alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.stay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finishPressed = false;
                    }
                });

                // Save and exit: RememberDocumentState closes the screen when the server accepts
                // the state.
                alertBuilder.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.save_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        JSONArray myArray = prepareDataToSend();
                        RememberDocumentState rememberDocumentState = new RememberDocumentState(context);
                        rememberDocumentState.execute(source,
                                Kolektor.getInstance().getSession(),
                                chosenStockId,
                                docID,
                                docType,
                                recID,
                                notes,
                                myArray.toString(),
                                documentUserNotes.getText().toString());
                        dialogInterface.dismiss();
                    }
                });

                alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.show();
            } else {
                ControlDocuments.refreshView = true;
                pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                    @Override
                    public void result(JSONObject obj) {
                        // do nothing
                    }
                });
                finish();
            }
        }
    }
}
