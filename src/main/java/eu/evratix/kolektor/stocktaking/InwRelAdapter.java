/*
 * Shows a list of stocktaking rows in a RecyclerView. A row becomes an empty placeholder when
 * visibilityMode is 1 and its quantity equals quantityLeft; every other row gets a full item
 * layout. Binding colours the row by comparing quantityLeft with quantity and with the barcode
 * being scanned. It then fills the text fields using formats from the shared preferences, shows a
 * large image or a thumbnail depending on image_mode, and shows the locations either as one text
 * line or, in advanced mode, as a nested grid. Taps are passed to the two listeners set through
 * setOnLocationChangeListener and setRecyclerViewEvents, so both must be set before any row can be
 * touched.
 */
package eu.evratix.kolektor.stocktaking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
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
import eu.evratix.kolektor.tools.dialog.ShowImageDialog;
import eu.evratix.kolektor.tools.interfaces.OnLocationChangeListener;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;
import eu.evratix.kolektor.tools.view.RecyclerOnClickEvent;
import eu.evratix.kolektor.tools.view.RecyclerViewAdapter;

import java.util.List;

/**
 * Silences deprecation warnings from APIs used here, such as the android.preference
 * PreferenceManager read in the constructor.
 */
@SuppressWarnings("deprecation")
public class InwRelAdapter extends RecyclerView.Adapter {

    /**
     * Log tag passed to DataHandler.getHugeLogcat for the screen-size and image-size messages.
     */
    private final static String TAG = "Adapter";

    private Context context;
    /**
     * Backing list for every position; getItemCount, getItemViewType and onBindViewHolder all
     * index into it. It is the caller's own list reference, so the caller's edits show up once it
     * notifies the adapter.
     */
    private List<RowItems> data;
    private List<RowItems> filterData;
    /**
     * Receives location additions from the add button and location removals from a long press on a
     * nested location item.
     */
    private OnLocationChangeListener onLocationChangeListener;
    /**
     * Receives click, long-click and touch events on the whole row, each with the row's current
     * adapter position.
     */
    private RecyclerViewEvents mRecyclerViewEvents;
    private DataHandler dataHandler;
    private SharedPreferences preferences;

    /**
     * View type for a fully bound row inflated from inv_list_item.
     */
    private static final int TYPE_ITEM = 1;
    /**
     * View type for rows that are hidden: they inflate empty_layout and bind nothing.
     */
    private static final int TYPE_EMPTY = 0;

    /**
     * When 1, rows whose quantity equals quantityLeft are drawn with the empty layout; any other
     * value shows every row.
     */
    private int visibilityMode;

    /**
     * Chooses between the nested location grid (true) and the single text location (false) when
     * binding.
     */
    private boolean advanced;

    /**
     * Screen size in pixels, used to keep the large product image within the screen.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Array handed to ShowImageDialog. Element 5 is overwritten in place with the tapped product's
     * id, so the array needs at least six elements, and the change is visible to whoever passed
     * the array in.
     */
    private String[] params;

