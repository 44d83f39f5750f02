/*
 * Lets the user reorder locations by dragging them in a grid inside a titleless, cancellable
 * dialog, then reports the result. The grid is put in edit mode as soon as it is built, and any
 * position change sets the changes flag. The apply button either hands the listener a freshly
 * numbered list in the grid's current order or calls onNothingChange, and then dismisses.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.draggable.DynamicGridView;
import eu.evratix.kolektor.tools.view.DraggableGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class DragDialog {

    private static final String TAG = "DragDialog";

    private Context context;

    private OnOrderChangeListener onOrderChangeListener;

    private Dialog dialog;

    /**
     * Starts false at construction and is set true by a drag. showDialog does not reset it, so a
     * later showing on the same instance reports a change even without a drag.
     */
    private boolean changes = false;

    public DragDialog(Context context) {
        this.context = context;
    }

    public void showDialog(List<RowItems.Location> locations) {
        createDialog(locations);
    }

    private void closeDialog() {
        this.dialog.dismiss();
    }

    private void createDialog(final List<RowItems.Location> locations) {
        this.dialog = new Dialog(context);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(R.layout.dialog_drag_grid);
        this.dialog.setCancelable(true);

        Button acceptButton = (Button) dialog.findViewById(R.id.button_apply);
        final DynamicGridView dynamicGridView = (DynamicGridView) dialog.findViewById(R.id.draggable_grid);
        dynamicGridView.setWobbleInEditMode(false);

        final DraggableGridAdapter adapter = new DraggableGridAdapter(context, locations);
        dynamicGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Edit mode is entered before the dialog is shown, with the first visible position as the
        // starting point.
        dynamicGridView.startEditMode(dynamicGridView.getFirstVisiblePosition());

        dynamicGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                DataHandler.getHugeLogcat(TAG, "onDragStarted");
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                // Any move counts, even one that is later dragged back to its old slot.
                changes = true;
                DataHandler.getHugeLogcat(TAG, "onDragPositionsChanged");
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changes) {
                    // Renumber locations according to their new order in the grid
                    List<RowItems.Location> locationList = new ArrayList<>();
                    // The adapter's items in their current grid order. Entries that are not
                    // locations are skipped, but i still counts them, so numbers follow grid
                    // slots. For example, after dragging [A, B] to [B, A] the listener gets
                    // Location(0, B) and Location(1, A).
                    List<Object> locations = adapter.getItems();
                    for (int i = 0; i < locations.size(); i++) {
                        Object o = locations.get(i);
                        if (o instanceof RowItems.Location) {
                            locationList.add(new RowItems.Location(i, ((RowItems.Location) o).getValue()));
                            DataHandler.getHugeLogcat(TAG, ((RowItems.Location) o).getNumber() + " = " + ((RowItems.Location) o).getValue());
                        }
                    }
                    // New Location objects are built, so the originals keep their old numbers.
                    onOrderChangeListener.onChange(locationList);
                } else {
                    onOrderChangeListener.onNothingChange();
                }

                closeDialog();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnOrderChangeListener(OnOrderChangeListener onOrderChangeListener) {
        this.onOrderChangeListener = onOrderChangeListener;
    }

    /**
     * onChange gets the renumbered list; onNothingChange is called when no drag moved anything.
     */
    public interface OnOrderChangeListener {
        void onChange(List<RowItems.Location> locations);

        void onNothingChange();
    }
}
