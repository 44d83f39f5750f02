package eu.evratix.kolektor.tools.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.draggable.DynamicGridAdapterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills grid_location_item with each location's value, like LocationGridAdapter, over a private
 * copy of the list that DynamicGridView reorders while the user drags.
 */
public class DraggableGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    /**
     * Must match android:numColumns of the grids in dialog_drag_grid and dialog_edit_product.
     */
    private static final int COLUMN_COUNT = 3;

    private Context context;
    private List<Object> items;

    public DraggableGridAdapter(Context context, List<RowItems.Location> locations) {
        this.context = context;
        // A copy, so dragging never changes the caller's list.
        this.items = new ArrayList<Object>(locations);
    }

    /**
     * The items in their current, dragged order.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_location_item, parent, false);
        }
        RowItems.Location location = (RowItems.Location) getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.location_item);
        textView.setText(location.getValue());

        return view;
    }

    /**
     * Moves the item at originalPosition to newPosition; the items between shift by one.
     */
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        if (newPosition < items.size()) {
            items.add(newPosition, items.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }
}
