/*
 * Shows a preference dialog that takes a connection name, login, password and server address. It
 * opens a session on that server in the background and, on success, saves the connection as the
 * only active row in the connections content provider. Pressing Apply reads the fields, rejects an
 * empty field, a duplicate address or no network, then starts SessionCreator with a parameter list
 * in a fixed order. SessionCreator's result either opens LoginDialog so a user can be picked, or
 * goes to testResult, which the login dialog's callback also calls. Closing the dialog cancels any
 * running task and clears the inputs.
 */
package eu.evratix.kolektor.tools.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.database.connection.Connections;
import eu.evratix.kolektor.database.connection.ConnectionsContentDescriptor;
import eu.evratix.kolektor.tools.ConnectionDetector;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.dialog.AlertDialogManager;
import eu.evratix.kolektor.tools.dialog.LoginDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewConnection extends DialogPreference {

	private static final String TAG = "NewConnection";
	/**
	 * Key in the default shared preferences under which testResult stores the id of the newly
	 * active connection row.
	 */
	private static final String ACTIVE_CONNECTION_ID = "active";

	private ProgressBar progressBar;
	private EditText connName, connLogin, connPassword, connIpAddress;
	/**
	 * name, login, password and ipAddress are copied from the inputs on each Apply press, and
	 * testResult writes these copies into the new row, not the live field text.
	 */
	private String name = "", login = "", password = "", ipAddress = "", users[];

	private LoginDialog loginDialog;
	private SharedPreferences preferences;
	private AlertDialog alertDialog;

	private AlertDialogManager alert;
	private ConnectionDetector connectionDetector;
	private DataHandler handler;
	private Context context;
	/**
	 * The running session request; Apply does nothing while it is neither cancelled nor finished,
	 * so at most one request runs at a time.
	 */
	private SessionCreator creator;

	public NewConnection(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The preference keeps no value of its own; its result goes to the connections content
		// provider instead.
		setPersistent(false);
		setDialogLayoutResource(R.layout.activity_new_connect);

		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.alert = new AlertDialogManager(context);
		this.connectionDetector = new ConnectionDetector(context);
		this.handler = new DataHandler();
		this.loginDialog = new LoginDialog(context);

		// Runs when the user picked in LoginDialog has been checked. The login state is recorded
		// globally. On success it closes the login dialog and saves the connection through
		// testResult, using the server version that onPostExecute stored on Kolektor before it
		// showed the dialog. On failure the server's message appears in a cancelable dialog at the
		// bottom of the screen.
		loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
			@Override
			public void logged(boolean isSuccess, String status, String message) {
				Kolektor.sIsLogged = isSuccess;
				if (isSuccess) {
					Toast.makeText(context, context.getString(R.string.login_success), Toast.LENGTH_LONG).show();
					loginDialog.dismiss();
					testResult(true, status, message, Kolektor.getInstance().getServerVersion());
				} else {
					android.support.v7.app.AlertDialog alertBuilder = new android.support.v7.app.AlertDialog.Builder(context).create();
					alertBuilder.setCancelable(true);
					alertBuilder.setMessage(message);
					alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
					alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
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
	}

	@Override
	protected void onBindDialogView(View view) {
		// The views are looked up on each bind, so the fields refer to the current dialog's
		// layout; showDialog and onDialogClosed use them.
		connName = (EditText) view.findViewById(R.id.inputName);
		connLogin = (EditText) view.findViewById(R.id.inputLogin);
		connPassword = (EditText) view.findViewById(R.id.inputPassword);
		connIpAddress = (EditText) view.findViewById(R.id.inputSource);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		// MULTIPLY tints the indeterminate spinner drawable with the theme orange.
		progressBar.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(context, R.color.evratix_dark_orange2),
				PorterDuff.Mode.MULTIPLY);

		super.onBindDialogView(view);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the layout is passed to the builder as the custom title
		// view.
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.contxtual_header, null);

		TextView header = (TextView) layout.findViewById(R.id.context_menu_title);
		header.setText(R.string.new_connection);

		// set own custom title view
		builder.setCustomTitle(layout);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// The buttons exist only after super.showDialog has shown the dialog, so their listeners
		// are attached here. Setting a View.OnClickListener on a button replaces the default
		// dismiss-on-click, so the dialog stays open until the code below dismisses it.
		alertDialog = (AlertDialog) getDialog();
		name = "";
		login = "";
		ipAddress = "";

		// IME "next" moves focus in order: name, login, password, address.
		connName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					connName.clearFocus();
					connLogin.requestFocus();
					return true;
				}
				return false;
			}
		});

		connLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					connLogin.clearFocus();
					connPassword.requestFocus();
					return true;
				}
				return false;
			}
		});

		connPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					connPassword.clearFocus();
					connIpAddress.requestFocus();
					return true;
				}
				return false;
			}
		});

		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.button_cancel);
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.evratix_dark_orange));
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The yes/no confirmation appears only if the three fields were captured by an
				// earlier Apply press while this dialog was open; otherwise Cancel closes at once.
				// Answering yes closes both the confirmation and the preference dialog.
				if (!name.isEmpty() && !login.isEmpty() && !ipAddress.isEmpty()) {
					AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
					alertBuilder.setCancelable(false);
					alertBuilder.setMessage(context.getString(R.string.changes_aborted));
					alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
					alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							DataHandler.getHugeLogcat(TAG, "onClick: negative" );
							alertDialog.dismiss();
						}
					});

					alertBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});

					alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
					alertBuilder.show();
				}
				else alertDialog.dismiss();
			}
		});
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.button_apply);
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.evratix_dark_orange));
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				DataHandler.getHugeLogcat(TAG, "onClick: positive" );
				// Ignores repeated presses while an earlier request is still pending.
				if (creator != null && !creator.isCancelled() && creator.getStatus() != AsyncTask.Status.FINISHED) return;
				boolean nameExist = false;

				name = connName.getText().toString();
				login = connLogin.getText().toString();
				password = connPassword.getText().toString();
				ipAddress = connIpAddress.getText().toString();

				// Name, login and address are required; the password may be empty.
				if (!name.isEmpty() && !login.isEmpty() && !ipAddress.isEmpty()) {

					// get Internet status
					boolean isInternetPresent = connectionDetector.isConnectingToInternet();

					// check for Internet status
					if (isInternetPresent) {

						// An existing row with the same address in the url column blocks the save,
						// whatever its name.
						String selection = "url=?";
						String[] selectionArgs = {ipAddress};
						Cursor cursor = getContext().getContentResolver().query(ConnectionsContentDescriptor.Connection.CONTENT_URI, ConnectionsContentDescriptor.Connection.projection, selection, selectionArgs, null);

						if (cursor != null && cursor.moveToFirst()) {
							nameExist = true;
						}
						cursor.close();
						if (nameExist) Toast.makeText(getContext(), R.string.connection_exist, Toast.LENGTH_SHORT).show();
						else {
							// The order matters: SessionCreator reads index 0 as the address, 1 as
							// the device id, 2 as the login, 3 as the password and 4 as the app
							// version.
							List<String> paramList = new ArrayList<>();
							paramList.add(ipAddress);
							paramList.add(handler.getDeviceID(getContext()));
							paramList.add(login);
							paramList.add(password);
							paramList.add(Kolektor.getAppVersion());

							// A fresh task is built for each attempt because an AsyncTask instance
							// can be executed only once.
							creator = new SessionCreator(getContext());
							creator.execute(paramList);
						}
					}
					else alert.showAlertDialog(getContext(), getContext().getString(R.string.toastNoConnectionHeader), getContext().getString(R.string.toastNoConnectionMessage));
				}
				else Toast.makeText(getContext(), R.string.connection_empty_fields, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		DataHandler.getHugeLogcat(TAG, "dialog closed" );
		// When a task is cancelled, its onPostExecute is not called, so a reply arriving after the
		// dialog closes cannot save a connection.
		if (creator != null) creator.cancel(true);
		connName.getText().clear();
		connLogin.getText().clear();
		connPassword.getText().clear();
		connIpAddress.getText().clear();
	}

	/**
	 * Sends the credentials to the server off the UI thread, then handles the JSON reply on the UI
	 * thread by branching on its status.
	 */
	private class SessionCreator extends AsyncTask<List<String>, Void, JSONObject> {

		private static final String TAG = "SessionCreator";

		private SharedPreferences preferences;
		private ProgressDialog pDialog;
		private Context context;

		public SessionCreator(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// The preferences are fetched on the UI thread before the work starts; onPostExecute
			// writes status and message into them.
			this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(List<String>... params) {
			// The endpoint is the address as typed, with the path from DataHandler.getLogin()
			// appended directly, so the typed address has to join cleanly with that path.
			String script = params[0].get(0) + DataHandler.getLogin();
			DataHandler.getHugeLogcat("script", script);
			// Building Parameters
			// url end point used for creating session.
			Map<String, String> headers = new HashMap<>();
			Map<String, String> urlParams = new HashMap<>();

			// The credentials go as one JSON string under the request parameter "params", and the
			// device id is also sent as a header.
			JSONObject jsonParams = new JSONObject();
			try {
				jsonParams.put("deviceId", params[0].get(1));
				jsonParams.put("login", params[0].get(2));
				jsonParams.put("password", params[0].get(3));
				jsonParams.put("appVersion", params[0].get(4));
			} catch (Exception e) {
				e.printStackTrace();
			}
			headers.put("deviceId", params[0].get(1));
			urlParams.put("params", jsonParams.toString());

			HttpHandler jsonParser = new HttpHandler(context, script, headers, urlParams);
			// Response codes are ignored here; a failed request shows up in onPostExecute as a
			// reply that cannot be parsed.
			jsonParser.setOnConnCallback(new HttpHandler.onConnCallback() {
				@Override
				public void responseCode(int code, String url) {
				}
			});

			return jsonParser.getJSONFromUrl();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Any exception lands in the catch below: a NullPointerException for a null reply, or
			// a JSONException when status, message, token or permissions are missing.
			try {
				DataHandler.getHugeLogcat(TAG, "status = " + json.optString("status"));

				String status = json.getString("status");
				String message = json.getString("message");
				// serverVersion defaults to 0 when it is absent; it is stored globally so the
				// login dialog callback can pass it to testResult later.
				int version = json.optInt("serverVersion",0);
				Kolektor.getInstance().setServerVersion(version);

				// There are three outcomes. LOGINUSER means a user must be picked from "data".
				// LIMITFAILED or LOGINFAILED is a failure. Any other status is treated as success
				// and must carry a token and permissions.
				if (status.equals("LOGINUSER")) {
					JSONArray array = json.getJSONArray("data");
					DataHandler.CustomSpinner users[] = readUsers(array);
					needUserLogin(users, version);
				}
				else if (status.equals("LIMITFAILED") || status.equals("LOGINFAILED"))
					testResult(false, status, message, version);
				else {

					String session = json.getString("token");

					Kolektor.getInstance().setSession(session);

					// The server's status and message are saved under Pref_Status and
					// Pref_Message.
					preferences.edit().putString("Pref_Status", status).apply();
					preferences.edit().putString("Pref_Message", message).apply();

					// Only the first permissions object is read, and each flag falls back to 0
					// when its key is absent.
					JSONArray array = json.getJSONArray("permissions");
					JSONObject obj = array.getJSONObject(0);

					Kolektor.sAllowControlOrders = obj.optInt("addOrderDocumentVerification", 0);
					Kolektor.sAllowAddDocument = obj.optInt("addDocument", 0);
					Kolektor.sAllowAddProduct = obj.optInt("addProduct", 0);
					Kolektor.sAllowControlInv = obj.optInt("addInventoryDocumentVerification", 0);
					Kolektor.sAllowAddInv = obj.optInt("addInventoryDocument", 0);
					Kolektor.sAllowChangeLocation = obj.optInt("changeProductLocation", 0);
					Kolektor.sAllowChangeProduct = obj.optInt("changeProduct",0);
					Kolektor.sAllowControlDocuments = obj.optInt("addDocumentVerification", 0);
					Kolektor.sAllowPrintLabels = obj.optInt("printProductLabel", 0);

					testResult(true, status, message, version);
				}
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				progressBar.setVisibility(View.GONE);
				// Passing version 0 makes testResult skip its incompatible-version branch and show
				// the plain no-connection message.
				testResult(false,"",context.getString(R.string.no_connection),0);
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				Kolektor.logError(e);
			}
		}

		/**
		 * Builds one id/name item per array entry, in array order; an empty array gives an empty
		 * result. An entry without "id" or "name" throws, and onPostExecute's catch handles it.
		 */
		private DataHandler.CustomSpinner[] readUsers(JSONArray array) throws JSONException {
			DataHandler.CustomSpinner users[] = new DataHandler.CustomSpinner[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject userObj = array.getJSONObject(i);
				int id = userObj.getInt("id");
				String name = userObj.getString("name");
				DataHandler.CustomSpinner user = new DataHandler.CustomSpinner(id, name);
				users[i] = user;
			}

			return users;
		}
	}

	/**
	 * With a compatible version, the login dialog gets the address and the user list. Otherwise a
	 * non-cancelable dialog names the minimal supported version, and its OK button clears the
	 * session, marks the user logged out and restarts MainActivity with the exit extra.
	 */
	private void needUserLogin(DataHandler.CustomSpinner[] users,int version) {
		if (DataHandler.checkVersion(version)) {
			loginDialog.setUrl(ipAddress);
			loginDialog.setUsers(users);
			loginDialog.show();
		}
		else {
			android.support.v7.app.AlertDialog alertBuilder = new android.support.v7.app.AlertDialog.Builder(context).create();
			alertBuilder.setCancelable(false);
			alertBuilder.setMessage(String.format(context.getString(R.string.versions_incompatible), DataHandler.getMinimalSupportVersion(Kolektor.getAppVersion())));
			alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Kolektor.getInstance().setSession("");
					Kolektor.sIsLogged = false;
					Intent intent = new Intent(context, MainActivity.class);
					intent.putExtra("exit", true);
					// NEW_TASK together with CLEAR_TASK throws away the current back stack, so
					// MainActivity starts alone in a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					dialog.dismiss();
					context.startActivity(intent);
				}
			});
			alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
			alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
			alertBuilder.show();
			alertBuilder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.evratix_dark_orange));
		}
	}

	/**
	 * The connection is saved only when isTestOk is true and checkVersion accepts the version. For
	 * example, if the login succeeded but the server reports a nonzero version that is rejected,
	 * the code goes to the else branch. There, LOGINFAILED shows the message, a nonzero rejected
	 * version shows the exit dialog, and anything else shows the message.
	 */
	private void testResult(boolean isTestOk, String status, String message, int version) {
		if (isTestOk && DataHandler.checkVersion(version)) {
			String selection = "active=?";
			String[] selectionArgs = {"1"};

			Cursor cursor = getContext().getContentResolver().query(ConnectionsContentDescriptor.Connection.CONTENT_URI, ConnectionsContentDescriptor.Connection.projection, selection, selectionArgs, null);

			// The update resets every row with active=1, not just the first one found, so the
			// insert below leaves exactly one active row.
			if (cursor.getCount()>0)if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("active", String.valueOf(0));
				getContext().getContentResolver().update(ConnectionsContentDescriptor.Connection.CONTENT_URI, values, "active=1", null);
			}

			cursor.close();

			getContext().getContentResolver().insert(ConnectionsContentDescriptor.Connection.CONTENT_URI, ConnectionsContentDescriptor.Connection.toContentValues(new Connections(name, login, password, ipAddress, 1)));

			String where = "active=?";
			String[] args = {"1"};

			// The re-query runs after the deactivation and the insert, so the only active row it
			// can find is the one just inserted.
			Cursor col = getContext().getContentResolver().query(ConnectionsContentDescriptor.Connection.CONTENT_URI, ConnectionsContentDescriptor.Connection.projection, where, args, null);

			if (col !=null) {
				if (col.moveToFirst())
				{
					// Column 0 of the connection projection is read as the row id.
					int id = col.getInt(0);

					preferences.edit().putInt(ACTIVE_CONNECTION_ID, id).apply();
				}
			}
			col.close();
			Toast.makeText(getContext(), R.string.connection_saved, Toast.LENGTH_SHORT).show();
			MainActivity.needRefresh = true;
			// Dismissing the preference dialog triggers onDialogClosed, which clears the inputs.
			alertDialog.dismiss();
		}
		else {
			// status is the empty string when this is reached from SessionCreator's catch block,
			// so that case falls through to the version check.
			if (status.equals("LOGINFAILED")) {
				new AlertDialogManager(context).showAlertDialog(context, context.getString(R.string.app_name), message);
			}
			else if (version != 0 && !DataHandler.checkVersion(version)) {
				android.support.v7.app.AlertDialog alertBuilder = new android.support.v7.app.AlertDialog.Builder(context).create();
				alertBuilder.setCancelable(false);
				alertBuilder.setMessage(String.format(context.getString(R.string.versions_incompatible), DataHandler.getMinimalSupportVersion(Kolektor.getAppVersion())));
				alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Kolektor.getInstance().setSession("");
						Kolektor.sIsLogged = false;
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("exit", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						dialog.dismiss();
						context.startActivity(intent);
					}
				});
				alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
				alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
				alertBuilder.show();
				alertBuilder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.evratix_dark_orange));
			}
			else new AlertDialogManager(context).showAlertDialog(context, context.getString(R.string.app_name), message);
		}
	}
}
