/*
 * Shows a product's details in a dialog, loaded from the server in the background. showDialog
 * keeps the parameter array: index 0 is the base URL, 1 and 2 are login and password, and 3 and 4
 * are sent as productId and warehouseId. createDialog builds the window, wires the login callback
 * and the edit button, then starts JSONParse. That task posts the request with the session token
 * and turns each entry of the reply's "data" array into rows for ProductDetailedAdapter. On HTTP
 * 401 it logs in again through SessionHandler or LoginDialog and reruns itself. The edit button
 * reads the first row as the full Product, opens DialogUpdateProduct and forwards the result to
 * OnActionClickListener.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.create_doc.Product;
import eu.evratix.kolektor.create_doc.ProductDetailedAdapter;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.HttpHandler;
import eu.evratix.kolektor.tools.SessionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClickProductDetailsDialog {
	
	private static final String TAG = "ClickDialog";
	private String url, login, password;
	private LoginDialog loginDialog;
	private Context context;
	private Toolbar toolbar;
	private SharedPreferences preferences;
	private ListView list;
	private Dialog dialog;
	private OnActionClickListener onActionClickListener;
	/**
	 * params is a copy of the array given to showDialog and is read again for every reload and by
	 * the edit button, so it must hold at least five entries.
	 */
	private String[] params, users;
	/**
	 * Read when rows are built in onPostExecute and when the edit dialog opens, so setAdvanced
	 * should be called before showDialog for the first load to use it.
	 */
	private boolean advanced = false;
	
	private ImageButton editProduct;
	
	public ClickProductDetailsDialog(Context context) {
		this.context = context;
	}
	
	/**
	 * Stores the URL and credentials before createDialog, because the login and 401 callbacks read
	 * them later; fewer than five entries fails here or in createDialog.
	 */
	public void showDialog(String[] param) {
		this.params = param.clone();
		this.url = param[0];
		this.login = param[1];
		this.password = param[2];
		createDialog();
	}
	
	public void closeDialog() {
		dialog.dismiss();
	}
	
	private void createDialog() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_product_details);
		dialog.setCancelable(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		list = dialog.findViewById(R.id.list);
		toolbar = dialog.findViewById(R.id.toolbar);
		editProduct = toolbar.findViewById(R.id.edit_product);
		TextView title = toolbar.findViewById(R.id.toolbar_title);
		title.setText(R.string.product);
		// The edit button stays hidden but keeps its space unless either global permission flag is
		// exactly 1.
		if(Kolektor.sAllowChangeProduct == 1 || Kolektor.sAllowChangeLocation == 1)
			editProduct.setVisibility(View.VISIBLE);
		else
			editProduct.setVisibility(View.INVISIBLE);
		loginDialog = new LoginDialog(context);
		// Called by LoginDialog after the 401 path asked for credentials; on success the fetch
		// restarts with the new session token from Kolektor, and on failure a bottom-anchored
		// alert reports the licence limit.
		loginDialog.setOnUserLoggedSuccessfully(new LoginDialog.OnUserLoggedSuccessfully() {
			@Override
			public void logged(boolean success, String url, String jsonResult) {
				Kolektor.sIsLogged = success;
				
				if (Kolektor.sIsLogged) {
					Toast.makeText(context, context.getString(R.string.login_success), Toast.LENGTH_LONG).show();
					loginDialog.dismiss();
					
					// Same request parameters as the first load: base URL, current session,
					// product id, warehouse id and "1" so the image is included.
					List<String> rowParams = new ArrayList<>();
					rowParams.add(params[0]);
					rowParams.add(Kolektor.getInstance().getSession());
					rowParams.add(params[3]);
					rowParams.add(params[4]);
					rowParams.add("1");
					
					JSONParse ob = new JSONParse(context);
					ob.execute(rowParams);
				} else {
					AlertDialog alertBuilder = new AlertDialog.Builder(context).create();
					alertBuilder.setTitle(context.getString(R.string.app_name));
					alertBuilder.setCancelable(true);
					alertBuilder.setMessage(context.getString(R.string.licence_limit_reached));
					alertBuilder.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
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
		
		editProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No adapter means the last load failed or returned no "data" array, so there is
				// no product to edit.
				if (list.getAdapter() == null || list.getAdapter().isEmpty())
					return;
				// Row 0 is always the full Product built first in onPostExecute, the only row
				// carrying id, EAN, symbol, name and location together.
				Product product = (Product) list.getAdapter().getItem(0);
				
				DialogUpdateProduct updateProduct = new DialogUpdateProduct(context);
				updateProduct.setOnDialogActionListener(new DialogUpdateProduct.OnDialogActionListener() {
					@Override
					public void actionDismiss() {
					
					}
					
					@Override
					public void actionChanged(String ean, String symbol, String name, String localize, boolean advanced, List<RowItems.Location> locationList) {
						// Edit results go straight to the caller's listener, which must be set
						// before the button is pressed.
						onActionClickListener.modify(ean, symbol, name, localize, advanced, locationList);
					}
				});
				
				updateProduct.setAdvanced(advanced);
				// Only in advanced mode does the update dialog get the product's location list.
				if(advanced)
					updateProduct.setLocations(product.getLocations());
				
				// The fifth showDialog parameter, the warehouseId of the request, is passed on
				// with the current field values and the product id as a string.
				updateProduct.showDialog(url, login, password, params[4], new String[]{
						product.getProductEAN(),
						product.getProductSymbol(),
						product.getProductName(),
						product.getLocation(),
						String.valueOf(product.getProductID())});
			}
		});
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copies the current window attributes so only width and height change once they are
		// applied after show.
		lp.copyFrom(dialog.getWindow().getAttributes());
		
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		List<String> rowParams = new ArrayList<>();
		rowParams.add(params[0]);
		rowParams.add(Kolektor.getInstance().getSession());
		rowParams.add(params[3]);
		rowParams.add(params[4]);
		rowParams.add("1");
		
		JSONParse ob = new JSONParse(context);
		ob.execute(rowParams);
		
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}
	
	private void setParams(String ean, String symbol, String name, String location, boolean advanced, List<RowItems.Location> locationList) {
		onActionClickListener.modify(ean, symbol, name, location, advanced, locationList);
	}
	
	public void setOnActionClickListener(OnActionClickListener onActionClickListener) {
		this.onActionClickListener = onActionClickListener;
	}
	
	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}
	
	public interface OnActionClickListener {
		void modify(String ean, String symbol, String name, String localize, boolean advanced, List<RowItems.Location> locationList);
	}
	
	/**
	 * Background fetch of one product. It reads the outer list, advanced flag, credentials and
	 * loginDialog, so it only works while the outer dialog exists.
	 */
	private class JSONParse extends AsyncTask<List<String>, String, JSONObject> {
		
		private Context context;
		private DataHandler handler;
		
		private JSONParse(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The DataHandler is created here, before doInBackground, because the 401 callback
			// uses it for the device ID and onPostExecute uses it to decode the image.
			handler = new DataHandler();
		}
		
		@Override
		protected JSONObject doInBackground(List<String>... params) {
			// The endpoint is the base URL with the product-details path from DataHandler
			// appended.
			final String source = params[0].get(0) + DataHandler.getProductDetails();
			
			Map<String, String> requestProperty = new HashMap<>();
			Map<String, String> dataToSend = new HashMap<>();
			
			// The session token goes under the "Bearer" key of the request properties map.
			requestProperty.put("Bearer", params[0].get(1));
			
			JSONObject object = new JSONObject();
			try {
				object.put("productId", params[0].get(2));
				object.put("warehouseId", params[0].get(3));
				// "1" becomes withImage 1; if parsing throws, the error is only printed and the
				// partly filled object is still sent.
				object.put("withImage", Integer.parseInt(params[0].get(4)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			dataToSend.put("params", object.toString());
			
			HttpHandler httpHandler = new HttpHandler(context, source, requestProperty, dataToSend);
			
			httpHandler.setOnConnCallback(new HttpHandler.onConnCallback() {
				@Override
				public void responseCode(int code, String url) {
					// Only 401 is handled; the credentials list is URL, device ID, login, password
					// and app version, in the order SessionHandler receives them.
					if (code == 401) {
						List<String> test = new ArrayList<>();
						test.add(params[0].get(0));
						test.add(handler.getDeviceID(JSONParse.this.context));
						test.add(login);
						test.add(password);
						test.add(Kolektor.getAppVersion());
						
						SessionHandler sessionHandler = new SessionHandler(JSONParse.this.context);
						sessionHandler.setOnInterfaceListener(new SessionHandler.AsyncResult() {
							@Override
							public void serverResponse(boolean logged, String token, String jsonResult, int num) {
								if (logged) {
									List<String> rowParams = new ArrayList<>();
									rowParams.add(params[0].get(0));
									rowParams.add(Kolektor.getInstance().getSession());
									rowParams.add(params[0].get(2));
									rowParams.add(params[0].get(3));
									rowParams.add(params[0].get(4));
									
									// A new JSONParse is made because an AsyncTask instance can
									// run only once; the token is read again from Kolektor to pick
									// up the renewed session.
									JSONParse ob = new JSONParse(JSONParse.this.context);
									ob.execute(rowParams);
								} else {
									AlertDialog alertBuilder = new AlertDialog.Builder(JSONParse.this.context).create();
									alertBuilder.setTitle(JSONParse.this.context.getString(R.string.app_name));
									alertBuilder.setCancelable(true);
									alertBuilder.setMessage(JSONParse.this.context.getString(R.string.licence_limit_reached));
									alertBuilder.setButton(Dialog.BUTTON_POSITIVE, JSONParse.this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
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
							public void needUserCredentials(DataHandler.CustomSpinner[] spinner, int num) {
								// When the server asks which user to log in, LoginDialog is filled
								// with the URL and user choices; its success callback in
								// createDialog restarts the fetch.
								loginDialog.setUrl(params[0].get(0));
								loginDialog.setUsers(spinner);
								loginDialog.show();
							}
						});
						
						sessionHandler.execute(test);
					}
				}
			});
			// Whatever getJSONFromUrl returns, including null, goes to onPostExecute, which clears
			// the list when there is no "data" array.
			return httpHandler.getJSONFromUrl();
		}
		
		@Override
		protected void onPostExecute(JSONObject obj) {
			
			ArrayList<Product> products = new ArrayList<>();
			
			try {
				
				JSONArray jsonArray = null;
				
				// With a null reply or no "data" array the adapter is removed, which also disables
				// the edit button.
				if (obj != null && obj.optJSONArray("data") != null) {
					DataHandler.getHugeLogcat("json object", obj.toString());
					jsonArray = obj.optJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);
						
						// A missing required field makes getInt or getString throw and jumps to
						// the outer catch, so no new adapter is set and the toast is shown.
						int productID = c.getInt("productId");
						String code = c.getString("code");
						String barcode = c.getString("barcode");
						String name = c.getString("name");
						String description = c.getString("description");
						double quantity = c.getDouble("quantity");
						String uom = c.getString("uom");
						double price = c.getDouble("price");
						String imageUrl = c.getString("url");
						// image and location are optional and default to empty strings.
						String image = c.optString("image", "");
						String location = c.optString("location", "");
						JSONArray attributes = c.getJSONArray("attributes");
						List<RowItems.Location> locationList = new ArrayList<>();
						
						// Each location's index k becomes its id; with the advanced module the
						// stock is read from "quantity" and defaults to 0.0.
						if(c.optJSONArray("locations") != null) {
							JSONArray jArray = c.getJSONArray("locations");
							for(int k = 0; k < jArray.length(); k++) {
								JSONObject locationObject = jArray.getJSONObject(k);
								String loc = locationObject.getString("location");
								
								if(Kolektor.getInstance().sModuleAdvance) {
									double stock = locationObject.optDouble("quantity", 0.0);
									locationList.add(new RowItems.Location(k, loc, stock, 0.0));
								} else
									locationList.add(new RowItems.Location(k, loc));
							}
						}
						
						// If image decoding throws, the full row is still added with a null
						// bitmap, so row 0 always exists.
						try {
							Bitmap bitmap = handler.base64Drawable(context, image);
							products.add(
									new Product(productID,
											code,
											barcode,
											name,
											description,
											quantity,
											uom,
											price,
											imageUrl,
											bitmap,
											null,
											0,
											location,
											locationList));
						} catch (Exception e) {
							e.printStackTrace();
							products.add(
									new Product(productID,
											code,
											barcode,
											name,
											description,
											quantity,
											uom,
											price,
											imageUrl,
											null,
											null,
											0,
											location,
											locationList));
							Kolektor.logError(e);
						}
						
						// The rows after row 0 are selected by the integer argument: 1 is a label
						// with a value, 2 is text alone, 3 is the image and 4 is a location with
						// stock.
						products.add(
								new Product(0,
										context.getString(R.string.product_symbol),
										code,
										"",
										"",
										0.0,
										"",
										0.0,
										"",
										null,
										null,
										1,
										"",
										null));
						
						products.add(
								new Product(0,
										context.getString(R.string.product_ean),
										barcode,
										"",
										"",
										0.0,
										"",
										0.0,
										"",
										null,
										null,
										1,
										"",
										null));
						
						products.add(
								new Product(0,
										name,
										"",
										"",
										"",
										0.0,
										"",
										0.0,
										"",
										null,
										null,
										2,
										"",
										null));
						
						// Advanced mode shows a heading and one row per location; otherwise a
						// single label row shows the location string.
						if(advanced) {
							products.add(
									new Product(0,
											context.getString(R.string.localization),
											"",
											"",
											"",
											0.0,
											"",
											0.0,
											"",
											null,
											null,
											2,
											"",
											null));
							
							for(RowItems.Location loc : locationList) {
								if(Kolektor.getInstance().sModuleAdvance) {
									String value = loc.getValue();
									// An empty location name is shown as "(none)" from the string
									// resources so the row is not blank.
									if(value.equals(""))
										value = "(" + context.getString(R.string.none) + ")";
									
									double stock = loc.getStock();
									
									products.add(
											new Product(0,
													"",
													value,
													"",
													"",
													stock,
													"",
													0.0,
													"",
													null,
													null,
													4,
													"",
													null));
								}
								else
								{
									String value = loc.getValue();
									products.add(
											new Product(0,
													"",
													value,
													"",
													"",
													0.0,
													"",
													0.0,
													"",
													null,
													null,
													1,
													"",
													null));
								}
							}
						} else {
							products.add(
									new Product(0,
											context.getString(R.string.localization),
											location,
											"",
											"",
											0.0,
											"",
											0.0,
											"",
											null,
											null,
											1,
											"",
											null));
						}
						
						products.add(
								new Product(0,
										description,
										"",
										"",
										"",
										0.0,
										"",
										0.0,
										"",
										null,
										null,
										2,
										"",
										null));
						
						products.add(
								new Product(0,
										context.getString(R.string.product_quantity),
										String.valueOf(quantity),
										"",
										"",
										0.0,
										"",
										0.0,
										"",
										null,
										null,
										1,
										"",
										null));
						
						products.add(
								new Product(0,
										context.getString(R.string.product_uom),
										uom,
										"",
										"",
										0.0,
										"",
										0.0,
										"",
										null,
										null,
										1,
										"",
										null));
						
						products.add(
								new Product(0,
										context.getString(R.string.product_price),
										String.valueOf(price),
										"",
										"",
										0.0,
										"",
										0.0,
										"",
										null,
										null,
										1,
										"",
										null));
						
						// Each attribute object adds one label and value row per key, and a
						// missing value shows as an empty string. For example
						// {"color":"red","size":"L"} adds two rows.
						if (attributes.length() > 0) {
							for (int v = 0; v < attributes.length(); v++) {
								JSONObject d = attributes.getJSONObject(v);
								Iterator iterator = d.keys();
								while (iterator.hasNext()) {
									String key = (String) iterator.next();
									
									String val = d.optString(key, "");
									
									products.add(
											new Product(0,
													key,
													val,
													"",
													"",
													0.0,
													"",
													0.0,
													"",
													null,
													null,
													1,
													"",
													locationList));
								}
							}
						}
						
						// The image is decoded again for the closing type 3 row; if that fails,
						// the row is still added with no bitmap.
						try {
							Bitmap bitmap = handler.base64Drawable(context, image);
							products.add(
									new Product(0,
											"",
											"",
											"",
											"",
											0.0,
											"",
											0.0,
											"",
											bitmap,
											null,
											3,
											"",
											null));
						} catch (Exception e) {
							e.printStackTrace();
							products.add(
									new Product(0,
											"",
											"",
											"",
											"",
											0.0,
											"",
											0.0,
											"",
											null,
											null,
											3,
											"",
											null));
							Kolektor.logError(e);
						}
					}
					// Example: one product without advanced mode and with two attributes gives 12
					// rows: full, symbol, EAN, name, location, description, quantity, unit, price,
					// two attributes and the image.
					DataHandler.getHugeLogcat(TAG, "onPostExecute: products size = " + products.size());
					ProductDetailedAdapter adapter = new ProductDetailedAdapter(context, products);
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					list.setAdapter(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or UI error leaves the previous adapter in place and shows a short
				// toast.
				Toast.makeText(context, "Błąd przetwarzania danych", Toast.LENGTH_SHORT).show();
				Kolektor.logError(e);
			}
		}
	}
}
