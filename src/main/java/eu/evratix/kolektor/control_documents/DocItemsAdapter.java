/*
 * Binds the product rows of a control document to a RecyclerView. Each row is coloured by how much
 * of its quantity is left, its numbers are formatted, and images and locations are shown according
 * to shared preferences. getItemViewType decides for each position whether the row is drawn or
 * replaced by an empty layout. onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills an ItemHolder from the RowItems at that index. Clicks and location
 * changes go to listeners set through the two setters, using the adapter position current at event
 * time.
 */
package eu.evratix.kolektor.control_documents;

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

public class DocItemsAdapter extends RecyclerView.Adapter {
    private static final String TAG = "Adapter";

    private Context context;
    private SharedPreferences preferences;
    /**
     * Receives requests to add or remove a row's locations. It must be set through
     * setOnLocationChangeListener before the add button or a location is pressed, since the
     * handlers call it directly.
     */
    private OnLocationChangeListener onLocationChangeListener;
    /**
     * Rows in display order; the positions given to getItemViewType and onBindViewHolder index
     * straight into this list.
     */
    private List<RowItems> data;
    /**
     * Argument array for ShowImageDialog. The thumbnail handler writes the tapped product id into
     * index 5, so it must hold at least six entries, and one array serves every row.
     */
    private String[] params;
    /**
     * Receives click, long-click and touch events on whole rows; it must be set through
     * setRecyclerViewEvents before the user touches a row.
     */
    private RecyclerViewEvents mRecyclerViewEvents;
    /**
     * Screen size in pixels, used to clamp the full image size in image mode 1.
     */
    private DisplayMetrics displayMetrics;
    /**
     * When 1, rows whose quantity equals their quantity left get the empty view type and draw
     * nothing.
     */
    private int visibilityMode;
    /**
     * Chooses the location UI: true shows a grid of locations with an add button, false a single
     * location text.
     */
    private boolean advanced;
    /**
     * Used for number formatting and for decoding base64 images.
     */
    private DataHandler dataHandler;

    /**
     * The only two view types getItemViewType returns, switched on when holders are created and
     * bound.
     */
    private static final int TYPE_EMPTY = 0, TYPE_ITEM = 1;

