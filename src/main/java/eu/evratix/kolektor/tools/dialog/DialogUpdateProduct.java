/*
 * Builds a modal form for editing one product's EAN, symbol, name and location or locations, then
 * sends the edit to the server on a background task. showDialog stores the connection data and
 * calls createDialog, which inflates the layout, prefills fields from values, enables or hides
 * fields from the Kolektor change flags and the advanced mode, and wires every listener. In
 * advanced mode the shared locations list feeds a draggable grid adapter, which is rebuilt
 * whenever a location is added or removed. The positive button, or a successful login through
 * loginDialog, starts ModifyProductTask; on a 401 the task renews the session and submits again,
 * and on an OK status it reports the edited values to onDialogActionListener and closes the form.
 * setAdvanced and setLocations take effect only if called before showDialog, and a listener must
 * be set before either button is pressed.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;
import eu.evratix.kolektor.tools.draggable.DynamicGridView;
import eu.evratix.kolektor.tools.view.DraggableGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUpdateProduct extends Dialog
{
	private static final String TAG = "AddProductDialog";
	private Context context;
	private String source;
	private String login;
	private String password;
	private String[] values;
	private String warehouse;
	/**
	 * Stays "0" unless values supplies index 4; it is sent as productId and handed to NotesDialog
	 * when adding a location.
	 */
	private String productID = "0";
	/**
	 * Chooses between a grid of several locations and the single location text field; read when
	 * the form is built, by the name field's Next handler, and again by the task when building the
	 * request body.
	 */
	private boolean advanced = false;

	/**
	 * Stays null until setLocations or createDialog sets it; the add and remove handlers clear and
	 * refill this same list in place, so a list passed to setLocations is changed by the dialog.
	 */
	private List<RowItems.Location> locations = null;

	private LoginDialog loginDialog;
	private OnDialogActionListener onDialogActionListener;
	private SharedPreferences preferences;
	private DataHandler handler;

	private Toolbar toolbar;
	private EditText productEan;
	private EditText productSymbol;
	private EditText productName;
	private EditText productLocation;
	private Button dialogPositiveButton;
	private Button buttonNegative;
	private ProgressBar progressBar;
	private LinearLayout locationContainer;
	private LinearLayout arrowsContainer;
	private DynamicGridView dynamicGridView;
	private DraggableGridAdapter adapter;
	private ImageButton addLocation;
	private ImageButton arrowUp;
	private ImageButton arrowDown;
	/**
	 * All the UI lives in this separate Dialog rather than in this instance; closeDialog dismisses
	 * it, so showDialog must have run first.
	 */
	private Dialog dialog;

	/**
	 * Becomes true after any drag reorder; while false, a submit sends the locations list as it
	 * is, and once true it rebuilds the list from the adapter's current order.
	 */
	private boolean changes = false;
	private int contextPosition = 0;
	private boolean longClick = false;

	/**
	 * The context is kept to build the inner dialog and the popups; handler is used later to build
	 * the success alert title.
	 */
	public DialogUpdateProduct(Context context)
	{
		super(context);
		this.context = context;
		handler = new DataHandler();
	}

	public void showDialog(String source, String login, String password, String warehouse)
	{
		this.source = source;
		this.login = login;
		this.password = password;
		this.warehouse = warehouse;

		createDialog();
	}

	/**
	 * Same as the shorter overload but also stores values, which createDialog uses to prefill the
	 * fields and productID.
	 */
	public void showDialog(String source, String login, String password, String warehouse, String[] values)
	{
		this.source = source;
		this.login = login;
		this.password = password;
		this.warehouse = warehouse;
		this.values = values;

		createDialog();
	}

	public void closeDialog()
	{
		dialog.dismiss();
	}

	/**
	 * Runs on every showDialog call and builds a new window, new views and new listeners each
	 * time.
	 */
	private void createDialog()
	{
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_edit_product);
		dialog.setCancelable(false);

		toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
		TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		title.setText(R.string.update_product);

		productEan = (EditText) dialog.findViewById(R.id.ean_value);
		productSymbol = (EditText) dialog.findViewById(R.id.symbol_value);
		productName = (EditText) dialog.findViewById(R.id.name_value);
		productLocation = (EditText) dialog.findViewById(R.id.location_value);
		buttonNegative = (Button) dialog.findViewById(R.id.button_negative);
		dialogPositiveButton = (Button) dialog.findViewById(R.id.button_positive);
		progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
		locationContainer = (LinearLayout) dialog.findViewById(R.id.location_container);
		arrowsContainer = (LinearLayout) dialog.findViewById(R.id.navigation_arrows);
		dynamicGridView = (DynamicGridView) dialog.findViewById(R.id.location_items);
		addLocation = (ImageButton) dialog.findViewById(R.id.location_add);
		arrowUp = (ImageButton) dialog.findViewById(R.id.arrow_up);
		arrowDown = (ImageButton) dialog.findViewById(R.id.arrow_down);

		// Reuses a list given through setLocations, otherwise starts from an empty one so the
		// adapter always gets a non-null list.
		if (locations == null) {
			locations = new ArrayList<RowItems.Location>();
		}

		// When set, values must hold at least five entries in this order: EAN, symbol, name,
		// location, product id.
		if (values != null) {
			productEan.setText(values[0]);
			productSymbol.setText(values[1]);
			productName.setText(values[2]);
			productLocation.setText(values[3]);
			productID = values[4];
		}

		DataHandler.getHugeLogcat(TAG, "allow change = " + Kolektor.sAllowChangeProduct);
		DataHandler.getHugeLogcat(TAG, "allow loc = " + Kolektor.sAllowChangeLocation);

		// Only the value 1 makes EAN, symbol and name editable; any other value locks all three.
		if (Kolektor.sAllowChangeProduct == 1) {
			productEan.setEnabled(true);
			productSymbol.setEnabled(true);
			productName.setEnabled(true);
		} else {
			productEan.setEnabled(false);
			productSymbol.setEnabled(false);
			productName.setEnabled(false);
		}

		// With location changes allowed, advanced mode swaps the text field for the grid, and
		// sModuleAdvance also hides the add button and arrows so the grid is view-only; without
		// advanced mode the single field is editable. When changes are not allowed, the field is
		// only disabled and visibility stays as the layout sets it.
		if (Kolektor.sAllowChangeLocation == 1) {
			if (advanced) {
				if (Kolektor.getInstance().sModuleAdvance) {
					productLocation.setEnabled(false);
					productLocation.setVisibility(View.GONE);
					dynamicGridView.setVisibility(View.VISIBLE);
					addLocation.setVisibility(View.GONE);
					arrowsContainer.setVisibility(View.GONE);
				} else {
					productLocation.setEnabled(false);
					productLocation.setVisibility(View.GONE);
					dynamicGridView.setVisibility(View.VISIBLE);
					addLocation.setVisibility(View.VISIBLE);
					arrowsContainer.setVisibility(View.VISIBLE);
				}
			} else {
				productLocation.setEnabled(true);
				productLocation.setVisibility(View.VISIBLE);
				dynamicGridView.setVisibility(View.GONE);
				addLocation.setVisibility(View.GONE);
				arrowsContainer.setVisibility(View.GONE);
			}
		} else {
			productLocation.setEnabled(false);
		}

		// Must run after the enabled states are set, because it reads isEnabled to pick the focus
		// chain.
		setNextFocusDown();

		// next on keyboard moves focus to the following field
		productEan.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					DataHandler.getHugeLogcat(TAG, "onEditorAction: ean");
					productEan.clearFocus();
					productSymbol.requestFocus();
					return true;
				}
				return false;
			}
		});

		// The new location arrives through NotesDialog's locationChanged callback; the note and
		// reject callbacks do nothing here.
		addLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NotesDialog notesDialog = new NotesDialog(context, 1);
				notesDialog.setProductID(productID);
				notesDialog.setOnNotesChangeListener(new NotesDialog.OnNotesChangeListener()
				{
					@Override
					public void updateNote(String comment_updated)
					{

					}

					@Override
					public void locationChanged(String productID, String location)
					{
						// Copies the adapter's Location items, numbering each by its index in the
						// adapter list, then appends the new one numbered by the Location count
						// plus one; with A and B at positions 0 and 1, they become A=0 and B=1,
						// itemNo ends at 2 and rises to 3, so the new C gets 3.
						List<RowItems.Location> locationList = new ArrayList<>();
						List<Object> loc = adapter.getItems();
						int itemNo = 0;
						for (int i = 0; i < loc.size(); i++) {
							Object obj = loc.get(i);
							if (obj instanceof RowItems.Location) {
								itemNo++;
								locationList.add(new RowItems.Location(i, ((RowItems.Location) obj).getValue()));
								DataHandler.getHugeLogcat(TAG, ((RowItems.Location) obj).getNumber() + " = " +
										((RowItems.Location) obj).getValue());
							}
						}
						itemNo++;
						locationList.add(new RowItems.Location(itemNo, location));

						// Refilling in place keeps the reference shared with setLocations' caller
						// and with the submit path, which sends locations unchanged when nothing
						// was dragged.
						locations.clear();
						locations.addAll(locationList);

						// A fresh adapter is attached so the grid shows the rebuilt list.
						adapter = null;
						adapter = new DraggableGridAdapter(context, locations);
						dynamicGridView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void reject()
					{

					}
				});
				notesDialog.showDialog("");
			}
		});

		// The up arrow turns on the grid's edit mode, in which items can be dragged; the down
		// arrow turns it off.
		arrowUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dynamicGridView.startEditMode();
			}
		});

		arrowDown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dynamicGridView.stopEditMode();
			}
		});

		productSymbol.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					DataHandler.getHugeLogcat(TAG, "onEditorAction: ean");
					productSymbol.clearFocus();
					productName.requestFocus();
					return true;
				}
				return false;
			}
		});

		productName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					DataHandler.getHugeLogcat(TAG, "onEditorAction: ean");
					productName.clearFocus();
					// Focus moves to the location field only when it is the editable single field;
					// otherwise it wraps back to EAN.
					if (Kolektor.sAllowChangeLocation == 1 && !advanced) {
						productLocation.requestFocus();
					} else {
						productEan.requestFocus();
					}
					return true;
				}
				return false;
			}
		});

		productLocation.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// Focus wraps to EAN only when the product fields are editable; otherwise Next
					// just drops focus.
					if (Kolektor.sAllowChangeProduct == 1) {
						productLocation.clearFocus();
						productEan.requestFocus();
					} else {
						productLocation.clearFocus();
					}
					return true;
				}
				return false;
			}
		});

		// Advanced setup: the grid wobbles in edit mode, and any drag that moves an item marks
		// changes so the new order is sent on submit.
		if (advanced) {
			dynamicGridView.setWobbleInEditMode(true);
			adapter = new DraggableGridAdapter(context, locations);
			dynamicGridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			dynamicGridView.setOnDragListener(new DynamicGridView.OnDragListener()
			{
				@Override
				public void onDragStarted(int position)
				{
					DataHandler.getHugeLogcat(TAG, "onDragStarted");
				}

				@Override
				public void onDragPositionsChanged(int oldPosition, int newPosition)
				{
					changes = true;
				}
			});
			// With sModuleAdvance the grid is disabled, matching the hidden add button and arrows.
			if (Kolektor.getInstance().sModuleAdvance) {
				dynamicGridView.setEnabled(false);
			} else {
				dynamicGridView.setEnabled(true);
			}

			// Tapping an item removes it: the list is rebuilt with index numbers, the entry at the
			// tapped position is dropped, and the rest keep their old numbers; for A, B and C with
			// position 1 tapped, the result is A=0 and C=2.
			dynamicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					DataHandler.getHugeLogcat(TAG, "onItemClick " + position);
					List<RowItems.Location> locationList = new ArrayList<>();
					List<Object> loc = adapter.getItems();
					for (int i = 0; i < loc.size(); i++) {
						Object obj = loc.get(i);
						if (obj instanceof RowItems.Location) {
							DataHandler.getHugeLogcat(TAG, "onItemClick " + ((RowItems.Location) obj).getValue());
							locationList.add(new RowItems.Location(i, ((RowItems.Location) obj).getValue()));
						}
					}
					locationList.remove(position);
					locations.clear();
					locations.addAll(locationList);
					DataHandler.getHugeLogcat(TAG, "onItemClick " + locations.size());
					adapter = null;
					adapter = new DraggableGridAdapter(context, locations);
					dynamicGridView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			});
		}

		// The listener is told before the form closes, so setOnDialogActionListener must have been
		// called.
		buttonNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDialogActionListener.actionDismiss();
				closeDialog();
			}
		});

		// A submit starts only when symbol and name are both non-empty; otherwise the click does
		// nothing and shows no message. A failure while building the task shows the add-error
		// toast; anything thrown outside that shows the invalid-character toast and is logged.
		dialogPositiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
					if (productSymbol.getText().length() > 0
							&& productName.getText().length() > 0) {
						try {
							ModifyProductTask modifyProductTask = new ModifyProductTask(context);
							if (advanced) {
								List<RowItems.Location> locationList = new ArrayList<>();
								// After a drag, the adapter's current order is copied with index
								// numbers; with no drag, the locations list itself is handed to
								// the task.
								if (changes) {
									List<Object> loc = adapter.getItems();
									for (int i = 0; i < loc.size(); i++) {
										Object obj = loc.get(i);
										if (obj instanceof RowItems.Location) {
											locationList.add(new RowItems.Location(i, ((RowItems.Location) obj).getValue()));
											DataHandler.getHugeLogcat(TAG, ((RowItems.Location) obj).getNumber() + " = " +
													((RowItems.Location) obj).getValue());
										}
									}
								} else {
									locationList = locations;
								}
								modifyProductTask.setLocations(locationList);
							}
							// The argument order is the one doInBackground reads by index: base
							// URL, login, password, session token, warehouse, symbol, EAN, name,
							// location text, then productID, which the task reads from the field
							// instead.
							modifyProductTask.execute(source, login, password,
									Kolektor.getInstance().getSession(),
									warehouse, productSymbol.getText().toString(),
									productEan.getText().toString(),
									productName.getText().toString(),
									productLocation.getText().toString(),
									productID);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(context, context.getString(R.string.add_product_error), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.invalid_character, Toast.LENGTH_LONG).show();
					Kolektor.logError(e);
				}
			}
		});

		/* Przekazanie na logowanie */
		loginDialog = new LoginDialog(context);
		// Reached when the task's session renewal asks for credentials. A successful login repeats
		// the same submit without the empty-field check; a failed one shows the licence-limit
		// alert.
		loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully()
		{
			@Override
			public void logged(boolean result, String message, String users)
			{
				Kolektor.sIsLogged = result;

				if (result) {
					Toast.makeText(context, context.getString(R.string.login_success), Toast.LENGTH_LONG).show();
					loginDialog.dismiss();
					try {
						ModifyProductTask modifyProductTask = new ModifyProductTask(context);
						if (advanced) {
							List<RowItems.Location> locationList = new ArrayList<>();
							if (changes) {
								List<Object> loc = adapter.getItems();
								for (int i = 0; i < loc.size(); i++) {
									Object obj = loc.get(i);
									if (obj instanceof RowItems.Location) {
										locationList.add(new RowItems.Location(i, ((RowItems.Location) obj).getValue()));
										DataHandler.getHugeLogcat(TAG, ((RowItems.Location) obj).getNumber() + " = " +
												((RowItems.Location) obj).getValue());
									}
								}
							} else {
								locationList = locations;
							}
							modifyProductTask.setLocations(locationList);
						}
						modifyProductTask.execute(source, login, password,
								Kolektor.getInstance().getSession(),
								warehouse, productSymbol.getText().toString(),
								productEan.getText().toString(),
								productName.getText().toString(),
								productLocation.getText().toString(),
								productID);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, context.getString(R.string.add_product_error), Toast.LENGTH_LONG).show();
						Kolektor.logError(e);
					}

				} else {
					final AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
					alertBuilder.setTitle(context.getString(R.string.app_name));
					alertBuilder.setCancelable(true);
					alertBuilder.setMessage(context.getString(R.string.licence_limit_reached));
					alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
							new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}
					);

					// The bottom gravity is set on the window's attribute object before the alert
					// is shown.
					final WindowManager.LayoutParams layoutParams = alertBuilder.getWindow().getAttributes();
					layoutParams.gravity = Gravity.BOTTOM;
					alertBuilder.show();
				}
			}
		});

		// The window's current attributes are copied so only width and height change; they are
		// applied after show().
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		dialog.show();
		dialog.getWindow().setAttributes(layoutParams);
	}

	/**
	 * When EAN is disabled, only the location field gets a down target, and that target is itself.
	 */
	private void setNextFocusDown()
	{
		/*
		 * ean -> symbol -> name -> location/ean -> ean
		 */
		if (productEan.isEnabled()) {
			productEan.setNextFocusDownId(R.id.symbol_value);
			productSymbol.setNextFocusDownId(R.id.name_value);
			if (productLocation.isEnabled()) {
				productName.setNextFocusDownId(R.id.location_value);
				productLocation.setNextFocusDownId(R.id.ean_value);
			} else {
				productName.setNextFocusDownId(R.id.ean_value);
			}
		} else {
			productLocation.setNextFocusDownId(R.id.location_value);
		}
	}

	public void setOnDialogActionListener(OnDialogActionListener onDialogActionListener)
	{
		this.onDialogActionListener = onDialogActionListener;
	}

	/**
	 * Must be set before showDialog so that createDialog builds the grid.
	 */
	public void setAdvanced(boolean advanced)
	{
		this.advanced = advanced;
	}

	/**
	 * The given list is used directly and is later cleared and refilled by the add and remove
	 * handlers.
	 */
	public void setLocations(List<RowItems.Location> locations)
	{
		this.locations = locations;
	}

	/**
	 * actionChanged receives the values sent in a request that returned OK; actionDismiss is
	 * called when the user cancels.
	 */
	public interface OnDialogActionListener
	{
		void actionChanged(String ean, String symbol, String name, String location, boolean advanced, List<RowItems.Location> locations);

		void actionDismiss();
	}

	/**
	 * Posts the edited product as JSON and shows the progress bar while the request runs; it
	 * writes back to this dialog's views and listener.
	 */
	private class ModifyProductTask extends AsyncTask<String, String, JSONObject>
	{
		private String ean;
		private String code;
		private String name;
		private String location;
		/**
		 * Stays null unless setLocations is called; it is read only in advanced mode, and both
		 * submit paths set it in that mode.
		 */
		private List<RowItems.Location> locations = null;
		private Context context;

		public ModifyProductTask(Context contexts)
		{
			context = contexts;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... args)
		{
			// The endpoint is the base URL plus the change-product path from DataHandler.
			String source = args[0] + DataHandler.getChangeProduct();
			String login = args[1];
			String password = args[2];
			Map<String, String> header = new HashMap<>();
			Map<String, String> params = new HashMap<>();
			// The session token is sent under the header key "Bearer".
			header.put("Bearer", args[3]);

			code = args[5];
			ean = args[6];
			name = args[7];
			location = args[8];

			// Without advanced mode the body looks like
			// {"code","ean","name","productId","warehouseId","location"}; advanced mode replaces
			// "location" with "locations":[{"location":"A"},…] in list order, and the numbers are
			// not sent. A JSONException is only printed, and whatever was added so far is still
			// sent.
			JSONObject object = new JSONObject();

			try {
				object.put("code", code);
				object.put("ean", ean);
				object.put("name", name);
				object.put("productId", productID);
				object.put("warehouseId", args[4]);
				if (advanced) {
					JSONArray jsonArray = new JSONArray();
					for (RowItems.Location loc : locations) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("location", loc.getValue());
						jsonArray.put(jsonObject);
					}
					object.put("locations", jsonArray);
				} else {
					object.put("location", location);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The whole body goes as one string under the form parameter "params".
			params.put("params", object.toString());

			HttpHandler httpHandler = new HttpHandler(context, source, header, params);
			httpHandler.setOnConnCallback(new HttpHandler.onConnCallback()
			{
				@Override
				public void responseCode(int response, String message)
				{
					// On a 401 the session is renewed from the base URL, device id, login,
					// password and app version. If renewal succeeds, the positive button is
					// clicked again, running the whole submit once more; if the server asks for
					// credentials, loginDialog opens with the offered users.
					if (response == 401) {
						DataHandler handler = new DataHandler();
						List<String> params = new ArrayList<>();
						params.add(args[0]);
						params.add(handler.getDeviceID(context));
						params.add(login);
						params.add(password);
						params.add(Kolektor.getAppVersion());
						SessionHandler sessionHandler = new SessionHandler(context);
						sessionHandler.setOnInterfaceListener(new SessionHandler.AsyncResult()
						{
							@Override
							public void serverResponse(boolean result, String message, String data, int serverVersion)
							{
								if (result) {
									dialogPositiveButton.performClick();
								} else {
									final AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
									alertBuilder.setTitle(context.getString(R.string.app_name));
									alertBuilder.setCancelable(true);
									alertBuilder.setMessage(context.getString(R.string.licence_limit_reached));
									alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
											new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															dialog.dismiss();
														}
													}
									);

									final WindowManager.LayoutParams layoutParams = alertBuilder.getWindow().getAttributes();
									layoutParams.gravity = Gravity.BOTTOM;
									alertBuilder.show();
								}
							}

							@Override
							public void needUserCredentials(DataHandler.CustomSpinner[] usersSpinnerItem, int serverVersion)
							{
								loginDialog.setUrl(args[0]);
								loginDialog.setUsers(usersSpinnerItem);
								loginDialog.show();
							}
						});
						sessionHandler.execute(params);
					}
				}
			});
			// A null result, or one without "status", ends in onPostExecute's catch, which shows a
			// short toast and logs the error.
			return httpHandler.getJSONFromUrl();
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			progressBar.setVisibility(View.GONE);
			try {
				DataHandler.getHugeLogcat("json on result", json.toString());
				String status = json.getString("status");
				DataHandler.getHugeLogcat("DONE!", "DONE");

				// On "OK" a non-cancelable alert waits for the user; its button passes the values
				// captured in doInBackground, the mode and the sent locations to the listener,
				// then closes the form. Any other status is shown together with the server's
				// message.
				if (status.equals("OK")) {
					android.app.AlertDialog alertBuilder = new android.app.AlertDialog.Builder(context).create();
					alertBuilder.setCancelable(false);
					alertBuilder.setMessage(context.getString(R.string.product_changed));
					alertBuilder.setCustomTitle(handler.setDialogTitle(context, context.getString(R.string.app_name)));
					alertBuilder.setButton(android.app.AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(android.content.DialogInterface dialog, int whichButton)
										{
											onDialogActionListener.actionChanged(ean, code, name, location, advanced, locations);
											dialog.dismiss();
											closeDialog();
										}
									}
					);
					Window window = alertBuilder.getWindow();
					WindowManager.LayoutParams layoutParams = window.getAttributes();
					layoutParams.gravity = Gravity.BOTTOM;
					alertBuilder.show();
				} else {
					String message = json.getString("message");
					AlertDialogManager alertDialogManager = new AlertDialogManager();
					alertDialogManager.showAlertDialog(context, status, message);
				}
			} catch (Exception e) {
				progressBar.setVisibility(View.GONE);
				e.printStackTrace();
				Toast.makeText(context, "Błąd przetwarzania danych", Toast.LENGTH_SHORT).show();
				Kolektor.logError(e);
			}
		}

		public void setLocations(List<RowItems.Location> locations)
		{
			this.locations = locations;
		}
	}
}
