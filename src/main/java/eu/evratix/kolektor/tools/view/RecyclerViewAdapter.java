/*
 * Recycler adapter that binds each location to a grid cell showing its value, or a parenthesized
 * placeholder when the value is empty, and its stock rounded to a stored number of decimal places.
 * When the advanced module flag is on, the stock is shown and the cell is tinted green or red by
 * comparing stock with the required quantity; otherwise the stock view is hidden. Taps and long
 * presses go to the listener set through setRecyclerOnClickEvent, which has to be set before any
 * cell can be touched.
 */
package eu.evratix.kolektor.tools.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.GridViewHolder>{

    private Context mContext;
    private RecyclerOnClickEvent mRecyclerOnClickEvent;
    /**
     * Held by reference: item count and binding read it directly, so changes to it need a notify
     * call to reach the view.
     */
    private List<RowItems.Location> mLocations;

    private DataHandler dataHandler;
    private SharedPreferences preferences;
    private static final String TAG = "LocationAdapter";

    public RecyclerViewAdapter(Context mContext, List<RowItems.Location> mLocations) {
        this.mContext = mContext;
        this.mLocations = mLocations;
        dataHandler = new DataHandler();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.grid_location_item,parent,false);
        return new GridViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final GridViewHolder holder, int position) {

        final RowItems.Location location = mLocations.get(position);
        // The number of decimal places comes from the decimal_places preference, and is 2 when
        // that preference is unset.
        holder.setQuantityView(dataHandler.setDecimalPlaces(location.getStock(),preferences.getInt("decimal_places",2)));

        DataHandler.getHugeLogcat(TAG, "q: " + location.getQuantity() + " | Q: " +location.getStock());
        // getValue must be non-null here; an empty value shows the none string in parentheses.
        if (location.getValue().equals("")){
            String value = "(" + mContext.getString(R.string.none) + ")";
            holder.setTextView(value);
        }else{
            holder.setTextView(location.getValue());

        }

        if (Kolektor.getInstance().sModuleAdvance) {
            holder.getQuantityView().setVisibility(View.VISIBLE);
            // Stock equal to quantity counts as covered: stock 5 against quantity 5 is green, and
            // 4 against 5 is red.
            if (location.getStock() >= location.getQuantity()) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.green_light));
            }else{
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_light));
            }
        }else{
            holder.getQuantityView().setVisibility(View.GONE);
        }


        // Listeners are replaced on each bind so they carry this cell's current location; the
        // position is read when the cell is clicked, not when it is bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerOnClickEvent.onClickListener(holder.getAdapterPosition(),location);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mRecyclerOnClickEvent.onLongClickListener(holder.getAdapterPosition(),location);
                // Returning true consumes the long press, so no tap is fired after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLocations.size();
    }

    public void setRecyclerOnClickEvent(RecyclerOnClickEvent recyclerOnClickEvent) {
        this.mRecyclerOnClickEvent = recyclerOnClickEvent;

    }

    /**
     * Caches the two text views of a cell, found once when the holder is created.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder{

        private TextView textView;
        private TextView quantityView;
        private View.OnClickListener onClickListener;
        private View.OnLongClickListener onLongClickListener;
        public GridViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.location_item);
            quantityView = (TextView) itemView.findViewById(R.id.location_quantity);

            itemView.setOnClickListener(onClickListener);
            itemView.setOnLongClickListener(onLongClickListener);
        }

        public void setTextView(String text){
            textView.setText(text);
        }

        public void setQuantityView(String quantity){
            quantityView.setText(quantity);
        }
        /**
         * Exposed so the adapter can show or hide the stock for each cell.
         */
        public TextView getQuantityView() {
            return quantityView;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
            this.onLongClickListener = onLongClickListener;
        }
    }

}
