/*
 * Lists control documents for one warehouse, fetched as JSON from a server, and opens DocItems for
 * the document the user taps. Choosing a document type or a date range in the spinners stores the
 * choice in preferences and calls getDocuments, which starts JSONParse. When the request finishes,
 * displayDocument passes the result through process, then makeArraySorted, then either filter or a
 * fresh adapter. The shared rowListData array holds the current rows; clicks, the saved-state
 * dialog and sorting all index into it. A 401 response starts SessionHandler, whose serverResponse
 * fetches again, and needUserCredentials shows LoginDialog, which on success clicks the refresh
 * button. Filter typing is debounced with two Handlers: one applies the filter locally and one
 * collapses the field.
 */
package eu.evratix.kolektor.control_documents;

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
import android.view.MenuInflater;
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
import eu.evratix.kolektor.control_orders.ReleaseModel;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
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

public class DocList extends AppCompatActivity implements HttpHandler.onConnCallback, SessionHandler.AsyncResult {

    private final static String TAG = "ControlDocuments";
    /**
     * getDateFrom and getDateTo hold the custom range dates written by the date picker; JSONParse
     * sends them only when the date-range tag is "999". mFilter is the last applied filter text
     * and is reused by every reload.
     */
    private String chosenStockId, getDateFrom = "", getDateTo = "", mFilter = "";
    private Spinner docTypeSpinner;
    private Spinner docDateRange;
    private ProgressBar progressBar;
    private ListView docList;
    private ConnectionDetector cd;
    private Context context;
    /**
     * Maps each date-range tag to its label, taken from the intent extras; fillSpinners copies it
     * into a TreeMap so the spinner lists the tags in key order.
     */
    private HashMap<String, String> dataFilterKeyValuePair;
    private List<ReleaseModel.DocumentType> documentTypes;
    private DocListAdapter adapter;
    /**
     * Current rows. process replaces the whole array, and sorting reorders it in place. Click
     * handlers index it by list position, so its order must match what the adapter shows.
     */
    private DocItem rowListData[];
    private SharedPreferences preferences;
    private LoginDialog loginDialog;
    private EditText inputDateFrom, inputDateTo;
    private TextWatcher dateFromWatcher, dateToWatcher;
    private DataHandler dataHandler;
    private String source, login, password;
    private EditText inputFilter;
    private ImageButton refreshButton, sortDocuments, showInput;
    private Handler freeHandler, filterHandler;
    private Runnable freeRunnable, filterRunnable;
    private LinearLayout calendarLayout;
    private CalendarDatePicker datePicker;
    /**
     * Static, so another screen can set it to make the next onResume reload once; onResume clears
     * it after every resume.
     */
    public static boolean refreshView = false;
    /**
     * Layout params of the filter field, changed in place: height 0 collapses the field and
     * WRAP_CONTENT shows it.
     */
    private LinearLayout.LayoutParams inputParams;
    private Toolbar toolbar;
    boolean firstRunActivity = true;
    /**
     * Position of the last tapped row. The saved-state dialog buttons are built once in onCreate
     * and cannot capture a position, so they read this field instead.
     */
    private int itemPosition = 0;
    /**
     * isCalendarShown mirrors whether the custom-date layout is visible, and isFilterShown mirrors
     * whether the filter field has non-zero height; the toggle and the auto-hide runnable both
     * rely on them.
     */
    private boolean requestNeeded = false, isCalendarShown = false, isFilterShown = false;
    /**
     * Built once at the end of onCreate; each click on a row with saved state creates a new dialog
     * from it into the dialog field.
     */
    private AlertDialog.Builder builderSaved = null;
    private AlertDialog dialog = null;
    private WindowManager.LayoutParams params = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_documents);
        firstRunActivity = true;
        context = this;

        // Without extras, the stock id, source, credentials and both spinner sources stay null, so
        // fillSpinners sets no adapters and no fetch is triggered.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chosenStockId = extras.getString("choosedStockId");
            DataHandler.getHugeLogcat(TAG, "id: ", chosenStockId + "");
            // The date-range map arrives as a Serializable and is cast unchecked to a
            // String-to-String map.
            dataFilterKeyValuePair = (HashMap<String, String>) extras.getSerializable("typeDocListValue");
            documentTypes = extras.getParcelableArrayList("typeDocListKey");
            source = extras.getString("source");
            login = extras.getString("login");
            password = extras.getString("password");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        refreshButton = (ImageButton) toolbar.findViewById(R.id.refresh_button);
        sortDocuments = (ImageButton) toolbar.findViewById(R.id.sort_documents);
        showInput = (ImageButton) findViewById(R.id.show_input);
        calendarLayout = (LinearLayout) findViewById(R.id.calendar_layout);
        docTypeSpinner = (Spinner) findViewById(R.id.spinner_type);
        docDateRange = (Spinner) findViewById(R.id.spinner_date);
        docList = (ListView) findViewById(R.id.documentsListView);
        inputDateFrom = (EditText) findViewById(R.id.date_from);
        inputDateTo = (EditText) findViewById(R.id.date_to);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        inputFilter = (EditText) findViewById(R.id.input_filter);
        inputParams = (LinearLayout.LayoutParams) inputFilter.getLayoutParams();

        // Divider height between rows comes from preferences and defaults to 0.
        docList.setDividerHeight(preferences.getInt("divider_value", 0));
        // Registers the sort button for a context menu, so its click listener can open the sort
        // menu with openContextMenu.
        registerForContextMenu(sortDocuments);
        cd = new ConnectionDetector(this);
        dataHandler = new DataHandler();
        datePicker = new CalendarDatePicker(context);
        freeHandler = new Handler();
        filterHandler = new Handler();

        // Debounced local filter: it applies the current text to the loaded rows with load false,
        // so no network request is made.
        freeRunnable = new Runnable() {
            @Override
            public void run() {
                setFilter(inputFilter.getText().toString(), false);
                DataHandler.getHugeLogcat(TAG, "afterTextChanged " + inputFilter.getText().toString());
            }
        };

        // Auto-hide check that runs 10 s after the last keystroke, or 1 s after Enter. The field
        // stays visible while it holds text; otherwise it collapses to height 0 and the flag is
        // cleared.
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

        // Cancels a pending debounced local filter so it cannot run after the reload, then fetches
        // from the server with the field text as the server-side filter.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // The document-type id stored here is read straight from preferences by
        // JSONParse.doInBackground, not passed as an argument, so it must be saved before
        // getDocuments runs. The position is saved so fillSpinners can restore the choice.
        docTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ReleaseModel.DocumentType dt = (ReleaseModel.DocumentType) parent.getItemAtPosition(position);
                preferences.edit().putString("control_doc_filter_val", String.valueOf(dt.getId())).apply();
                preferences.edit().putInt("control_doc_filter_pos", position).apply();
                getDocuments(mFilter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The selected tag is persisted under the key that getDocuments reads as its date-range
        // argument, with "1" as the default when nothing was stored.
        docDateRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                DataHandler.CustomSpinner selectedItem = (DataHandler.CustomSpinner) adapterView.getItemAtPosition(position);
                String selected = (String) selectedItem.tag;
                DataHandler.getHugeLogcat(TAG, selected + "");
                preferences.edit().putString("control_doc_date_filter_value", selected).apply();
                preferences.edit().putInt("control_doc_date_filter_position", position).apply();

                // The "999" tag shows the date fields. Each old watcher is removed before a new
                // one is attached, so choosing this entry again does not stack listeners that
                // would each start a fetch.
                if (selected.equals("999")) {
                    isCalendarShown = true;
                    calendarLayout.setVisibility(View.VISIBLE);

                    inputDateFrom.removeTextChangedListener(dateFromWatcher);
                    // A fetch starts only once both dates are present. For example, if From is
                    // picked while To is empty, only getDateFrom is stored; when To is picked
                    // later, its watcher finds From non-empty and fetches.
                    inputDateFrom.addTextChangedListener(dateFromWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            getDateFrom = editable.toString();
                            DataHandler.getHugeLogcat(TAG, "");
                            if (inputDateTo.getText().length() > 0) {
                                DataHandler.getHugeLogcat(TAG, getDateFrom);
                                getDocuments(mFilter);
                                inputFilter.selectAll();
                            }
                        }
                    });

                    inputDateTo.removeTextChangedListener(dateToWatcher);
                    inputDateTo.addTextChangedListener(dateToWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            DataHandler.getHugeLogcat(TAG, "");
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            getDateTo = editable.toString();
                            DataHandler.getHugeLogcat(TAG, "");
                            if (inputDateFrom.getText().length() > 0) {
                                DataHandler.getHugeLogcat(TAG, getDateTo);
                                getDocuments(mFilter);
                                inputFilter.selectAll();
                            }
                        }
                    });
                } else {
                    // Any other range hides the date fields and fetches at once. getDateFrom and
                    // getDateTo keep their values, but JSONParse sends them only for "999".
                    isCalendarShown = false;
                    calendarLayout.setVisibility(View.GONE);
                    getDocuments(mFilter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Brings the date layout in line with the flag before the spinner listeners have run.
        if (isCalendarShown) {
            calendarLayout.setVisibility(View.VISIBLE);
        } else {
            calendarLayout.setVisibility(View.GONE);
        }

        // Each keystroke restarts two timers: a 10 s auto-hide and a 1.5 s local filter. Typing
        // "ab" quickly cancels the timers posted for "a", so the filter runs once, 1.5 s after
        // "b".
        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterHandler.removeCallbacks(filterRunnable);
                filterHandler.postDelayed(filterRunnable, 10 * 1000); // hiding filter if no longer used

                freeHandler.removeCallbacks(freeRunnable);
                freeHandler.postDelayed(freeRunnable, 1500);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Makes the list focusable again after the Enter handler in dispatchKeyEvent
                // turned focus off.
                docList.setFocusable(true);
            }
        });

        // The search action filters locally at once and drops the pending debounce. Every action
        // returns true, so the field consumes all IME actions.
        inputFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    freeHandler.removeCallbacks(freeRunnable);
                    setFilter(inputFilter.getText().toString(), false);
                    return true;
                }
                return true;
            }
        });

        // Toggles the filter field. Hiding cancels the auto-hide timer and clears focus; showing
        // schedules the timer and requests focus.
        showInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFilterShown) {
                    filterHandler.removeCallbacks(filterRunnable);
                    inputFilter.clearFocus();
                    inputParams.height = 0;
                    inputFilter.setLayoutParams(inputParams);
                    isFilterShown = false;
                } else {
                    inputParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    inputFilter.setLayoutParams(inputParams);
                    filterHandler.postDelayed(filterRunnable, 10 * 1000); // hiding filter if no longer used
                    inputFilter.requestFocus();
                    isFilterShown = true;
                }

            }
        });

        // The keyboard is hidden before the picker dialog opens, so it does not cover the dialog.
        inputDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                datePicker.showDialog(inputDateFrom);
            }
        });


        inputDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                datePicker.showDialog(inputDateTo);
            }
        });

        // Runs after the listeners are attached, so the selections restored here reach them; the
        // spinners also report their initial selection, which starts the first fetch.
        fillSpinners();

        docList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Kept for the saved-state dialog buttons, which read rowListData at this
                // position.
                itemPosition = position;

                // A saved value of 1 means the document has stored scan state, so the user is
                // asked whether to resume it instead of opening the document directly.
                if (rowListData[position].getSaved() == 1) {

                    dialog = builderSaved.create();
                    // params is the window's own attributes object, so setting its gravity moves
                    // this dialog to the bottom of the screen.
                    params = dialog.getWindow().getAttributes();
                    params.gravity = Gravity.BOTTOM;
                    dialog.setCustomTitle(dataHandler.setDialogTitle(context, getString(R.string.saved_state_found)));
                    dialog.show();
                } else {
                    // A row with no saved state opens DocItems with saved 0 and the same extras
                    // that the dialog buttons send.
                    DocItem docListData = (DocItem) parent.getItemAtPosition(position);

                    String docID = docListData.getDocumentId();
                    String documentType = docListData.getType();
                    String recipientID = docListData.getRecipientId();
                    String notes = docListData.getNotes();
                    String number = docListData.getNumber();

                    DataHandler.getHugeLogcat(TAG, docID);
                    Intent intent = new Intent(DocList.this, DocItems.class);
                    intent.putExtra("docID", docID);
                    intent.putExtra("documentType", documentType);
                    intent.putExtra("recipientID", recipientID);
                    intent.putExtra("number", number);
                    intent.putExtra("choosedStockId", chosenStockId);
                    intent.putExtra("source", source);
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    intent.putExtra("saved", 0);
                    intent.putExtra("advance", false);
                    startActivity(intent);
                }

            }
        });

        loginDialog = new LoginDialog(context);
        // On success this sets the global logged-in flag, closes the dialog and simulates a
        // refresh click, which fetches again with the current filter. On failure it shows the
        // licence-limit message at the bottom of the screen.
        loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
            @Override
            public void logged(boolean isLogged, String errorType, String message) {
                Kolektor.sIsLogged = isLogged;
                if (isLogged) {
                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                    refreshButton.performClick();
                } else {
                    AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
                    alertBuilder.setCancelable(true);
                    alertBuilder.setMessage(getString(R.string.licence_limit_reached));
                    alertBuilder.setCustomTitle(dataHandler.setDialogTitle(context, getString(R.string.document_send_error)));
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

        // Both buttons read rowListData[itemPosition]. No opens the document with saved 0, and Yes
        // passes the row's own saved value. Because the dialog is not cancelable, the user must
        // choose one.
        builderSaved = new AlertDialog.Builder(DocList.this);

        builderSaved.setMessage(R.string.saved_state_found_message);
        builderSaved.setCancelable(false);
        builderSaved.setNegativeButton(
                R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        int id) {

                        dialog.dismiss();

                        String docID = rowListData[itemPosition].getDocumentId();
                        String documentType = rowListData[itemPosition].getType();
                        String recipientID = rowListData[itemPosition].getRecipientId();
                        String notes = rowListData[itemPosition].getNotes();
                        String number = rowListData[itemPosition].getNumber();

                        Intent intent = new Intent(DocList.this, DocItems.class);
                        intent.putExtra("docID", docID);
                        intent.putExtra("documentType", documentType);
                        intent.putExtra("recipientID", recipientID);
                        intent.putExtra("number", number);
                        intent.putExtra("choosedStockId", chosenStockId);
                        intent.putExtra("source", source);
                        intent.putExtra("login", login);
                        intent.putExtra("password", password);
                        intent.putExtra("saved", 0);
                        intent.putExtra("advance", false);
                        startActivity(intent);
                    }
                });
        builderSaved.setPositiveButton(
                R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String docID = rowListData[itemPosition].getDocumentId();
                        String documentType = rowListData[itemPosition].getType();
                        String recipientID = rowListData[itemPosition].getRecipientId();
                        String number = rowListData[itemPosition].getNumber();
                        int savedScan = rowListData[itemPosition].getSaved();

                        Intent intent = new Intent(DocList.this, DocItems.class);
                        intent.putExtra("docID", docID);
                        intent.putExtra("documentType", documentType);
                        intent.putExtra("recipientID", recipientID);
                        intent.putExtra("number", number);
                        intent.putExtra("choosedStockId", chosenStockId);
                        intent.putExtra("source", source);
                        intent.putExtra("login", login);
                        intent.putExtra("password", password);
                        intent.putExtra("saved", savedScan);
                        intent.putExtra("advance", false);
                        startActivity(intent);
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header is inflated without a parent, so the inflater ignores its layout root params.
        // The menu entries come from the context_doc_sort resource.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.contxtual_header, null);
        ((TextView) header.findViewById(R.id.context_menu_title)).setText(R.string.sort_options);

        menu.setHeaderView(header);
        MenuInflater m = getMenuInflater();
        m.inflate(R.menu.context_doc_sort, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The sort key comes from the control_doc_sort preference, and the third argument selects
        // the direction: 0 ascending, 1 descending. The sort is skipped when there are no rows,
        // but the event is still reported as handled.
        switch (item.getItemId()) {
            case R.id.sort_ascending:
                if (rowListData != null && rowListData.length > 0) {
                    sortDocuments.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_a_z));
                    sortItems(rowListData, preferences.getInt("control_doc_sort", 0), 0);
                    for (DocItem docItems : rowListData) {
                        DataHandler.getHugeLogcat(TAG, docItems.getNo() + "");
                    }
                    // The rows were reordered in place, so notifying the adapter redraws them in
                    // the new order.
                    adapter.notifyDataSetChanged();
                }
                return true;

            case R.id.sort_descending:
                if (rowListData != null && rowListData.length > 0) {
                    sortDocuments.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sorting_z_a));
                    sortItems(rowListData, preferences.getInt("control_doc_sort", 0), 1);
                    for (DocItem docItems : rowListData) {
                        DataHandler.getHugeLogcat(TAG, docItems.getNo() + "");
                    }
                    adapter.notifyDataSetChanged();
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static refreshView flag lets a reload requested elsewhere run here with the current
        // filter. It is cleared even when no reload was requested.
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
        // Enter on key-down anywhere in the activity stops list focus and drops the local
        // debounce. It schedules the field visibility check in 1 s, fetches from the server with
        // the filter text, and selects the text so the next scan overwrites it. Returning true
        // keeps Enter from being dispatched further.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER: {
                    docList.setFocusable(false);
                    freeHandler.removeCallbacks(freeRunnable);
                    filterHandler.removeCallbacks(filterRunnable);
                    filterHandler.postDelayed(filterRunnable, 1000);
                    setFilter(inputFilter.getText().toString(), true);
                    inputFilter.selectAll();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void getDocuments(String filter) {

        // The argument order (source, session, stock id, filter, date tag, from, to) must match
        // args[0] to args[6] in doInBackground. Offline, the list adapter is removed, but
        // rowListData keeps its old rows.
        if (cd.isConnectingToInternet()) {
            final JSONParse jsonParse = new JSONParse(this);
            jsonParse.execute(source, Kolektor.getInstance().getSession(), chosenStockId, filter, preferences.getString("control_doc_date_filter_value", "1"), getDateFrom, getDateTo);
        } else {
            docList.setAdapter(null);
        }

    }

    /**
     * Fetches one page of documents off the main thread. The progress bar is visible from
     * onPreExecute until onPostExecute.
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {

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
        protected JSONObject doInBackground(String... args) {

            // The endpoint path from DataHandler is appended to the base source URL.
            String url = args[0] + DataHandler.getControlDocumentsList();

            Map<String, String> requestHeaders = new HashMap<>();
            Map<String, String> requestParams = new HashMap<>();

            // The session token is sent in a header named "Bearer".
            requestHeaders.put("Bearer", args[1]);

            // All request fields go into one JSON object, which is sent as the single "params"
            // form value.
            JSONObject jsonParams = new JSONObject();

            try {
                jsonParams.put("warehouseId", args[2]);
                jsonParams.put("docType", preferences.getString("control_doc_filter_val", "1"));
                jsonParams.put("filter", args[3]);

                // The date range is always sent; the dateFrom and dateTo values are added only for
                // the "999" tag.
                if (args[4].equals("999")) {
                    jsonParams.put("dateRange", args[4]);
                    jsonParams.put("dateFrom", args[5]);
                    jsonParams.put("dateTo", args[6]);
                } else {
                    jsonParams.put("dateRange", args[4]);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            requestParams.put("params", jsonParams.toString());
            DataHandler.getHugeLogcat(TAG, jsonParams.toString());

            HttpHandler jParser = new HttpHandler(context, url, requestHeaders, requestParams);
            return jParser.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonobject) {
            progressBar.setVisibility(View.GONE);
            // A null result throws at toString and lands in the catch, which shows the
            // no-connection toast. Any exception from displayDocument also ends up there.
            try {
                DataHandler.getHugeLogcat(TAG, "json object", jsonobject.toString());
                displayDocument(jsonobject);
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                Kolektor.logError(e);
            }
        }
    }

    @Override
    public void serverResponse(boolean isLogged, String errorType, String message, int responseCode) {
        // Result of the session renewal started by responseCode: on success the documents are
        // fetched again with the current filter; otherwise the licence-limit alert is shown.
        if (isLogged) {
            getDocuments(mFilter);
        } else {
            AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(getString(R.string.licence_limit_reached));
            alertBuilder.setCustomTitle(dataHandler.setDialogTitle(context, getString(R.string.document_send_error)));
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
    public void needUserCredentials(DataHandler.CustomSpinner users[], int message) {
        // The login dialog receives the server URL and the list of users it should offer.
        loginDialog.setUrl(source);
        loginDialog.setUsers(users);
        loginDialog.show();
    }

    @Override
    public void responseCode(int responseCode, String url) {
        // Only 401 is handled. The parameters must be added in this order: source, device id,
        // login, password, app version. SessionHandler later calls serverResponse or
        // needUserCredentials.
        if (responseCode == 401) {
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

    private void hideKeyboard() {
        // Changes the window's soft-input mode to keep the keyboard hidden rather than closing it
        // once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private DocItem[] process(JSONObject showData) {

        try {
            if (showData != null) {
                // Every field read with getString or getInt is required; a missing key throws
                // JSONException, which shows the data-error toast and returns an empty array.
                // deliveryAddressId and deliveryAddress are optional and default to -1 and "".
                JSONArray operacja = showData.getJSONArray("data");
                DataHandler.getHugeLogcat(TAG, showData.toString());

                if (operacja.length() > 0) {
                    // rowListData is assigned here as a side effect as well as returned.
                    rowListData = new DocItem[operacja.length()];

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
                        int deliveryAddressId = c.optInt("deliveryAddressId", -1);
                        String deliveryAddress = c.optString("deliveryAddress", "");

                        int saved = c.getInt("savedScan");

                        // The loop index i is the item's first constructor value, recording the
                        // row's position in the server response.
                        rowListData[i] = new DocItem(i, documentId, barcode, date, number, type, recipient, recipientId, status, statusId, notes, numberInt, dateDue, recipientName, foreignNumber, deliveryAddressId, deliveryAddress, saved);
                        DataHandler.getHugeLogcat(TAG, "rowListData[" + i + "] = " + rowListData[i].toString());
                    }
                    return rowListData;
                }
            } else {
                Toast.makeText(this, getString(R.string.no_downloaded_data), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.data_error), Toast.LENGTH_LONG).show();
            Kolektor.logError(e);
        }
        // Null input, an empty "data" array and parse errors all end with an empty array rather
        // than null, so callers can read its length safely.
        rowListData = new DocItem[0];
        return rowListData;
    }

    private void displayDocument(JSONObject jsonObject) {
        // New rows are always sorted ascending by the saved sort key; a descending order picked
        // earlier from the menu is not reapplied.
        rowListData = makeArraySorted(process(jsonObject));

        // When filter text is active, filter builds the adapter after marking visibility;
        // otherwise a new adapter shows every row.
        if (mFilter.length() > 0) {
            filter(mFilter);
        } else {
            adapter = new DocListAdapter(this, rowListData);
            docList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private DocItem[] makeArraySorted(DocItem[] in) {
        // Sorts in place and returns the same array.
        sortItems(in, preferences.getInt("control_doc_sort", 0), 0);
        return in;
    }

    private void filter(String filter) {
        if (rowListData != null && rowListData.length > 0) {

            // The filter is lowercased with the default locale, just like the four fields it is
            // compared against. contains also covers the equals case, and an empty filter is
            // contained in every string, so all rows match.
            String f = filter.toLowerCase();
            DataHandler.getHugeLogcat(TAG, "f = " + f);

            for (int i = 0; i < rowListData.length; i++) {
                DocItem docItem = rowListData[i];
                boolean visible = false;
                String f1 = docItem.getNumber().toLowerCase(Locale.getDefault());
                String f2 = docItem.getForeignNumber().toLowerCase(Locale.getDefault());
                String f3 = docItem.getRecipient().toLowerCase(Locale.getDefault());
                String f4 = docItem.getRecipientName().toLowerCase(Locale.getDefault());

                DataHandler.getHugeLogcat(TAG, "(f1) " + f1 + " (f2) " + f2 + " (f3) " + f3 + " (f4) " + f4);

                // The fields are checked in order (number, foreign number, recipient, recipient
                // name), and the first match makes the row visible. For example, filter "ab"
                // matches number "AB-12".
                if (f1.equals(f) || f1.contains(f)) {
                    visible = true;
                    DataHandler.getHugeLogcat(TAG, docItem.toString());
                } else if (f2.equals(f) || f2.contains(f)) {
                    visible = true;
                    DataHandler.getHugeLogcat(TAG, docItem.toString());
                } else if (f3.equals(f) || f3.contains(f)) {
                    visible = true;
                    DataHandler.getHugeLogcat(TAG, docItem.toString());
                } else if (f4.equals(f) || f4.contains(f)) {
                    visible = true;
                    DataHandler.getHugeLogcat(TAG, docItem.toString());
                }

                // 1 marks a matching item, 0 a hidden one
                if (visible) {
                    rowListData[i].setVisibility(1);
                } else {
                    rowListData[i].setVisibility(0);
                }
            }

        }

        // The adapter is rebuilt even when there are no rows, so an empty result clears the list.
        adapter = new DocListAdapter(context, rowListData);
        docList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void fillSpinners() {

        // type of documents
        if (documentTypes != null) {
            ArrayAdapter<ReleaseModel.DocumentType> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, documentTypes);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            docTypeSpinner.setAdapter(adapter);

            try {
                // Restores the saved position and falls back to 0 when it is beyond the list. With
                // 3 types and a stored position of 5, 5 + 1 > 3 selects 0.
                int pos = preferences.getInt("control_doc_filter_pos", 0);
                if ((pos + 1) <= documentTypes.size()) {
                    docTypeSpinner.setSelection(pos);
                } else {
                    docTypeSpinner.setSelection(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
            }
        }

        // date range
        if (dataFilterKeyValuePair != null) {
            List<DataHandler.CustomSpinner> customSpinners = new ArrayList<>();
            // TreeMap orders the tags as strings, so "10" sorts before "2". The spinner positions
            // saved in preferences refer to this order.
            Map<String, String> map = new TreeMap<>(dataFilterKeyValuePair);

            for (Map.Entry<String, String> entry : map.entrySet()) {
                DataHandler.getHugeLogcat(TAG, entry.toString());
                String id = entry.getKey();
                String filter = entry.getValue();
                customSpinners.add(new DataHandler.CustomSpinner(id, filter));
            }

            ArrayAdapter<DataHandler.CustomSpinner> dataSpinner = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, customSpinners);
            dataSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            docDateRange.setAdapter(dataSpinner);

            try {
                int pos = preferences.getInt("control_doc_date_filter_position", 0);
                if ((pos + 1) <= customSpinners.size()) {
                    docDateRange.setSelection(pos);
                } else {
                    docDateRange.setSelection(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Kolektor.logError(e);
            }
        }
    }

    /**
     * load true sends the text to the server as the filter; load false only changes row visibility
     * on the loaded data.
     */
    private void setFilter(String filter, boolean load) {
        mFilter = filter;
        if (load) {
            getDocuments(mFilter);
        } else {
            filter(mFilter);
        }
    }

    /**
     * Date picker dialog that writes the picked date into whichever EditText it was opened for.
     * Writing the text fires that field's watcher, which may start a fetch.
     */
    private class CalendarDatePicker {
        private Context context;
        private EditText dateToSet;
        private SimpleDateFormat simpleDateFormat;
        private Dialog dialog;

        public CalendarDatePicker(Context context) {
            this.context = context;
        }

        public void showDialog(EditText editText) {
            dateToSet = editText;
            createDialog();
        }

        private void createDialog() {
            // A new dialog is created on every call, so no picker state carries over between
            // openings.
            dialog = new Dialog(context);
            dialog.setContentView(R.layout.date_picker);
            dialog.setCancelable(true);

            final TextView setDateView = (TextView) dialog.findViewById(R.id.set_date);
            Button doneBtn = (Button) dialog.findViewById(R.id.button_done);
            final DatePicker dp = (DatePicker) dialog.findViewById(R.id.date_pickerr);
            // Dates use the yyyy-MM-dd pattern with a fixed locale, so the text sent to the server
            // does not depend on the device language.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);

            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar c = Calendar.getInstance();
                    // DatePicker months and Calendar months both start at 0, so the values pass
                    // straight through. The current time of day remains in c, but the pattern
                    // drops it.
                    c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                    dateToSet.setText(simpleDateFormat.format(c.getTime()));
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
    
    private void sortItems(DocItem[] sortedItems, int selected, int asc) {
        // Sort keys 0 to 4 mean default order, document number, customer, date and due date. An
        // asc value of 0 sorts ascending and any other value descending. Keys outside 0 to 4 leave
        // the array unchanged.
        switch (selected) {
            case 0:
                if (asc == 0) {
                    sortByDefault(sortedItems, false);
                } else {
                    sortByDefault(sortedItems, true);
                }
                break;
            case 1:
                if (asc == 0) {
                    sortByDocument(sortedItems, false);
                } else {
                    sortByDocument(sortedItems, true);
                }
                break;
            case 2:
                if (asc == 0) {
                    sortByCustomer(sortedItems, false);
                } else {
                    sortByCustomer(sortedItems, true);
                }
                break;
            case 3:
                if (asc == 0) {
                    sortByDate(sortedItems, false);
                } else {
                    sortByDate(sortedItems, true);
                }
                break;
            case 4:
                if (asc == 0) {
                    sortByCompletion(sortedItems, false);
                } else {
                    sortByCompletion(sortedItems, true);
                }
                break;
        }
    }

    /**
     * Orders by the value from getNo. Arrays.sort on objects is stable, so rows with equal keys
     * keep their previous order here and in the other sorts.
     */
    private void sortByDefault(DocItem[] items, boolean reversed) {
        if (reversed) {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return rhs.getNo() - lhs.getNo();
                }
            });
        } else {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return lhs.getNo() - rhs.getNo();
                }
            });
        }
    }

    /**
     * Compares the numeric document number, so 9 comes before 10 in ascending order, unlike a
     * comparison of the number text.
     */
    private void sortByDocument(DocItem[] items, boolean reversed) {
        if (reversed) {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return rhs.getNumberInt() - lhs.getNumberInt();  // descending sort
                }
            });
        } else {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return lhs.getNumberInt() - rhs.getNumberInt();  // ascending sort
                }
            });
        }
    }

    private void sortByCustomer(DocItem[] items, boolean reversed) {

        // The control_doc_display_customer preference picks the key: 0 sorts by recipient and any
        // other value by recipient name. The comparison is case-sensitive String ordering, so "Z"
        // sorts before "a".
        int customerName = preferences.getInt("control_doc_display_customer", 0);
        if (customerName == 0) {
            if (reversed) {
                Arrays.sort(items, new Comparator<DocItem>() {
                    @Override
                    public int compare(DocItem lhs, DocItem rhs) {
                        return rhs.getRecipient().compareTo(lhs.getRecipient());
                    }
                });
            } else {
                Arrays.sort(items, new Comparator<DocItem>() {
                    @Override
                    public int compare(DocItem lhs, DocItem rhs) {
                        return lhs.getRecipient().compareTo(rhs.getRecipient());
                    }
                });
            }
        } else {
            if (reversed) {
                Arrays.sort(items, new Comparator<DocItem>() {
                    @Override
                    public int compare(DocItem lhs, DocItem rhs) {
                        return rhs.getRecipientName().compareTo(lhs.getRecipientName());
                    }
                });
            } else {
                Arrays.sort(items, new Comparator<DocItem>() {
                    @Override
                    public int compare(DocItem lhs, DocItem rhs) {
                        return lhs.getRecipientName().compareTo(rhs.getRecipientName());
                    }
                });
            }
        }

    }

    /**
     * Compares the date text as strings, so the result is chronological only when every date uses
     * the same zero-padded year-first format.
     */
    private void sortByDate(DocItem[] items, boolean reversed) {
        if (reversed) {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            });
        } else {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return lhs.getDate().compareTo(rhs.getDate());
                }
            });
        }
    }

    /**
     * Sorts by the due-date string, with the same string ordering as sortByDate.
     */
    private void sortByCompletion(DocItem[] items, boolean reversed) {
        if (reversed) {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return rhs.getDateDue().compareTo(lhs.getDateDue());
                }
            });
        } else {
            Arrays.sort(items, new Comparator<DocItem>() {
                @Override
                public int compare(DocItem lhs, DocItem rhs) {
                    return lhs.getDateDue().compareTo(rhs.getDateDue());
                }
            });
        }
    }
}
