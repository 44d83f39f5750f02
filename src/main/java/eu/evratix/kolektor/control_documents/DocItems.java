/*
 * Runs the counting screen for one control document. It fetches the document's items from the
 * server, lists them, and lets the user count each item by scanning or typing codes until the
 * counted amounts match the ordered ones, then sends the result back. Data flows from JSONParse
 * through loadData into rowListDataAll, which the adapter shows. researchBarcode finds the scanned
 * row, caches it in rowItems, finedPosition and the quantity fields, and hands off to
 * quantityUpdater; in plain mode that changes quantityLeft and quantityReverse directly, while
 * with the advance module every change goes through manageQuantityInLocation, which also debits
 * per-location stock. Most confirmation dialogs are built once in onCreate and read those cached
 * fields when clicked, so a search must run before any of them is shown. The confirm button sends
 * the document with SendJSONData, and leaving with changes can save an intermediate state with
 * RememberDocumentState from onBackPressed or onStop.
 */
package eu.evratix.kolektor.control_documents;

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
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocItems extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, View.OnKeyListener, HttpHandler.onConnCallback, SessionHandler.AsyncResult, OnLocationChangeListener, RecyclerViewEvents {

    /**
     * Log tag passed to DataHandler.getHugeLogcat everywhere in this class.
     */
    private static final String TAG = "ReleasesDoc";
    /**
     * Shown when a plain-mode count would pass the ordered quantity. Its yes button adds the step,
     * or the remainder left by checkItemsToIncrease, anyway; its no button drops the pending
     * amount.
     */
    private AlertDialog.Builder builder = null;
    /**
     * End-of-control confirmation. Its message is swapped in onClick depending on whether every
     * row is complete, but its yes button always sends the document.
     */
    private AlertDialog.Builder builder2 = null;
    /**
     * Code-not-found notice; its OK button selects the text of the code field so the next scan or
     * typed code replaces it.
     */
    private AlertDialog.Builder builder3 = null;
    /**
     * Scan mode: 0 adds one per scan, 1 removes one, 2 asks for a custom amount through
     * scanModeDialog. It is seeded from the control_doc_default_scan preference and changed from
     * the scan-mode context menu.
     */
    private int itemMode = 0;
    /**
     * Advance-mode dialog for a single row whose count would pass its ordered quantity. Yes takes
     * the full change from the location; no takes only the whole units that still fit under the
     * ordered quantity.
     */
    private AlertDialog.Builder builderExceededLoc = null;
    /**
     * Same choice as builderExceededLoc, but the change is spread over every row that shares the
     * product's barcode or code.
     */
    private AlertDialog.Builder builderExceededLocMultiple = null;
    /**
     * The dialog most recently created from one of the builders, kept so its window gravity can be
     * set before it is shown.
     */
    private AlertDialog alertYesNo = null;
    /**
     * Ordered, counted and still-missing amounts of the row found by the last researchBarcode
     * call. Most updates move quantityLeft and quantityReverse by opposite amounts, so they keep
     * summing to quantity. Dialog callbacks read these cached values later, so they describe the
     * right row only until the next search.
     */
    private double quantity = 0;
    private double quantityLeft = 0;
    private double quantityReverse = 0;
    private Toolbar toolbar;
    private ImageButton menuItem;
    private ImageButton sortProducts;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private EditText inputEan;
    private Button confirm;
    private ImageButton searchEan;
    private RelativeLayout layout;
    private RecyclerView list;
    /**
     * Index in rowListDataAll of the row the last search matched. It is reset to 0 before each
     * search, and checkItemsToIncrease moves it to the first matching row when part of its step is
     * left over.
     */
    private int finedPosition = 0;
    private AlertDialogManager alert;
    private Context context;
    private DataHandler handler;
    /**
     * Whole response of the last successful document load; loadData reads its data array.
     */
    private JSONObject jsonDocument;
    private ProgressBar progressBar;
    /**
     * Identifiers and notes of the open document, taken from the intent or the loaded JSON and
     * sent back with the counted items.
     */
    private String docID = "";
    private String docType = "";
    private String recID = "";
    private String notes = "";
    private String userNotes = "";
    private String number;
    /**
     * Raw item objects as the server sent them, in load order. prepareDataToSend writes the
     * counted values back onto these same objects, so fields the screen never reads are still sent
     * with each item.
     */
    private List<JSONObject> jsonObjectList;
    private ConnectionDetector cd;
    private String chosenStockId = "";
    private String source = "";
    private String login = "";
    private String password = "";
    /**
     * Intent flag; 1 means the document was saved before and each item's quantitySaved is taken as
     * the amount already counted.
     */
    private int saved = 0;
    /**
     * Signed amount one scan applies: 1 in increase mode, -1 in decrease mode, and the value typed
     * in scanModeDialog in custom mode.
     */
    private double modeCustomNumber = 1;
    /**
     * Price typed in scanModeDialog; handed back to the dialog as its starting value the next time
     * it opens.
     */
    private double modeCustomPrice = 0;
    /**
     * Location and product id of the found row, handed to scanModeDialog in plain custom mode; the
     * dialog's location replaces the row's location.
     */
    private String location = "";
    private String productID = "";
    private LinearLayout matrixContainer;
    private ImageView matrixItemFirst;
    private ImageView matrixItemSecond;
    private ImageView matrixItemThird;
    private ImageView matrixItemFourth;
    private ScanModeDialog scanModeDialog;
    /**
     * Rows currently listed. displayDocument replaces this list and builds a new adapter; the sort
     * and prefix actions reorder it in place and only notify the adapter.
     */
    private List<RowItems> rowListDataAll;
    /**
     * Passed to each new DocItemsAdapter: 1 when the hide-scanned view is chosen, 0 to show all
     * rows. Changing it means building a new adapter, since it is a constructor argument.
     */
    private int visibilityMode = 0;
    /**
     * Barcodes of loaded items in load order. Index p here lines up with row p of the list
     * loadData is building, which is how earlier rows with the same barcode are found and flagged
     * as multiple.
     */
    private List<String> barcodeList;
    private TextView documentNotesShort;
    private LinearLayout notesContainer;
    private TextView documentNotesFull;
    private ImageButton optionsBack;
    private RelativeLayout shortDescriptionContainer;
    private ImageView notesArrow;
    private View contentSeparator;
    private DocItemsAdapter adapter;
    private PingManager pingManager;
    private WindowManager.LayoutParams alertParams;
    private LoginDialog loginDialog;
    /**
     * Row whose context menu is open; set on a row long press or from the adapter's location
     * events and read by onContextItemSelected.
     */
    private int productPosition = 0;
    private ImageButton itemsVisibility;
    /**
     * True while the full notes panel is shown; a back press then only collapses it instead of
     * leaving.
     */
    private boolean expandedNotes = false;
    /**
     * Set when the user chose to leave or the document was sent or saved, so onStop does not save
     * or finish a second time; the stay button and the start of a save reset it.
     */
    private boolean finishPressed = false;
    private LinearLayout userNotesContent;
    private TextView documentUserNotes;
    /**
     * Location prefixes offered by DialogPrefix, each the first prefixSize characters of a known
     * location, or the whole location if it is shorter. The TreeMap keeps them sorted and drops
     * duplicates; the empty entry stands for no prefix filter.
     */
    private Map<String, String> prefixMap;
    /**
     * Advance-mode change log. Each entry gets the current list size as its id when added, so ids
     * match positions while nothing is removed.
     */
    private List<HistoryItem> history;
    /**
     * Counts quantityUpdater calls. Any non-zero value makes a back press show the save prompt and
     * makes onStop save the document state.
     */
    private int numChanges = 0;
    /**
     * Amount a method could not finish applying, left for the dialog it opens; the dialog buttons
     * either apply it or reset it to 0.
     */
    private double totalQuantityChange = 0;
    /**
     * Orientation flag read by showToolbarOptions and by the list divider; updated on rotation
     * before the layout is rebuilt.
     */
    private boolean isPortrait;
    /**
     * Sort direction: 0 ascending, 1 descending. Every sort uses it, including the prefix sort.
     */
    private int sort = 0;

    private DialogTextViewer dialogTextViewer;
    /**
     * Tracked through the viewer's listener so initView can show the notes viewer again after the
     * layout is rebuilt.
     */
    private boolean isDialogTextViewerShown = false;
    private SharedPreferences preferences;

    private ImageButton cameraScanner;
    /**
     * True while the camera scanner activity is in front, so the onStop it causes neither stops
     * the ping timer nor saves and finishes this screen; onActivityResult clears it.
     */
    private boolean cameraRunning = false;
    /**
     * Picks which list menu onCreateContextMenu builds: the location menu when true, the product
     * menu otherwise. It is reset after every list menu, so it applies only to the menu opened
     * right after onLocationRemoved sets it.
     */
    private boolean isLocationMenu = false;
    /**
     * Location clicked in the adapter and the location list reported with it; remove_location uses
     * the first and change_order the second.
     */
    private RowItems.Location mLocation = null;
    private List<RowItems.Location> mLocations = null;
    private ImageButton advancedLocation;

    /**
     * Current prefix filter from DialogPrefix; empty means the normal user sort applies.
     */
    private String advancedLocationPrefix = "";
    /**
     * Number of leading characters of a location that form a prefix, from the
     * loc_prefix_size_value preference with 4 as default.
     */
    private int prefixSize = 0;

    /**
     * Location scanned last in advance mode; later product scans are counted against it. It stays
     * set until another location is scanned, and a suffix chosen in MaskDialog is appended to it.
     */
    private String mLocationForStock = "";
    /**
     * Location name written into history entries; set to the empty name when the unallocated
     * location is used instead.
     */
    private String mCacheLocationForStock = "";
    /**
     * Index and stock of the active location in the current row's location list.
     * manageQuantityInLocation fills them and the dialog buttons it opens read them.
     */
    private int mCacheLocationIndex = 0;
    private double mCacheLocationStock = 0;
    /**
     * Copy of Kolektor.sMultipleLocations taken at creation. It is passed to the adapter and the
     * details dialog, hides the single-location edit entry, and adds location lists to the sent
     * items.
     */
    private boolean isAdvancedLocation = true;
    /**
     * Which request to repeat after a re-login: 1 reloads the document, 2 resends it. It is
     * static, so every instance of this screen shares it.
     */
    private static Integer TYPE_ASYNC_TASK = 1;
    private AlertDialog.Builder builder4 = null;
    private AlertDialog.Builder builder5 = null;
    private AlertDialog.Builder builder6 = null;
    /**
     * Row matched by the last search. Updates change this object in place and also set it back
     * into rowListDataAll at finedPosition.
     */
    private RowItems rowItems = null;
    /**
     * Last code passed to the product search, public so other classes can read it.
     */
    public static String currentScanningBarcode = "";
    /**
     * Suffix chosen in MaskDialog for the last location scan.
     */
    private String mMaskSufix = "";
    /**
     * Intent flag advance; when true every count goes through manageQuantityInLocation and
     * per-location stock.
     */
    private boolean mUseModuleAdvance = false;
    /**
     * Running total of units returned through the history dialog.
     */
    private int mReturnNumber = 0;

    /**
     * method is called when
     * the activity is called first time
     *
     * @param savedInstanceState saved state of activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as context for dialogs and tasks; the anonymous listeners below use
        // this field instead of this.
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        alert = new AlertDialogManager();
        cd = new ConnectionDetector(getApplicationContext());
        jsonDocument = new JSONObject();
        jsonObjectList = new ArrayList<>();
        barcodeList = new ArrayList<>();
        handler = new DataHandler();
        rowListDataAll = new ArrayList<>();
        dialogTextViewer = new DialogTextViewer(context);
        // Sorted prefix map seeded with an empty entry, so the prefix dialog always offers the
        // no-filter choice.
        prefixMap = new TreeMap<>();
        prefixMap.put("", "");
        history = new ArrayList<>();

        /*Get values passed in the intent*/
        Intent intent = getIntent();
        // Launch parameters; the warehouse id arrives under the key choosedStockId. A missing
        // string extra comes back as null.
        source = intent.getStringExtra("source");
        login = intent.getStringExtra("login");
        password = intent.getStringExtra("password");
        chosenStockId = intent.getStringExtra("choosedStockId");
        docID = intent.getStringExtra("docID");
        recID = intent.getStringExtra("recipientID");
        saved = intent.getIntExtra("saved", 0);

        // Type and number fall back to empty strings when the extras are missing, so the send
        // parameters and the subtitle never receive null.
        if (intent.getStringExtra("documentType") != null) {
            docType = intent.getStringExtra("documentType");
        } else {
            docType = "";
        }

        if (intent.getStringExtra("number") != null) {
            number = intent.getStringExtra("number");
        } else {
            number = "";
        }
        // Turns on per-location stock handling for every count on this screen.
        mUseModuleAdvance = intent.getBooleanExtra("advance", false);
        // Orientation at start; showToolbarOptions hides the titles in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        // Ping timer for this document: started after a load and after each count, stopped while a
        // login is needed and in onStop, and sent once more when leaving.
        pingManager = new PingManager(context, Method.Orders);
        scanModeDialog = new ScanModeDialog(context, 4);
        // Callback from the custom-quantity dialog; it books the typed amount on the row found by
        // the last search.
        scanModeDialog.setOnDialogActionListener(new ScanModeDialog.onDialogActionListener() {
            @Override
            public void actionCancel() {

            }

            @Override
            public void actionFilter(String[] filter) {
                // filter holds amount, price and location as strings; Double.valueOf throws
                // NumberFormatException for text that is not a number.
                modeCustomNumber = Double.valueOf(filter[0]);
                modeCustomPrice = Double.valueOf(filter[1]);

                location = filter[2];

                // With the advance module the typed amount goes straight to location handling,
                // whose first pass may ask about unallocated stock.
                if (mUseModuleAdvance) {
                    manageQuantityInLocation(modeCustomNumber, 0);
                } else {
                    // A positive amount that would pass the ordered quantity goes to
                    // checkItemsToIncrease even for a row without duplicates; it fills matching
                    // rows and asks about any remainder. Example: ordered 10, counted 8, amount 5
                    // gives 13 > 10.
                    if (modeCustomNumber > 0) {
                        if (quantityLeft + modeCustomNumber > quantity) {
                            rowItems.setLocation(location);
                            checkItemsToIncrease();
                        } else {
                            // The amount fits: counted and missing move by it. Example: ordered
                            // 10, counted 3, amount 4 gives counted 7 and missing 3.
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
                        // A negative amount that would go below zero: rows sharing the code are
                        // reduced in order, while a single row is clamped to nothing counted.
                        // Example: counted 2, amount -5 gives counted 0 and missing equal to the
                        // ordered amount.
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
                    // For rows flagged multiple, the typed location is copied to every row with
                    // the same product id, not only to the matched one.
                    if (rowItems.isMultiple()) {
                        for (RowItems item : rowListDataAll) {
                            if (item.getProductId().equals(rowItems.getProductId()))
                                item.setLocation(location);
                        }
                    }
                }
            }
        });

        // Default scan mode from preferences: 1 is decrease with step -1; 2 becomes custom only
        // when custom quantities are allowed, otherwise plain increase. Other values keep increase
        // and rely on the initial step of 1.
        switch (preferences.getInt("control_doc_default_scan", 0)) {
            case 1:
                itemMode = 1;
                modeCustomNumber = -1;
                break;
            case 2:
                if (preferences.getBoolean("control_doc_custom_quantity", false)) {
                    itemMode = 2;
                } else {
                    itemMode = 0;
                }
                break;
            default:
                itemMode = 0;
                break;
        }
        // The hide-scanned view is the default unless the preference is turned off.
        if (preferences.getBoolean("control_doc_hide", true)) {
            visibilityMode = 1;
        } else {
            visibilityMode = 0;
        }
        if (Kolektor.sMultipleLocations) {
            isAdvancedLocation = true;
        } else {
            isAdvancedLocation = false;
        }
        // Prefix length for grouping locations, read once here.
        prefixSize = preferences.getInt("loc_prefix_size_value", 4);
        this.builder = new AlertDialog.Builder(this);
        this.builder.setMessage(R.string.add_stock);
        this.builder.setCancelable(false);
        this.builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A leftover from checkItemsToIncrease is added to the row at finedPosition, which
                // that method set to the first matching row; the row is re-read because the cached
                // fields may belong to another row. Example: 3 left over and the first row counted
                // 10 of 10 gives 13.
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
                    // Single row: the step is added on the cached amounts, and a result below zero
                    // is clamped to nothing counted and everything missing.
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
        this.builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No: the pending leftover is dropped, while rows already filled by
                // checkItemsToIncrease keep their new counts.
                totalQuantityChange = 0;
                list.smoothScrollToPosition(finedPosition);
                dialog.dismiss();
            }
        });
        this.builder2 = new AlertDialog.Builder(this);
        this.builder2.setTitle(R.string.end_control);
        this.builder2.setMessage(R.string.send_continue);
        this.builder2.setCancelable(false);
        this.builder2.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item array is built before the task starts, and TYPE_ASYNC_TASK becomes 2 so
                // a 401 followed by a re-login resends the document instead of reloading it.
                JSONArray myArray = prepareDataToSend();
                DataHandler.getHugeLogcat(TAG, "myArray = ", myArray.toString());
                TYPE_ASYNC_TASK = 2;
                // Order matters: SendJSONData reads this list by index (0 source, 1 session, 2
                // warehouse, 4 type, 5 recipient, 6 notes, 7 items, 8 user notes). Entry 3 is not
                // read there, because the task takes the docID field.
                List<String> params = new ArrayList<>();
                params.add(source);
                params.add(Kolektor.getInstance().getSession());
                params.add(chosenStockId);
                params.add(docID);
                params.add(docType);
                params.add(recID);
                params.add(notes);
                params.add(myArray.toString());
                params.add(documentUserNotes.getText().toString());
                new SendJSONData(DocItems.this).execute(params);
            }
        });
        this.builder2.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.builder3 = new AlertDialog.Builder(this);
        this.builder3.setMessage(R.string.control_ean_not_found);
        this.builder3.setCancelable(false);
        this.builder3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                inputEan.selectAll();
            }
        });

        builderExceededLoc = new AlertDialog.Builder(this);
        builderExceededLoc.setMessage(R.string.add_stock);
        builderExceededLoc.setCancelable(false);
        builderExceededLoc.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The location holds less than the pending change, so the stock-too-low dialog
                // offers to take what is there or to stop.
                if (mCacheLocationStock < totalQuantityChange) {
                    alertYesNo = builder4.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                    alertYesNo.show();
                } else {
                    // Enough stock: the whole change is debited from the cached location and
                    // credited to the row, even though it passes the ordered quantity. Example:
                    // location 5, change 3 gives location 2 and counted plus 3.
                    RowItems.Location l = rowItems.getLocations().get(mCacheLocationIndex);
                    l.setStock(l.getStock() - totalQuantityChange);
                    rowItems.getLocations().set(mCacheLocationIndex, l);
                    quantityLeft += totalQuantityChange;
                    quantityReverse -= totalQuantityChange;
                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);
                    // With display_product 0 history records the barcode, otherwise the code;
                    // every history entry in this class makes the same choice.
                    if (preferences.getInt("display_product", 0) == 0) {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    } else {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    }
                    // The location cache is cleared once the change is booked;
                    // manageQuantityInLocation refills it on the next scan.
                    mCacheLocationIndex = 0;
                    mCacheLocationStock = 0;
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                    sendLocationChanges();
                }
                dialog.dismiss();
            }
        });
        builderExceededLoc.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No: only whole units that still fit under the ordered quantity are counted, and
                // only that many leave the location. Example: ordered 10, counted 7.5 goes to 8.5
                // and 9.5, then 10.5 would pass, so 2 units are taken.
                int stock = 0;
                while (quantityLeft + 1 <= quantity) {
                    quantityLeft++;
                    quantityReverse--;
                    mCacheLocationStock--;
                    stock++;
                }
                RowItems.Location l = rowItems.getLocations().get(mCacheLocationIndex);
                l.setStock(l.getStock() - stock);
                rowItems.getLocations().set(mCacheLocationIndex, l);
                rowItems.setQuantityLeft(quantityLeft);
                rowItems.setQuantityReverse(quantityReverse);
                rowListDataAll.set(finedPosition, rowItems);
                if (preferences.getInt("display_product", 0) == 0) {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, stock, itemMode));
                } else {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, stock, itemMode));
                }
                mCacheLocationIndex = 0;
                mCacheLocationStock = 0;
                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(finedPosition);
                sendLocationChanges();
                dialog.dismiss();
            }
        });

        builderExceededLocMultiple = new AlertDialog.Builder(this);
        builderExceededLocMultiple.setMessage(R.string.add_stock);
        builderExceededLocMultiple.setCancelable(false);
        builderExceededLocMultiple.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Multiple rows, stock check first: if the location cannot cover the change, the
                // stock-too-low dialog is shown instead.
                if (mCacheLocationStock - totalQuantityChange < 0) {
                    alertYesNo = builder4.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                    alertYesNo.show();
                } else {
                    List<Integer> sameProducts = findSamePositions();
                    double quantitySum = 0;
                    double quantityLeftSum = 0;
                    double quantityReverseSum = 0;
                    for (int i : sameProducts) {
                        quantitySum += rowListDataAll.get(i).getQuantity();
                        quantityLeftSum += rowListDataAll.get(i).getQuantityLeft();
                        quantityReverseSum += rowListDataAll.get(i).getQuantityReverse();
                    }
                    // The full change is kept in stock for the location debit and the history
                    // entry, while totalQuantityChange is used up below.
                    double stock = totalQuantityChange;
                    // Each incomplete matching row is filled up to its ordered amount in list
                    // order, and whatever remains is added on top of the row at finedPosition.
                    // Example: change 5, row A at 3 of 5 gets 2, complete row B is skipped, and
                    // the found row gets the remaining 3.
                    for (int i : sameProducts) {
                        RowItems item = rowListDataAll.get(i);
                        double itemQuantity = item.getQuantity();
                        double itemQuantityLeft = item.getQuantityLeft();
                        double itemQuantityReverse = item.getQuantityReverse();
                        if (itemQuantityLeft < itemQuantity) {
                            while (itemQuantityLeft < itemQuantity) {
                                itemQuantityLeft++;
                                itemQuantityReverse--;
                                totalQuantityChange--;

                            }
                            item.setQuantityLeft(itemQuantityLeft);
                            item.setQuantityReverse(itemQuantityReverse);
                            rowListDataAll.set(i, item);
                        }
                    }
                    quantityLeft = rowListDataAll.get(finedPosition).getQuantityLeft();
                    quantityReverse = rowListDataAll.get(finedPosition).getQuantityReverse();
                    quantityLeft += totalQuantityChange;
                    quantityReverse -= totalQuantityChange;

                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);
                    // The full change is debited at the same location index in every matching row,
                    // so their location lists are expected to keep the same order and stock.
                    for (int i : sameProducts) {
                        RowItems.Location l = rowListDataAll.get(i).getLocations().get(mCacheLocationIndex);
                        l.setStock(l.getStock() - stock);
                        rowListDataAll.get(i).getLocations().set(mCacheLocationIndex, l);
                    }
                    if (preferences.getInt("display_product", 0) == 0) {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, stock, itemMode));
                    } else {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, stock, itemMode));
                    }
                    mCacheLocationIndex = 0;
                    mCacheLocationStock = 0;
                    totalQuantityChange = 0;
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                    sendLocationChanges();
                }
                dialog.dismiss();
            }
        });
        builderExceededLocMultiple.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No: whole units are added to each incomplete matching row only while they fit,
                // and the units actually taken are debited at the shared location index in each
                // row. Example: rows at 1 of 3 and 4 of 4 give the first row 3 and take 2 units.
                List<Integer> sameProducts = findSamePositions();
                int stock = 0;
                for (int i : sameProducts) {
                    RowItems item = rowListDataAll.get(i);
                    double itemQuantity = item.getQuantity();
                    double itemQuantityLeft = item.getQuantityLeft();
                    double itemQuantityReverse = item.getQuantityReverse();
                    if (itemQuantityLeft < itemQuantity) {
                        while (itemQuantityLeft + 1 <= itemQuantity) {
                            itemQuantityLeft++;
                            itemQuantityReverse--;
                            totalQuantityChange--;
                            stock++;
                        }
                        item.setQuantityLeft(itemQuantityLeft);
                        item.setQuantityReverse(itemQuantityReverse);
                        rowListDataAll.set(i, item);
                    }
                }
                for (int i : sameProducts) {
                    RowItems.Location l = rowListDataAll.get(i).getLocations().get(mCacheLocationIndex);
                    l.setStock(l.getStock() - stock);
                    rowListDataAll.get(i).getLocations().set(mCacheLocationIndex, l);
                }
                if (preferences.getInt("display_product", 0) == 0) {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, stock, itemMode));
                } else {
                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, stock, itemMode));
                }
                mCacheLocationIndex = 0;
                mCacheLocationStock = 0;
                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(finedPosition);
                sendLocationChanges();
                dialog.dismiss();
            }
        });

        this.builder4 = new AlertDialog.Builder(this);
        this.builder4.setCancelable(false);
        this.builder4.setMessage(getString(R.string.location_stock_too_low_break));
        this.builder4.setPositiveButton(getString(R.string.get_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Take all: the pending change becomes whatever the location holds, so the count
                // is limited by stock rather than by the scan.
                totalQuantityChange = mCacheLocationStock;
                if (rowItems.isMultiple()) {
                    List<Integer> sameProducts = findSamePositions();
                    double quantity = 0;
                    double quantityLeft = 0;
                    double quantityReverse = 0;
                    for (int j : sameProducts) {
                        quantity += rowListDataAll.get(j).getQuantity();
                        quantityLeft += rowListDataAll.get(j).getQuantityLeft();
                        quantityReverse += rowListDataAll.get(j).getQuantityReverse();
                    }
                    // If even the available stock would pass the summed ordered amount, the
                    // exceeded-value dialog for multiple rows takes over with this smaller change.
                    if ((mCacheLocationStock + quantityLeft) > quantity) {
                        alertYesNo = builderExceededLocMultiple.create();
                        alertParams = alertYesNo.getWindow().getAttributes();
                        alertParams.gravity = Gravity.BOTTOM;
                        alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
                        alertYesNo.show();
                    } else {
                        if (preferences.getInt("display_product", 0) == 0) {
                            history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                        } else {
                            history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                        }
                        // Units go to incomplete matching rows one by one until the stock runs
                        // out, and each row stops at its ordered amount. Example: stock 4, rows at
                        // 1 of 3 and 0 of 5 give the first row 3 and the second row 2.
                        for (int j : sameProducts) {
                            RowItems item = rowListDataAll.get(j);
                            double itemQuantity = item.getQuantity();
                            double itemQuantityLeft = item.getQuantityLeft();
                            double itemQuantityReverse = item.getQuantityReverse();
                            if (itemQuantityLeft < itemQuantity) {
                                while (totalQuantityChange > 0) {
                                    itemQuantityLeft++;
                                    itemQuantityReverse--;
                                    totalQuantityChange--;
                                    if (itemQuantity == itemQuantityLeft) break;
                                }
                                item.setQuantityLeft(itemQuantityLeft);
                                item.setQuantityReverse(itemQuantityReverse);
                                rowListDataAll.set(j, item);
                                if (totalQuantityChange == 0) break;
                            }
                        }
                        // The location is then emptied in every matching row.
                        for (int j : sameProducts) {
                            RowItems.Location l = rowListDataAll.get(j).getLocations().get(mCacheLocationIndex);
                            l.setStock(0);
                            rowListDataAll.get(j).getLocations().set(mCacheLocationIndex, l);
                        }
                        adapter.notifyDataSetChanged();
                        list.smoothScrollToPosition(finedPosition);
                        sendLocationChanges();
                    }
                } else {
                    // Single row: the location is emptied and all its stock is added to the row's
                    // counted amount.
                    RowItems.Location l = rowItems.getLocations().get(mCacheLocationIndex);
                    l.setStock(0);
                    rowItems.getLocations().set(mCacheLocationIndex, l);
                    quantityLeft += totalQuantityChange;
                    quantityReverse -= totalQuantityChange;
                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    if (preferences.getInt("display_product", 0) == 0) {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    } else {
                        history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, totalQuantityChange, itemMode));
                    }
                    rowListDataAll.set(finedPosition, rowItems);
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                    sendLocationChanges();
                }
                dialogInterface.dismiss();
            }
        });
        this.builder4.setNegativeButton(getString(R.string.make_break), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stop: nothing is booked; the location cache keeps its values until the next
                // manageQuantityInLocation call resets it.
                dialogInterface.dismiss();
            }
        });

        // Asks whether an unallocated location may cover a scanned location that is short. Both
        // answers re-run manageQuantityInLocation with the step of the current scan mode: 1 means
        // use the unallocated location, 2 means keep the scanned one.
        this.builder5 = new AlertDialog.Builder(this);
        this.builder5.setCancelable(false);
        this.builder5.setMessage(getString(R.string.unallocated_stock_possible));
        this.builder5.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
        this.builder5.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (itemMode) {
                    case 0:
                        manageQuantityInLocation(1, 1);
                        break;
                    case 1:
                        manageQuantityInLocation(-1, 1);
                        break;
                    case 2:
                        manageQuantityInLocation(modeCustomNumber, 1);
                        break;
                }
                dialogInterface.dismiss();
            }
        });
        this.builder5.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (itemMode) {
                    case 0:
                        manageQuantityInLocation(1, 2);
                        break;
                    case 1:
                        manageQuantityInLocation(-1, 2);
                        break;
                    case 2:
                        manageQuantityInLocation(modeCustomNumber, 2);
                        break;
                }
                dialogInterface.dismiss();
            }
        });
        // Notice that the scanned location is not among the found row's locations.
        this.builder6 = new AlertDialog.Builder(this);
        this.builder6.setCancelable(false);
        this.builder6.setMessage(getString(R.string.no_location_roduct_found));
        this.builder6.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        /*
         * handle log in process after receiving
         * invalid credentials result
         */
        loginDialog = new LoginDialog(context);
        // After a successful login the ping timer restarts and the request chosen by
        // TYPE_ASYNC_TASK is repeated; a reload happens only when no rows were loaded yet. A
        // failed login shows the title and message the dialog reports.
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean success, String title, String errMsg) {
                Kolektor.sIsLogged = success;
                if (success) {
                    Toast.makeText(context, getString(R.string.login_success),
                            Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});

                    switch (TYPE_ASYNC_TASK) {
                        case 1:
                            if (rowListDataAll.size() == 0) {
                                new JSONParse(DocItems.this).execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
                            }
                            break;
                        case 2:
                            JSONArray myArray = prepareDataToSend();
                            List<String> params = new ArrayList<>();
                            params.add(source);
                            params.add(Kolektor.getInstance().getSession());
                            params.add(chosenStockId);
                            params.add(docID);
                            params.add(docType);
                            params.add(recID);
                            params.add(notes);
                            params.add(myArray.toString());
                            params.add(documentUserNotes.getText().toString());
                            new SendJSONData(DocItems.this).execute(params);
                            break;
                    }

                } else {
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(errMsg);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, title));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                }
            }
        });

        // View setup also starts the first document load.
        initView();

    }

    /**
     * the view is initialized
     */
    private void initView() {

        /*Bind views*/
        setContentView(R.layout.activity_control_document_items);
        // The layout is inflated again on every call, including after rotation, so every view
        // reference and listener is rebound here while rowListDataAll and the other fields are
        // kept.
        toolbar = findViewById(R.id.toolbar);
        menuItem = toolbar.findViewById(R.id.scan_mode_button);
        itemsVisibility = toolbar.findViewById(R.id.items_visibility);
        sortProducts = toolbar.findViewById(R.id.sort_products);
        optionsBack = toolbar.findViewById(R.id.options_back);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        layout = findViewById(R.id.activity_control_document_items);
        searchEan = findViewById(R.id.searchEanButton);
        inputEan = findViewById(R.id.inputEanTest);
        list = findViewById(R.id.list);
        confirm = findViewById(R.id.confirmButton);
        progressBar = findViewById(R.id.progress_bar);
        matrixContainer = findViewById(R.id.matrix_container);
        matrixItemFirst = findViewById(R.id.matrix_first);
        matrixItemSecond = findViewById(R.id.matrix_second);
        matrixItemThird = findViewById(R.id.matrix_third);
        matrixItemFourth = findViewById(R.id.matrix_fourth);
        documentNotesShort = findViewById(R.id.document_notes_short);
        notesContainer = findViewById(R.id.notes_container);
        documentNotesFull = findViewById(R.id.document_notes_full);
        documentUserNotes = findViewById(R.id.document_user_notes);
        shortDescriptionContainer = findViewById(R.id.short_description_container);
        notesArrow = findViewById(R.id.notes_arrow);
        contentSeparator = findViewById(R.id.content_separator);
        userNotesContent = findViewById(R.id.user_notes_content);
        cameraScanner = findViewById(R.id.camera_scan);
        // The prefix button sits in the toolbar; showToolbarOptions shows it only in
        // multiple-location mode.
        advancedLocation = toolbar.findViewById(R.id.adv_location);

        /*Assign methods to listeners*/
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


        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        // Divider thickness comes from the divider_value preference and is drawn according to
        // orientation.
        VerticalDividerItemDecoration dividerItemDecoration = new VerticalDividerItemDecoration(preferences.getInt("divider_value", 0), isPortrait);
        list.addItemDecoration(dividerItemDecoration);

        /*Set toolbar title*/
        setSupportActionBar(toolbar);

        /*Set contextual menu*/
        registerForContextMenu(menuItem);

        /*Set icons for the current scan mode*/
        switch (itemMode) {
            // The scan-mode button and the third compact icon show the current mode; every branch
            // also calls showMatrixImage, so the screen starts with the compact toolbar.
            case 1:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sminus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                break;
            case 2:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sdodaj));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                break;
            default:
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_splus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                break;
        }

        // The second compact icon and the visibility button show whether scanned rows are hidden.
        if (visibilityMode == 1) {
            itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wniezatwierdzone));
            showMatrixImage();
            setLayerListDrawable(matrixItemSecond, R.drawable.ic_wniezatwierdzone);
        } else {
            itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wwszystkie));
            showMatrixImage();
            setLayerListDrawable(matrixItemSecond, R.drawable.ic_wwszystkie);
        }

        if (sort == 0) {
            sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_a_z));
        } else {
            sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_z_a));
        }

        // The camera button appears only when camera scanning is enabled in preferences.
        if (preferences.getBoolean("camera_scan", false)) {
            cameraScanner.setVisibility(View.VISIBLE);
        } else {
            cameraScanner.setVisibility(View.GONE);
        }

        /*Set rowListDataAll to adapter and connect with list view*/
        adapter = new DocItemsAdapter(this, rowListDataAll, visibilityMode, new String[]{source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
        // A new adapter is built around the existing rows on every call; it reports location and
        // row events back to this activity.
        list.setAdapter(adapter);
        adapter.setOnLocationChangeListener(this);
        adapter.setRecyclerViewEvents(this);

        /*Handler adapter data*/
        adapter.notifyDataSetChanged();

        /*If focus is missed request focus*/
        if (!inputEan.hasFocus()) {
            // Focus goes to the code field, so typed or scanner input lands there and onKey turns
            // Enter into a search.
            inputEan.requestFocus();
        }

        /*Load the document when connected and no items are loaded yet*/
        if (cd.isConnectingToInternet()) {
            // Loads only when there is a connection and no rows yet, so a rebuild after rotation
            // does not reload; offline nothing is requested here.
            if (rowListDataAll.size() == 0) {
                // Marks the pending request as a load, so a re-login after a 401 repeats the load.
                TYPE_ASYNC_TASK = 1;
                new JSONParse(DocItems.this).execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
            }
        }

        /*Set text with number of doc*/
        toolbarSubtitle.setText(number);
        // On the first call these are still empty; loadData fills the full notes once the document
        // arrives.
        documentNotesFull.setText(notes);
        documentUserNotes.setText(userNotes);

        // The short line shows the warnings label, followed by the user notes when there are any.
        if (!userNotes.equals("") && !userNotes.isEmpty()) {
            String userDesc = getString(R.string.warnings);
            userDesc += " " + userNotes;
            documentNotesShort.setText(userDesc);
        } else {
            String userDesc = getString(R.string.warnings);
            documentNotesShort.setText(userDesc);
        }

        // A notes viewer that was open is closed and shown again with the current notes.
        if (isDialogTextViewerShown) {
            dialogTextViewer.closeDialog();
            dialogTextViewer.showDialog(notes, userNotes);
        }

    }

    /**
     * assign specific method to onClick listener
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {

        // Each toolbar button opens its own context menu; the chosen entry is handled in
        // onContextItemSelected.
        if (v.getId() == R.id.scan_mode_button) {
            setContextualMenu(menuItem);
        }

        if (v.getId() == R.id.items_visibility) {
            setContextualMenu(itemsVisibility);
        }

        if (v.getId() == R.id.sort_products) {
            setContextualMenu(sortProducts);
        }

        // Tapping the compact icon strip collapses the notes and swaps in the full option buttons.
        if (v.getId() == R.id.matrix_container) {
            showNotes(false);
            showToolbarOptions();
        }

        if (v.getId() == R.id.options_back) {
            showMatrixImage();
        }

        // Sending needs a connection. Complete or not, the same dialog is used and only its
        // message and title change, so its yes button sends an incomplete document too.
        if (v.getId() == R.id.confirmButton) {
            showNotes(false);
            if (cd.isConnectingToInternet()) {
                if (isDocumentComplete()) {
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
                alert.showAlertDialog(DocItems.this, getResources().getString(R.string.toastNoConnectionHeader),
                        getResources().getString(R.string.toastNoConnectionMessage));
            }
        }

        // An empty field only shows a hint; otherwise the typed code is searched.
        if (v.getId() == R.id.searchEanButton) {
            showNotes(false);
            if (inputEan.getText().toString().equals("")) {
                Toast.makeText(DocItems.this, R.string.enter_barcode, Toast.LENGTH_SHORT).show();
            } else {
                researchBarcode(inputEan.getText().toString());
            }
        }

        // The short notes line and its container expand the notes; tapping the expanded panel
        // collapses them again.
        if (v.getId() == R.id.short_description_container) {
            showNotes(true);
        }

        if (v.getId() == R.id.document_notes_short) {
            showNotes(true);
        }

        if (v.getId() == R.id.notes_container) {
            showNotes(false);
        }

        // Tapping the full notes opens them in a viewer; its listener records whether it is
        // showing so initView can restore it.
        if (v.getId() == R.id.document_notes_full) {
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

        // Camera scan: cameraRunning keeps onStop from saving or finishing while the scanner is in
        // front, and the result comes back through onActivityResult.
        if (v.getId() == R.id.camera_scan) {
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

        // Prefix chooser filled with the collected prefixes and the current choice.
        if (v.getId() == R.id.adv_location) {
            DialogPrefix dialogPrefix = new DialogPrefix(context);
            dialogPrefix.setOnNotesChangeListener(new DialogPrefix.OnPrefixChangeListener() {
                @Override
                public void onPrefixChange(String prefix) {
                    // Clearing the prefix restores load order and then applies the user's sort on
                    // top; Collections.sort is stable, so rows that tie in the user sort keep
                    // their load order.
                    if (prefix.equals("")) {
                        advancedLocationPrefix = "";
                        makeListSortedByUser(makeListDefaultSorted(rowListDataAll));
                        adapter.notifyDataSetChanged();
                    } else {
                        // A prefix moves rows with a matching location to the top;
                        // sortByAdvancedLocation notifies the adapter itself.
                        advancedLocationPrefix = prefix;
                        sortByAdvancedLocation(rowListDataAll);
                    }
                }
            });
            dialogPrefix.showDialog(prefixMap, advancedLocationPrefix);
        }
    }

    /**
     * Plain row taps have no action on this screen.
     */
    @Override
    public void onClickListener(int position) {

    }

    /**
     * assign specific method to onLongClick listener
     *
     * @param v View
     */
    @Override
    public boolean onLongClick(View v) {

        // A long press on the user notes opens an editor with the current text; the edited note
        // replaces userNotes, which is sent and saved with the document.
        if (v.getId() == R.id.user_notes_content) {
            NotesDialog notesDialog = new NotesDialog(context, 0);
            notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                @Override
                public void updateNote(String note) {
                    userNotes = note;
                    documentUserNotes.setText(userNotes);
                    // An empty note leaves only the warnings label on the short line.
                    if (note.length() == 0 || note.isEmpty()) {
                        String userDesc = getString(R.string.warnings);
                        documentNotesShort.setText(userDesc);
                    } else {
                        String userDesc = getString(R.string.warnings);
                        userDesc += " " + note;
                        documentNotesShort.setText(userDesc);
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
     * Row long press: the row is remembered and the list menu opens; isLocationMenu is false here,
     * so the product menu is built.
     */
    @Override
    public boolean onLongClickListener(int position) {
        productPosition = position;
        setContextualMenu(list);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Touching the empty screen area hides the soft keyboard and consumes the touch.
        if (v.getId() == R.id.activity_control_document_items) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            return true;
        }

        return false;
    }

    /**
     * Any row touch collapses the notes; returning false lets the list keep handling the touch.
     */
    @Override
    public boolean onTouchListener(int position) {
        showNotes(false);
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
        /* when the scan bar code button is pressed */
            case R.id.inputEanTest:
                try {
                    // Enter from the code field: the search button's click runs the lookup on the
                    // typed text, then the field is cleared; returning true stops the key from
                    // reaching other handlers.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        searchEan.performClick();
                        inputEan.setText("");
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Called instead of recreation for changes the activity declares it handles; the orientation
     * is updated and initView rebuilds the layout around the kept rows.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DataHandler.getHugeLogcat(TAG, "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null when the result did not come from IntentIntegrator;
        // cameraRunning is cleared either way.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        cameraRunning = false;

        DataHandler.getHugeLogcat(TAG, "" + requestCode);
        DataHandler.getHugeLogcat(TAG, "" + resultCode);
        DataHandler.getHugeLogcat(TAG, "" + data);
        DataHandler.getHugeLogcat(TAG, "" + scanningResult);

        // A cancelled scan gives null contents, which become an empty string; the product search
        // skips empty codes.
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            if (scanContent == null) {
                DataHandler.getHugeLogcat(TAG, "scanContent null");
                scanContent = "";
            }
            researchBarcode(scanContent);
            // The scanned code stays selected in the field so the next input replaces it.
            inputEan.setText(scanContent);
            inputEan.selectAll();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.camera_scan_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] spinnerItem, int responseCode) {
        // The session needs a user choice: pinging stops while the login dialog is open, and a
        // successful login restarts it.
        pingManager.stopTimer();
        loginDialog.setUrl(source);
        loginDialog.setUsers(spinnerItem);
        loginDialog.show();
    }

    @Override
    public void serverResponse(boolean sessionStarted, String title, String message, int responseCode) {
        // Session renewed without asking the user: the interrupted request is repeated. The reload
        // check here uses jsonObjectList, which loadData fills, instead of rowListDataAll.
        if (sessionStarted) {
            switch (TYPE_ASYNC_TASK) {
                case 1:
                    if (jsonObjectList.size() == 0) {
                        new JSONParse(DocItems.this).execute(source, Kolektor.getInstance().getSession(), docID, chosenStockId);
                    }
                    break;
                case 2:
                    JSONArray myArray = prepareDataToSend();
                    List<String> params = new ArrayList<>();
                    params.add(source);
                    params.add(Kolektor.getInstance().getSession());
                    params.add(chosenStockId);
                    params.add(docID);
                    params.add(docType);
                    params.add(recID);
                    params.add(notes);
                    params.add(myArray.toString());
                    params.add(documentUserNotes.getText().toString());
                    new SendJSONData(DocItems.this).execute(params);
                    break;
            }
        } else {
            // The session could not be started: the server's title and message are shown in a
            // cancelable dialog.
            AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(message);
            alertBuilder.setCustomTitle(handler.setDialogTitle(context, title));
            alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            alertBuilder.show();
        }
    }

    @Override
    public void responseCode(int responseCode, String url) {
        // A 401 from a request starts a new session in the background with the stored login, the
        // device id and the app version; the outcome comes back through serverResponse or
        // needUserCredentials.
        if (responseCode == 401) {
            /*Run a background task to generate a session*/
            List<String> list = new ArrayList<>();
            list.add(source);
            list.add(handler.getDeviceID(this));
            list.add(login);
            list.add(password);
            list.add(Kolektor.getAppVersion());
            SessionHandler session = new SessionHandler(this);
            session.execute(list);
        }
    }

    /**
     * @param v View
     */
    private void setContextualMenu(View v) {
        // Registering right before opening lets any view, including the list, open a context menu
        // on demand.
        registerForContextMenu(v);
        openContextMenu(v);
    }

    /**
     * Initialize contextual menu items
     *
     * @param menu     ContextMenu
     * @param v        View
     * @param menuInfo ContextMenuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu for the view that asked: scan options, the list (location or product
        // menu), visibility or sort. Each menu gets an inflated header with its own title.
        super.onCreateContextMenu(menu, v, menuInfo);

        ViewGroup menuHeader = (ViewGroup) ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contxtual_header, null);
        TextView contextTitle = menuHeader.findViewById(R.id.context_menu_title);

        if (v.getId() == R.id.scan_mode_button) {

            contextTitle.setText(R.string.scan_options);
            menu.setHeaderView(menuHeader);

            getMenuInflater().inflate(R.menu.create_doc_context_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.mode_custom);
            // The custom quantity entry appears only when the preference allows it.
            if (!preferences.getBoolean("control_doc_custom_quantity", false)) {
                menuItem.setVisible(false);
            } else {
                menuItem.setVisible(true);
            }


        } else if (v.getId() == R.id.list) {
            // Location menu; its remove entry is titled with the clicked location's value.
            if (isLocationMenu) {
                contextTitle.setText(R.string.location_options);
                menu.setHeaderView(menuHeader);

                getMenuInflater().inflate(R.menu.location_menu, menu);
                MenuItem menuItem = menu.findItem(R.id.remove_location);
                menuItem.setTitle(String.format(getString(R.string.remove_loc), mLocation.getValue()));
            } else {
                contextTitle.setText(R.string.product_options);
                menu.setHeaderView(menuHeader);

                getMenuInflater().inflate(R.menu.control_doc_context_list, menu);

                MenuItem menuItem = menu.findItem(R.id.modify_location);
                MenuItem menuItem2 = menu.findItem(R.id.reset_item);
                // reset_item is always hidden; resetting a row goes through reset_item2.
                menuItem2.setVisible(false);

                // Editing the single location is offered only when changing locations is allowed
                // and multiple-location mode is off.
                if (Kolektor.sAllowChangeLocation == 1) {
                    if (isAdvancedLocation) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                } else {
                    menuItem.setVisible(false);
                }

                MenuItem printerItemPrd = menu.findItem(R.id.print_label_product);
                MenuItem printerItemDoc = menu.findItem(R.id.print_label_document);

                // Both label printing entries follow the global print permission flag.
                if (Kolektor.sAllowPrintLabels == 0) {
                    printerItemPrd.setVisible(false);
                    printerItemDoc.setVisible(false);
                } else {
                    printerItemPrd.setVisible(true);
                    printerItemDoc.setVisible(true);
                }

                MenuItem scanOption = menu.findItem(R.id.scan_position);
                // Scan-by-click is offered only for rows that allow it.
                if (!rowListDataAll.get(productPosition).allowScanByPositionClick()) {
                    scanOption.setVisible(false);
                } else {
                    scanOption.setVisible(true);
                }
            }
            // Reset so the next list menu is the product menu unless onLocationRemoved sets the
            // flag again.
            isLocationMenu = false;
        } else if (v.getId() == R.id.items_visibility) {

            contextTitle.setText(R.string.view_options);
            menu.setHeaderView(menuHeader);

            getMenuInflater().inflate(R.menu.releases_context_show_hide, menu);

        } else if (v.getId() == R.id.sort_products) {

            contextTitle.setText(R.string.sort_options);
            menu.setHeaderView(menuHeader);

            getMenuInflater().inflate(R.menu.context_doc_sort, menu);
        }
    }

    /**
     * Specify set of action for contextual menu items clicked
     *
     * @param item MenuItem
     * @return MenuItem
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Adds a location typed in NotesDialog to the long-pressed row.
            case R.id.add_location:
                NotesDialog notesDialog = new NotesDialog(context, 1);
                String productID = rowListDataAll.get(productPosition).getProductId();
                notesDialog.setProductID(productID);
                notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String note) {

                    }

                    @Override
                    public void locationChanged(String productID, final String location) {
                        final List<RowItems.Location> oldLocations = rowListDataAll.get(productPosition).getLocations();
                        // The new location gets the number after the last one in the list, or 0
                        // for an empty list. Example: last number 3 gives the new location number
                        // 4.
                        int number = 0;
                        if (oldLocations.size() > 0) {
                            number = oldLocations.get(oldLocations.size() - 1).getNumber() + 1;
                        }
                        oldLocations.add(new RowItems.Location(number, location));
                        // The extended list goes to the server; only after it confirms is the list
                        // set on every row with that product id and the returned locations added
                        // to prefixMap.
                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean locationChanged, String newLoc, String errMsg, String productID, String error) {
                                if (!locationChanged) {
                                    if (errMsg.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean locationChanged, String newLoc, String errMsg, String productID, List<RowItems.Location> locationList) {
                                if (locationChanged) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        if (rowListDataAll.get(i).getProductId().equals(productID)) {
                                            rowListDataAll.get(i).setLocations(oldLocations);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();

                                    for (RowItems.Location l : locationList) {
                                        if (l.getValue().length() > prefixSize) {
                                            String sub = l.getValue().substring(0, prefixSize);
                                            prefixMap.put(sub, sub);
                                        } else {
                                            prefixMap.put(l.getValue(), l.getValue());
                                        }
                                    }

                                } else {
                                    if (errMsg.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                        changeAsync.setLocations(oldLocations);
                        changeAsync.execute(source, Kolektor.getInstance().getSession(),
                                rowListDataAll.get(productPosition).getProductId());
                    }

                    @Override
                    public void reject() {

                    }
                });
                notesDialog.showDialog("");
                return true;
            case R.id.change_order:
                // Reorders locations in DragDialog, starting from the list reported by
                // onLocationRemoved; after the server confirms, the new order is set on every row
                // of that product.
                DragDialog dragDialog = new DragDialog(context);
                dragDialog.setOnOrderChangeListener(new DragDialog.OnOrderChangeListener() {
                    @Override
                    public void onChange(final List<RowItems.Location> locations) {
                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean locationChanged, String newLoc, String errMsg, String code, String error) {
                                if (!locationChanged) {
                                    if (errMsg.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean locationChanged, String newLoc, String errMsg, String code, List<RowItems.Location> locationList) {
                                if (locationChanged) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        if (rowListDataAll.get(i).getProductId().equals(code)) {
                                            rowListDataAll.get(i).setLocations(locations);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (errMsg.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                        changeAsync.setLocations(locations);
                        changeAsync.execute(source, Kolektor.getInstance().getSession(),
                                rowListDataAll.get(productPosition).getProductId());
                    }

                    @Override
                    public void onNothingChange() {

                    }
                });
                dragDialog.showDialog(mLocations);
                return true;

            case R.id.show_all:
                // Show all: visibility is a constructor argument of the adapter, so a new adapter
                // is built and attached with mode 0.
                visibilityMode = 0;
                itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wwszystkie));
                adapter = new DocItemsAdapter(context, rowListDataAll, visibilityMode, new String[]{source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
                list.setAdapter(adapter);
                adapter.setOnLocationChangeListener(this);
                adapter.setRecyclerViewEvents(this);
                adapter.notifyDataSetChanged();
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wwszystkie);
                return true;

            case R.id.hide_scanned:
                // Hide scanned: the same rebuild with mode 1.
                visibilityMode = 1;
                itemsVisibility.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wniezatwierdzone));
                adapter = new DocItemsAdapter(context, rowListDataAll, visibilityMode, new String[]{source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
                list.setAdapter(adapter);
                adapter.setOnLocationChangeListener(this);
                adapter.setRecyclerViewEvents(this);
                adapter.notifyDataSetChanged();
                showMatrixImage();
                setLayerListDrawable(matrixItemSecond, R.drawable.ic_wniezatwierdzone);
                return true;

            case R.id.mode_increase:
                // Increase mode with a step of 1.
                itemMode = 0;
                modeCustomNumber = 1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_splus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_splus);
                return true;

            case R.id.mode_decrease:
                // Decrease mode with a step of -1.
                itemMode = 1;
                modeCustomNumber = -1;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sminus));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sminus);
                return true;

            case R.id.mode_custom:
                // Custom mode: the step is read from the dialog on each scan, so modeCustomNumber
                // is left as it is.
                itemMode = 2;
                menuItem.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sdodaj));
                showMatrixImage();
                setLayerListDrawable(matrixItemThird, R.drawable.ic_sdodaj);
                return true;

            case R.id.sort_ascending:
                // Sorting needs rows. An active prefix keeps prefix order and only flips its
                // direction; otherwise the preferred sort method runs in the chosen direction.
                if (rowListDataAll.size() > 0) {
                    sort = 0;
                    sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_a_z));
                    if (advancedLocationPrefix.equals("")) {
                        sortItems(rowListDataAll, preferences.getInt("control_doc_sort_order", 0), sort);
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
                    sortProducts.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_z_a));
                    if (advancedLocationPrefix.equals("")) {
                        sortItems(rowListDataAll, preferences.getInt("control_doc_sort_order", 0), sort);
                    } else {
                        sortByAdvancedLocation(rowListDataAll);
                    }
                    setLayerListDrawable(matrixItemFirst, R.drawable.ic_sorting_z_a);
                    showMatrixImage();
                    adapter.notifyDataSetChanged();
                }
                return true;

            case R.id.scan_position:
                // Scan by click searches the row's barcode, or its code when the barcode is empty,
                // exactly as if it were scanned, so the usual mode and dialogs apply; the search
                // matches the first row in list order with that code.
                RowItems productToScan = rowListDataAll.get(productPosition);
                String code;
                if (!productToScan.getBarcode().equals("")) {
                    code = productToScan.getBarcode();
                } else {
                    code = productToScan.getCode();
                }

                researchBarcode(code);
                return true;

            case R.id.show_details:
                // Details dialog; edits to barcode, code, name and location are copied onto the
                // row, and the location list too when advanced locations are used.
                final String prodId = rowListDataAll.get(productPosition).getProductId();
                final ClickProductDetailsDialog detailsDialog = new ClickProductDetailsDialog(context);
                detailsDialog.setOnActionClickListener(new ClickProductDetailsDialog.OnActionClickListener() {
                    @Override
                    public void modify(String barcode, String code, String name, String location, boolean useAdvancedLocation, List<RowItems.Location> locations) {
                        RowItems items = rowListDataAll.get(productPosition);
                        items.setBarcode(barcode);
                        items.setCode(code);
                        items.setName(name);
                        items.setLocation(location);
                        if (useAdvancedLocation) {
                            items.setLocations(locations);
                        }
                        rowListDataAll.set(productPosition, items);
                        adapter.notifyDataSetChanged();
                        detailsDialog.closeDialog();
                    }
                });
                detailsDialog.setAdvanced(isAdvancedLocation);
                detailsDialog.showDialog(new String[]{source, login, password, prodId, chosenStockId});
                return true;

            case R.id.print_label_product: {
                // Product labels: the default count is the ordered quantity cut to an int, so 2.7
                // gives 2.
                String prdId = rowListDataAll.get(productPosition).getProductId();
                PrinterDialog dialog = new PrinterDialog(context);
                dialog.setNumber((int) rowListDataAll.get(productPosition).getQuantity());
                dialog.showDialog(source, prdId);
                return true;
            }

            case R.id.print_label_document:
                // Document labels receive all rows as an Object array.
                PrinterDialogDoc printerDialogDoc = new PrinterDialogDoc(context, 0);
                printerDialogDoc.showDialog(source, rowListDataAll.toArray(new Object[rowListDataAll.size()]));
                return true;

            case R.id.reset_item2:
                // Reset after confirmation: the pressed row goes to nothing counted and everything
                // missing; history and location stock are left as they are.
                AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(getString(R.string.reset_scan_message));
                alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.reset_scan)));
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            RowItems items = rowListDataAll.get(productPosition);
                            double quantityLeft = 0;
                            double quantityReverse = items.getQuantity();
                            items.setQuantityLeft(quantityLeft);
                            items.setQuantityReverse(quantityReverse);
                            rowListDataAll.set(productPosition, items);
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

            case R.id.modify_location: {
                // Edits the single location string; on server success it is set on every row with
                // that product id.
                String location = rowListDataAll.get(productPosition).getLocation();
                NotesDialog dialog = new NotesDialog(context, 1);
                dialog.setProductID(rowListDataAll.get(productPosition).getProductId());
                dialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
                    @Override
                    public void updateNote(String note) {

                    }

                    @Override
                    public void reject() {

                    }

                    @Override
                    public void locationChanged(String productID, final String location) {
                        ChangeProductLocation changeAsync = new ChangeProductLocation(context);

                        changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                            @Override
                            public void onChange(boolean locationChanged, String newLoc, String errMsg, String productID, String changedLocation) {
                                if (locationChanged) {
                                    for (int i = 0; i < rowListDataAll.size(); i++) {
                                        if (rowListDataAll.get(i).getProductId().equals(productID)) {
                                            rowListDataAll.get(i).setLocation(changedLocation);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (errMsg.equals("")) {
                                        Toast.makeText(context, getString(R.string.location_change_error),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onChange(boolean locationChanged, String newLoc, String errMsg, String productID, List<RowItems.Location> locationList) {

                            }
                        });
                        changeAsync.setLocation(location);
                        changeAsync.execute(source, Kolektor.getInstance().getSession(),
                                rowListDataAll.get(productPosition).getProductId());
                    }
                });
                dialog.showDialog(location);
                return true;
            }
            case R.id.remove_location:
                // Remove location: entries whose number equals the clicked one are dropped from
                // the row's list before the server call; after confirmation the list is set on
                // every row of the product.
                List<RowItems.Location> oldLocations = rowListDataAll.get(productPosition).getLocations();

                for (int i = 0; i < oldLocations.size(); i++) {
                    if (oldLocations.get(i).getNumber() == mLocation.getNumber()) {
                        oldLocations.remove(i);
                    }
                }

                ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean locationChanged, String newLoc, String errMsg, String productID, String error) {
                        if (!locationChanged) {
                            if (errMsg.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onChange(boolean locationChanged, String newLoc, String errMsg, String productID, List<RowItems.Location> locationList) {
                        if (locationChanged) {
                            for (int i = 0; i < rowListDataAll.size(); i++) {
                                if (rowListDataAll.get(i).getProductId().equals(productID)) {
                                    rowListDataAll.get(i).setLocations(oldLocations);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            if (errMsg.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                changeAsync.setLocations(oldLocations);
                changeAsync.execute(source, Kolektor.getInstance().getSession(),
                        rowListDataAll.get(productPosition).getProductId());
                return true;
            default:
                // Other entries go to the default handling.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * when the android button menu is pressed
     *
     * @param event KeyEvent
     * @return true/false
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // With the code field focused, keys go through normally and its onKey handles Enter.
        // Otherwise only key-down events are acted on: Back and Enter are handled here, and other
        // keys are dispatched. Key-up events go to the default dispatch.
        if (inputEan.hasFocus()) {
            super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_BACK:");
                this.onBackPressed();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                DataHandler.getHugeLogcat(TAG, "KeyEvent.KEYCODE_ENTER:");
                System.out.println(event.getAction() + " " + event.getKeyCode() + " - " + (char) event.getUnicodeChar());
                // Enter while the code field lacks focus still searches that field's text and then
                // clears it.
                researchBarcode(inputEan.getText().toString());
                inputEan.setText("");
                return true;
            } else {
                DataHandler.getHugeLogcat(TAG, "super.dispatchKeyEvent(event);");
                super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        // The focused-field and other-key branches discard the default dispatch result and report
        // the event as consumed.
        return true;
    }

    /**
     * The adapter asks to add a location to the row at position; this is the add_location flow
     * from the menu, with the adapter's position captured instead of productPosition.
     */
    @Override
    public void onLocationAdded(final int position) {
        NotesDialog notesDialog = new NotesDialog(context, 1);
        String productID = rowListDataAll.get(position).getProductId();
        notesDialog.setProductID(productID);
        notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener() {
            @Override
            public void updateNote(String note) {

            }

            @Override
            public void locationChanged(String productID, final String location) {
                final List<RowItems.Location> oldLocations = rowListDataAll.get(position).getLocations();
                int number = 0;
                if (oldLocations.size() > 0) {
                    number = oldLocations.get(oldLocations.size() - 1).getNumber() + 1;
                }
                oldLocations.add(new RowItems.Location(number, location));
                ChangeProductLocation changeAsync = new ChangeProductLocation(context);
                changeAsync.setOnLocationChangedListener(new ChangeProductLocation.OnLocationChangedListener() {
                    @Override
                    public void onChange(boolean locationChanged, String newLoc, String errMsg, String code, String error) {
                        if (!locationChanged) {
                            if (errMsg.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onChange(boolean locationChanged, String newLoc, String errMsg, String code, List<RowItems.Location> locationList) {
                        if (locationChanged) {
                            for (int i = 0; i < rowListDataAll.size(); i++) {
                                if (rowListDataAll.get(i).getProductId().equals(code)) {
                                    rowListDataAll.get(i).setLocations(oldLocations);
                                }
                            }
                            adapter.notifyDataSetChanged();

                            for (RowItems.Location l : locationList) {
                                if (l.getValue().length() > prefixSize) {
                                    String sub = l.getValue().substring(0, prefixSize);
                                    prefixMap.put(sub, sub);
                                } else {
                                    prefixMap.put(l.getValue(), l.getValue());
                                }
                            }
                        } else {
                            if (errMsg.equals("")) {
                                Toast.makeText(context, getString(R.string.location_change_error),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                changeAsync.setLocations(oldLocations);
                changeAsync.execute(source, Kolektor.getInstance().getSession(),
                        rowListDataAll.get(position).getProductId());
            }

            @Override
            public void reject() {

            }
        });
        notesDialog.showDialog("");
    }

    @Override
    public void onLocationRemoved(int position, RowItems.Location clickedLocation, List<RowItems.Location> newLocations) {
        // Without the advance module a location click opens the location menu for that location;
        // with it the product menu opens for the row.
        if (!Kolektor.getInstance().sModuleAdvance) {
            productPosition = position;
            mLocation = clickedLocation;
            mLocations = newLocations;
            isLocationMenu = true;
            setContextualMenu(list);
        } else {
            isLocationMenu = false;
            productPosition = position;
            setContextualMenu(list);
        }
    }

    /**
     * Books a signed change against the scanned location of rowItems. unallocated is 0 on the
     * first pass, 1 when the user agreed to use the unallocated location and 2 when they declined;
     * builder5 re-enters with 1 or 2. Positive changes debit location stock and add to counted
     * amounts, while negative ones open the history to pick what to return.
     */
    private void manageQuantityInLocation(double currentItemChange, int unallocated) {
        boolean isProductLocationExists = false;
        boolean unallocatedUse = false;
        List<RowItems.Location> itemLocations = rowItems.getLocations();
        int unallocatedPosition = 0;
        double unallocatedStock = 0;
        // The location cache is reset on every call, so values from an earlier row or location
        // never carry over.
        mCacheLocationIndex = 0;
        mCacheLocationStock = 0;
        // Finds the scanned location by exact name in this row's list; if it is absent, its stock
        // stays 0.
        for (int i = 0; i < itemLocations.size(); i++) {
            RowItems.Location l = itemLocations.get(i);
            if (l.getValue().equals(mLocationForStock)) {
                mCacheLocationIndex = i;
                mCacheLocationStock = l.getStock();
                isProductLocationExists = true;
                break;
            }
        }

        // The first location with an empty name is the unallocated one; its index and stock are
        // recorded on the first pass or when the user chose it.
        for (int i = 0; i < itemLocations.size(); i++) {
            RowItems.Location l = itemLocations.get(i);
            if (l.getValue().equals("")) {
                unallocatedUse = true;
                if (unallocatedUse) {
                    if (unallocated == 0 || unallocated == 1) {
                        unallocatedPosition = i;
                        unallocatedStock = l.getStock();
                    }
                }
                break;
            }
        }
        DataHandler.getHugeLogcat(TAG, "useUnallocated = " + unallocated);
        // First pass with an unallocated location present and the scanned location short: ask
        // whether to use it. Example: scanned location holds 0, step 1, unallocated entry exists,
        // so the prompt appears; its answer calls this method again.
        if (unallocatedUse && mCacheLocationStock < currentItemChange && unallocated == 0) {
            ringtoneNotification();
            alertYesNo = builder5.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
            alertYesNo.show();
        } else {
            DataHandler.getHugeLogcat(TAG, "It's a brake");
            DataHandler.getHugeLogcat(TAG, "total quantity = " + totalQuantityChange);
            // The chosen unallocated location replaces the scanned one for this booking, and
            // history records it with an empty name.
            if (unallocated == 1) {
                mCacheLocationIndex = unallocatedPosition;
                mCacheLocationStock = unallocatedStock;
                mCacheLocationForStock = "";
            }
            totalQuantityChange = currentItemChange;
            if (currentItemChange >= 0) {
                // A positive step without the scanned location on the row, and without the
                // unallocated location chosen, is refused with a notice.
                if (!(isProductLocationExists) && unallocated != 1) {
                    ringtoneNotification();
                    alertYesNo = builder6.create();
                    alertParams = alertYesNo.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.no_product_found)));
                    alertYesNo.show();
                } else {
                    // Rows sharing the barcode or code are treated as one product: sums of ordered
                    // and counted amounts decide whether the change fits.
                    if (rowItems.isMultiple()) {
                        List<Integer> sameProducts = findSamePositions();
                        double quantity = 0;
                        double quantityLeft = 0;
                        double quantityReverse = 0;
                        for (int i : sameProducts) {
                            quantity += rowListDataAll.get(i).getQuantity();
                            quantityLeft += rowListDataAll.get(i).getQuantityLeft();
                            quantityReverse += rowListDataAll.get(i).getQuantityReverse();
                        }
                        if ((quantityLeft + totalQuantityChange) > quantity) {
                            ringtoneNotification();
                            alertYesNo = builderExceededLocMultiple.create();
                            alertParams = alertYesNo.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
                            alertYesNo.show();
                        } else {
                            // Fits the order but not the location stock: offer to take what the
                            // location holds.
                            if (mCacheLocationStock - totalQuantityChange < 0) {
                                ringtoneNotification();
                                alertYesNo = builder4.create();
                                alertParams = alertYesNo.getWindow().getAttributes();
                                alertParams.gravity = Gravity.BOTTOM;
                                alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                                alertYesNo.show();
                            } else {
                                // Units go one at a time to incomplete rows in list order until
                                // the change is used; then the full change is debited at the same
                                // location index in every matching row. Example: change 1, rows at
                                // 2 of 2 and 0 of 3 give the second row 1 of 3.
                                double stock = totalQuantityChange;
                                for (int i : sameProducts) {
                                    RowItems item = rowListDataAll.get(i);
                                    double itemQuantity = item.getQuantity();
                                    double itemQuantityLeft = item.getQuantityLeft();
                                    double itemQuantityReverse = item.getQuantityReverse();
                                    if (itemQuantityLeft < itemQuantity) {
                                        while (totalQuantityChange > 0) {
                                            itemQuantityLeft++;
                                            itemQuantityReverse--;
                                            totalQuantityChange--;
                                            if (itemQuantity == itemQuantityLeft) break;
                                        }
                                        item.setQuantityLeft(itemQuantityLeft);
                                        item.setQuantityReverse(itemQuantityReverse);
                                        rowListDataAll.set(i, item);
                                        if (totalQuantityChange == 0) break;
                                    }
                                }
                                for (int i : sameProducts) {
                                    RowItems.Location l = rowListDataAll.get(i).getLocations().get(mCacheLocationIndex);
                                    l.setStock(l.getStock() - stock);
                                    rowListDataAll.get(i).getLocations().set(mCacheLocationIndex, l);
                                }

                                // History records the requested change with the active location
                                // name.
                                if (preferences.getInt("display_product", 0) == 0) {
                                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, currentItemChange, itemMode));
                                } else {
                                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, currentItemChange, itemMode));
                                }
                                adapter.notifyDataSetChanged();
                                list.smoothScrollToPosition(finedPosition);
                                sendLocationChanges();
                            }
                        }
                    } else {
                        // Single row: the cached amounts from the search decide. Example: ordered
                        // 5, counted 5, step 1 gives 6 > 5, so the exceeded dialog opens.
                        if (quantityLeft + totalQuantityChange > quantity) {
                            ringtoneNotification();
                            alertYesNo = builderExceededLoc.create();
                            alertParams = alertYesNo.getWindow().getAttributes();
                            alertParams.gravity = Gravity.BOTTOM;
                            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
                            alertYesNo.show();
                        } else {
                            if (mCacheLocationStock - totalQuantityChange < 0) {
                                ringtoneNotification();
                                alertYesNo = builder4.create();
                                alertParams = alertYesNo.getWindow().getAttributes();
                                alertParams.gravity = Gravity.BOTTOM;
                                alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.app_name)));
                                alertYesNo.show();
                            } else {
                                // Booking: location stock is reduced and the counted amount raised
                                // by the same change. Example: location 5, step 1 gives location 4
                                // and counted plus 1.
                                RowItems.Location l = itemLocations.get(mCacheLocationIndex);
                                mCacheLocationStock = mCacheLocationStock - totalQuantityChange;
                                l.setStock(mCacheLocationStock);
                                itemLocations.set(mCacheLocationIndex, l);
                                rowItems.setLocations(itemLocations);
                                quantityLeft += totalQuantityChange;
                                quantityReverse -= totalQuantityChange;
                                rowItems.setQuantityLeft(quantityLeft);
                                rowItems.setQuantityReverse(quantityReverse);
                                if (preferences.getInt("display_product", 0) == 0) {
                                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getBarcode(), mCacheLocationForStock, currentItemChange, itemMode));
                                } else {
                                    history.add(new HistoryItem(history.size(), rowItems.getName(), rowItems.getCode(), mCacheLocationForStock, currentItemChange, itemMode));
                                }
                                rowListDataAll.set(finedPosition, rowItems);
                                adapter.notifyDataSetChanged();
                                list.smoothScrollToPosition(finedPosition);
                                sendLocationChanges();
                            }
                        }
                    }

                }
            } else {
                // Negative step: history entries whose recorded code equals this row's barcode or
                // code are listed, with ids rewritten to their positions so actionClick can index
                // history with them.
                List<HistoryItem> oldHistory = new ArrayList<>();
                for (int i = 0; i < history.size(); i++) {
                    HistoryItem item = history.get(i);
                    if (item.getBarcode().equals(rowItems.getBarcode()) || item.getBarcode().equals(rowItems.getCode())) {
                        item.setId(i);
                        oldHistory.add(item);
                    }
                }
                DialogHistory dialogHistory = new DialogHistory(context);
                dialogHistory.setOnNotesChangeListener(new DialogHistory.ScanHistoryActionListener() {
                    @Override
                    public void actionCancel() {

                    }

                    @Override
                    public void actionClick(int id) {
                        // The chosen entry's location, matched by name, becomes the one stock goes
                        // back to, and the change is made positive.
                        HistoryItem h = history.get(id);
                        for (int i = 0; i < itemLocations.size(); i++) {
                            RowItems.Location location = itemLocations.get(i);
                            if (location.getValue().equals(h.getLocation())) {
                                mCacheLocationIndex = i;
                                mCacheLocationStock = location.getStock();
                                break;
                            }
                        }
                        if (totalQuantityChange < 0) {
                            totalQuantityChange = totalQuantityChange * -1;
                        }
                        if (rowItems.isMultiple()) {
                            List<Integer> sameProducts = findSamePositions();
                            double quantity = 0;
                            double quantityLeft = 0;
                            double quantityReverse = 0;
                            for (int i : sameProducts) {
                                quantity += rowListDataAll.get(i).getQuantity();
                                quantityLeft += rowListDataAll.get(i).getQuantityLeft();
                                quantityReverse += rowListDataAll.get(i).getQuantityReverse();
                            }
                            // The return is capped at what is counted across the matching rows.
                            // Example: 2 counted and a return of 5 gives 2.
                            if (totalQuantityChange > quantityLeft) {
                                totalQuantityChange = quantityLeft;
                            }
                            // Units come off rows with something counted, in list order, and go
                            // back into the location stock; mReturnNumber counts them.
                            for (int i : sameProducts) {
                                RowItems item = rowListDataAll.get(i);
                                double itemQuantity = item.getQuantity();
                                double itemQuantityLeft = item.getQuantityLeft();
                                double itemQuantityReverse = item.getQuantityReverse();
                                if (itemQuantityLeft > 0) {
                                    while (totalQuantityChange > 0) {
                                        itemQuantityLeft--;
                                        itemQuantityReverse++;
                                        totalQuantityChange--;
                                        mCacheLocationStock++;
                                        mReturnNumber++;
                                        if (itemQuantityLeft == 0) break;
                                    }
                                    item.setQuantityLeft(itemQuantityLeft);
                                    item.setQuantityReverse(itemQuantityReverse);
                                    rowListDataAll.set(i, item);
                                    if (totalQuantityChange == 0) break;
                                }
                            }
                            // The new location stock is written at the same index in every
                            // matching row.
                            for (int i : sameProducts) {
                                RowItems.Location l = rowListDataAll.get(i).getLocations().get(mCacheLocationIndex);
                                l.setStock(mCacheLocationStock);
                                rowListDataAll.get(i).getLocations().set(mCacheLocationIndex, l);
                            }

                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                            sendLocationChanges();
                        } else {
                            // Single row: capped at the counted amount, moved from counted to
                            // missing, and added back to the location.
                            if (totalQuantityChange > quantityLeft) {
                                totalQuantityChange = quantityLeft;
                            }
                            quantityLeft = quantityLeft - totalQuantityChange;
                            quantityReverse = quantityReverse + totalQuantityChange;
                            mReturnNumber += totalQuantityChange;
                            RowItems.Location l = rowItems.getLocations().get(mCacheLocationIndex);
                            l.setStock((mCacheLocationStock + totalQuantityChange));
                            rowItems.setQuantityLeft(quantityLeft);
                            rowItems.setQuantityReverse(quantityReverse);
                            rowListDataAll.set(finedPosition, rowItems);
                            adapter.notifyDataSetChanged();
                            list.smoothScrollToPosition(finedPosition);
                            sendLocationChanges();
                        }
                    }
                });
                dialogHistory.showDialog(oldHistory);
            }
        }
    }

    /**
     * Indices of rows that match rowItems by a non-empty barcode or by code, in list order; the
     * position of rowItems itself is among them.
     */
    private List<Integer> findSamePositions() {
        List<Integer> sameProducts = new ArrayList<>();
        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                sameProducts.add(i);
            }
        }
        return sameProducts;
    }

    private void sendLocationChanges() {
    }

    /**
     * When change quantity the new value must be saved and set
     */
    public void quantityUpdater() {
        // Applies one scan to the row the search just found, so callers set rowItems and the
        // cached amounts first. With the advance module, increase and decrease book plus or minus
        // one against the scanned location; custom opens the dialog with 1 as default amount and
        // no location, and its callback books the typed amount.
        if (mUseModuleAdvance) {
            if (itemMode == 0) {
                manageQuantityInLocation(1, 0);
            } else if (itemMode == 1) {
                manageQuantityInLocation(-1, 0);
            } else {
                String[] params = new String[5];
                params[0] = String.valueOf(1);
                params[1] = String.valueOf(modeCustomPrice);
                params[2] = "";
                params[3] = "";
                params[4] = "";
                scanModeDialog.showDialog(params);
            }
            // Every call counts as a change and restarts the ping timer, even when a dialog later
            // cancels the booking.
            numChanges++;
            pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});
        } else {
            if (itemMode == 0) {
                // Increase past the ordered amount: shared codes are spread by
                // checkItemsToIncrease, a single row asks first. Example: ordered 5, counted 5
                // gives 6 > 5.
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
                    // The step fits: counted and missing move by it, the row is written back and
                    // scrolled into view.
                    quantityLeft += modeCustomNumber;
                    quantityReverse -= modeCustomNumber;
                    rowItems.setQuantityLeft(quantityLeft);
                    rowItems.setQuantityReverse(quantityReverse);
                    rowListDataAll.set(finedPosition, rowItems);
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(finedPosition);
                }
            } else if (itemMode == 1) {
                // Decrease below zero: shared codes are reduced across rows, a single row is
                // clamped to nothing counted.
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
                // Custom in plain mode: the dialog gets 1 as default amount, the last price and
                // the row's location, product id and source.
                String[] params = new String[5];
                params[0] = String.valueOf(1);
                params[1] = String.valueOf(modeCustomPrice);
                params[2] = location;
                params[3] = productID;
                params[4] = source;
                scanModeDialog.showDialog(params);
            }
            numChanges++;
            pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});
        }
    }

    /**
     * Looks up the scanned code (or a location in advanced mode) and updates the matching row
     */
    private void researchBarcode(String ean) {

        boolean shouldBreak = false;
        boolean useMask = false;
        // Advance module: a code matching any location mask is a location, not a product; it
        // becomes the active location for later scans and the search stops. A mask with its flag
        // set also asks for a suffix.
        if (mUseModuleAdvance) {
            boolean isRegexValid = false;
            for (LocationMask lm : Kolektor.getInstance().sRegex) {
                if (DataHandler.mathRegex(lm, ean)) {
                    mLocationForStock = ean;
                    mCacheLocationForStock = ean;
                    shouldBreak = true;
                    isRegexValid = true;
                    if (lm.getFlag()) {
                        useMask = true;
                    }
                    Toast.makeText(context, "Location: " + mLocationForStock,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            // A code that is no location while no location was scanned yet is rejected with a
            // prompt to scan one first; once a location is active, other codes fall through to the
            // product search.
            if (!(isRegexValid) && mLocationForStock.equals("")) {
                shouldBreak = true;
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
            if (shouldBreak) {
                DataHandler.getHugeLogcat(TAG, "should break");
                // The suffix from MaskDialog is appended to the active location and to the name
                // recorded in history.
                if (useMask) {
                    MaskDialog dialog = new MaskDialog(context);
                    dialog.setOnNotesChangeListener(new MaskDialog.MaskChangeListener() {
                        @Override
                        public void setMask(String mask) {
                            mMaskSufix = mask;
                            mLocationForStock += mask;
                            mCacheLocationForStock = mLocationForStock;
                        }
                    });
                    dialog.showDialog(mLocationForStock);
                }
                return;
            }
        }
        DataHandler.getHugeLogcat(TAG, "continious?");
        boolean isFind = false;
        // Reset before searching, so a failed search leaves finedPosition at 0.
        finedPosition = 0;
        currentScanningBarcode = ean;
        // An empty list or an empty code does nothing, without any notice.
        if (rowListDataAll.size() != 0 && !ean.equals("")) {
            for (int i = 0; i < rowListDataAll.size(); i++) {
                // After a match later rows are skipped, so rowItems and the cached amounts stay on
                // the matched row; without a match they end on the last row, but only the
                // not-found dialog follows.
                if (!isFind) {
                    rowItems = rowListDataAll.get(i);

                    String barcode = rowItems.getBarcode();
                    String code = rowItems.getCode();
                    quantity = rowItems.getQuantity();
                    quantityLeft = rowItems.getQuantityLeft();
                    quantityReverse = rowItems.getQuantityReverse();
                    productID = rowItems.getProductId();
                    location = rowItems.getLocation();

                    DataHandler.getHugeLogcat(TAG, "quantity", quantity + "/" + quantityLeft);

                    // The barcode must match exactly; for the code the input is upper-cased first.
                    // Example: input ab12 matches code AB12, while a code stored as ab12 would not
                    // match.
                    if (!ean.equals("") && (ean.equals(barcode) || ean.toUpperCase().equals(code))) {
                        isFind = true;
                        finedPosition = i;
                    }

                    if (!isFind) {
                        // Additional barcodes are compared exactly, and only when the main codes
                        // did not match.
                        if (rowItems.getAdditionalBarcodes().length > 0) {
                            String[] sum = rowItems.getAdditionalBarcodes();
                            for (int j = 0; j < sum.length; j++) {
                                String val = sum[j];
                                if (ean.equals(val)) {
                                    isFind = true;
                                    finedPosition = i;
                                }
                            }
                        }
                    }
                }
            }
            // No match: an alert cue and the not-found dialog.
            if (!isFind) {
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
    }

    /**
     * Generate the list of data displayed on the screen.
     *
     * @return list of document rows
     */
    private List<RowItems> loadData() {
        int i;
        JSONArray information;
        JSONArray items;
        JSONArray locationsArray;
        JSONArray additionalCodes;
        JSONObject object;
        JSONObject itemObject;
        JSONObject locationObject;
        JSONObject addCodeObject;
        List<String> additionalBarcode;
        String[] addCodesArray;
        boolean multiple;
        String productId;
        String code;
        String barcode;
        String name;
        String description;
        double quantity;
        double quantityLeft;
        double quantityReverse;
        String uom;
        String price;
        String location;
        double weight;
        double volume;
        String url;
        String image;
        int hasImage;
        double stock;
        int sortOrder;

        // Builds rows from the data array of jsonDocument; each entry holds items and notes, and
        // the notes of the last entry win. A missing required key throws, and the catch returns
        // the rows built so far.
        List<RowItems> pre = new ArrayList<>();
        List<RowItems.Location> locs;
        try {
            if (jsonDocument.length() > 0) {
                /*Get array info*/
                information = jsonDocument.getJSONArray("data");

                /*loop JSONArray*/
                i = 0;
                while (i < information.length()) {
                    /*get object of JSONArray*/
                    object = information.getJSONObject(i);
                    /*Get JSON array items*/
                    items = object.getJSONArray("items");
                    /*get value notes fot document*/
                    notes = object.getString("notes");

                    /*loop JSONArray*/
                    for (int j = 0; j < items.length(); j++) {
                        locs = new ArrayList<>();
                        /*Get JSONObject*/
                        itemObject = items.getJSONObject(j);
                        // The raw object is kept so prepareDataToSend can send it back with
                        // updated values.
                        jsonObjectList.add(itemObject);
                        /*Set value to the items*/
                        productId = itemObject.getString("productId");
                        code = itemObject.getString("code");
                        barcode = itemObject.getString("barcode");
                        name = itemObject.getString("name");
                        description = itemObject.getString("description");
                        quantity = itemObject.getDouble("quantity");
                        // Without a saved state counted defaults to 0 and missing to the ordered
                        // amount.
                        quantityLeft = itemObject.optDouble("quantityLeft", 0);
                        quantityReverse = itemObject.optDouble("quantityReverse", quantity);

                        // Saved document: quantitySaved is what was counted. Example: ordered 10,
                        // saved 4 gives counted 4 and missing 6.
                        if (saved == 1) {
                            quantityLeft = itemObject.optDouble("quantitySaved", 0);
                            quantityReverse = (quantity - quantityLeft);
                        }
                        uom = itemObject.getString("uom");
                        price = itemObject.getString("price");
                        location = itemObject.getString("location");
                        // Weight and volume go through the comma-aware parser from DataHandler.
                        weight = handler.parseStringWithComma(itemObject.getString("weight"));
                        volume = handler.parseStringWithComma(itemObject.getString("volume"));
                        DataHandler.getHugeLogcat(TAG, "weight = " + weight);
                        DataHandler.getHugeLogcat(TAG, "volume = " + volume);
                        url = itemObject.getString("url");
                        image = itemObject.optString("image", "");
                        hasImage = itemObject.optInt("hasImage", 0);
                        stock = itemObject.optDouble("stock", 0);
                        sortOrder = itemObject.getInt("sortOrder");
                        additionalBarcode = new ArrayList<>();
                        addCodesArray = new String[]{};
                        multiple = false;
                        // Optional list of extra barcodes, each an object with a barcode key,
                        // copied into an array for RowItems.
                        additionalCodes = itemObject.optJSONArray("additionalBarcodes");
                        if (additionalCodes != null) {
                            additionalCodes = itemObject.getJSONArray("additionalBarcodes");
                            for (int l = 0; l < additionalCodes.length(); l++) {
                                addCodeObject = additionalCodes.getJSONObject(l);
                                String addCodeValue = addCodeObject.getString("barcode");
                                additionalBarcode.add(addCodeValue);
                            }

                            addCodesArray = new String[additionalBarcode.size()];

                            for (int k = 0; k < additionalBarcode.size(); k++) {
                                addCodesArray[k] = additionalBarcode.get(k);
                            }
                        }
                        // Every earlier item with the same barcode, the empty one included, is
                        // flagged multiple along with this one. Example: three items with one
                        // barcode get all three flagged.
                        for (int p = 0; p < barcodeList.size(); p++) {
                            if (barcodeList.get(p).equals(barcode)) {
                                multiple = true;
                                pre.get(p).setMultiple(true);
                            }
                        }
                        barcodeList.add(barcode);
                        // Each location gets its list index as number; with the advance module it
                        // also carries its own stock and the item's missing amount.
                        if (itemObject.optJSONArray("locations") != null) {
                            locationsArray = itemObject.getJSONArray("locations");
                            for (int w = 0; w < locationsArray.length(); w++) {
                                locationObject = locationsArray.getJSONObject(w);
                                String value = locationObject.getString("location");
                                if (mUseModuleAdvance) {
                                    double locStock = locationObject.optDouble("quantity", 0);
                                    locs.add(new RowItems.Location(w, value, locStock, quantityReverse));
                                } else {
                                    locs.add(new RowItems.Location(w, value));
                                }
                                // Prefix registration: with size 4, a location AB12-03 adds AB12,
                                // and a shorter location is added whole.
                                if (value.length() > prefixSize) {
                                    String sub = value.substring(0, prefixSize);
                                    DataHandler.getHugeLogcat(TAG, "sub = " + sub);
                                    prefixMap.put(sub, sub);
                                } else {
                                    prefixMap.put(value, value);
                                }
                            }
                        }

                        /*Add values into row object for list*/

                        RowItems rowItem = new RowItems(productId, code, barcode, name, stock, description,
                                quantity, quantityLeft, uom, price, quantityReverse, url, location,
                                weight, volume, image, hasImage, addCodesArray, multiple, sortOrder,
                                preferences.getBoolean("control_doc_localization", true));
                        rowItem.setLocations(locs);
                        pre.add(rowItem);
                    }
                    i++;
                }
                // The full notes view shows the notes once all entries are read.
                documentNotesFull.setText(notes);
            }
        } catch (Exception e) {
            // The error is also reported through Kolektor.logError.
            e.printStackTrace();
            Kolektor.logError(e);
        }

        return pre;
    }

    /**
     * Makes one to six random location names: M, one of five two-digit values, R, one of nineteen
     * two-digit values and two characters from alfa, registering their prefixes as loadData does.
     */
    private List<RowItems.Location> testLocations() {
        String alfa = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,r,s,t,u,v,w,x,y,z,1,2,3,4,5,6,7,8,9,0";
        String alfaM = "01,02,03,04,05";
        String rzad = "01,02,03,04,05,06,07,08,09,10,11,12,13,14,15,16,17,18,19";

        String[] tAlfa = alfa.split(",");
        String[] tAlfaM = alfaM.split(",");
        String[] tRzad = rzad.split(",");

        int[] ilZapasow = {1, 2, 3, 4, 5, 6};

        Random r = new Random();

        List<RowItems.Location> lokalizacja = new ArrayList<>();
        for (int i = 0, isize = ilZapasow[r.nextInt(ilZapasow.length)]; i < isize; i++) {
            String loc = "";
            loc += "M";
            loc += tAlfaM[r.nextInt(tAlfaM.length)];
            loc += "R";
            loc += tRzad[r.nextInt(tRzad.length)];

            for (int k = 0; k < 2; k++) {
                loc += tAlfa[r.nextInt(tAlfa.length)];
            }
            lokalizacja.add(new RowItems.Location(i, loc));
            if (loc.length() > prefixSize) {
                String sub = loc.substring(0, prefixSize);
                DataHandler.getHugeLogcat(TAG, "sub = " + sub);
                prefixMap.put(sub, sub);
            } else {
                prefixMap.put(loc, loc);
            }
        }


        return lokalizacja;
    }

    /**
     * Switches between the one-line notes and the full panel; the separator height is set to 3
     * when expanded and 1 when collapsed, and expandedNotes lets a back press collapse instead of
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
     * JSON parser class
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {

        /**
         * Loads the document; its arguments are source URL, session token, document id and
         * warehouse id.
         */
        private Context context;

        private JSONParse(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            // The endpoint path from DataHandler is appended to the source URL.
            String url = strings[0] + DataHandler.getControlDocumentDetails();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            JSONObject jsonParams = new JSONObject();
            // The session token is sent under the header name Bearer.
            headers.put("Bearer", strings[1]);
            /*Add keys with values to JSON object*/
            try {
                jsonParams.put("documentId", strings[2]);
                jsonParams.put("warehouseId", strings[3]);
                // The image_mode preference is sent as withImage; the request body travels as one
                // params field holding this JSON.
                jsonParams.put("withImage", preferences.getInt("image_mode", 0));
            } catch (Exception e) {
                e.printStackTrace();
            }

            /*Convert JSON object to string*/
            params.put("params", jsonParams.toString());

            DataHandler.getHugeLogcat(TAG, "source = " + url);
            HttpHandler httpHandler = new HttpHandler(context, url, headers, params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null response throws at toString and ends in the catch, which shows the
            // no-connection toast.
            progressBar.setVisibility(View.GONE);
            try {
                /*get response from JSON*/
                DataHandler.getHugeLogcat(TAG, "json object control", jsonObject.toString());
                DataHandler.getHugeLogcat(TAG, "json object control", String.valueOf(jsonObject.length()));

                /*Get JSON result and messages*/
                String result = jsonObject.getString("status");
                String errMsg = jsonObject.getString("message");

                /*check authentication result*/
                if (result.equals("OK")) {

                    // OK status: the response is kept and the list is rebuilt from it.
                    jsonDocument = jsonObject;
                    displayDocument();

                } else {
                    // Any other status is shown with the server message; OK then closes the screen
                    // and asks DocList to refresh.
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(errMsg);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_send_error)));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            DocList.refreshView = true;
                            DocItems.this.finish();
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
     * Replaces the rows: loadData, then load order by row number, then the preferred sort; a new
     * adapter is attached and the ping timer starts.
     */
    private void displayDocument() {
        rowListDataAll = makeListSortedByUser(makeListDefaultSorted(loadData()));
        adapter = new DocItemsAdapter(this, rowListDataAll, visibilityMode, new String[]{source, login, password, Kolektor.getInstance().getSession(), chosenStockId, "0"}, isAdvancedLocation);
        list.setAdapter(adapter);
        adapter.setOnLocationChangeListener(this);
        adapter.setRecyclerViewEvents(this);
        adapter.notifyDataSetChanged();
        pingManager.startTimer(new String[]{source, Kolektor.getInstance().getSession(), docID});
        for (RowItems i : rowListDataAll)
            DataHandler.getHugeLogcat(TAG, i.getWeight() + "");
    }

    /**
     * Generate list sorted by index
     *
     * @param listToSort list to sort in place
     * @return the sorted list
     */
    private List<RowItems> makeListDefaultSorted(List<RowItems> listToSort) {
        // Load order: ascending by row number, in place.
        sortItems(listToSort, 0, 0);
        return listToSort;
    }

    /**
     * Applies the sort method from control_doc_sort_order in the current direction, in place.
     */
    private List<RowItems> makeListSortedByUser(List<RowItems> listToSort) {
        sortItems(listToSort, preferences.getInt("control_doc_sort_order", 0), sort);
        return listToSort;
    }


    /**
     * Async task sending the controlled document
     */
    private class SendJSONData extends AsyncTask<List<String>, String, JSONObject> {

        /**
         * Sends the finished document; it takes one list whose entries are read by index in the
         * order builder2 builds them.
         */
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
        protected JSONObject doInBackground(List<String>... lists) {

            /*URL link*/
            String address = lists[0].get(0) + DataHandler.getSendControlDocument();

            /*header*/
            Map<String, String> header = new HashMap<>();

            /*params*/
            Map<String, String> params = new HashMap<>();

            header.put("Bearer", lists[0].get(1));

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("warehouseId", lists[0].get(2));
                // The document id comes from the field, not from the list.
                jsonObject.put("documentId", docID);
                jsonObject.put("type", lists[0].get(4));
                jsonObject.put("recipientId", lists[0].get(5));
                jsonObject.put("notes", lists[0].get(6));
                jsonObject.put("userNotes", lists[0].get(8));
                // The items string is parsed back into an array so it is nested as JSON, not as
                // text.
                JSONArray jsonArray = new JSONArray(lists[0].get(7));
                jsonObject.put("items", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }

            /*Convert JSON object to string*/
            params.put("params", jsonObject.toString());

            /*retrieve data from Url address*/
            HttpHandler httpHandler = new HttpHandler(context, address, header, params);

            /*return result from background*/
            return httpHandler.getJSONFromUrl();
        }

        /**
         * @param json JSONObject
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            // Expects data[0] with result, message, documentId and number; a missing key or a null
            // response ends in the catch with a toast.
            progressBar.setVisibility(View.GONE);
            try {

                DataHandler.getHugeLogcat(TAG, "json on result", json.toString());

                /*Set status and message*/
                JSONArray jResult = json.getJSONArray("data");
                JSONObject jMessage = jResult.getJSONObject(0);
                String result = jMessage.getString("result");
                String message = jMessage.getString("message");
                jMessage.getString("documentId");
                String number = jMessage.getString("number");

                /*check authentication result*/
                if (result.equals("OK")) {
                    // OK: a dialog titled with the document number; finishPressed keeps onStop
                    // from saving again, and DocList is asked to refresh.
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCustomTitle(handler.setDialogTitle(context, number));
                    alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finishPressed = true;
                            DocList.refreshView = true;
                            DocItems.this.finish();
                        }
                    });
                    alertParams = alertBuilder.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertBuilder.show();
                } else {
                    // Other result: the server message is shown and the screen stays open.
                    AlertDialogManager manager = new AlertDialogManager();
                    manager.showAlertDialog(context, getString(R.string.document_send_error), message);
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
     * method 0 sorts by row number, 1 by location, 2 by weight, 3 by name, 4 by code; type 0 is
     * ascending, any other value descending. An unknown method leaves the order unchanged.
     */
    private void sortItems(List<RowItems> listToSort, int method, int type) {
        switch (method) {
            //default from app
            case 0:
                if (type == 0) sortByDefault(listToSort, false);
                else sortByDefault(listToSort, true);
                break;
            //from sort method
            case 1:
                if (type == 0) sortByLocation(listToSort, false);
                else sortByLocation(listToSort, true);
                break;
            case 2:
                if (type == 0) sortByWeight(listToSort, false);
                else sortByWeight(listToSort, true);
                break;
            case 3:
                if (type == 0) sortByName(listToSort, false);
                else sortByName(listToSort, true);
                break;
            case 4:
                if (type == 0) sortBySymbol(listToSort, false);
                else sortBySymbol(listToSort, true);
                break;
            default:
                break;
        }
    }

    private void sortByDefault(List<RowItems> listToSort, boolean reverse) {
        if (reverse) {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    // Row numbers are compared by int subtraction.
                    return o2.getNo() - o1.getNo();
                }
            });
        } else {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o1.getNo() - o2.getNo();
                }
            });
        }
    }

    private void sortByLocation(List<RowItems> listToSort, boolean reverse) {
        if (reverse) {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    // String compareTo is case-sensitive: upper-case letters come before
                    // lower-case ones, so B sorts before a.
                    return o2.getLocation().compareTo(o1.getLocation());
                }
            });
        } else {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o1.getLocation().compareTo(o2.getLocation());
                }
            });
        }
    }

    private void sortByWeight(List<RowItems> listToSort, boolean reverse) {
        if (reverse) {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    // Double.compare orders weights numerically.
                    return Double.compare(o2.getWeight(), o1.getWeight());
                }
            });
        } else {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return Double.compare(o1.getWeight(), o2.getWeight());
                }
            });
        }
    }

    private void sortByName(List<RowItems> listToSort, boolean reverse) {
        if (reverse) {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o2.getName().compareTo(o1.getName());
                }
            });
        } else {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
    }

    private void sortBySymbol(List<RowItems> listToSort, boolean reverse) {
        if (reverse) {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o2.getCode().compareTo(o1.getCode());
                }
            });
        } else {
            Collections.sort(listToSort, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o1.getCode().compareTo(o2.getCode());
                }
            });
        }
    }

    /**
     * @param listToSort Select item from list with the given prefix
     */
    private void sortByAdvancedLocation(List<RowItems> listToSort) {
        // Rows with a location starting with the prefix, ignoring case, go first, sorted by that
        // location; the rest follow in the preferred sort. The first matching location of a row is
        // stored as its advanced localization. Example: prefix ab with locations X1 and AB3 stores
        // AB3.
        List<RowItems> uselessList = new ArrayList<>();
        List<RowItems> finalList = new ArrayList<>();
        for (RowItems item : listToSort) {
            boolean isFind = false;
            for (final RowItems.Location l : item.getLocations()) {
                String lWithPrefix = l.getValue().toLowerCase();
                boolean match = (lWithPrefix.startsWith(advancedLocationPrefix.toLowerCase()));
                if (match) {
                    item.setAdvancedLocalization(l.getValue());
                    isFind = true;
                    break;
                }
            }
            if (isFind) {
                finalList.add(item);
            } else {
                // Rows without any location also land in the rest.
                if (item.getLocations().size() > 0) {
                    uselessList.add(item);
                } else {
                    uselessList.add(item);
                }
            }
        }

        if (sort == 0) {
            Collections.sort(finalList, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o1.getAdvancedLocalization().compareTo(o2.getAdvancedLocalization());
                }
            });
        } else {
            Collections.sort(finalList, new Comparator<RowItems>() {
                @Override
                public int compare(RowItems o1, RowItems o2) {
                    return o2.getAdvancedLocalization().compareTo(o1.getAdvancedLocalization());
                }
            });
        }

        sortItems(uselessList, preferences.getInt("control_doc_sort_order", 0), sort);

        // Callers pass rowListDataAll itself; both partitions are built first, then it is cleared
        // and refilled in place.
        rowListDataAll.clear();
        rowListDataAll.addAll(finalList);
        rowListDataAll.addAll(uselessList);

        adapter.notifyDataSetChanged();
    }

    /**
     * Compact toolbar: titles and icon strip visible, option buttons hidden; the fourth icon only
     * in multiple-location mode.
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
     * Full options: in portrait the titles are hidden, in landscape they stay; the prefix button
     * only in multiple-location mode.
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

    private void setLayerListDrawable(ImageView imageView, int icon) {

        Drawable drawable = ContextCompat.getDrawable(context, icon);
        imageView.setImageDrawable(drawable);

    }

    /**
     * Alert cue: the default notification sound in normal ringer mode, a one-second vibration in
     * vibrate or silent mode.
     */
    private void ringtoneNotification() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
                ringtone.play();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator vibrator = (Vibrator) getSystemService(context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                Vibrator silent = (Vibrator) getSystemService(context.VIBRATOR_SERVICE);
                silent.vibrate(1000);
                break;
        }
    }

    /**
     * Spreads the step over rows sharing the barcode or code of rowItems, filling each incomplete
     * row up to its ordered amount in list order. A remainder opens the exceeded dialog with
     * finedPosition at the first matching row. Example: step 5, rows at 8 of 10, 3 of 3 and 1 of 2
     * give 10, skip, 2, and 2 is asked about.
     */
    private void checkItemsToIncrease() {
        boolean isFind = false;
        totalQuantityChange = modeCustomNumber;
        int to = 0;
        int from = 0;
        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                if (!isFind) {
                    from = i;
                    isFind = true;
                }
                double itemQuantity = item.getQuantity();
                double itemQuantityLeft = item.getQuantityLeft();
                double itemQuantityReverse = item.getQuantityReverse();
                // rows that are already complete are skipped
                if (itemQuantityLeft < itemQuantity) {
                    // Only part fits: the complement fills this row and the rest carries on to the
                    // next match.
                    if ((itemQuantityLeft + totalQuantityChange) > itemQuantity) {
                        double complement = itemQuantity - itemQuantityLeft;
                        itemQuantityLeft += (complement);
                        itemQuantityReverse -= (complement);
                        totalQuantityChange -= (complement);
                        item.setQuantityLeft(itemQuantityLeft);
                        item.setQuantityReverse(itemQuantityReverse);
                        rowListDataAll.set(i, item);
                        to = i;
                    } else {
                        // All of it fits: booked on this row and the loop ends.
                        itemQuantityLeft += totalQuantityChange;
                        itemQuantityReverse -= totalQuantityChange;
                        item.setQuantityLeft(itemQuantityLeft);
                        item.setQuantityReverse(itemQuantityReverse);
                        rowListDataAll.set(i, item);
                        totalQuantityChange = 0;
                        to = i;
                        break;
                    }
                }
            } else if (totalQuantityChange == 0) {
                break;
            }
        }
        adapter.notifyDataSetChanged();
        if (totalQuantityChange > 0) {
            finedPosition = from;
            ringtoneNotification();
            alertYesNo = builder.create();
            alertParams = alertYesNo.getWindow().getAttributes();
            alertParams.gravity = Gravity.BOTTOM;
            alertYesNo.setCustomTitle(handler.setDialogTitle(context, getString(R.string.exceeded_value)));
            alertYesNo.show();
        } else {
            // No remainder: scroll to the last row that changed.
            list.smoothScrollToPosition(to);
        }
    }

    /**
     * Spreads a negative step over matching rows with something counted, in list order. A row that
     * cannot absorb the rest is emptied: diff is ordered minus missing, which is its counted
     * amount when they add up. Example: step -5, a row at 2 of 4 goes to 0 with -3 left, and the
     * next row at 4 goes to 1.
     */
    private void checkItemsToDecrease() {

        int position = 0;
        totalQuantityChange = modeCustomNumber;

        for (int i = 0; i < rowListDataAll.size(); i++) {
            RowItems item = rowListDataAll.get(i);
            if ((!item.getBarcode().equals("") && item.getBarcode().equals(rowItems.getBarcode())) || item.getCode().equals(rowItems.getCode())) {
                double itemQuantity = item.getQuantity();
                double itemQuantityLeft = item.getQuantityLeft();
                double itemQuantityReverse = item.getQuantityReverse();
                if (itemQuantityLeft > 0) {
                    if ((totalQuantityChange + itemQuantityLeft) < 0) {
                        DataHandler.getHugeLogcat(TAG, "less then 0", "TQC=" + totalQuantityChange + ", QL=" + itemQuantityLeft + ", QR=" + itemQuantityReverse);
                        double diff = itemQuantity - itemQuantityReverse;
                        itemQuantityLeft -= diff;
                        itemQuantityReverse += diff;
                        totalQuantityChange += diff;
                        item.setQuantityLeft(itemQuantityLeft);
                        item.setQuantityReverse(itemQuantityReverse);
                        rowListDataAll.set(i, item);
                        position = i;
                    } else {
                        DataHandler.getHugeLogcat(TAG, "high than or equal 0", "TQC=" + totalQuantityChange + ", QL=" + itemQuantityLeft + ", QR=" + itemQuantityReverse);
                        itemQuantityLeft += totalQuantityChange;
                        itemQuantityReverse -= totalQuantityChange;
                        item.setQuantityLeft(itemQuantityLeft);
                        item.setQuantityReverse(itemQuantityReverse);
                        rowListDataAll.set(i, item);
                        totalQuantityChange = 0;
                        break;
                    }
                }
            } else if (totalQuantityChange == 0) {
                list.smoothScrollToPosition(position);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        // Any part that could not be removed is dropped.
        if (totalQuantityChange < 0)
            totalQuantityChange = 0;
    }

    /**
     * For each raw item, the row with the same product id and a row number equal to its sortOrder
     * supplies counted, missing, codes, name and location, written onto the raw object. Items
     * without such a row or with a JSON error are left out.
     */
    private JSONArray prepareDataToSend() {
        JSONObject itemData;
        int position;
        JSONArray sendItems = new JSONArray();
        String productId;
        RowItems rowItem;
        for (int k = 0; k < jsonObjectList.size(); k++) {
            itemData = jsonObjectList.get(k);
            try {
                productId = itemData.getString("productId");
                position = itemData.getInt("sortOrder");
                for (int m = 0; m < rowListDataAll.size(); m++) {
                    rowItem = rowListDataAll.get(m);
                    if (rowItem.getProductId().equals(productId) && rowItem.getNo() == position) {
                        itemData.put("quantityLeft", rowItem.getQuantityLeft());
                        itemData.put("quantityReverse", rowItem.getQuantityReverse());
                        itemData.put("barcode", rowItem.getBarcode());
                        itemData.put("code", rowItem.getCode());
                        itemData.put("name", rowItem.getName());
                        itemData.put("location", rowItem.getLocation());

                        // In multiple-location mode the location list goes along, with
                        // per-location quantities when the advance module is on.
                        if (isAdvancedLocation) {
                            JSONArray locArray = new JSONArray();
                            JSONObject locObject;
                            for (RowItems.Location l : rowItem.getLocations()) {
                                locObject = new JSONObject();
                                locObject.put("location", l.getValue());
                                if (mUseModuleAdvance) {
                                    locObject.put("quantity", l.getQuantity());
                                }
                                locArray.put(locObject);
                            }
                            itemData.put("locations", locArray);
                        }
                        sendItems.put(itemData);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DataHandler.getHugeLogcat(TAG, "myArray = ", sendItems.toString());
        return sendItems;
    }

    /**
     * True only when every row's counted amount equals its ordered amount exactly; an empty list
     * counts as complete, and any error counts as incomplete.
     */
    private boolean isDocumentComplete() {
        DataHandler.getHugeLogcat(TAG, "" + jsonObjectList.size());
        for (int k = 0; k < rowListDataAll.size(); k++) {
            RowItems rowItem;
            try {
                rowItem = rowListDataAll.get(k);
                DataHandler.getHugeLogcat(TAG, rowItem.getQuantity() + " / "
                        + rowItem.getQuantityLeft());
                if (!(rowItem.getQuantity() == rowItem.getQuantityLeft())) {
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
     * Saves the current counts without sending the document, taking the same values as the send as
     * a string array. On OK it finishes the screen; other results keep it open.
     */
    private class RememberDocumentState extends AsyncTask<String, Void, JSONObject> {

        private Context context;

        private RememberDocumentState(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * @param strings [source, token, warehouseId, documentId, type, recipientId, notes, items, userNotes]
         * @return server response
         */
        @Override
        protected JSONObject doInBackground(String... strings) {
            String url = strings[0] + DataHandler.getSaveDocumentState();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            JSONObject jsonParams = new JSONObject();
            headers.put("Bearer", strings[1]);

            try {
                jsonParams.put("warehouseId", strings[2]);
                jsonParams.put("documentId", docID);
                jsonParams.put("type", strings[4]);
                jsonParams.put("recipientId", strings[5]);
                jsonParams.put("notes", strings[6]);
                jsonParams.put("userNotes", strings[8]);

                JSONArray sendItemsDoc = new JSONArray(strings[7]);

                jsonParams.put("items", sendItemsDoc);
            } catch (Exception e) {
                e.printStackTrace();
            }

            params.put("params", jsonParams.toString());

            HttpHandler httpHandler = new HttpHandler(context, url, headers, params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressBar.setVisibility(View.GONE);
            // finishPressed is cleared first and set again only on success, so after a failed save
            // onStop still saves.
            finishPressed = false;
            try {
                if (result != null) {
                    JSONArray data = result.getJSONArray("data");
                    JSONObject jsonObject = data.getJSONObject(0);
                    String res = jsonObject.getString("result");
                    String msg = jsonObject.getString("message");
                    if (res.equals("OK")) {
                        DataHandler.getHugeLogcat(TAG, "json object", result.toString());
                        Toast.makeText(context, getString(R.string.document_saved), Toast.LENGTH_SHORT).show();
                        finishPressed = true;
                        DocList.refreshView = true;
                        DocItems.this.finish();
                    } else {
                        AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                        alertBuilder.setCancelable(false);
                        alertBuilder.setMessage(msg);
                        alertBuilder.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_send_error)));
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
                    // A null response only shows the not-sent toast.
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

    @Override
    public void onBackPressed() {
        // Back first collapses expanded notes. Otherwise finishPressed is set before any dialog so
        // an onStop meanwhile does not save; with changes the user picks discard, stay or save.
        if (expandedNotes) {
            showNotes(false);
        } else {
            finishPressed = true;
            if (numChanges > 0) {
                AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
                alertBuilder.setMessage(getString(R.string.finish_anyway));
                alertBuilder.setCustomTitle(handler.setDialogTitle(context, getString(R.string.document_not_send)));
                alertBuilder.setCancelable(false);
                alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.reject_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DocList.refreshView = true;
                        // Discard: one ping is sent and the screen finishes without saving.
                        pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                            @Override
                            public void result(JSONObject jsonObject) {

                            }
                        });
                        DocItems.this.finish();
                    }
                });
                alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.stay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Stay: onStop handling returns to normal.
                        finishPressed = false;
                    }
                });
                alertBuilder.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.save_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save: RememberDocumentState finishes the screen when the server accepts
                        // the state.
                        JSONArray myArray = prepareDataToSend();
                        new RememberDocumentState(context).execute(source, Kolektor.getInstance().getSession(), chosenStockId, docID, docType, recID, notes, myArray.toString(), documentUserNotes.getText().toString());
                        dialog.dismiss();

                    }
                });
                alertParams = alertBuilder.getWindow().getAttributes();
                alertParams.gravity = Gravity.BOTTOM;
                alertBuilder.show();
            } else {
                // No changes: one ping is sent and the screen finishes.
                DocList.refreshView = true;
                pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                    @Override
                    public void result(JSONObject jsonObject) {

                    }
                });
                this.finish();
            }
        }
    }

    @Override
    protected void onStop() {
        // Nothing happens while the camera scanner has the screen. Otherwise pinging stops; if the
        // user did not choose to leave, changes are saved in the background, which finishes on
        // success, and with no changes one ping is sent and the screen finishes, so going to the
        // background ends it.
        if (!cameraRunning) {
            pingManager.stopTimer();
            if (!finishPressed) {
                if (numChanges > 0) {
                    JSONArray myArray = prepareDataToSend();
                    new RememberDocumentState(context).execute(source, Kolektor.getInstance().getSession(), chosenStockId, docID, docType, recID, notes, myArray.toString(), documentUserNotes.getText().toString());
                } else {
                    pingManager.runSingleRequest(new String[]{source, Kolektor.getInstance().getSession(), docID}, new PingManager.OnPingSend() {
                        @Override
                        public void result(JSONObject jsonObject) {

                        }
                    });
                    DocList.refreshView = true;
                    finish();
                }
            }
        }
        super.onStop();
    }
}
