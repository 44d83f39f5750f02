/*
 * Shows document notes and user notes in a titleless, cancellable dialog whose single button
 * closes it. The window's show and dismiss events are forwarded to the listener's show and
 * dismiss, so the listener must be set through setOnTextViewerDialogListener before showDialog is
 * called.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import eu.evratix.kolektor.R;

public class DialogTextViewer {

    private static final String TAG = "ScannerModeDialog";

    private Context context;

    private OnTextViewerDialogListener onTextViewerDialogListener;

    private Dialog dialog;

    public DialogTextViewer(Context context) {
        this.context = context;
    }

    public void showDialog(String docNote, String userNote) {
        createDialog(docNote, userNote);
    }

    /**
     * Public so callers can close the viewer; this still reaches the listener's dismiss through
     * the dismiss listener.
     */
    public void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog(String documentNotes, String userNotes) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text_viewer);
        dialog.setCancelable(true);

        Button neutralButton = (Button) dialog.findViewById(R.id.neutral_button);
        TextView documentNotesTextView = (TextView) dialog.findViewById(R.id.document_notes);
        TextView userNotesTextView = (TextView) dialog.findViewById(R.id.user_notes);

        documentNotesTextView.setText(documentNotes);
        userNotesTextView.setText(userNotes);

        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeDialog();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onTextViewerDialogListener.show();
            }
        });

        // Runs for every dismissal, whether by the button, back press, outside touch or
        // closeDialog, since cancelling also dismisses.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onTextViewerDialogListener.dismiss();
            }
        });

        // Full width and content height, applied once the dialog has been shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnTextViewerDialogListener(OnTextViewerDialogListener onTextViewerDialogListener) {
        this.onTextViewerDialogListener = onTextViewerDialogListener;
    }

    /**
     * show and dismiss mirror the dialog window's visibility, one call each per showing.
     */
    public interface OnTextViewerDialogListener {
        void show();

        void dismiss();
    }
}
