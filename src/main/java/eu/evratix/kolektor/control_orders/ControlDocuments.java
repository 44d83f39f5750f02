/*
 * Shows the control documents of one warehouse, fetched from a server, and opens the chosen
 * document, or a merged group of documents, in ControlItems. The date-range spinner, the refresh
 * button, the Enter key and session recovery all call getDocuments, which builds a positional
 * parameter list for the background JSONParse task. The task's result flows through
 * displayDocument into process, which rebuilds rowListData and its merging flags, then through
 * makeArraySorted and finally filter or a fresh adapter. rowListData, mFilter, the two date
 * strings and the preference keys "data_range_doc", "stock_position", "sort_docs" and
 * "display_customer" are shared by these steps. A 401 response starts a SessionHandler with this
 * activity as its callback, and a successful login refetches the list.
 */
package eu.evratix.kolektor.control_orders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.ControlDocumentSelectPopup;
import eu.evratix.kolektor.tools.dialog.LoginDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlDocuments extends AppCompatActivity implements HttpHandler.onConnCallback, SessionHandler.AsyncResult {
    /**
     * Log tag passed to every DataHandler.getHugeLogcat call in this class.
     */
    private static final String TAG = "ControlDocuments";

    /**
     * Its items are CustomSpinner entries built from dataFilterKeyValuePair, and the tag "999"
     * selects a custom date range.
     */
    private Spinner dataRangeDoc;
    /**
     * dateFrom and dateTo receive zero-padded year-month-day text from CalendarDatePicker;
     * inputFilter is the search field, hidden by setting its height to 0 rather than by changing
     * its visibility.
     */
    private EditText dateFrom, dateTo, inputFilter;
    private ListView docList;
    private LinearLayout calendarLayout;
    private ProgressBar progressBar;
    private ImageButton showInput, refreshButton, sortDocuments;

    /**
     * The filter field's own LayoutParams object, so changing its height and assigning it back is
     * enough to expand or collapse the field.
     */
    private LinearLayout.LayoutParams inputParams;

    /**
     * True only while the "999" custom range is selected; onResume uses it to restore the calendar
     * row.
     */
    private boolean isCalendarShown;
    private boolean requestNeeded = false;
    /**
     * Tracks whether the filter field is expanded, so that showInput acts as a toggle and
     * filterRunnable can update it.
     */
    private boolean isFilterShown = false;

    private DataHandler dataHandler;

    private SharedPreferences preferences;

    /**
     * The rows currently shown. Each fetch replaces the array, sorting works on it in place, and
     * click positions index straight into it.
     */
    private RowDocuments[] rowListData;
    /**
     * Static so that code outside this instance can ask for a refetch; onResume checks it and then
     * clears it.
     */
    public static boolean refreshView = false;
    /**
     * Maps spinner tags to their labels and comes from the intent extra "typeDocListValue".
     */
    private HashMap<String, String> dataFilterKeyValuePair;

    /**
     * Last filter text applied; displayDocument reapplies it after every fetch, so a refresh keeps
     * the current filter.
     */
    private String mFilter = "";

    private AdapterDocuments adapter;

    /**
     * Checked before every request; when offline, getDocuments clears the list instead.
     */
    private ConnectionDetector cd;
    /**
     * Sent to the server as warehouseId and forwarded to ControlItems.
     */
    private String chosenStockId;
    /**
     * Base URL prefix: JSONParse appends the control-order path to it, and the login dialog and
     * SessionHandler receive it as well.
     */
    private String source;
    /**
     * Forwarded to ControlItems and reused to open a new session after a 401 response.
     */
    private String login, password;

    /* Sort types
    * 0 - default
    * 1 - document
    * 2 - customer
    * 3 - date
    * 4 - completion
    * */
    private Handler freeHandler, filterHandler;
    /**
     * freeRunnable applies the filter locally 1.5 s after the last keystroke; filterRunnable runs
     * 10 s after the last keystroke and collapses the field if it is empty.
     */
    private Runnable freeRunnable, filterRunnable;

    private Context context;
    private AlertDialog alertDialog;
    private WindowManager.LayoutParams alertParams;

    /**
     * Index of the last tapped row, read later by the resume dialog's buttons, which are built
     * once in onCreate.
     */
    private int itemPosition = 0;

    private Toolbar toolbar;

    private ControlDocumentSelectPopup selectPopup;
    private String[] users;

    boolean firstRunActivity = true;

    /**
     * Text copies of the two date fields, sent as dateFrom and dateTo only when the range tag is
     * "999".
     */
    private String getDateFrom = "";
    private String getDateTo = "";
    /**
     * Built once in onCreate; a new dialog is created from it each time a row with saved == 1 is
     * tapped.
     */
    private AlertDialog.Builder builder;
    /**
     * When the advance module is on and this type's getDir() is 1, every document opened from here
     * gets the "advance" extra.
     */
    private ReleaseModel.DocumentType docType;
    private LoginDialog loginDialog;

    /**
     * Reads the extras, binds the views and wires every listener. The first fetch is not made here
     * directly: fillSpinners sets the spinner adapter and selection, and the spinner's selection
     * callback then calls getDocuments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_orders);
        firstRunActivity = true;
        context = this;

        Bundle extras = getIntent().getExtras();
        // Without extras, dataFilterKeyValuePair stays null, so fillSpinners adds no spinner items
        // and no selection triggers a fetch.
        if (extras != null) {
            chosenStockId = extras.getString("choosedStockId");
            DataHandler.getHugeLogcat(TAG, "id: ", "" + chosenStockId);
            //noinspection unchecked
            dataFilterKeyValuePair = (HashMap<String, String>) extras.getSerializable("typeDocListValue");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
            // Read with the untyped get and cast, so a missing extra leaves docType null, which
            // every "advance" check tolerates.
            docType = (ReleaseModel.DocumentType) extras.get("docType");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        dataHandler = new DataHandler();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        refreshButton = (ImageButton) toolbar.findViewById(R.id.refresh_button);
        sortDocuments = (ImageButton) toolbar.findViewById(R.id.sort_documents);
        calendarLayout = (LinearLayout) findViewById(R.id.calendar_layout);
        dataRangeDoc = (Spinner) findViewById(R.id.dataRangeDocuments);
        docList = (ListView) findViewById(R.id.documentsListView);
        dateFrom = (EditText) findViewById(R.id.date_from);
        dateTo = (EditText) findViewById(R.id.date_to);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        inputFilter = (EditText) findViewById(R.id.input_filter);
        showInput = (ImageButton) findViewById(R.id.show_input);

        registerForContextMenu(sortDocuments);

        inputParams = (LinearLayout.LayoutParams) inputFilter.getLayoutParams();
        // List divider height comes from the "divider_value" preference and defaults to 0.
        docList.setDividerHeight(preferences.getInt("divider_value", 0));

        // Final because the two date-field click listeners capture it; one picker instance serves
        // both fields.
        final CalendarDatePicker datePicker = new CalendarDatePicker(this);
        cd = new ConnectionDetector(getApplicationContext());

        freeHandler = new Handler();
        filterHandler = new Handler();

        freeRunnable = new Runnable() {
            @Override
            public void run() {
                setFilter(inputFilter.getText().toString(), false);
                DataHandler.getHugeLogcat(TAG, "afterTextChanged " + inputFilter.getText().toString());
            }
        };

        // If the field still has text it stays open, otherwise it collapses, so an empty search
        // box disappears on its own.
        filterRunnable = new Runnable() {
            @Override
            public void run() {
                if (inputFilter.getText().toString().length() > 0) {
                    isFilterShown = true;
                    inputParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    inputFilter.setLayoutParams(inputParams);
                } else {
                    inputParams.height = 0;
                    inputFilter.setLayoutParams(inputParams);
                    isFilterShown = false;
                }
            }
        };

        setSupportActionBar(toolbar);
        // Cancels the pending debounced local filter, then fetches from the server with the
        // current text as the filter; setFilter also stores the text in mFilter.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                freeHandler.removeCallbacks(freeRunnable);
                setFilter(inputFilter.getText().toString(), true);
            }
        });

        sortDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(sortDocuments);
            }
        });

        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke restarts both timers. For example, typing "a" and then "b" runs
                // the local filter once, 1.5 s after "b", and the collapse check 10 s after "b".
                filterHandler.removeCallbacks(filterRunnable);
                filterHandler.postDelayed(filterRunnable, 10000);
                freeHandler.removeCallbacks(freeRunnable);
                freeHandler.postDelayed(freeRunnable, 1500);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                docList.setFocusable(true);
            }
        });

        inputFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search action applies the filter locally at once and cancels the
                // debounced run, so the filter is not applied twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    freeHandler.removeCallbacks(freeRunnable);
                    setFilter(inputFilter.getText().toString(), false);
                    return true;
                }
                return false;
            }
        });

        showInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing cancels the pending collapse check and drops focus. Expanding
                // schedules the check, so an expanded field left empty closes after 10 s.
                if (isFilterShown) {
                    filterHandler.removeCallbacks(filterRunnable);
                    inputFilter.clearFocus();
                    inputParams.height = 0;
                    inputFilter.setLayoutParams(inputParams);
                    isFilterShown = false;
                } else {
                    inputParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    inputFilter.setLayoutParams(inputParams);
                    filterHandler.postDelayed(filterRunnable, 10000);
                    inputFilter.requestFocus();
                    isFilterShown = true;
                }
            }
        });

        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.saved_state_found_message);
        builder.setCancelable(false);
        // "No" opens the document with saved = 0 instead of the row's stored value. The row is
        // taken from itemPosition, which was set by the tap that opened the dialog.
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String docId = rowListData[itemPosition].getDocumentId();
                String type = rowListData[itemPosition].getType();
                String recipientID = rowListData[itemPosition].getRecipientId();
                String notes = rowListData[itemPosition].getNotes();
                String number = rowListData[itemPosition].getNumber();
                Intent intent = new Intent(ControlDocuments.this, ControlItems.class);
                intent.putExtra("docID", docId);
                intent.putExtra("documentType", type);
                intent.putExtra("recipientID", recipientID);
                intent.putExtra("number", number);
                intent.putExtra("choosedStockId", chosenStockId);
                intent.putExtra("source", source);
                intent.putExtra("login", login);
                intent.putExtra("password", password);
                intent.putExtra("saved", 0);
                // kind 1 marks a single document; the merged-selection path sends kind 2 with a
                // comma-joined id list.
                intent.putExtra("kind", 1);
                if (Kolektor.getInstance().sModuleAdvance && docType != null && docType.getDir() == 1) {
                    intent.putExtra("advance", true);
                }
                startActivity(intent);
            }
        });
        // "Yes" forwards the row's own saved value, which is 1 on this path because only such rows
        // open the dialog.
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String docId = rowListData[itemPosition].getDocumentId();
                String type = rowListData[itemPosition].getType();
                String recipientID = rowListData[itemPosition].getRecipientId();
                String number = rowListData[itemPosition].getNumber();
                int saved = rowListData[itemPosition].getSaved();
                Intent intent = new Intent(ControlDocuments.this, ControlItems.class);
                intent.putExtra("docID", docId);
                intent.putExtra("documentType", type);
                intent.putExtra("recipientID", recipientID);
                intent.putExtra("number", number);
                intent.putExtra("choosedStockId", chosenStockId);
                intent.putExtra("source", source);
                intent.putExtra("login", login);
                intent.putExtra("password", password);
                intent.putExtra("saved", saved);
                intent.putExtra("kind", 1);
                if (Kolektor.getInstance().sModuleAdvance && docType != null && docType.getDir() == 1) {
                    intent.putExtra("advance", true);
                }
                startActivity(intent);
            }
        });

        // Saves the tag under "data_range_doc", which getDocuments reads, and the index under
        // "stock_position", which fillSpinners restores on the next launch.
        dataRangeDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                CustomSpinner tag = (CustomSpinner) adapterView.getItemAtPosition(i);
                String tagValue = (String) tag.tag;

                DataHandler.getHugeLogcat(TAG, "" + tagValue);
                preferences.edit().putString("data_range_doc", tagValue).apply();
                preferences.edit().putInt("stock_position", i).apply();

                // For the custom range, no fetch is made until both dates are set. Each field's
                // watcher fetches only if the other field already has text, so picking "from"
                // first just stores it, and picking "to" then triggers the request.
                if (tagValue.equals("999")) {
                    isCalendarShown = true;
                    calendarLayout.setVisibility(View.VISIBLE);
                    dateFrom.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            getDateFrom = editable.toString();
                            DataHandler.getHugeLogcat(TAG, "");
                            if (dateTo.getText().length() > 0) {
                                DataHandler.getHugeLogcat(TAG, getDateFrom);
                                getDocuments(mFilter);
                            }
                        }
                    });
                    dateTo.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            getDateTo = editable.toString();
                            DataHandler.getHugeLogcat(TAG, "");
                            if (dateFrom.getText().length() > 0) {
                                DataHandler.getHugeLogcat(TAG, getDateTo);
                                getDocuments(mFilter);
                            }
                        }
                    });
                } else {
                    // A fixed range hides the calendar row and fetches immediately with the stored
                    // filter.
                    isCalendarShown = false;
                    calendarLayout.setVisibility(View.GONE);
                    getDocuments(mFilter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // isCalendarShown is still false when onCreate reaches this point, so the calendar row
        // starts hidden; the spinner callback shows it later if needed.
        if (isCalendarShown) {
            calendarLayout.setVisibility(View.VISIBLE);
        } else {
            calendarLayout.setVisibility(View.GONE);
        }

        fillSpinners();

        dateFrom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before the picker dialog opens.
                hideKeyboard();
                datePicker.showDialog(dateFrom);
            }
        });

        dateTo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
                datePicker.showDialog(dateTo);
            }
        });
        docList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Cancels a pending debounced filter so that the list is not re-filtered after the
                // tap.
                freeHandler.removeCallbacks(freeRunnable);
                itemPosition = i;
                int saved = rowListData[i].getSaved();
                // Only saved == 1 asks whether to resume; it stores the position in itemPosition
                // for the dialog buttons. Any other value opens the document directly.
                if (saved == 1) {
                    alertDialog = builder.create();
                    alertDialog.setCustomTitle(dataHandler.setDialogTitle(context, getString(R.string.saved_state_found)));
                    // The dialog's window attributes are changed to bottom gravity before show().
                    alertParams = alertDialog.getWindow().getAttributes();
                    alertParams.gravity = Gravity.BOTTOM;
                    alertDialog.show();
                } else {
                    String docId = rowListData[i].getDocumentId();
                    String type = rowListData[i].getType();
                    String recipientID = rowListData[i].getRecipientId();
                    String notes = rowListData[i].getNotes();
                    String number = rowListData[i].getNumber();
                    DataHandler.getHugeLogcat(TAG, docId);
                    Intent intentOrderID = new Intent(ControlDocuments.this, ControlItems.class);
                    intentOrderID.putExtra("docID", docId);
                    intentOrderID.putExtra("documentType", type);
                    intentOrderID.putExtra("recipientID", recipientID);
                    intentOrderID.putExtra("number", number);
                    intentOrderID.putExtra("choosedStockId", chosenStockId);
                    intentOrderID.putExtra("source", source);
                    intentOrderID.putExtra("login", login);
                    intentOrderID.putExtra("password", password);
                    intentOrderID.putExtra("saved", saved);
                    intentOrderID.putExtra("kind", 1);
                    if (Kolektor.getInstance().sModuleAdvance && docType != null && docType.getDir() == 1) {
                        intentOrderID.putExtra("advance", true);
                    }
                    ControlDocuments.this.startActivity(intentOrderID);
                }
            }
        });

        docList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Merging needs the global mode to be 1 or 2 and the row to have at least one
                // partner. Mode 1 groups by recipient id plus location id, mode 2 by recipient id
                // alone; searchDocByRecipient builds its key by the same rule, so the popup lists
                // exactly that group.
                final RowDocuments row = rowListData[i];
                String mDocumentId;
                final String recipientID;
                if ((Kolektor.sAllowMerging == 1 || Kolektor.sAllowMerging == 2) && row.isMerging()) {
                    String customerType;
                    // The popup title shows either the recipient code or the recipient name,
                    // depending on the same "display_customer" preference that sortByCustomer
                    // uses.
                    if (preferences.getInt("display_customer", 0) == 0) {
                        customerType = row.getRecipient();
                    } else {
                        customerType = row.getRecipientName();
                    }
                    if (Kolektor.sAllowMerging == 1) {
                        mDocumentId = rowListData[i].getRecipientId() + "," + rowListData[i].getLocationID();
                        recipientID = rowListData[i].getRecipientId();
                        selectPopup = new ControlDocumentSelectPopup(context, searchDocByRecipient(mDocumentId), customerType);
                    } else {
                        mDocumentId = rowListData[i].getRecipientId();
                        recipientID = mDocumentId;
                        selectPopup = new ControlDocumentSelectPopup(context, searchDocByRecipient(mDocumentId), customerType);
                    }

                    selectPopup.setOnDialogDismissListener(new ControlDocumentSelectPopup.OnDialogDismissListener() {
                        @Override
                        public void onDismiss(String ids) {
                            // The popup returns the chosen document ids as one string. An empty
                            // string means nothing was selected and only shows a toast; otherwise
                            // ControlItems opens with kind 2 and no type, number or saved extras.
                            if (ids.length() > 0) {
                                Intent intentOrderID = new Intent(ControlDocuments.this, ControlItems.class);
                                intentOrderID.putExtra("docID", ids);
                                intentOrderID.putExtra("recipientID", recipientID);
                                intentOrderID.putExtra("choosedStockId", chosenStockId);
                                intentOrderID.putExtra("source", source);
                                intentOrderID.putExtra("login", login);
                                intentOrderID.putExtra("password", password);
                                intentOrderID.putExtra("kind", 2);
                                if (Kolektor.getInstance().sModuleAdvance && docType != null && docType.getDir() == 1) {
                                    intentOrderID.putExtra("advance", true);
                                }
                                ControlDocuments.this.startActivity(intentOrderID);
                            } else {
                                Toast.makeText(context, getString(R.string.no_documents_selected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    selectPopup.show();
                } else {
                    // Mode 0 reports missing permission; any other value means merging is allowed
                    // but this row has no partner.
                    if (Kolektor.sAllowMerging == 0) {
                        Toast.makeText(context, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.merging_impossible), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        loginDialog = new LoginDialog(context);
        // On success it records the login globally, dismisses the dialog and clicks refresh, so
        // the list is refetched with the current filter text. On failure it shows the message in a
        // bottom-aligned alert.
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean isLogged, String title, String message) {
                Kolektor.sIsLogged = isLogged;
                if (isLogged) {
                    Toast.makeText(context, title, Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    refreshButton.performClick();
                } else {
                    android.support.v7.app.AlertDialog mAlertDialog = new android.support.v7.app.AlertDialog.Builder(context).create();
                    mAlertDialog.setCancelable(true);
                    mAlertDialog.setMessage(message);
                    mAlertDialog.setCustomTitle(dataHandler.setDialogTitle(context, getString(R.string.document_send_error)));
                    mAlertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    mAlertDialog.show();
                }
            }
        });
    }

    /**
     * Builds the sort menu with a custom inflated header and the items from context_doc_sort; it
     * is opened by the sort button through openContextMenu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup customHeader = (ViewGroup) inflater.inflate(R.layout.contxtual_header, null);
        TextView tvHeader = (TextView) customHeader.findViewById(R.id.context_menu_title);
        tvHeader.setText(R.string.sort_options);
        menu.setHeaderView(customHeader);
        getMenuInflater().inflate(R.menu.context_doc_sort, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both items sort by the column stored in "sort_docs"; the last argument is 0 for
        // ascending and 1 for descending. The guard skips sorting while there are no rows.
        switch (item.getItemId()) {
            case R.id.sort_ascending:
                if (rowListData != null && rowListData.length > 0) {
                    sortDocuments.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_a_z));
                    sortItems(rowListData, preferences.getInt("sort_docs", 0), 0);
                    adapter.notifyDataSetChanged();
                }
                return true;
            case R.id.sort_descending:
                if (rowListData != null && rowListData.length > 0) {
                    sortDocuments.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_z_a));
                    sortItems(rowListData, preferences.getInt("sort_docs", 0), 1);
                    adapter.notifyDataSetChanged();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Restores the calendar row's visibility and refetches once if refreshView was set while the
     * activity was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isCalendarShown) {
            calendarLayout.setVisibility(View.VISIBLE);
        } else {
            calendarLayout.setVisibility(View.GONE);
        }
        if (refreshView) {
            getDocuments(mFilter);
        }
        refreshView = false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter pressed anywhere triggers a server fetch with the filter text and selects all of
        // that text, so the next input replaces it. The collapse check is shortened to 1 s, and
        // the event is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                docList.setFocusable(false);
                freeHandler.removeCallbacks(freeRunnable);
                filterHandler.removeCallbacks(filterRunnable);
                filterHandler.postDelayed(filterRunnable, 1000);
                setFilter(inputFilter.getText().toString(), true);
                inputFilter.selectAll();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs the list request off the main thread. Its single list argument is positional: 0 is the
     * base URL, 1 the session, 2 the range tag, 3 the warehouse id and 4 the filter, with 5 and 6
     * holding the dates only when the tag is "999".
     */
    private class JSONParse extends AsyncTask<List<String>, String, JSONObject> {
        private Context context;

        public JSONParse(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(List<String>... strings) {
            String url = strings[0].get(0)+ DataHandler.getControlOrderList();
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            // The session token goes in a header whose name is "Bearer".
            headers.put("Bearer", strings[0].get(1));
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("warehouseId", strings[0].get(3));
                jsonParams.put("filter", strings[0].get(4));
                // dateRange is always sent; the explicit dates are added only for the custom
                // range, matching the extra list entries that getDocuments adds for it.
                if (strings[0].get(2).equals("999")) {
                    jsonParams.put("dateRange", strings[0].get(2));
                    jsonParams.put("dateFrom", strings[0].get(5));
                    jsonParams.put("dateTo", strings[0].get(6));
                } else {
                    jsonParams.put("dateRange", strings[0].get(2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The whole JSON body travels as one string under the key "params".
            params.put("params", jsonParams.toString());
            DataHandler.getHugeLogcat(TAG, jsonParams.toString());
            return new HttpHandler(context, url, headers, params).getJSONFromUrl();

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            progressBar.setVisibility(View.GONE);
            try {
                DataHandler.getHugeLogcat(TAG, "json object", jsonObject.toString());
                displayDocument(jsonObject);
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * Builds a fresh dialog on each showDialog call and writes the picked date into whichever
     * EditText was passed in last.
     */
    private class CalendarDatePicker {
        private EditText dateToSet;

        private Dialog dialog;

        private Context context;

        private SimpleDateFormat simpleDateFormat;

        public CalendarDatePicker(Context context) {
            this.context = context;
        }

        public void showDialog(EditText editText) {
            this.dateToSet = editText;
            createDialog();
        }

        private void createDialog() {
            dialog = new Dialog(context);
            dialog.setContentView(R.layout.date_picker);
            dialog.setCancelable(true);

            TextView setDateView = (TextView) dialog.findViewById(R.id.set_date);
            Button doneBtn = (Button) dialog.findViewById(R.id.button_done);
            final DatePicker dp = (DatePicker) dialog.findViewById(R.id.date_pickerr);

            // Fixed format and locale keep the digits and zero padding stable, so the strings sort
            // in date order and are sent in one format.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);

            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendar = Calendar.getInstance();
                    // DatePicker.getMonth and Calendar both count months from 0, so the value is
                    // passed through without adjustment.
                    calendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                    // Setting the text fires the date field's watcher, which may start a fetch.
                    dateToSet.setText(simpleDateFormat.format(calendar.getTime()));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    private void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * After a successful session renewal it refetches, using the filter field's current text
     * rather than mFilter; a failure shows the server message in a bottom-aligned alert.
     */
    @Override
    public void serverResponse(boolean success, String statusCode, String serverMessage, int apiVersion) {
        if (success) {
            getDocuments(inputFilter.getText().toString());
        } else {
            android.support.v7.app.AlertDialog alertBuilder = new android.support.v7.app.AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(serverMessage);
            alertBuilder.setCustomTitle(dataHandler.setDialogTitle(context, getString(R.string.document_send_error)));
            alertBuilder.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            WindowManager.LayoutParams lp  = alertBuilder.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            alertBuilder.show();
        }
    }

    /**
     * Collects the merge partners of a long-pressed row by the same key rule as the long-click
     * handler, including that row itself. It returns new RowDocuments objects built from the
     * originals rather than the list's own rows.
     */
    private List<RowDocuments> searchDocByRecipient (String s) {
        List<RowDocuments> search = new ArrayList<>();
        for (int i = 0; i < rowListData.length; i++) {
            RowDocuments row = rowListData[i];
            String id;
            if (Kolektor.sAllowMerging == 1) {
                id = row.getRecipientId() + "," + row.getLocationID();
            } else {
                id = row.getRecipientId();
            }
            if (id.equals(s) && row.isMerging()) {
                search.add(new RowDocuments(row.getNo(), row.getDocumentId(), row.getBarcode(), row.getDate(), row.getNumber(), row.getType(),
                        row.getRecipient(), row.getRecipientId(), row.getStatus(), row.getStatusId(), row.getNotes(), row.getSaved(),
                        row.getNumberInt(), row.getDateDue(), row.getRecipientName(), row.getForeignNumber(), row.isMerging(),
                        false, row.getLocationID(), row.getLocation()));
            }
        }
        return search;
    }

    /**
     * Parses the "data" array into a new rowListData and sets the global merging mode from
     * params[0].allowMerging. A null input, an empty array or a JSON error all end with an empty
     * array; only null and JSON errors show a toast, and an empty array leaves the merging mode
     * unchanged.
     */
    private RowDocuments[] process(JSONObject jsonObj) {
        if (jsonObj != null) {
            try {
                JSONArray operacja = jsonObj.getJSONArray("data");
                DataHandler.getHugeLogcat(TAG, jsonObj.toString());
                if (operacja.length() > 0) {
                    // Maps each merge key to the index of the first row that had it.
                    Map<String, Integer> merging = new HashMap<>();
                    rowListData = new RowDocuments[operacja.length()];
                    JSONArray params = jsonObj.getJSONArray("params");
                    JSONObject paramsObj = params.getJSONObject(0);
                    Kolektor.sAllowMerging = paramsObj.getInt("allowMerging");
                    DataHandler.getHugeLogcat(TAG, paramsObj.toString());
                    DataHandler.getHugeLogcat(TAG, "merging = " + Kolektor.sAllowMerging);

                    for (int i = 0; i < operacja.length(); i++) {
                        JSONObject c = operacja.getJSONObject(i);
                        String documentId = c.getString("documentId");
                        String barcode = c.getString("barcode");
                        String date = c.getString("date");
                        String number = c.getString("number");
                        String type = c.getString("type");
                        String recipient = c.getString("recipient");
                        String recipientId = c.getString("recipientId");
                        String status = c.getString("status");
                        String statusId = c.getString("statusId");
                        String notes = c.getString("notes");
                        int numberInt = c.getInt("numberInt");
                        String dateDue = c.getString("dateDue");
                        String recipientName = c.getString("recipientName");
                        String foreignNumber = c.getString("foreignNumber");
                        // These three fields may be missing: savedScan defaults to 0,
                        // deliveryAddressId to -1 and deliveryAddress to an empty string.
                        int saved = c.optInt("savedScan", 0);
                        int deliveryAddressId = c.optInt("deliveryAddressId", -1);
                        String deliveryAddress = c.optString("deliveryAddress", "");
                        boolean mergingObj = false;
                        String mergingId = recipientId + "," + deliveryAddressId;
                        DataHandler.getHugeLogcat(TAG, number + ", saved = " + saved);
                        DataHandler.getHugeLogcat(TAG, number + ", notes = " + notes);


                        // Mode 2 pairs rows by recipient. With recipients A, B, A in rows 0 to 2,
                        // row 0 is recorded, and row 2 finds A, so row 2 is created flagged and
                        // row 0 is flagged through setMerging; row 1 stays unflagged. The stored
                        // index always points to an earlier row, so that row already exists.
                        if (Kolektor.sAllowMerging == 2) {
                            if (merging.containsKey(recipientId)) {
                                mergingObj = true;
                                rowListData[merging.get(recipientId)].setMerging(true);
                            } else {
                                merging.put(recipientId, i);
                            }
                        } else if (Kolektor.sAllowMerging == 1) {
                            // Mode 1 pairs rows only when both the recipient id and the delivery
                            // address id match.
                            if (merging.containsKey(mergingId)) {
                                if (rowListData[merging.get(mergingId)].getLocationID() == deliveryAddressId) {
                                    mergingObj = true;
                                    rowListData[merging.get(mergingId)].setMerging(true);
                                    DataHandler.getHugeLogcat(TAG, "(2)rowListData[" + String.valueOf(merging.get(mergingId)) + "] = " + rowListData[merging.get(mergingId)].toString());
                                }
                            } else {
                                merging.put(mergingId, i);
                            }
                        } else {
                            mergingObj = false;
                        }

                        // The loop index is stored as the row number, so sortByDefault on it
                        // restores the server's order.
                        rowListData[i] = new RowDocuments(i, documentId, barcode, date, number, type,
                                recipient, recipientId, status, statusId, saved,
                                notes, numberInt, dateDue, recipientName, foreignNumber,
                                mergingObj, deliveryAddressId, deliveryAddress);

                        DataHandler.getHugeLogcat(TAG, "rowListData[" + i + "] = " + rowListData[i].toString());
                    }
                    return rowListData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.data_error), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Kolektor.logError(ex);
                }
                Kolektor.logError(e);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_downloaded_data), Toast.LENGTH_LONG).show();
        }
        rowListData = new RowDocuments[0];
        return rowListData;
    }

    private void displayDocument(JSONObject jsonObject) {
        // Rows are sorted before filtering; when a filter is set, filter builds the adapter
        // itself.
        rowListData = makeArraySorted(process(jsonObject));
        if (mFilter.length() > 0) {
            filter(mFilter);
        } else {
            adapter = new AdapterDocuments(ControlDocuments.this, rowListData);
            docList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Always sorts ascending by the stored "sort_docs" column, in place, and returns the same
     * array.
     */
    private RowDocuments[] makeArraySorted(RowDocuments[] arrayToSort) {
        sortItems(arrayToSort, preferences.getInt("sort_docs", 0), 0);
        return arrayToSort;
    }

    /**
     * Case-insensitive substring match against number, foreign number, recipient and recipient
     * name. Matching rows get visibility 1 and others 0, but no row is removed. For example, the
     * filter "ab" matches the number "AB-12". An empty filter matches every row.
     */
    private void filter(String arg) {
        if (rowListData != null) {
            if (rowListData.length > 0) {
                String f = (arg.toLowerCase());
                DataHandler.getHugeLogcat(TAG, "f = " + f);
                for (int i = 0; i < rowListData.length; i++) {
                    RowDocuments rd = rowListData[i];
                    boolean add = false;
                    String f1 = rd.getNumber().toLowerCase(Locale.getDefault());
                    String f2 = rd.getForeignNumber().toLowerCase(Locale.getDefault());
                    String f3 = rd.getRecipient().toLowerCase(Locale.getDefault());
                    String f4 = rd.getRecipientName().toLowerCase(Locale.getDefault());
                    DataHandler.getHugeLogcat(TAG, "(f1) " + f1 + " (f2) " + f2 + " (f3) " + f3 + " (f4) " + f4);
                    if (f1.equals(f) || f1.contains(f)) {
                        add = true;
                        DataHandler.getHugeLogcat(TAG, rd.toString());
                    } else if (f2.equals(f) || f2.contains(f)) {
                        add = true;
                        DataHandler.getHugeLogcat(TAG, rd.toString());
                    } else if (f3.equals(f) || f3.contains(f)) {
                        add = true;
                        DataHandler.getHugeLogcat(TAG, rd.toString());
                    } else if (f4.equals(f) || f4.contains(f)) {
                        add = true;
                        DataHandler.getHugeLogcat(TAG, rd.toString());
                    }
                    if (add) {
                        rowListData[i].setVisibility(1);
                    } else {
                        rowListData[i].setVisibility(0);
                    }
                }
            }
        }
        // A new adapter is built even when rowListData is null or empty.
        adapter = new AdapterDocuments(context, rowListData);
        docList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Building the items from a TreeMap orders them by key string, so tags "1", "10", "2" and
     * "999" appear in that order.
     */
    public void fillSpinners() {
        if (dataFilterKeyValuePair != null) {
            List<CustomSpinner> dataFilter = new ArrayList<>();
            Map<String, String> sortedFilter = new TreeMap<>(dataFilterKeyValuePair);
            for (Map.Entry<String, String> entry : sortedFilter.entrySet()) {
                DataHandler.getHugeLogcat(TAG, entry.toString());
                String key = entry.getKey();
                String value = entry.getValue();
                CustomSpinner customSpinner = new CustomSpinner(key, value);
                dataFilter.add(customSpinner);
            }
            ArrayAdapter<CustomSpinner> dataAdapter = new ArrayAdapter<>(ControlDocuments.this,
                    android.R.layout.simple_spinner_item, dataFilter);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataRangeDoc.setAdapter(dataAdapter);

            try {
                int position = preferences.getInt("stock_position", 0);
                // Restores the saved index only if it fits the current list, so a saved 3 with
                // three items falls back to 0.
                if (position + 1 <= dataFilter.size()) {
                    dataRangeDoc.setSelection(position);
                } else {
                    dataRangeDoc.setSelection(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * Stores the text in mFilter in both cases, so the next fetch reapplies it. true refetches
     * from the server with it as the filter; false filters the current rows locally.
     */
    public void setFilter(String s, boolean isRefresh) {
        mFilter = s;
        if (isRefresh) {
            getDocuments(s);
        } else {
            filter(s);
        }
    }

    /**
     * Columns follow the sort-type list on the handler field: 0 default, 1 document, 2 customer, 3
     * date and 4 completion; any other column leaves the array unchanged. ascending == 0 sorts
     * ascending, any other value descending.
     */
    private void sortItems(RowDocuments[] items, int column, int ascending) {
        switch (column) {
            case 0:
                if (ascending == 0) {
                    sortByDefault(items, false);
                } else {
                    sortByDefault(items, true);
                }
                break;
            case 1:
                if (ascending == 0) {
                    sortByDocument(items, false);
                } else {
                    sortByDocument(items, true);
                }
                break;
            case 2:
                if (ascending == 0) {
                    sortByCustomer(items, false);
                } else {
                    sortByCustomer(items, true);
                }
                break;
            case 3:
                if (ascending == 0) {
                    sortByDate(items, false);
                } else {
                    sortByDate(items, true);
                }
                break;
            case 4:
                if (ascending == 0) {
                    sortByCompletion(items, false);
                } else {
                    sortByCompletion(items, true);
                }
                break;
            default:
                break;
        }
    }

    // Default sort
    private void sortByDefault(RowDocuments[] items, boolean descending) {
        // Orders rows by the server position stored in process.
        if (descending) {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments2.getNo() - rowDocuments.getNo();
                }
            });
        } else {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments.getNo() - rowDocuments2.getNo();
                }
            });
        }
    }

    // Sort by document
    private void sortByDocument(RowDocuments[] items, boolean descending) {
        // Uses the integer document number, so 9 comes before 10, unlike a string comparison.
        if (descending) {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments2.getNumberInt() - rowDocuments.getNumberInt();
                }
            });
        } else {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments.getNumberInt() - rowDocuments2.getNumberInt();
                }
            });
        }
    }

    // Sort by customer
    private void sortByCustomer(RowDocuments[] items, boolean descending) {
        // Sorts by recipient code or recipient name, depending on the "display_customer"
        // preference. String.compareTo is case-sensitive, so uppercase letters sort before
        // lowercase.
        if (preferences.getInt("display_customer", 0) == 0) {
            if (descending) {
                Arrays.sort(items, new Comparator<RowDocuments>() {
                    @Override
                    public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                        return rowDocuments2.getRecipient().compareTo(rowDocuments.getRecipient());
                    }
                });
            } else {
                Arrays.sort(items, new Comparator<RowDocuments>() {
                    @Override
                    public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                        return rowDocuments.getRecipient().compareTo(rowDocuments2.getRecipient());
                    }
                });
            }
        } else {
            if (descending) {
                Arrays.sort(items, new Comparator<RowDocuments>() {
                    @Override
                    public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                        return rowDocuments2.getRecipientName().compareTo(rowDocuments.getRecipientName());
                    }
                });
            } else {
                Arrays.sort(items, new Comparator<RowDocuments>() {
                    @Override
                    public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                        return rowDocuments.getRecipientName().compareTo(rowDocuments2.getRecipientName());
                    }
                });
            }
        }
    }

    // Sort by date
    private void sortByDate(RowDocuments[] items, boolean descending) {
        // Compares the date strings character by character, so the order is chronological only if
        // the server's format puts the year first with fixed widths.
        if (descending) {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments2.getDate().compareTo(rowDocuments.getDate());
                }
            });
        } else {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments.getDate().compareTo(rowDocuments2.getDate());
                }
            });
        }
    }

    // Sort by due date
    private void sortByCompletion(RowDocuments[] items, boolean descending) {
        // The same string comparison, applied to the due date.
        if (descending) {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments2.getDateDue().compareTo(rowDocuments.getDateDue());
                }
            });
        } else {
            Arrays.sort(items, new Comparator<RowDocuments>() {
                @Override
                public int compare(RowDocuments rowDocuments, RowDocuments rowDocuments2) {
                    return rowDocuments.getDateDue().compareTo(rowDocuments2.getDateDue());
                }
            });
        }
    }

    @Override
    public void needUserCredentials(DataHandler.CustomSpinner[] usersList, int i) {
        // Shows the login dialog against the current base URL with the list of users to choose
        // from.
        loginDialog.setUrl(source);
        loginDialog.setUsers(usersList);
        loginDialog.show();
    }

    @Override
    public void responseCode(int i, String s) {
        // Only 401 is handled: it opens a new session from a positional list of base URL, device
        // id, login, password and app version; other codes are ignored.
        if (i == 401) {
            List<String> params = new ArrayList<>();
            DataHandler dataHandler = new DataHandler();
            params.add(source);
            params.add(dataHandler.getDeviceID(this));
            params.add(login);
            params.add(password);
            params.add(Kolektor.getAppVersion());
            SessionHandler sessionHandler = new SessionHandler(this);
            sessionHandler.execute(params);
        }
    }

    /**
     * ArrayAdapter shows toString, so the label appears in the spinner, while tag keeps the map
     * key that the selection listener casts back to String.
     */
    private static class CustomSpinner {
        private Object tag;
        private String name;

        public CustomSpinner(Object tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Builds the positional list that JSONParse reads. The range tag defaults to "1" if none has
     * been stored. When offline it only clears the list adapter and leaves rowListData unchanged.
     */
    private void getDocuments(String search) {
        if (cd.isConnectingToInternet()) {
            List<String> params = new ArrayList<>();
            String session = Kolektor.getInstance().getSession();
            String dataRange = preferences.getString("data_range_doc", "1");
            params.add(source);
            params.add(session);
            params.add(dataRange);
            params.add(chosenStockId);
            params.add(search);
            // The two date entries are added only for the custom range, so indexes 5 and 6 exist
            // exactly when JSONParse reads them.
            if (dataRange.equals("999")) {
                params.add(getDateFrom);
                params.add(getDateTo);
            }
            JSONParse jsp = new JSONParse(this);
            jsp.execute(params);
        } else {
            docList.setAdapter(null);
        }
    }
}
