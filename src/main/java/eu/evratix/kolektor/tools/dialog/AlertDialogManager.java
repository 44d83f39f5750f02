package eu.evratix.kolektor.tools.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.WindowManager;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;

/**
 * Shows a message with the app's dialog title and a single OK button, at the bottom of the screen.
 */
public class AlertDialogManager {

    public AlertDialogManager() {
    }

    /**
     * The context is not kept; showAlertDialog takes the one to show the dialog on.
     */
    public AlertDialogManager(Context context) {
    }

    public void showAlertDialog(Context context, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(true);
        alertDialog.setMessage(message);
        alertDialog.setCustomTitle(new DataHandler().setDialogTitle(context, title));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Gravity is set before show(), so the dialog opens at the bottom of the screen.
        WindowManager.LayoutParams alertParams = alertDialog.getWindow().getAttributes();
        alertParams.gravity = Gravity.BOTTOM;
        alertDialog.show();
    }
}
