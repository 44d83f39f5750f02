/*
 * Sets up the application process: it keeps a static reference to the running instance, installs a
 * crash handler, and holds process-wide permission flags, a session token and a server version
 * number. Uncaught exceptions pass through the Throwable overload of logError, which writes device
 * details and a stack trace into the error content provider before the previous handler runs. Both
 * logError overloads reach the provider through getInstance(), so they only work after onCreate
 * has set the singleton. The provider table is kept to about 200 rows by deleting one row before
 * each insert.
 */
package eu.evratix.kolektor;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;

import eu.evratix.kolektor.database.error.AppError;
import eu.evratix.kolektor.database.error.AppErrorContentDescriptor;
import eu.evratix.kolektor.locations.LocationMask;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Kolektor extends Application {
    private final static String TAG = "Application";

    /**
     * These static fields are shared by every class in the process and go back to these defaults
     * whenever the process restarts.
     */
    public static boolean sIsLogged = false;
    public static boolean sNeedLogin = false;
    public static int sAllowMerging = 0;
    public static int sAllowControlOrders = 0;
    public static int sAllowAddDocument = 0;
    public static int sAllowAddProduct = 0;
    public static int sAllowControlInv = 0;
    public static int sAllowAddInv = 0;
    public static int sAllowChangeLocation = 0;
    public static int sAllowControlDocuments = 0;
    public static int sAllowChangeProduct = 0;
    public static boolean sMultipleLocations = false;
    public static int sAllowPrintLabels = 0;

    /**
     * Created empty in onCreate, so it is null before that runs.
     */
    public List<LocationMask> sRegex;

    /**
     * Static so that a second onCreate in the same process does not wrap the crash handler around
     * itself.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler = null;
    private static Thread.UncaughtExceptionHandler exceptionHandler = null;

    private static Kolektor singleton;
    private Context context;
    private String token = "";

    public boolean sModuleAdvance = false;

    private int serverVersion = 0;

    /**
     * Returns null until onCreate has run, because the field is only assigned there.
     */
    public static Kolektor getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Kolektor.singleton = this;
        context = getApplicationContext();
        sRegex = new ArrayList<>();
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        if (exceptionHandler == null) {
            exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // String.valueOf turns a null message into the text "null", so Log.e always
                    // gets a string.
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    // Because e is declared as a Throwable, this call resolves to
                    // logError(Throwable), which has its own try/catch around the save.
                    Kolektor.logError(e);
                    // Passing the exception on to the previous handler keeps the platform's normal
                    // crash behaviour after the error has been stored.
                    defaultHandler.uncaughtException(t, e);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
    }

    /**
     * Shows a bottom-aligned dialog that cannot be cancelled, so the user has to press a button.
     * The negative button only dismisses the dialog, and the positive button runs the caller's
     * closeListener.
     */
    public static void closeWhenUnlogged(Context context, DialogInterface.OnClickListener closeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        AlertDialog alertBuilder = builder.create();
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(context.getString(R.string.app_will_close_message));

        alertBuilder.setCustomTitle(new DataHandler()
                .setDialogTitle(context, context.getString(R.string.app_will_close)));
        alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.stay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.close), closeListener);
        // Gravity is changed on the created dialog's window before show(), so it appears at the
        // bottom of the screen.
        alertBuilder.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        alertBuilder.show();
    }

    public String getSession() {
        return token;
    }

    public void setSession(String token) {
        this.token = token;
    }

    /**
     * Reads versionName from the package manager and falls back to the unknown_version string
     * resource if the lookup throws.
     */
    public static String getAppVersion() {
        PackageInfo packageInfo;
        try {
            packageInfo = Kolektor.getInstance().getPackageManager().getPackageInfo(Kolektor.getInstance().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Here e is declared as an Exception, so this resolves to the logError(Exception)
            // overload.
            Kolektor.logError(e);
        }
        return Kolektor.getInstance().getString(R.string.unknown_version);
    }

    public static void logError(Throwable e) {
        Kolektor application = Kolektor.getInstance();
        Date date = new Date(System.currentTimeMillis());
        try {
            String stackTrace = "";
            for (int i = 0; i < e.getStackTrace().length; i++) {
                stackTrace += e.getStackTrace()[i].toString() + "\n";
            }

            Throwable exception = e;
            int count = 0;
            Log.e("Saving error...", "");
            // getCause() is called before the count check, and the loop adds at most 5 causes;
            // with a chain of 7 causes, only the first 5 are appended.
            while ((exception = exception.getCause()) != null && count < 5) {
                count++;
                stackTrace += "Coused by:\n";
                for (int i = 0; i < exception.getStackTrace().length; i++) {
                    stackTrace += exception.getStackTrace()[i].toString() + "\n";
                }
            }
            String appInfo = "OS version: " + System.getProperty("os.version") + "\n";
            appInfo += "API level: " + Build.VERSION.SDK_INT + "\n";
            appInfo += "Manufacturer: " + Build.MANUFACTURER + "\n";
            appInfo += "Device: " + Build.DEVICE + "\n";
            appInfo += "Model: " + Build.MODEL + "\n";
            appInfo += "Product: " + Build.PRODUCT + "\n";

            Cursor cursor = application.getContentResolver().query(AppErrorContentDescriptor.Error.CONTENT_URI,
                    AppErrorContentDescriptor.Error.projection, null, null,
                    null);
            // When the table holds more than 200 rows, the first row the query returns is deleted.
            // With 201 rows, one is removed, and the insert below brings the count back to 201.
            if (cursor.getCount() > 200 && cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                application.getContentResolver().delete(AppErrorContentDescriptor.Error.CONTENT_URI, "_id=?",
                        new String[]{String.valueOf(id)});
            }
            cursor.close();

            // Stored with type 1: the device details, the full trace and the date as text.
            application.context.getContentResolver().insert(AppErrorContentDescriptor.Error.CONTENT_URI,
                    AppErrorContentDescriptor.Error.toContentValues(
                            new AppError(1, appInfo, stackTrace, date.toString())));
            Log.e(TAG, "Saving error finished");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Stores a short record with type 2: the exception class name with the line of the top stack
     * frame, plus the message. Unlike the Throwable overload it has no try block, so a failure
     * while querying or inserting reaches the caller.
     */
    public static void logError(Exception e) {
        Kolektor application = Kolektor.getInstance();
        Date date = new Date(System.currentTimeMillis());
        StringBuilder messageLog = new StringBuilder();
        messageLog.append(e.getClass().getName());
        messageLog.append(" in line ").append(e.getStackTrace()[0].getLineNumber());

        Cursor cursor = application.getContentResolver().query(AppErrorContentDescriptor.Error.CONTENT_URI,
                AppErrorContentDescriptor.Error.projection, null, null,
                null);
        if (cursor.getCount() > 200 && cursor.moveToFirst()) {
            int id = cursor.getInt(0);
            application.getContentResolver().delete(AppErrorContentDescriptor.Error.CONTENT_URI, "_id=?",
                    new String[]{String.valueOf(id)});
        }
        cursor.close();

        application.context.getContentResolver().insert(AppErrorContentDescriptor.Error.CONTENT_URI,
                AppErrorContentDescriptor.Error.toContentValues(
                        new AppError(2, messageLog.toString(),
                                e.getMessage(), date.toString())));
    }

    /**
     * Stays 0 until setServerVersion is called.
     */
    public int getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(int serverV) {
        this.serverVersion = serverV;
    }
}
