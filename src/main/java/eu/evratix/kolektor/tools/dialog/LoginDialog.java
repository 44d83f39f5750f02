/*
 * Shows a login dialog that the user cannot cancel. The user picks an account from a spinner and
 * types a password, and the credentials are posted on a background task. The server's answer is
 * reported through OnUserLoggedSuccessfully. The caller must call setUsers, setUrl and
 * setOnUserLoggedSuccessfully before the dialog is shown, because onCreate fills the spinner from
 * users, and the click handler and task read url and the listener. The selected spinner position
 * is saved under "user" in default shared preferences and restored when the spinner is next
 * filled. A successful response stores the session token and permission flags in static fields of
 * Kolektor.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.MainActivity;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.DataHandler.CustomSpinner;
import eu.evratix.kolektor.tools.HttpHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDialog extends Dialog {
    private static final String TAG = "LoginDialog";
    private Context context;
    private Toolbar toolbar;
    private Spinner login;
    private EditText password;
    private Button button;
    private View view = null;
    /**
     * Account entries supplied by setUsers. Each item's tag is read as an Integer user ID and its
     * name as the user name, and spinner positions index directly into this array.
     */
    private CustomSpinner[] users;
    private DataHandler dataHandler;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private OnUserLoggedSuccessfully onUserLoggedSuccessfully;
    /**
     * Base service address. LoginUser appends the login path from DataHandler.getLoginUser() to
     * it.
     */
    private String url;

    public LoginDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the dialog is not cancelable, the back key does not close it by itself;
        // onKeyDown handles back instead.
        this.setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.activity_login, null, false);

        setContentView(view);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        login = (Spinner) view.findViewById(R.id.login_spinner);
        password = (EditText) view.findViewById(R.id.password_field);
        button = (Button) view.findViewById(R.id.login_button);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.login_title);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        dataHandler = new DataHandler();

        // Reads the users field, so setUsers must have run before the dialog is created.
        // preferences is assigned just above because fillSpinner reads the saved position from it.
        fillSpinner(users);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until LoginUser.onPostExecute re-enables it, so repeated taps
                // cannot start parallel login requests.
                button.setEnabled(false);
                CustomSpinner customSpinner = users[login.getSelectedItemPosition()];
                int userID = (Integer) customSpinner.tag;
                String userName = customSpinner.name;

                // Saves the spinner position, not the user ID, so the restored choice matches the
                // same account only if the list is supplied in the same order next time.
                preferences.edit().putInt("user", login.getSelectedItemPosition()).apply();

                // The argument order is the contract with doInBackground: url, device ID, user ID,
                // user name, password, app version, read back as strings[0] to strings[5].
                new LoginUser().execute(url, dataHandler.getDeviceID(context), String.valueOf(userID), userName, password.getText().toString(), Kolektor.getAppVersion());
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    // On back, passes Kolektor.closeWhenUnlogged a listener. When that listener
                    // runs, it clears the session, sets sIsLogged to false and starts MainActivity
                    // with the "exit" extra in a new, cleared task.
                    Kolektor.closeWhenUnlogged(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Kolektor.getInstance().setSession("");
                            Kolektor.sIsLogged = false;
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("exit", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            dismiss();
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        super.show();

        // The layout params are applied after super.show() so they replace the window defaults:
        // the dialog spans the full width and sits at the bottom of the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        this.getWindow().setAttributes(lp);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Binds the array to the spinner and restores the saved position, falling back to the first
     * entry when that position no longer fits. Example: a saved position of 3 with 3 users gives 3
     * + 1 = 4 > 3, so item 0 is selected; with 5 users, item 3 is selected. Any exception is
     * logged, and item 0 is selected if the list is not empty.
     */
    private void fillSpinner(CustomSpinner[] users) {
        ArrayAdapter<CustomSpinner> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, users);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        login.setAdapter(adapter);

        try {
            int position = preferences.getInt("user", 0);

            if (position + 1 <= users.length) {
                login.setSelection(position);
            } else {
                login.setSelection(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (users.length > 0) {
                login.setSelection(0);
            }
            Kolektor.logError(ex);
        }
    }

    public void setOnUserLoggedSuccessfully(OnUserLoggedSuccessfully onUserLoggedSuccessfully) {
        this.onUserLoggedSuccessfully = onUserLoggedSuccessfully;
    }

    public void setUsers(CustomSpinner[] users) {
        this.users = users;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Receives every parsed login result. isLogged is true when the status is neither LIMITFAILED
     * nor LOGINFAILED. title is a localized success or failure string, while message comes from
     * the server.
     */
    public interface OnUserLoggedSuccessfully {
        void logged(boolean isLogged, String title, String message);
    }

    private class LoginUser extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // The login path is appended to the base url. The device ID is sent as a header, and
            // the credentials go into a JSON object sent as the single form parameter "params".
            String source = strings[0];
            source += DataHandler.getLoginUser();

            Map<String, String> header = new HashMap<>();
            Map<String, String> params = new HashMap<>();

            header.put("deviceId", strings[1]);

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("userId", strings[2]);
                jsonObject.put("userName", strings[3]);
                jsonObject.put("password", strings[4]);
                jsonObject.put("appVersion", strings[5]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            params.put("params", jsonObject.toString());

            HttpHandler httpHandler = new HttpHandler(context, source, header, params);
            return httpHandler.getJSONFromUrl();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            button.setEnabled(true);
            try {
                progressBar.setVisibility(ProgressBar.GONE);

                // The copy without the token is what gets logged, so the session token stays out
                // of logcat while the original response keeps it.
                JSONObject loggable = new JSONObject(jsonObject.toString());
                loggable.remove("token");
                DataHandler.getHugeLogcat(TAG, loggable.toString());

                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");

                // Any status other than the two failure codes counts as success. A missing status,
                // message, token or permissions field throws and is handled by the catch block
                // instead.
                if (!status.equals("LIMITFAILED") && !status.equals("LOGINFAILED")) {
                    String token = jsonObject.getString("token");

                    Kolektor.getInstance().setSession(token);

                    JSONArray array = jsonObject.getJSONArray("permissions");
                    // Only the first permissions object is read, and each flag falls back to 0
                    // when its key is absent.
                    JSONObject permissions = array.getJSONObject(0);

                    Kolektor.sAllowControlOrders = permissions.optInt("addOrderDocumentVerification", 0);
                    Kolektor.sAllowAddDocument = permissions.optInt("addDocument", 0);
                    Kolektor.sAllowAddProduct = permissions.optInt("addProduct", 0);
                    Kolektor.sAllowControlInv = permissions.optInt("addInventoryDocumentVerification", 0);
                    Kolektor.sAllowAddInv = permissions.optInt("addInventoryDocument", 0);
                    Kolektor.sAllowChangeLocation = permissions.optInt("changeProductLocation", 0);
                    Kolektor.sAllowChangeProduct = permissions.optInt("changeProduct", 0);
                    Kolektor.sAllowControlDocuments = permissions.optInt("addDocumentVerification", 0);
                    Kolektor.sAllowPrintLabels = permissions.optInt("printProductLabel", 0);

                    onUserLoggedSuccessfully.logged(true, context.getString(R.string.login_success), message);
                } else {
                    onUserLoggedSuccessfully.logged(false, context.getString(R.string.login_failed), message);
                }
            } catch (Exception ex) {
                // The failure path also covers a null response and missing fields, and the
                // listener is not called here. It shows the server message when present and
                // non-empty, otherwise the generic login-failed text.
                progressBar.setVisibility(ProgressBar.GONE);
                ex.printStackTrace();
                try {
                    String message = jsonObject.getString("message");
                    if (message.length() > 0) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex1) {
                    ex1.printStackTrace();
                    Kolektor.logError(ex1);
                }
                Kolektor.logError(ex);
            }
        }
    }
}
