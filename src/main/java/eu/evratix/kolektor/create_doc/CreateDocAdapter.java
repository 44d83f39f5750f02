/*
 * Shows an array of CreateDocItems as product rows in a RecyclerView, one inflated ItemHolder per
 * row. On each bind, onBindViewHolder fills the row from its item, formats numbers through
 * DataHandler using default shared preferences, and picks a location display by the advanced flag:
 * a nested grid of locations, or one location text. Row clicks, long clicks and touches go to the
 * RecyclerViewEvents listener, and location add or remove requests go to the
 * OnLocationChangeListener. Both listeners are set through their setters and are called without
 * null checks, so they must be set before the user touches a row.
 */
package eu.evratix.kolektor.create_doc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.interfaces.OnLocationChangeListener;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;
import eu.evratix.kolektor.tools.view.RecyclerOnClickEvent;
import eu.evratix.kolektor.tools.view.RecyclerViewAdapter;

import java.util.List;

public class CreateDocAdapter extends RecyclerView.Adapter {

    private static final String TAG = "CreateDoc";

    private Context context;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder index straight into it.
     */
    private CreateDocItems[] data;
    /**
     * Fixed at construction; true selects the nested location grid, false the single location
     * text.
     */
    private boolean advanced;
    /**
     * Read on every bind, so a changed preference shows up the next time a row is bound.
     */
    private SharedPreferences preferences;
    private OnLocationChangeListener onLocationChangeListener;
    private DataHandler dataHandler;
    private RecyclerViewEvents mRecyclerViewEvents;

