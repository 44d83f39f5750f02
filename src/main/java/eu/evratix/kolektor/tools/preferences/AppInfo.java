/*
 * Shows the app version, this device's identifier and the formatted server version, and copies the
 * identifier to the clipboard when its section is tapped. onCreate stores the activity context and
 * a DataHandler, and onCreateView then uses both, so building the view depends on onCreate having
 * run first. A version lookup failure does not stop the screen: a fallback text is shown instead.
 */
package eu.evratix.kolektor.tools.preferences;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;

public class AppInfo extends PreferenceFragment {

    private DataHandler handler;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        handler = new DataHandler();
    }

    /**
     * method description:  Method shows the information about application version, user
     *                      device id and server version to which application communicates.
     *                      Clicking the identifier section copies the device id to the clipboard.
     * @param inflater Layout inflater
     * @param container Container in which the items are set
     * @param savedInstanceState SavedInstanceState
     * @return View
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the view is returned unattached, and no layout parameters from
        // container are applied to it.
        View v = inflater.inflate(R.layout.fragment_abot_app, null, false);
        LinearLayout sectionIdentifier = (LinearLayout) v.findViewById(R.id.section_identifier);
        TextView appName = (TextView) v.findViewById(R.id.app_name);
        final TextView appVersion = (TextView) v.findViewById(R.id.app_version);
        final TextView deviceID = (TextView) v.findViewById(R.id.device_identifier);
        TextView server = (TextView) v.findViewById(R.id.server_version);

        try {
            // Reads the version name of this app's own installed package; the flags value 0
            // requests no extra package data.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion.setText(info.versionName);

        } catch (Exception e) {
            // Any exception here, including the package not being found, puts a fallback text in
            // the version field and is logged, so the rest of the view is still filled.
            e.printStackTrace();
            appVersion.setText(getString(R.string.unable_read_version));
            Kolektor.logError(e);
        }

        // The identifier comes from DataHandler, and the server version is read from the app
        // singleton and formatted by DataHandler before display.
        deviceID.setText(handler.getDeviceID(context));
        server.setText(DataHandler.formatServerVersion(Kolektor.getInstance().getServerVersion()));
        sectionIdentifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever the identifier view shows at tap time under the clip label
                // "identifier", then confirms with a short toast; deviceID is final so this
                // anonymous listener can read it.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("identifier", deviceID.getText().toString());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(context, getString(R.string.identifier_copied), Toast.LENGTH_SHORT).show();
            }
        });
        return v;
    }
}
