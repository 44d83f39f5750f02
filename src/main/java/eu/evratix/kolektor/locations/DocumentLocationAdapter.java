/*
 * Shows document product rows in a RecyclerView, coloring each row by its quantity state,
 * formatting its numbers with a preference-chosen number of decimal places, and optionally showing
 * a product image and a grid of the row's locations. getItemViewType decides per position whether
 * a row is a full product row or an empty placeholder, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the ItemHolder from the RowItems at that position. Display
 * choices come from default SharedPreferences read on every bind, so a changed preference shows on
 * the next rebind. Row and location actions are forwarded by adapter position to a
 * RecyclerViewEvents and an OnLocationChangeListener, both of which must be set through their
 * setters before the user touches a row.
 */
package eu.evratix.kolektor.locations;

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

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_documents.DocItems;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.dialog.ShowImageDialog;
import eu.evratix.kolektor.tools.interfaces.OnLocationChangeListener;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;
import eu.evratix.kolektor.tools.view.RecyclerOnClickEvent;
import eu.evratix.kolektor.tools.view.RecyclerViewAdapter;

import java.util.List;

public class DocumentLocationAdapter extends RecyclerView.Adapter {

    private static final String TAG = "Adapter";
    private Context context;
    /**
     * Rows backing the list; RecyclerView positions index it directly, and getItemViewType and
     * onBindViewHolder both read it, so it must hold an entry for each position below
     * getItemCount.
     */
    private List<RowItems> data;
    private SharedPreferences preferences;
    private DataHandler dataHandler;
    /**
     * When 1, rows whose quantity equals their quantity left become empty placeholders in
     * getItemViewType; any other value shows every row in full.
     */
    private int visibilityMode;
    /**
     * Argument array handed to ShowImageDialog; the thumbnail tap overwrites index 5 with the
     * product id, so it needs at least six entries, and since it is stored by reference the
     * caller's array changes too.
     */
    private String[] params;
    /**
     * Screen size in pixels, used to cap the large image size in image mode 1.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Chooses between a grid of the row's locations (true) and a single location text (false).
     */
    private boolean advanced;
    /**
     * Receives location add and remove actions; called without a null check, so it must be set
     * before the user taps.
     */
    private OnLocationChangeListener onLocationChangeListener;
    /**
     * Receives row click, long click and touch; called without a null check, so it must be set
     * before rows are touched.
     */
    private RecyclerViewEvents mRecyclerViewEvents;
    /**
     * View types returned by getItemViewType; a TYPE_EMPTY row inflates empty_layout and is never
     * bound.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 0;

    /**
     * Holder for placeholder rows; nothing is bound into it.
     */
    public class EmptyHolder extends RecyclerView.ViewHolder {


        public EmptyHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Caches the views of one product row, looked up once when the row is inflated, so binding
     * only sets text, backgrounds and visibility.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView txtId, txtLocation, txtName, txtBarcode, txtProductStock, txtQuantity, txtQuantityLeft, txtQuantityReverse;
        private ImageView imageView;
        private ImageView thumbnail;
        private RelativeLayout locationContainer;
        private RecyclerView locationItems;
        private ImageButton addLocation;
        private ImageView locationIcon;

        public ItemHolder(View itemView) {
            super(itemView);

            txtId = (TextView) itemView.findViewById(R.id.productId);
            txtLocation = (TextView) itemView.findViewById(R.id.item_location);
            txtName = (TextView) itemView.findViewById(R.id.inputName);
            txtBarcode = (TextView) itemView.findViewById(R.id.inputBarcode);
            txtProductStock = (TextView) itemView.findViewById(R.id.input_stock);
            txtQuantity = (TextView) itemView.findViewById(R.id.inputQuantity);
            txtQuantityLeft = (TextView) itemView.findViewById(R.id.inputQuantityLeft);
            txtQuantityReverse = (TextView) itemView.findViewById(R.id.input_quantity_reverse);
            imageView = (ImageView) itemView.findViewById(R.id.image_huge);
            thumbnail = itemView.findViewById(R.id.thumbnails_image);
            locationContainer = itemView.findViewById(R.id.location_container);
            locationItems = itemView.findViewById(R.id.location_items);
            addLocation = itemView.findViewById(R.id.location_add);
            locationIcon = itemView.findViewById(R.id.location_image);
        }

        public void setProductID(String name) {
            txtId.setText(name);
        }