    public InwRelAdapter(Context context, List<RowItems> data, int visibilityMode, String[] params, boolean advanced) {
        this.context = context;
        this.data = data;
        this.visibilityMode = visibilityMode;
        this.params = params;
        this.advanced = advanced;

        // Preferences are fetched once here but read again on every bind, so a changed setting
        // takes effect the next time a row is bound.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        dataHandler = new DataHandler();

        // The display metrics are captured once, so later size changes are not reflected in the
        // image limits.
        displayMetrics = context.getResources().getDisplayMetrics();
        DataHandler.getHugeLogcat(TAG, "AdapterItems: (W) ", displayMetrics.widthPixels + "");
        DataHandler.getHugeLogcat(TAG, "AdapterItems: (H) ", displayMetrics.heightPixels + "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null if viewType is neither constant; getItemViewType only ever returns TYPE_ITEM
        // or TYPE_EMPTY.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_EMPTY:
                View viewEmpty = LayoutInflater.from(context).inflate(R.layout.empty_layout, parent, false);
                viewHolder = new EmptyHolder(viewEmpty);
                break;
            case TYPE_ITEM:
                View v = LayoutInflater.from(context).inflate(R.layout.inv_list_item, parent, false);
                viewHolder = new ItemHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Recomputes the same type that onCreateViewHolder used, so the cast to ItemHolder below
        // matches the holder that was created.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_EMPTY:
                break;

            case TYPE_ITEM:

                RowItems simpleRow = data.get(position);

                // The order of these branches decides the colour. Rows with quantityLeft 0 are
                // striped first: white for even positions and light grey for odd ones. Next,
                // quantityLeft equal to quantity gives green. A row matching the current scan that
                // is not yet complete gives highlight, and anything else is red. For example, with
                // quantity 5, row 3 and left 0 it is grey; left 5 is green; left 2 and a matching
                // scan is highlight; left 2 and no match is red. A row with quantity 0 and left 0
                // is striped, not green.
                if (simpleRow.getQuantityLeft()==0 && position%2==0) {
                    // Each branch paints the row and the inner layer of all three quantity cells
                    // in the same colour, so the bordered cells blend into the row.
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.white));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.white));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.white));
                } else if (simpleRow.getQuantityLeft()==0 && position%2==1){
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey_list3));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.light_grey_list3));
                } else if (simpleRow.getQuantityLeft()==simpleRow.getQuantity()) {
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.green_light));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.green_light));
                } else if ((simpleRow.getBarcode().equals(StocktakingListActivity.currentScanningBarcode) || simpleRow.getCode().equals(StocktakingListActivity.currentScanningBarcode.toUpperCase())) && simpleRow.getQuantityLeft()<simpleRow.getQuantity()){
                    // A row matches when its barcode equals the scan exactly, or its code equals
                    // the scan in upper case. When the barcode does not match, toUpperCase is
                    // called on the static currentScanningBarcode, so that value and getBarcode
                    // must be non-null here. A row with quantityLeft above quantity fails this
                    // test and falls through to red even when it matches the scan.
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.highlight_light));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.highlight_light));
                } else {
                    // Fallback colour for every remaining case, including rows that do not match
                    // the scan or whose quantityLeft exceeds quantity.
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_light));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.red_light));
                }

                // The end-side icon is ic_checked only when quantityLeft equals quantity and
                // quantityReverse is exactly 0. For example, 5/5 with reverse 1 still shows
                // ic_checked2.
                if (simpleRow.getQuantity() == simpleRow.getQuantityLeft() && simpleRow.getQuantityReverse() == 0) {
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked, 0);
                } else {
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked2, 0);
                }

                ((ItemHolder) viewHolder).setProductID(simpleRow.getProductId());

                // The order_number preference prefixes the name with the row number. For example,
                // no 3 and name Bolt become "3)   Bolt".
                if (preferences.getBoolean("order_number", false)) {
                    String joinName = simpleRow.getNo() + ")   " + simpleRow.getName();
                    ((ItemHolder) viewHolder).setProductName(joinName);
                } else {
                    ((ItemHolder) viewHolder).setProductName(simpleRow.getName());
                }

                ((ItemHolder) viewHolder).setProductQuantity(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantity(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) viewHolder).setProductQuantityLeft(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantityLeft(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) viewHolder).setProductQuantityReverse(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantityReverse(), preferences.getInt("decimal_places", 2)));

                // The display_product preference picks the second text: 0 shows the barcode, and
                // any other value shows the product code.
                if (preferences.getInt("display_product", 0)==0)
                    ((ItemHolder) viewHolder).setProductBarcode(simpleRow.getBarcode());
                else
                    ((ItemHolder) viewHolder).setProductBarcode(simpleRow.getCode());

                // Any exception thrown while setting up images is caught, and only the large image
                // is then hidden; the thumbnail keeps whatever visibility it had already been
                // given.
                try {
                    // image_mode 0 hides both image views, 1 shows the full decoded image, and any
                    // other value shows only a thumbnail for rows that have an image.
                    if (preferences.getInt("image_mode", 0) == 0) {
                        ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                        ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);

                    } else if (preferences.getInt("image_mode", 0) == 1) {

                        // Only image strings longer than 20 characters are decoded; shorter ones
                        // hide both views. A null string throws here and is handled by the catch
                        // below.
                        if (simpleRow.getImage().length() > 20) {
                            int imageWidth = preferences.getInt("image_width", 100);
                            int imageHeight = preferences.getInt("image_height", 100);

                            // The preference size is used when the screen is larger than it;
                            // otherwise the size becomes the screen size minus 20. For example,
                            // image_width 100 on a 720 px screen gives 100, while image_width 800
                            // gives 700.
                            int w = displayMetrics.widthPixels > imageWidth ? imageWidth : displayMetrics.widthPixels - 20;
                            int h = displayMetrics.heightPixels > imageHeight ? imageHeight : displayMetrics.heightPixels - 20;
                            DataHandler.getHugeLogcat(TAG, "getView: W=", w + "");
                            DataHandler.getHugeLogcat(TAG, "getView: H=", h + "");
                            ((ItemHolder) viewHolder).getImageView().getLayoutParams().width = w;
                            ((ItemHolder) viewHolder).getImageView().getLayoutParams().height = h;
                            ((ItemHolder) viewHolder).setImage(dataHandler.base64Drawable(context, simpleRow.getImage()));
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.VISIBLE);
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);
                        } else {
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);
                        }

                    }else {
                        // The thumbnail is shown only when hasImage is exactly 1; tapping it opens
                        // the image dialog set up further down.
                        if (simpleRow.getHasImage() == 1) {
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.VISIBLE);
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                        } else {
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // On failure the decoded image is dropped by hiding its view, so a row never
                    // shows a half-built image.
                    e.printStackTrace();
                    ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                }

                // Advanced mode swaps the text location for the container holding the nested grid
                // and the add button.
                if (advanced) {
                    List<RowItems.Location> locations = simpleRow.getLocations();

                    ((ItemHolder) viewHolder).getTxtLocation().setVisibility(View.GONE);
                    ((ItemHolder) viewHolder).getLocationContainer().setVisibility(View.VISIBLE);

                    // A new grid manager and adapter are built on every bind; the column count
                    // comes from loc_columns_value, which defaults to 2.
                    GridLayoutManager locationManager = new GridLayoutManager(context, preferences.getInt("loc_columns_value", 2));
                    ((ItemHolder) viewHolder).getLocationItems().setLayoutManager(locationManager);

                    // The nested adapter works on the row's own locations list, the same list that
                    // is later passed to onLocationRemoved.
                    RecyclerViewAdapter recyclerViewAdapter = new RecyclerViewAdapter(context, locations);
                    ((ItemHolder) viewHolder).getLocationItems().setAdapter(recyclerViewAdapter);
                    // Asks the new nested adapter to refresh right after it is attached to the
                    // grid.
                    recyclerViewAdapter.notifyDataSetChanged();

                    // A plain tap on a location does nothing; only a long press reports a removal.
                    recyclerViewAdapter.setRecyclerOnClickEvent(new RecyclerOnClickEvent() {
                        @Override
                        public void onClickListener(int locPosition, RowItems.Location location) {

                        }

                        @Override
                        public void onLongClickListener(int locPosition, RowItems.Location location) {
                            // The row position is read when the press happens, not captured at
                            // bind time, so it stays correct after rows move. RecyclerView returns
                            // NO_POSITION (-1) while the row is being removed.
                            onLocationChangeListener.onLocationRemoved(viewHolder.getAdapterPosition(), location, locations);
                        }
                    });

                    // When the global sModuleAdvance flag is true, the add button and the grid are
                    // hidden even though their container stays visible.
                    if (Kolektor.getInstance().sModuleAdvance) {
                        ((ItemHolder) viewHolder).getAddLocation().setVisibility(View.GONE);
                        ((ItemHolder) viewHolder).getLocationItems().setVisibility(View.GONE);
                    } else {
                        ((ItemHolder) viewHolder).getAddLocation().setVisibility(View.VISIBLE);
                        ((ItemHolder) viewHolder).getLocationItems().setVisibility(View.VISIBLE);
                    }

                } else {
                    ((ItemHolder) viewHolder).setProductLocation(simpleRow.getLocation());
                    ((ItemHolder) viewHolder).getLocationContainer().setVisibility(View.GONE);

                    // The text location shows only when the row's localization flag is set and the
                    // location is not empty; getLocation must be non-null for this equals call.
                    if (simpleRow.isLocalization() && !simpleRow.getLocation().equals("")) {
                        ((ItemHolder) viewHolder).getTxtLocation().setVisibility(View.VISIBLE);
                    } else {
                        ((ItemHolder) viewHolder).getTxtLocation().setVisibility(View.GONE);
                    }
                }

                ((ItemHolder) viewHolder).getThumbnail().setOnClickListener(new View.OnClickListener() {
                    // The listener is replaced on every bind so it always refers to the row
                    // currently bound to this recycled holder.
                    @Override
                    public void onClick(View v) {
                        String productID = simpleRow.getProductId();
                        // Writes the id into the shared params array before the dialog reads it.
                        params[5] = productID;

                        final ShowImageDialog showImageDialog = new ShowImageDialog(context);
                        showImageDialog.showDialog(params);
                    }
                });

                ((ItemHolder) viewHolder).getAddLocation().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataHandler.getHugeLogcat(TAG, "addLocation click");
                        // Passes only the row position; the listener must look up the row itself.
                        onLocationChangeListener.onLocationAdded(viewHolder.getAdapterPosition());
                    }
                });

                // Row listeners are also replaced on every bind and read the position when the
                // event fires.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRecyclerViewEvents.onClickListener(viewHolder.getAdapterPosition());
                    }
                });

                viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so no click follows it.
                        return mRecyclerViewEvents.onLongClickListener(viewHolder.getAdapterPosition());
                    }
                });

                // If onTouchListener returns true, Android treats the touch as handled, so the
                // click and long-click listeners above never fire for that gesture.
                viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return mRecyclerViewEvents.onTouchListener(viewHolder.getAdapterPosition());
                    }
                });

                break;

            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Rows drawn with the empty layout still count, so positions always match indexes in data.
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with visibilityMode 1, a row with quantity 4 and quantityLeft 4 becomes
        // TYPE_EMPTY; with 4 and 3 it stays TYPE_ITEM.
        RowItems temp = data.get(position);

        if (temp.getQuantity() == temp.getQuantityLeft() && visibilityMode == 1) {
            return TYPE_EMPTY;
        }
        return TYPE_ITEM;
    }

    /**
     * Holder for placeholder rows; binding leaves it untouched.
     */
    public class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for full rows; it looks up each child view once so rebinding only sets values on
     * them.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        private TextView txtId;
        private TextView txtName;
        private TextView txtBarcode;
        private TextView txtQuantity;
        private TextView txtQuantityLeft;
        private TextView txtQuantityReverse;
        private ImageView imageView;
        private ImageView thumbnail;
        private ImageView locationIcon;
        private TextView txtLocation;
        private RelativeLayout locationContainer;
        private RecyclerView locationItems;
        private ImageButton addLocation;

        /**
         * Each lookup must find a view of the cast type in inv_list_item, or the cast fails when
         * the holder is created.
         */
        public ItemHolder(View itemView) {
            super(itemView);

            txtId = (TextView) itemView.findViewById(R.id.productId);
            txtLocation = (TextView) itemView.findViewById(R.id.item_location);
            txtName = (TextView) itemView.findViewById(R.id.inputName);
            txtBarcode = (TextView) itemView.findViewById(R.id.inputBarcode);
            txtQuantity = (TextView) itemView.findViewById(R.id.inputQuantity);
            txtQuantityLeft = (TextView) itemView.findViewById(R.id.inputQuantityLeft);
            txtQuantityReverse = (TextView) itemView.findViewById(R.id.input_quantity_reverse);
            imageView = (ImageView) itemView.findViewById(R.id.image_huge);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnails_image);
            locationContainer = (RelativeLayout) itemView.findViewById(R.id.location_container);
            locationItems = (RecyclerView) itemView.findViewById(R.id.location_items);
            addLocation = (ImageButton) itemView.findViewById(R.id.location_add);
        }

        public void setProductID(String productID) {
            this.txtId.setText(productID);
        }

        public void setProductLocation(String productLocation) {
            this.txtLocation.setText(productLocation);
        }

        public void setProductName(String productName) {
            this.txtName.setText(productName);
        }

        public void setProductBarcode(String productBarcode) {
            this.txtBarcode.setText(productBarcode);
        }

        public void setProductQuantity(String productQuantity) {
            this.txtQuantity.setText(productQuantity);
        }

        public void setProductQuantityLeft(String productQuantityLeft) {
            this.txtQuantityLeft.setText(productQuantityLeft);
        }

        public void setProductQuantityReverse(String productQuantityReverse) {
            this.txtQuantityReverse.setText(productQuantityReverse);
        }

        public void setImage(Bitmap image) {
            this.imageView.setImageBitmap(image);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }

        public RecyclerView getLocationItems() {
            return locationItems;
        }

        public RelativeLayout getLocationContainer() {
            return locationContainer;
        }

        public ImageButton getAddLocation() {
            return addLocation;
        }

        public TextView getTxtQuantity() {
            return txtQuantity;
        }

        public TextView getTxtQuantityLeft() {
            return txtQuantityLeft;
        }

        public TextView getTxtQuantityReverse() {
            return txtQuantityReverse;
        }

        public TextView getTxtLocation() {
            return txtLocation;
        }
    }

    /**
     * Loads the layer-list drawable and calls mutate so that recolouring it does not change other
     * drawables loaded from the same resource. It then finds the layer with secondLayerID and sets
     * its fill colour. The resource must be a LayerDrawable whose layer with that id is a
     * GradientDrawable; otherwise the cast or the lookup fails. Each call returns a fresh
     * drawable.
     */
    private LayerDrawable setLayerDrawable(int shapeID, int secondLayerID, int colorID) {
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, shapeID).mutate();
        GradientDrawable secondLayerDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(secondLayerID);
        secondLayerDrawable.setColor(ContextCompat.getColor(context, colorID));
        return layerDrawable;
    }

    /**
     * Must be called before location buttons are used, since the handlers call the listener
     * directly.
     */
    public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        this.onLocationChangeListener = onLocationChangeListener;
    }

    /**
     * Must be called before the row can be touched, since the touch, click and long-click handlers
     * call it directly.
     */
    public void setRecyclerViewEvents(RecyclerViewEvents recyclerViewEvents) {
        this.mRecyclerViewEvents = recyclerViewEvents;
    }
}