    /**
     * Keeps the arguments as passed and gets the default preferences and display metrics once. The
     * individual preference values are read again on every bind, so changed settings apply to rows
     * bound afterwards.
     */
    public DocItemsAdapter(Context context, List<RowItems> data, int visibilityMode, String[] params, boolean advanced) {
        this.context = context;
        this.data = data;
        this.visibilityMode = visibilityMode;
        this.params = params;
        this.advanced = advanced;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        dataHandler = new DataHandler();

        // Get display metrics
        displayMetrics = context.getResources().getDisplayMetrics();
        // Logs the screen width and height used later for clamping images.
        DataHandler.getHugeLogcat(DocItemsAdapter.TAG, "AdapterItems: (W) ", displayMetrics.widthPixels + "");
        DataHandler.getHugeLogcat(DocItemsAdapter.TAG, "AdapterItems: (H) ", displayMetrics.heightPixels + "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates list_products for drawn rows and empty_layout for hidden ones, with
        // attachToRoot false because RecyclerView attaches the view itself.
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.list_products, parent, false));
            case TYPE_EMPTY:
                return new EmptyHolder(LayoutInflater.from(context).inflate(R.layout.empty_layout, parent, false));
        }
        // Reached only for a view type other than the two getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Hidden rows get no binding. For drawn rows, after the background is set, the
        // quantity-left cell gets ic_checked only when quantity equals quantity left and the
        // reversed quantity is 0, otherwise ic_checked2.
        switch (getItemViewType(position)) {
            case TYPE_ITEM:
                // The background branches are tried in order and the first match wins. A quantity
                // left of 0 gives white on even positions and light grey on odd ones, and quantity
                // left equal to quantity gives green. A row whose barcode equals
                // DocItems.currentScanningBarcode, or whose code equals its upper-cased form, is
                // highlighted while quantity left is below quantity, and any other row is red. For
                // example, with quantity 5, 5 left is green, 2 left with a matching barcode is
                // highlighted, and 7 left with a matching barcode is red; quantity 0 with 0 left
                // is striped, not green.
                final RowItems row = data.get(position);

                // Background
                if (row.getQuantityLeft() == 0 && position % 2 == 0) {
                    // check if item is even
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    ((ItemHolder) holder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right, R.id.second_layer_item, R.color.white));
                    ((ItemHolder) holder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left, R.id.second_layer_item, R.color.white));
                    ((ItemHolder) holder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right, R.id.second_layer_item, R.color.white));
                    ((ItemHolder) holder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right, R.id.second_layer_item, R.color.white));
                } else if (row.getQuantityLeft() == 0 && position % 2 == 1) {
                    // check if item is odd
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right, R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left, R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right, R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right, R.id.second_layer_item, R.color.light_grey_list3));
                } else if (row.getQuantityLeft() == row.getQuantity()) {
                    // check if quantity_left and quantity are same
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.green_light));
                    ((ItemHolder) holder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right, R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) holder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left, R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) holder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right, R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) holder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right, R.id.second_layer_item, R.color.green_light));
                } else if ((row.getBarcode().equals(DocItems.currentScanningBarcode) || row.getCode().equals(DocItems.currentScanningBarcode.toUpperCase())) && (row.getQuantityLeft() < row.getQuantity())) {
                    // highlight
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right, R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left, R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right, R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right, R.id.second_layer_item, R.color.highlight_light));
                } else {
                    // default background
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_light));
                    ((ItemHolder) holder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right, R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) holder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left, R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) holder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right, R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) holder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right, R.id.second_layer_item, R.color.red_light));
                }

                // Images quantity left
                if ((row.getQuantity() == row.getQuantityLeft()) && row.getQuantityReverse() == 0) {
                    // Fully counted, nothing reversed
                    ((ItemHolder) holder).getTxtQuantityLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked, 0);
                } else {
                    ((ItemHolder) holder).getTxtQuantityLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked2, 0);
                }

                ((ItemHolder) holder).setProductID(row.getProductId());

                // Product name
                if (preferences.getBoolean("order_number", false)) {
                    // With the order_number preference on, the row number prefixes the name, so 3
                    // and Milk give "3)   Milk". The quantity cells below use the decimal_places
                    // preference, 2 by default.
                    String joinName = row.getNo() + ")   " + row.getName();
                    ((ItemHolder) holder).setProductName(joinName);
                } else {
                    ((ItemHolder) holder).setProductName(row.getName());
                }

                ((ItemHolder) holder).setProductStock(dataHandler.setDecimalPlacesWithDotSeparator(row.getStock(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) holder).setProductQuantity(dataHandler.setDecimalPlacesWithDotSeparator(row.getQuantity(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) holder).setProductQuantityLeft(dataHandler.setDecimalPlacesWithDotSeparator(row.getQuantityLeft(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) holder).setProductQuantityReverse(dataHandler.setDecimalPlacesWithDotSeparator(row.getQuantityReverse(), preferences.getInt("decimal_places", 2)));

                // A display_product value of 0 (the default) puts the barcode in the barcode
                // field; any other value puts the product code there.
                if (preferences.getInt("display_product", 0) == 0) {
                    ((ItemHolder) holder).setProductBarcode(row.getBarcode());
                } else {
                    ((ItemHolder) holder).setProductBarcode(row.getCode());
                }

                // Display images
                try {
                    // An image_mode of 0 hides both images, 1 shows the decoded full image, and
                    // any other value shows only a thumbnail that opens ShowImageDialog when
                    // tapped.
                    if (preferences.getInt("image_mode", 0) == 0) {
                        ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                        ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);

                    } else if (preferences.getInt("image_mode", 0) == 1) {
                        // Only an image string longer than 20 characters is decoded; shorter
                        // strings hide both views.
                        if (row.getImage().length() > 20) {

                            // Preferred full-image size in pixels, 100 by 100 by default.
                            int w = preferences.getInt("image_width", 100);
                            int h = preferences.getInt("image_height", 100);
                            // Each side uses the preferred size when the screen is larger than it,
                            // otherwise the screen size minus 20. On a 720-pixel-wide screen, a
                            // width of 100 stays 100 and a width of 1000 becomes 700.
                            int width = (displayMetrics.widthPixels > w) ? w : displayMetrics.widthPixels - 20;
                            int height = (displayMetrics.heightPixels > h) ? h : displayMetrics.heightPixels - 20;

                            // Logs the size chosen for the full image.
                            DataHandler.getHugeLogcat(DocItemsAdapter.TAG, "getView: W=", width + "");
                            DataHandler.getHugeLogcat(DocItemsAdapter.TAG, "getView: H=", height + "");

                            ((ItemHolder) holder).getImageView().getLayoutParams().width = width;
                            ((ItemHolder) holder).getImageView().getLayoutParams().height = height;

                            ((ItemHolder) holder).setImage(dataHandler.base64Drawable(context, row.getImage()));
                            ((ItemHolder) holder).getImageView().setVisibility(View.VISIBLE);
                            ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);
                        } else {
                            ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                            ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);
                        }
                    } else {
                        // Thumbnail mode shows the thumbnail only when the row's has-image flag is
                        // 1; no image is decoded while binding in this mode.
                        if (row.getHasImage() == 1) {
                            ((ItemHolder) holder).getThumbnail().setVisibility(View.VISIBLE);
                            ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                        } else {
                            ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);
                            ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Only the full image view is hidden after an exception; the thumbnail keeps
                    // whatever visibility it had before the failure.
                    e.printStackTrace();
                    ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                }

                // Display adv. location
                final List<RowItems.Location> locations;
                // Advanced mode swaps the single location text for a nested location grid. When
                // Kolektor's sModuleAdvance flag is set, the add button and the grid are hidden
                // again, leaving the container without them.
                if (advanced) {
                    // The same list object given to the nested adapter is later passed to the
                    // remove callback.
                    locations = row.getLocations();

                    ((ItemHolder) holder).getTxtLocation().setVisibility(View.GONE);
                    ((ItemHolder) holder).getLocationContainer().setVisibility(View.VISIBLE);

                    // A new grid layout manager and nested adapter are created on every bind, with
                    // loc_columns_value columns (2 by default), so a recycled holder shows this
                    // row's locations instead of the previous row's.
                    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, preferences.getInt("loc_columns_value", 2));
                    ((ItemHolder) holder).getLocationItems().setLayoutManager(layoutManager);
                    final RecyclerViewAdapter adapter = new RecyclerViewAdapter(context, locations);
                    ((ItemHolder) holder).getLocationItems().setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    // Click listener
                    adapter.setRecyclerOnClickEvent(new RecyclerOnClickEvent() {
                        // A short tap on a location does nothing.
                        @Override
                        public void onClickListener(int position, RowItems.Location location) {

                        }

                        @Override
                        public void onLongClickListener(int locPosition, RowItems.Location location) {
                            // Asks the listener to remove the long-pressed location, passing the
                            // parent row's current adapter position and the row's location list.
                            onLocationChangeListener.onLocationRemoved(holder.getAdapterPosition(), location, locations);
                        }
                    });

                    // display/hide adv. location
                    if (Kolektor.getInstance().sModuleAdvance) {
                        ((ItemHolder) holder).getAddLocation().setVisibility(View.GONE);
                        ((ItemHolder) holder).getLocationItems().setVisibility(View.GONE);
                    } else {
                        ((ItemHolder) holder).getAddLocation().setVisibility(View.VISIBLE);
                        ((ItemHolder) holder).getLocationItems().setVisibility(View.VISIBLE);
                    }
                } else {
                    ((ItemHolder) holder).setProductLocation(row.getLocation());
                    ((ItemHolder) holder).getLocationContainer().setVisibility(View.GONE);
                    // The plain location text appears only for rows with localization on and a
                    // non-empty location.
                    if (row.isLocalization() && !row.getLocation().equals("")) {
                        ((ItemHolder) holder).getTxtLocation().setVisibility(View.VISIBLE);
                    } else {
                        ((ItemHolder) holder).getTxtLocation().setVisibility(View.GONE);
                    }
                }

                // Click for big image
                ((ItemHolder) holder).getThumbnail().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String productID = row.getProductId();
                        // Overwrites slot 5 of the shared params array with this row's product id
                        // just before the dialog is shown, so each tap replaces the previous id.
                        params[5] = productID;
                        // A new dialog is built for each tap.
                        ShowImageDialog showImageDialog = new ShowImageDialog(context);
                        showImageDialog.showDialog(params);
                    }
                });

                // Add location click
                ((ItemHolder) holder).getAddLocation().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataHandler.getHugeLogcat(DocItemsAdapter.TAG, "addLocation click");
                        // Asks the listener to add a location to the row at its current adapter
                        // position.
                        onLocationChangeListener.onLocationAdded(holder.getAdapterPosition());
                    }
                });

                // Row events are forwarded with getAdapterPosition, which reflects moves and
                // removals since binding rather than the position captured here.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRecyclerViewEvents.onClickListener(holder.getAdapterPosition());
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The listener's result decides whether the long press is consumed.
                        return mRecyclerViewEvents.onLongClickListener(holder.getAdapterPosition());
                    }
                });
                holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The listener's result is returned to the framework. True consumes the
                        // touch, which keeps the click and long-click handlers above from firing.
                        return mRecyclerViewEvents.onTouchListener(holder.getAdapterPosition());
                    }
                });



                break;
            case TYPE_EMPTY:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A row becomes empty only when visibilityMode is 1 and its quantity equals its quantity
        // left; for example, quantity 4 with 4 left is hidden in mode 1 but drawn in mode 0.
        RowItems items = data.get(position);
        if(items.getQuantity() == items.getQuantityLeft() && visibilityMode == 1) {
            return TYPE_EMPTY;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Hidden rows are counted too, so adapter positions stay equal to list indices.
        return data.size();
    }

    /**
     * Returns the layer-list resource with the layer of the given id recoloured. mutate keeps that
     * colour change from reaching other views that load the same resource. The resource must be a
     * layer-list whose layer with that id is a shape, or the casts throw ClassCastException.
     */
    private LayerDrawable setLayerDrawable(int drawable, int item, int color) {
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, drawable).mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) (layerDrawable.findDrawableByLayerId(item));
        gradientDrawable.setColor(ContextCompat.getColor(context, color));
        return layerDrawable;
    }

    /**
     * Needed before the add-location button or a location long press is used.
     */
    public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        this.onLocationChangeListener = onLocationChangeListener;
    }

    /**
     * Needed before any row is clicked, long-pressed or touched.
     */
    public void setRecyclerViewEvents(RecyclerViewEvents recyclerViewEvents) {
        mRecyclerViewEvents = recyclerViewEvents;
    }

    /**
     * Caches the child views of list_products once per holder, so binding does not repeat the
     * lookups. The getters expose the views whose background, visibility or listeners
     * onBindViewHolder changes.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView txtProductStock, txtId, txtLocation, txtName, txtBarcode, txtQuantity, txtQuantityLeft, txtQuantityReverse;
        private ImageView imageView, thumbnail, locationIcon;
        private RecyclerView locationItems;
        private RelativeLayout locationContainer;
        private ImageButton addLocation;

        /**
         * Each view is looked up by id in the inflated row; an id missing from the layout leaves
         * its field null.
         */
        public ItemHolder(View itemView) {
            super(itemView);

            // Text
            this.txtId = (TextView) itemView.findViewById(R.id.productId);
            this.txtLocation = (TextView) itemView.findViewById(R.id.item_location);
            this.txtName = (TextView) itemView.findViewById(R.id.inputName);
            this.txtBarcode = (TextView) itemView.findViewById(R.id.inputBarcode);
            this.txtProductStock = (TextView) itemView.findViewById(R.id.input_stock);
            this.txtQuantity = (TextView) itemView.findViewById(R.id.inputQuantity);
            this.txtQuantityLeft = (TextView) itemView.findViewById(R.id.inputQuantityLeft);
            this.txtQuantityReverse = (TextView) itemView.findViewById(R.id.input_quantity_reverse);

            // Images
            this.imageView = (ImageView) itemView.findViewById(R.id.image_huge);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnails_image);

            // Location
            this.locationContainer = (RelativeLayout) itemView.findViewById(R.id.location_container);
            this.locationItems = (RecyclerView) itemView.findViewById(R.id.location_items);
            this.addLocation = (ImageButton) itemView.findViewById(R.id.location_add);
            this.locationIcon = (ImageView) itemView.findViewById(R.id.location_image);
        }

        public void setProductID(String value) {
            this.txtId.setText(value);
        }

        public void setProductLocation(String value) {
            this.txtLocation.setText(value);
        }

        public void setProductName(String value) {
            this.txtName.setText(value);
        }

        public void setProductBarcode(String value) {
            this.txtBarcode.setText(value);
        }

        public void setProductStock(String value) {
            this.txtProductStock.setText(value);
        }

        public void setProductQuantity(String value) {
            this.txtQuantity.setText(value);
        }

        public void setProductQuantityLeft(String value) {
            this.txtQuantityLeft.setText(value);
        }

        public void setProductQuantityReverse(String value) {
            this.txtQuantityReverse.setText(value);
        }

        /**
         * Sets the decoded bitmap on the full-size image view.
         */
        public void setImage(Bitmap value) {
            this.imageView.setImageBitmap(value);
        }

        public ImageView getImageView() {
            return this.imageView;
        }

        public ImageView getThumbnail() {
            return this.thumbnail;
        }

        public RecyclerView getLocationItems() {
            return this.locationItems;
        }

        public RelativeLayout getLocationContainer() {
            return this.locationContainer;
        }

        public ImageButton getAddLocation() {
            return this.addLocation;
        }

        public TextView getTxtProductStock() {
            return this.txtProductStock;
        }

        public TextView getTxtQuantity() {
            return this.txtQuantity;
        }

        public TextView getTxtQuantityLeft() {
            return this.txtQuantityLeft;
        }

        public TextView getTxtQuantityReverse() {
            return this.txtQuantityReverse;
        }

        public TextView getTxtLocation() {
            return this.txtLocation;
        }
    }

    /**
     * Holder for hidden rows; the empty layout has no views to bind.
     */
    public class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }
}