    public CreateDocAdapter(Context context, CreateDocItems[] data, boolean advanced) {
        this.context = context;
        this.data = data;
        this.advanced = advanced;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.dataHandler = new DataHandler();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every row uses this one layout; false lets the RecyclerView attach the view itself,
        // while parent still supplies the layout params.
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.list_productscreate, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        CreateDocItems simpleRow = data[position];
        ((ItemHolder) viewHolder).setProductID(simpleRow.getProductId());
        ((ItemHolder) viewHolder).setProductName(simpleRow.getName());
        ((ItemHolder) viewHolder).setProductPrice(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getPrice(), 2));
        ((ItemHolder) viewHolder).setProductQuantity(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantity(), preferences.getInt("decimal_places", 2)));
        ((ItemHolder) viewHolder).setProductQuantityLeft(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantityLeft(), preferences.getInt("decimal_places", 2)));
        // A "display_product" value of 0 (or unset) puts the barcode in the barcode view; any
        // other value shows the item code there instead.
        if (preferences.getInt("display_product", 0) == 0) {
            ((ItemHolder) viewHolder).setProductBarcode(simpleRow.getBarcode());
        } else {
            ((ItemHolder) viewHolder).setProductBarcode(simpleRow.getCode());
        }


        ((ItemHolder) viewHolder).getAddLocation().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataHandler.getHugeLogcat(TAG, "addLocation click");
                // The position is read when the click happens, not when the row is bound, so it
                // stays correct after rows are inserted or removed above it.
                onLocationChangeListener.onLocationAdded(viewHolder.getAdapterPosition());
            }
        });

        DataHandler.getHugeLogcat(TAG, "advanced = " + advanced);

        if (advanced) {
            // This same list reference goes to the nested adapter and to onLocationRemoved.
            final List<RowItems.Location> locations = simpleRow.getLocations();

            ((ItemHolder) viewHolder).getTxtInputLocation().setVisibility(View.GONE);
            ((ItemHolder) viewHolder).getLocationContainer().setVisibility(View.VISIBLE);

            // Columns come from "loc_columns_value", 2 if unset; a new layout manager and adapter
            // are built on each bind because a recycled holder may still show another row's
            // locations.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, preferences.getInt("loc_columns_value", 2));
            ((ItemHolder) viewHolder).getLocationItems().setLayoutManager(layoutManager);

            RecyclerViewAdapter recyclerViewAdapter = new RecyclerViewAdapter(context, locations);
            ((ItemHolder) viewHolder).getLocationItems().setAdapter(recyclerViewAdapter);
            recyclerViewAdapter.notifyDataSetChanged();

            // Only a long press on a location does anything; a short press is ignored.
            recyclerViewAdapter.setRecyclerOnClickEvent(new RecyclerOnClickEvent() {
                @Override
                public void onClickListener(int locPosition, RowItems.Location location) {

                }

                @Override
                public void onLongClickListener(int locPosition, RowItems.Location location) {
                    // Sends the outer row position, the pressed location and the row's location
                    // list, so the listener knows which row and entry the removal is for.
                    onLocationChangeListener.onLocationRemoved(viewHolder.getAdapterPosition(), location, locations);
                }
            });

            // When the global sModuleAdvance flag is set, the add button and the grid are hidden
            // even in advanced mode, though the location container itself stays visible.
            if (Kolektor.getInstance().sModuleAdvance) {
                ((ItemHolder) viewHolder).getAddLocation().setVisibility(View.GONE);
                ((ItemHolder) viewHolder).getLocationItems().setVisibility(View.GONE);
            } else {
                ((ItemHolder) viewHolder).getAddLocation().setVisibility(View.VISIBLE);
                ((ItemHolder) viewHolder).getLocationItems().setVisibility(View.VISIBLE);
            }


        } else {
            ((ItemHolder) viewHolder).getTxtInputLocation().setText(simpleRow.getLocation());

            ((ItemHolder) viewHolder).getLocationContainer().setVisibility(View.GONE);

            // Expects getLocation to return a non-null string; an empty location hides the text
            // view so no blank line is left.
            if (simpleRow.getLocation().equals("")) {
                ((ItemHolder) viewHolder).getTxtInputLocation().setVisibility(View.GONE);
            } else {
                ((ItemHolder) viewHolder).getTxtInputLocation().setVisibility(View.VISIBLE);
            }
        }

        // Listeners are set again on every bind, replacing those a recycled view got for an
        // earlier row.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerViewEvents.onClickListener(viewHolder.getAdapterPosition());
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return mRecyclerViewEvents.onLongClickListener(viewHolder.getAdapterPosition());
            }
        });

        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes the touch, and then the view's own click and long click
                // handling does not run.
                return mRecyclerViewEvents.onTouchListener(viewHolder.getAdapterPosition());
            }
        });


    }

    @Override
    public int getItemCount() {
        // The row count always matches the array length.
        return data.length;
    }

    @Override
    public int getItemViewType(int pos) {
        int position = pos;

        // Returns the default type, so all rows share one view type and one holder kind.
        return super.getItemViewType(position);
    }

    /**
     * Receives add requests from the row's add button and remove requests from long presses in the
     * location grid.
     */
    public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        this.onLocationChangeListener = onLocationChangeListener;
    }

    /**
     * Receives the row position for each click, long click and touch on a row.
     */
    public void setRecyclerViewEvents(RecyclerViewEvents recyclerViewEvents) {
        this.mRecyclerViewEvents = recyclerViewEvents;
    }

    /**
     * Looks up the row's child views once per inflated view, so binding only sets text and
     * visibility.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        private TextView txtId;
        private TextView txtName;
        private TextView txtBarcode;
        private TextView txtPrice;
        private TextView txtQuantity;
        private TextView txtQuantityLeft;
        private TextView txtInputLocation;
        private ImageView locationIcon;
        private RelativeLayout locationContainer;
        private RecyclerView locationItems;
        private ImageButton addLocation;

        public ItemHolder(View view) {
            super(view);

            txtId = view.findViewById(R.id.productId);
            txtName = view.findViewById(R.id.inputName);
            txtBarcode = view.findViewById(R.id.inputBarcode);
            txtPrice = view.findViewById(R.id.inputPrice);
            txtQuantity = view.findViewById(R.id.inputQuantity);
            // The "quantity left" value is shown in the view with id inputQuantityScanned.
            txtQuantityLeft = view.findViewById(R.id.inputQuantityScanned);
            txtInputLocation = view.findViewById(R.id.item_location);
            locationContainer = view.findViewById(R.id.location_container);
            locationItems = view.findViewById(R.id.location_items);
            addLocation = view.findViewById(R.id.location_add);
        }

        public void setProductID(String id) {
            this.txtId.setText(id);
        }

        public void setProductName(String name) {
            this.txtName.setText(name);
        }

        public void setProductBarcode(String barcode) {
            this.txtBarcode.setText(barcode);
        }

        public void setProductPrice(String price) {
            this.txtPrice.setText(price);
        }

        public void setProductQuantity(String quantity) {
            this.txtQuantity.setText(quantity);
        }

        public void setProductQuantityLeft(String quantityLeft) {
            this.txtQuantityLeft.setText(quantityLeft);
        }

        public void setProductLocation(String location) {
            this.txtInputLocation.setText(location);
        }

        /**
         * Exposed so the adapter can attach the add-location handler and toggle its visibility.
         */
        public ImageButton getAddLocation() {
            return addLocation;
        }

        public TextView getTxtInputLocation() {
            return txtInputLocation;
        }

        public RelativeLayout getLocationContainer() {
            return locationContainer;
        }

        /**
         * Nested RecyclerView that holds the location grid in advanced mode.
         */
        public RecyclerView getLocationItems() {
            return locationItems;
        }
    }
}