        public void setProductLocation(String location) {
            txtLocation.setText(location);
        }

        public void setProductName(String name) {
            txtName.setText(name);
        }

        public void setProductBarcode(String barcode) {
            txtBarcode.setText(barcode);
        }

        public void setProductStock(String stock) {
            txtProductStock.setText(stock);
        }

        public void setProductQuantity(String quantity) {
            txtQuantity.setText(quantity);
        }

        public void setProductQuantityLeft(String quantityLeft) {
            txtQuantityLeft.setText(quantityLeft);
        }

        public void setProductQuantityReverse(String quantityReverse) {
            txtQuantityReverse.setText(quantityReverse);
        }

        public void setImage(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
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

        public TextView getTxtProductStock() {
            return txtProductStock;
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
     * The list and params array are kept by reference, not copied, so the caller's later changes
     * are seen here after a notify call. Screen metrics are read once here and reused for image
     * sizing.
     */
    public DocumentLocationAdapter(Context context, List<RowItems> data, int visibilityMode, String[] params, boolean advanced) {
        this.context = context;
        this.data = data;
        this.visibilityMode = visibilityMode;
        this.params = params;
        this.advanced = advanced;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        dataHandler = new DataHandler();
        displayMetrics = context.getResources().getDisplayMetrics();

        DataHandler.getHugeLogcat(TAG, "AdapterItems: (W) ", displayMetrics.widthPixels + "");
        DataHandler.getHugeLogcat(TAG, "AdapterItems: (H) ", displayMetrics.heightPixels + "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only the two types from getItemViewType are produced; each layout is inflated without
        // attaching it to the parent, because RecyclerView attaches the row itself.
        switch (viewType) {
            case TYPE_ITEM:
                View itemsView = LayoutInflater.from(context).inflate(R.layout.list_products, viewGroup, false);
                return new ItemHolder(itemsView);
            case TYPE_EMPTY:
                View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_layout, viewGroup, false);
                return new EmptyHolder(emptyView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Placeholder rows go to the TYPE_EMPTY case and are left exactly as inflated.
        switch (getItemViewType(position)) {
            case TYPE_ITEM:
                // Row color is picked in order: rows with quantity left 0 alternate white and
                // light grey by position (position 4 white, 5 grey); otherwise rows whose quantity
                // left equals quantity are green; otherwise rows whose barcode equals
                // DocItems.currentScanningBarcode are highlighted while quantity left is below
                // quantity; all others are red. As the zero check comes first, a row with quantity
                // 0 and quantity left 0 gets the alternating color, not green.
                final RowItems simpleRow = data.get(position);

                //Alterno barve vrstic ZAKLJUČENIH
                if (simpleRow.getQuantityLeft() == 0.00 && position % 2 == 0) {
                    // Each branch paints the row and its four number cells with the same color, so
                    // the cell borders keep a matching fill.
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

                    ((ItemHolder) viewHolder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                            R.id.second_layer_item, R.color.white));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.white));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.white));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.white));
                } else if (simpleRow.getQuantityLeft() == 0.00 && position % 2 == 1) {
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey_list3));

                    ((ItemHolder) viewHolder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                            R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.light_grey_list3));
                } else if (simpleRow.getQuantityLeft() == simpleRow.getQuantity()) {
                    // Only reached when visibilityMode is not 1, since in mode 1 such rows are
                    // turned into empty placeholders.
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.green_light));
                    ((ItemHolder) viewHolder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                            R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                            R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                            R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                            R.id.second_layer_item, R.color.green_light));
                } else {
                    // currentScanningBarcode is a static field of DocItems, so a row changes to or
                    // from highlighted only when it is rebound after that value changes;
                    // getBarcode must not be null here.
                    if (simpleRow.getBarcode().equals(DocItems.currentScanningBarcode) && simpleRow.getQuantityLeft() < simpleRow.getQuantity()) {

                        viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.highlight_light));
                        ((ItemHolder) viewHolder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                                R.id.second_layer_item, R.color.highlight_light));
                        ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                                R.id.second_layer_item, R.color.highlight_light));
                        ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                                R.id.second_layer_item, R.color.highlight_light));
                        ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                                R.id.second_layer_item, R.color.highlight_light));
                    } else {
                        // Covers rows with quantity left above quantity, and rows below quantity
                        // whose barcode is not the current scanning barcode.
                        viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_light));
                        ((ItemHolder) viewHolder).getTxtProductStock().setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                                R.id.second_layer_item, R.color.red_light));
                        ((ItemHolder) viewHolder).getTxtQuantity().setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                                R.id.second_layer_item, R.color.red_light));
                        ((ItemHolder) viewHolder).getTxtQuantityLeft().setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                                R.id.second_layer_item, R.color.red_light));
                        ((ItemHolder) viewHolder).getTxtQuantityReverse().setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                                R.id.second_layer_item, R.color.red_light));
                    }
                }

                // ic_checked is shown only when quantity equals quantity left and the reverse
                // quantity is 0; every other row gets ic_checked2. Both paths set the icon because
                // a recycled holder still carries the previous row's icon. The numbers below use
                // the decimal_places preference, 2 when unset.
                if (simpleRow.getQuantity() == simpleRow.getQuantityLeft() && simpleRow.getQuantityReverse() == 0.00) {
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked, 0);
                } else {
                    ((ItemHolder) viewHolder).getTxtQuantityLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked2, 0);

                }

                ((ItemHolder) viewHolder).setProductID(simpleRow.getProductId());
                ((ItemHolder) viewHolder).setProductName(simpleRow.getName());
                ((ItemHolder) viewHolder).setProductStock(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getStock(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) viewHolder).setProductQuantity(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantity(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) viewHolder).setProductQuantityLeft(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantityLeft(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) viewHolder).setProductQuantityReverse(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantityReverse(), preferences.getInt("decimal_places", 2)));

                //nastavi barkodo ali kodo artikla
                if (preferences.getInt("display_product", 0) == 0) {
                    ((ItemHolder) viewHolder).setProductBarcode(simpleRow.getBarcode());
                } else {
                    ((ItemHolder) viewHolder).setProductBarcode(simpleRow.getCode());
                }


                //Prikazovalnik slik
                try {
                    // image_mode 0 hides both image views, 1 shows the row's Base64 image inline,
                    // and any other value shows a thumbnail that opens a dialog on tap. Every path
                    // sets both visibilities, since recycled holders keep the previous row's
                    // state.
                    if (preferences.getInt("image_mode", 0) == 0) {
                        //Skrij Sliko
                        ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                        ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);
                    } else if (preferences.getInt("image_mode", 0) == 1) {
                        //Base64 velika
                        if (simpleRow.getImage().length() > 20) {

                            // Reached only when the image string is longer than 20 characters;
                            // shorter strings hide both views.
                            int dialogWidth = preferences.getInt("image_width", 100);
                            int dialogHeight = preferences.getInt("image_height", 100);

                            // The preferred size is used when the screen is larger; otherwise the
                            // screen size less 20 pixels. With a width preference of 100, a
                            // 1080-pixel screen gives 100 and an 80-pixel screen gives 60.
                            int imageWidth = displayMetrics.widthPixels > dialogWidth ? dialogWidth : displayMetrics.widthPixels - 20;
                            int imageHeight = displayMetrics.heightPixels > dialogHeight ? dialogHeight : displayMetrics.heightPixels - 20;
                            DataHandler.getHugeLogcat(TAG, "getView: W=", imageWidth + "");
                            DataHandler.getHugeLogcat(TAG, "getView: H=", imageHeight + "");

                            ((ItemHolder) viewHolder).getImageView().getLayoutParams().width = imageWidth;
                            ((ItemHolder) viewHolder).getImageView().getLayoutParams().height = imageHeight;

                            ((ItemHolder) viewHolder).setImage(dataHandler.base64Drawable(context, simpleRow.getImage()));
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.VISIBLE);
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);

                        } else {
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);
                        }
                    } else {
                        // The thumbnail appears only when hasImage is 1; its tap handler below
                        // opens ShowImageDialog.
                        if (simpleRow.getHasImage() == 1) {
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.VISIBLE);
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                        } else {
                            ((ItemHolder) viewHolder).getThumbnail().setVisibility(View.GONE);
                            ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or decoding the image hides the large view; the
                    // thumbnail keeps whatever visibility it had before the failure.
                    e.printStackTrace();
                    ((ItemHolder) viewHolder).getImageView().setVisibility(View.GONE);
                }

                // In advanced mode the single location text is replaced by a grid of the row's
                // locations.
                if (advanced) {
                    final List<RowItems.Location> locations = simpleRow.getLocations();
                    ((ItemHolder) viewHolder).getTxtLocation().setVisibility(View.GONE);
                    ((ItemHolder) viewHolder).getLocationContainer().setVisibility(View.VISIBLE);
                    // Column count comes from loc_columns_value, 2 when unset.
                    RecyclerView.LayoutManager manager = new GridLayoutManager(context, preferences.getInt("loc_columns_value", 2));

                    ((ItemHolder) viewHolder).getLocationItems().setLayoutManager(manager);
                    // A new layout manager and adapter are made on each bind, so the grid always
                    // shows the location list of the row now bound.
                    RecyclerViewAdapter locationAdapter = new RecyclerViewAdapter(context, locations);
                    ((ItemHolder) viewHolder).getLocationItems().setAdapter(locationAdapter);
                    locationAdapter.notifyDataSetChanged();

                    locationAdapter.setRecyclerOnClickEvent(new RecyclerOnClickEvent() {
                        @Override
                        public void onClickListener(int position, RowItems.Location location) {
                        }

                        @Override
                        public void onLongClickListener(int locPosition, RowItems.Location location) {
                            // A long press reports the row's current adapter position, the pressed
                            // location and the row's list, leaving any removal to the listener; a
                            // plain click on a location does nothing.
                            onLocationChangeListener.onLocationRemoved(viewHolder.getAdapterPosition(), location, locations);
                        }
                    });
                } else {
                    ((ItemHolder) viewHolder).setProductLocation(simpleRow.getLocation());
                    ((ItemHolder) viewHolder).getLocationContainer().setVisibility(View.GONE);
                    // The location text is visible only for rows flagged for localization with a
                    // non-empty location; getLocation must not be null.
                    if (simpleRow.isLocalization() && !simpleRow.getLocation().equals(""))
                        ((ItemHolder) viewHolder).getTxtLocation().setVisibility(View.VISIBLE);
                    else
                        ((ItemHolder) viewHolder).getTxtLocation().setVisibility(View.GONE);

                }

                //klik na slikco odpre dialog s sliko artikla
                ((ItemHolder) viewHolder).getThumbnail().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String prodId = simpleRow.getProductId();
                        // Writes into the shared params array before showing the dialog, so the
                        // array keeps the last tapped product id afterwards.
                        params[5] = prodId;

                        ShowImageDialog imageDialog = new ShowImageDialog(context);
                        imageDialog.showDialog(params);
                    }
                });

                ((ItemHolder) viewHolder).getAddLocation().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataHandler.getHugeLogcat(TAG, "addLocation click");
                        // The position is read at tap time rather than captured at bind, so it
                        // stays right after rows move; it is NO_POSITION (-1) while a layout
                        // update is pending.
                        onLocationChangeListener.onLocationAdded(viewHolder.getAdapterPosition());
                    }
                });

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
                viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // When onTouchListener returns true the touch is consumed, and the row's
                        // click and long click listeners above do not fire.
                        return mRecyclerViewEvents.onTouchListener(viewHolder.getAdapterPosition());
                    }
                });

                break;
            case TYPE_EMPTY:
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {

        final RowItems simpleRow = data.get(position);

        // In visibility mode 1, a row with quantity 5 and quantity left 5 becomes a placeholder;
        // every other case is a full row.
        if (simpleRow.getQuantity() == simpleRow.getQuantityLeft() && visibilityMode == 1)
            return TYPE_EMPTY;

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The count includes placeholder rows, so positions match indexes in data.
        return data.size();
    }

    //Nastavi obrobo vrstice
    private LayerDrawable setLayerDrawable(int background, int layer, int color) {

        // mutate gives this drawable its own state, so recoloring one cell leaves other views
        // using the same resource unchanged. The resource must be a layer-list whose layer with
        // the given id is a shape, or the casts fail.
        LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(context, background).mutate();
        GradientDrawable borderItem = (GradientDrawable) ld.findDrawableByLayerId(layer);
        borderItem.setColor(ContextCompat.getColor(context, color));

        return ld;
    }

    public void setOnLocationChangeListener(OnLocationChangeListener locationChangeListener) {
        this.onLocationChangeListener = locationChangeListener;
    }

    public void setRecyclerViewEvents(RecyclerViewEvents recyclerViewEvents) {
        mRecyclerViewEvents = recyclerViewEvents;
    }

}
