/*
 * Shows the stocktaking documents of one warehouse, fetched from a server, and opens a chosen one
 * in StocktakingListActivity. onCreate reads the warehouse id, server address and credentials from
 * the intent extras, wires up the views and listeners, then calls getDocuments. getDocuments
 * starts a JSONParse background task that posts the session token and warehouse id; its result
 * lands in the shared json field, and process and displayDocument turn it into list rows. When
 * responseCode reports 401, a SessionHandler re-login runs, and a successful serverResponse
 * reloads the list; needUserCredentials instead shows a LoginDialog whose success clicks refresh.
 * The static refreshView flag lets other screens request a reload at the next onResume.
 */
package eu.evratix.kolektor.stocktaking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.dialog.LoginDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces, so HTTP status codes and session results are delivered back
 * to this activity.
 */
public class StocktakingListDocActivity extends AppCompatActivity implements HttpHandler.onConnCallback,
		SessionHandler.AsyncResult {

	/**
	 * Public and static, so any code can set it; onResume reloads the list when it is true and
	 * then clears it.
	 */
	public static boolean refreshView = false;
	private static final String TAG = "InvDocumentsList";
	/**
	 * Holds the "data" array of the most recently parsed response.
	 */
	private JSONArray operacja = null;
	private ListView docList;
	private InwListAdapter adapter;
	/**
	 * Indexed by list position in the item click handler, so it must match the adapter's rows;
	 * displayDocument replaces both together.
	 */
	private InwListItem[] rowListData;
	private Context context;
	private Toolbar toolbar;
	private ImageButton refreshButton;
	private ProgressBar progressBar;
	private ConnectionDetector cd;
	/**
	 * Written on the background thread in doInBackground and read by process on the UI thread
	 * after onPostExecute, so it always holds the latest response, including null.
	 */
	private JSONObject json;

	private String stockID;
	private String source, login, password;
	private LoginDialog loginDialog;
	/**
	 * Records the answer given in the decrease dialog; true for yes, false for no.
	 */
	private boolean decreaseAboutScanned = false;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stocktaking_doc);

		context = this;
		Bundle extras = getIntent().getExtras();
		// Without extras, stockID, source, login and password all stay null and are later sent as
		// they are.
		if (extras != null) {
			stockID = extras.getString("choosedStockId");
			DataHandler.getHugeLogcat(TAG, "id: ", "" + stockID);
			source = extras.getString("source");
			login = extras.getString("login");
			password = extras.getString("password");
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		cd = new ConnectionDetector(context);

		getViewById();

		setSupportActionBar(toolbar);

		// Divider height comes from the "divider_value" preference; when it is unset the height is
		// 0.
		docList.setDividerHeight(preferences.getInt("divider_value", 0));

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDocuments();
			}
		});

		// Copies the tapped row's fields into the intent, then asks whether to decrease
		// quantities. Both answers start the same activity, differing only in the "load" extra, 1
		// for yes and 0 for no.
		docList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final DataHandler dh = new DataHandler();

				final String docID = rowListData[position].getDocumentId();
				final String docType = rowListData[position].getType();
				final String recipientId = rowListData[position].getRecipientId();
				final String notes = rowListData[position].getNotes();
				final String number = rowListData[position].getNumber();

				DataHandler.getHugeLogcat(TAG, docID);

				final Intent intent = new Intent(context, StocktakingListActivity.class);
				// Only docID, type and number of the row go into the intent, together with the
				// warehouse, server and credentials this screen received.
				intent.putExtra("docID", docID);
				intent.putExtra("documentType", docType);
				intent.putExtra("number", number);
				intent.putExtra("choosedStockId", stockID);
				intent.putExtra("source", source);
				intent.putExtra("login", login);
				intent.putExtra("password", password);


				final AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setMessage(R.string.decrease_scanned);

				alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						decreaseAboutScanned = true;
						intent.putExtra("load", 1);
						startActivity(intent);
					}
				});
				alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						decreaseAboutScanned = false;
						intent.putExtra("load", 0);
						startActivity(intent);
					}
				});

				final AlertDialog alertYesNo = alert.create();
				// Gravity is set before show so the dialog appears at the bottom of the screen.
				alertYesNo.getWindow().getAttributes().gravity = Gravity.BOTTOM;
				alertYesNo.setCustomTitle(dh.setDialogTitle(context ,getString(R.string.app_name)));
				alertYesNo.show();
				// AlertDialog buttons exist only after show, so the styling has to follow the show
				// call.
				alertYesNo.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(ContextCompat.getColor(context, R.color.evratix_light_orange));
				alertYesNo.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.white));

			}
		});

		loginDialog = new LoginDialog(context);
		// Stores the login result in Kolektor.sIsLogged. On success, clicking refresh reuses the
		// refresh listener to reload the list; on failure, a licence-limit message is shown
		// instead.
		loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
			@Override
			public void logged(boolean success, String message, String url) {
				Kolektor.sIsLogged = success;
				if (success) {
					Toast toast = Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_LONG);
					toast.show();
					loginDialog.dismiss();
					refreshButton.performClick();
				} else {
					final AlertDialog alert = new AlertDialog.Builder(context).create();
					alert.setTitle(getString(R.string.app_name));
					alert.setCancelable(true);
					alert.setMessage(getString(R.string.licence_limit_reached));
					alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
							new DialogInterface.OnClickListener() {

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

		// First load of the list happens as soon as the screen is built.
		getDocuments();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Context Menu Title
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, because the view becomes the menu header rather than part of
		// a layout.
		ViewGroup header_container = (ViewGroup) inflater.inflate(R.layout.contxtual_header, null);
		((TextView) header_container.findViewById(R.id.context_menu_title)).setText(R.string.sort_options);
		menu.setHeaderView(header_container);

		// Context Menu Items
		getMenuInflater().inflate(R.menu.context_doc_sort, menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		DataHandler.getHugeLogcat(TAG, "refresh? " + refreshView);
		// The flag is cleared after the click, so one request causes exactly one reload.
		if (refreshView) {
			refreshButton.performClick();
			refreshView = false;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * The order of actionParams matters: doInBackground reads index 0 as server address, 1 as
	 * session token and 2 as warehouse id. When offline, no request is made and the list is
	 * emptied by removing its adapter.
	 */
	private void getDocuments() {
		if (cd.isConnectingToInternet()) {
			List<String> actionParams = new ArrayList<>();

			String token = Kolektor.getInstance().getSession();

			actionParams.add(source);
			actionParams.add(token);
			actionParams.add(stockID);

			JSONParse jsonParse = new JSONParse(context);
			jsonParse.execute(actionParams);
		} else {
			docList.setAdapter(null);
		}
	}

	@Override
	public void serverResponse(boolean success, String message, String url, int serverMode) {
		if (success)
			getDocuments();
		else {
			final AlertDialog alert = new AlertDialog.Builder(context).create();
			alert.setTitle(getString(R.string.app_name));
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.licence_limit_reached));
			alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alert.getWindow().getAttributes().gravity = Gravity.BOTTOM;
			alert.show();
		}
	}

	@Override
	public void needUserCredentials(DataHandler.CustomSpinner[] spinner, int resultCode) {
		// Points the login dialog at the same server address as the document request and fills its
		// user list before showing it.
		loginDialog.setUrl(source);
		loginDialog.setUsers(spinner);
		loginDialog.show();
	}

	@Override
	public void responseCode(int code, String message) {
		// Only 401 is handled; other codes are ignored here. The re-login parameters are ordered
		// as server address, device id, login, password and app version.
		if (code == 401) {

			List<String> loginParams = new ArrayList<>();

			DataHandler dh = new DataHandler();

			loginParams.add(source);
			loginParams.add(dh.getDeviceID(context));
			loginParams.add(login);
			loginParams.add(password);
			loginParams.add(Kolektor.getAppVersion());

			SessionHandler sessionHandler = new SessionHandler(context);
			sessionHandler.execute(loginParams);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Other key events go to the default dispatch. Back acts only on key-down, and Enter is
		// swallowed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				onBackPressed();
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// Returning true without calling super keeps Enter key-downs from reaching the
				// list.
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	//hides the soft keyboard
	private void hideKeyboard() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void getViewById() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The refresh button is looked up inside the toolbar layout, not the activity root.
		refreshButton = (ImageButton) toolbar.findViewById(R.id.refresh_button);
		docList = (ListView) findViewById(R.id.documentsListView);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}

	/**
	 * Always returns an array. When json is null or any parsing step throws, it shows a toast and
	 * returns an empty array, so a single record missing a required key discards the whole list.
	 * For example, data with two records and params [{"allowMerging":1}] yields rows 0 and 1 and
	 * sets Kolektor.sAllowMerging to 1.
	 */
	private InwListItem[] process() {
		if (json != null) {
			try {
				JSONObject response = json;
				operacja = response.getJSONArray("data");

				DataHandler.getHugeLogcat(TAG, json.toString());

				HashMap<String, String> map = new HashMap<>();

				InwListItem[] rld = new InwListItem[operacja.length()];

				JSONArray params = json.getJSONArray("params");
				JSONObject jsonHeader = params.getJSONObject(0);

				// Taken from the first params entry and stored globally before any rows are
				// parsed; missing params or allowMerging aborts the whole list.
				Kolektor.sAllowMerging = jsonHeader.getInt("allowMerging");

				DataHandler.getHugeLogcat(TAG, jsonHeader.toString());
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
					// The only optional fields: a missing delivery address id becomes -1 and a
					// missing address becomes an empty string.
					int locationID = c.optInt("deliveryAddressId", -1);
					String location = c.optString("deliveryAddress", "");

					// The first argument is the row index, equal to the list position used by the
					// click handler.
					rld[i] = new InwListItem(i, documentId, barcode, date, number, type, recipient, recipientId, status, statusId,
							notes, numberInt, dateDue, recipientName, foreignNumber, locationID, location);

					DataHandler.getHugeLogcat(TAG, "rowListData["+ i +"] = " + rld[i].toString());


				}
				return rld;
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					// A failure while showing this toast is logged separately, so the original
					// parse error is still logged below.
					Toast.makeText(getApplicationContext(), this.getString(R.string.data_error), Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					ex.printStackTrace();
					Kolektor.logError(ex);
				}
				Kolektor.logError(e);
			}
		} else {
			Toast.makeText(getApplicationContext(), this.getString(R.string.no_downloaded_data), Toast.LENGTH_LONG).show();
		}
		return new InwListItem[0];
	}

	private void displayDocument() {

		// process reads the json field rather than a parameter, so it reflects the response just
		// stored by doInBackground.
		rowListData = process();

		adapter = new InwListAdapter(this, rowListData);
		docList.setAdapter(adapter);

		adapter.notifyDataSetChanged();

	}

	/**
	 * Runs the document request off the UI thread; onPreExecute and onPostExecute show and hide
	 * the progress bar around it.
	 */
	private class JSONParse extends AsyncTask<List<String>, String, JSONObject> {
		private Context context;

		public JSONParse(Context context) {
			this.context = context;
		}

		/**
		 * Before starting background thread
		 * Show progress bar
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(List<String>... lists) {
			// The endpoint is the server address from the intent plus a path supplied by
			// DataHandler.
			String URL = lists[0].get(0) + DataHandler.getControlInventoryDocumentsList();

			Map<String, String> headerParams = new HashMap<>();
			Map<String, String> bodyParams = new HashMap<>();

			// The session token goes in a header entry keyed "Bearer"; HttpHandler decides how
			// that header is sent.
			headerParams.put("Bearer", lists[0].get(1));

			JSONObject params = new JSONObject();
			try {
				params.put("warehouseId", lists[0].get(2));
				// The body carries a single "params" field holding JSON text such as
				// {"warehouseId":"5","mode":"inv"}.
				params.put("mode", "inv");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bodyParams.put("params", params.toString());

			DataHandler.getHugeLogcat(TAG, params.toString());

			HttpHandler httpHandler = new HttpHandler(context, URL, headerParams, bodyParams);
			json = httpHandler.getJSONFromUrl();

			return json;
		}

		/**
		 * After completing background task
		 * Hide progress bar
		 */
		protected void onPostExecute(JSONObject response) {
			progressBar.setVisibility(View.GONE);

			try {
				// A null response throws here; the catch then shows no_connection and skips
				// displayDocument, leaving the previous rows on screen.
				DataHandler.getHugeLogcat(TAG, "json object", response.toString());

				displayDocument();
			} catch (Exception e) {
				// Also covers exceptions thrown from displayDocument, which would otherwise leave
				// the list half updated with no message.
				progressBar.setVisibility(View.GONE);
				e.printStackTrace();

				Toast toast = Toast.makeText(getApplicationContext()
						, R.string.no_connection
						, Toast.LENGTH_SHORT);
				toast.show();
				Kolektor.logError(e);
			}
		}
	}
}
