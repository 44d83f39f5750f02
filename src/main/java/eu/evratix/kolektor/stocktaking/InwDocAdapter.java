/*
 * Binds an array of InwItem stock-taking rows into a RecyclerView, with one inventory line per
 * row. Each row shows the name, price, quantity, remaining quantity and either the barcode or the
 * code. Default shared preferences, read on every bind, decide whether locations appear, how many
 * decimals quantities get and which identifier is shown. Clicks, long clicks and touches on a row
 * go to a RecyclerViewEvents listener with the row's current adapter position, so that listener
 * must be set through setRecyclerViewEvents before the list receives input.
 */
package eu.evratix.kolektor.stocktaking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;

public class InwDocAdapter extends RecyclerView.Adapter {

    /*----------------------
      VARIABLE DEFINITIONS
      ---------------------*/
    private Context context;
    /**
     * The array is stored as given and used directly for both the item count and binding.
     */
    private InwItem[] data;
    private View row;
    private RecyclerViewEvents mRecyclerViewEvents;
    private SharedPreferences preferences;
    private DataHandler dataHandler;

    public InwDocAdapter(Context context, InwItem[] data) {
        this.context = context;
        this.data = data;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One formatter instance is shared by all binds.
        dataHandler = new DataHandler();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // The row is inflated against the parent with attachToRoot false, because RecyclerView
        // attaches the view itself.
        RecyclerView.ViewHolder view = new ItemHolder(LayoutInflater.from(context).inflate(R.layout.inw_adapter_item, viewGroup, false));
        return view;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        InwItem simpleRow = data[position];

        ((ItemHolder) viewHolder).setProductName(simpleRow.name);

        // The location shows only when the inv_doc_loc preference is on (default true) and the
        // item's location is non-empty. Otherwise the view is set to GONE, which also clears
        // visibility left over from a recycled row.
        if (preferences.getBoolean("inv_doc_loc", true) && !simpleRow.location.equals("")) {
            ((ItemHolder) viewHolder).setProductLocation(simpleRow.location);
            ((ItemHolder) viewHolder).txtLocation.setVisibility(View.VISIBLE);
        } else {
            ((ItemHolder) viewHolder).txtLocation.setVisibility(View.GONE);
        }
        ((ItemHolder) viewHolder).setProductPrice(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.price, 2));
        ((ItemHolder) viewHolder).setProductQuantity(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.quantity, preferences.getInt("decimal_places", 2)));
        ((ItemHolder) viewHolder).setProductQuantityLeft(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.quantityLeft, preferences.getInt("decimal_places", 2)));

        // A display_product value of 0, the default, shows the barcode; any other value shows the
        // product code.
        if (preferences.getInt("display_product", 0) == 0) {
            ((ItemHolder) viewHolder).setProductBarcode(simpleRow.barcode);
        } else {
            ((ItemHolder) viewHolder).setProductBarcode(simpleRow.code);
        }

        // getAdapterPosition is read when the event happens, not at bind time, so the reported
        // index follows items that moved without a rebind.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerViewEvents.onClickListener(viewHolder.getAdapterPosition());
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mRecyclerViewEvents.onLongClickListener(viewHolder.getAdapterPosition());
            }
        });

        // Whatever the listener returns is passed on. Returning true consumes the touch, so the
        // click and long-click listeners above would not fire.
        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mRecyclerViewEvents.onTouchListener(viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    @Override
    public int getItemViewType(int position) {
        // This defers to the base class, so every row has the same view type and uses one layout.
        return super.getItemViewType(position);
    }

    public void setRecyclerViewEvents (RecyclerViewEvents recyclerViewEvents) {
        mRecyclerViewEvents = recyclerViewEvents;
    }

    /**
     * The holder looks up the six text views once per inflated row, so binding only has to set
     * text and visibility.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        /*----------------------
      VARIABLE DEFINITIONS
      ---------------------*/
        private TextView txtName;
        private TextView txtBarcode;
        private TextView txtPrice;
        private TextView txtQuantity;
        private TextView txtQuantityLeft;
        private TextView txtLocation;

        public ItemHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.inputName);
            txtBarcode = (TextView) itemView.findViewById(R.id.inputBarcode);
            txtPrice = (TextView) itemView.findViewById(R.id.inputPrice);
            txtQuantity = (TextView) itemView.findViewById(R.id.inputQuantity);
            txtQuantityLeft = (TextView) itemView.findViewById(R.id.inputQuantityScanned);
            txtLocation = (TextView) itemView.findViewById(R.id.item_location);
        }


        public void setProductName(String productName) {
            this.txtName.setText(productName);
        }

        public void setProductBarcode(String productBarcode) {
            this.txtBarcode.setText(productBarcode);
        }

        public void setProductPrice(String productPrice) {
            this.txtPrice.setText(productPrice);
        }

        public void setProductQuantity(String productQuantity) {
            this.txtQuantity.setText(productQuantity);
        }

        public void setProductQuantityLeft(String productQuantityLeft) {
            this.txtQuantityLeft.setText(productQuantityLeft);
        }

        public void setProductLocation(String productLocation) {
            this.txtLocation.setText(productLocation);
        }
    }
}
