/*
 * Binds a list of RowItems to rows of a RecyclerView, one row per item, and colours each row from
 * how its quantityLeft compares with its quantity and with the barcode currently stored in
 * ControlItems.currentScanningBarcode. Display choices are read from the default SharedPreferences
 * on every bind: order numbering, decimal places, barcode or code, image mode, image size and
 * location grid columns. The advanced flag picks between a nested grid of locations and a single
 * location text. Row clicks, long clicks and touches go to RecyclerViewEvents, and location add
 * and remove go to OnLocationChangeListener, so both setters must be called before rows can
 * receive input.
 */
package eu.evratix.kolektor.control_orders;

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
import eu.evratix.kolektor.tools.DataHandler;
import eu.evratix.kolektor.tools.dialog.ShowImageDialog;
import eu.evratix.kolektor.tools.interfaces.OnLocationChangeListener;
import eu.evratix.kolektor.tools.interfaces.RecyclerViewEvents;
import eu.evratix.kolektor.tools.view.RecyclerOnClickEvent;
import eu.evratix.kolektor.tools.view.RecyclerViewAdapter;

import java.util.List;

/**
 * Two view types share one list: a row can be bound as a full product row or as an empty
 * placeholder. The positions used by every callback are therefore indexes into the data list
 * itself.
 */
public class AdapterItems extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag passed to DataHandler.getHugeLogcat for every log line written by this adapter.
     */
    private static final String TAG = "Adapter";

    /**
     * Held by reference, not copied; getItemCount, getItemViewType and binding read it on each
     * call, so the caller must notify the adapter after changing the list.
     */
    private List<RowItems> data;
    private Context context;
    private OnLocationChangeListener onLocationChangeListener;
    /**
     * Only the value 1 has an effect: it turns rows whose quantity equals quantityLeft into empty
     * placeholders in getItemViewType.
     */
    private int visibilityMode;
    private SharedPreferences preferences;
    /**
     * Shared with ShowImageDialog; a thumbnail click writes the product id into index 5 in place,
     * so the array needs at least six elements and keeps the last clicked id afterwards.
     */
    private String[] params;
    /**
     * When true each row shows a grid of locations with an add button; when false it shows one
     * location text line.
     */
    private boolean advanced;
    private DataHandler dataHandler;
    /**
     * Screen size in pixels, read once in the constructor and used to cap the full image size
     * during binding.
     */
    private DisplayMetrics displayMetrics;

    /**
     * View type for rows that bind nothing and show the empty layout.
     */
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Receives row click, long click and touch with the row's adapter position; set through
     * setRecyclerViewEvents.
     */
    private RecyclerViewEvents mRecyclerViewEvents;


    /**
     * Only the SharedPreferences object is fetched here; the values themselves are read on each
     * bind, so a changed preference shows on the next bind. The screen width and height are logged
     * once.
     */
    public AdapterItems(Context context, List<RowItems> data, int visibilityMode, String params[], boolean advanced) {
        this.context = context;
        this.data = data;
        this.visibilityMode = visibilityMode;
        this.params = params;
        this.advanced = advanced;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.dataHandler = new DataHandler();
        this.displayMetrics = context.getResources().getDisplayMetrics();
        DataHandler.getHugeLogcat(TAG, "AdapterItems: (W) ", displayMetrics.widthPixels + "");
        DataHandler.getHugeLogcat(TAG, "AdapterItems: (H) ", displayMetrics.heightPixels + "");
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only TYPE_ITEM or TYPE_EMPTY, so the null default is not reached
        // through it.
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemHolder(LayoutInflater.from(context).
                        inflate(R.layout.list_products, parent, false));
            case TYPE_EMPTY:
                return new EmptyHolder(LayoutInflater.from(context).
                        inflate(R.layout.empty_layout, parent, false));
            default:
                return null;
        }
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            // Placeholder rows keep the inflated empty layout and get no data or listeners.
            case TYPE_EMPTY:
                break;
            case TYPE_ITEM:
                // The first matching branch sets the colour. Examples: quantityLeft 0 at position
                // 4 gives white and at position 5 gives light grey, so finished rows stripe;
                // quantity 10 with quantityLeft 10 gives green; quantity 10, quantityLeft 3 and a
                // matching scan gives highlight; anything else gives red. A row with quantity 0
                // and quantityLeft 0 gets a stripe colour, not green, because the zero test comes
                // first.
                final RowItems simpleRow = data.get(position);
                if (simpleRow.getQuantityLeft() == 0 && position % 2 == 0) {
                    // Each cell background is a fresh layer drawable whose second layer is filled
                    // with the row colour, so the grey borders stay while the cell fill matches
                    // the row.
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    ((ItemHolder) holder).getTxtProductStock().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                                    R.id.second_layer_item, R.color.white));
                    ((ItemHolder) holder).getTxtQuantity().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                                    R.id.second_layer_item, R.color.white));
                    ((ItemHolder) holder).getTxtQuantityLeft().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                                    R.id.second_layer_item, R.color.white));
                    ((ItemHolder) holder).getTxtQuantityReverse().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                                    R.id.second_layer_item, R.color.white));
                } else if (simpleRow.getQuantityLeft() == 0 && position % 2 == 1) {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtProductStock().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                                    R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtQuantity().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                                    R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtQuantityLeft().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                                    R.id.second_layer_item, R.color.light_grey_list3));
                    ((ItemHolder) holder).getTxtQuantityReverse().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                                    R.id.second_layer_item, R.color.light_grey_list3));
                } else if (simpleRow.getQuantityLeft() == simpleRow.getQuantity()) {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.green_light));
                    ((ItemHolder) holder).getTxtProductStock().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                                    R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) holder).getTxtQuantity().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                                    R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) holder).getTxtQuantityLeft().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                                    R.id.second_layer_item, R.color.green_light));
                    ((ItemHolder) holder).getTxtQuantityReverse().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                                    R.id.second_layer_item, R.color.green_light));
                } else if ((simpleRow.getBarcode().equals(ControlItems.currentScanningBarcode)
                        || simpleRow.getCode().equals(ControlItems.currentScanningBarcode.toUpperCase()))
                        && simpleRow.getQuantityLeft() < simpleRow.getQuantity()) {
                    // Reached only when quantityLeft is neither 0 nor equal to quantity. The
                    // scanned value is upper-cased for the code comparison but not for the barcode
                    // comparison.
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtProductStock().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                                    R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtQuantity().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                                    R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtQuantityLeft().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                                    R.id.second_layer_item, R.color.highlight_light));
                    ((ItemHolder) holder).getTxtQuantityReverse().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                                    R.id.second_layer_item, R.color.highlight_light));
                } else {
                    // Remaining cases: quantityLeft above quantity, or below it with no match
                    // against the scanned barcode or code.
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_light));
                    ((ItemHolder) holder).getTxtProductStock().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_bootm_right,
                                    R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) holder).getTxtQuantity().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left,
                                    R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) holder).getTxtQuantityLeft().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_left_right,
                                    R.id.second_layer_item, R.color.red_light));
                    ((ItemHolder) holder).getTxtQuantityReverse().
                            setBackground(setLayerDrawable(R.drawable.border_grey_no_right,
                                    R.id.second_layer_item, R.color.red_light));
                }
                // The ic_checked icon is used only when quantityLeft equals quantity and
                // quantityReverse is 0. Every other combination, including a full row with a
                // nonzero reverse, gets ic_checked2.
                if (simpleRow.getQuantity() == simpleRow.getQuantityLeft()
                        && simpleRow.getQuantityReverse() == 0) {
                    ((ItemHolder)holder).getTxtQuantityLeft().
                            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_checked,0);
                } else {
                    ((ItemHolder)holder).getTxtQuantityLeft().
                            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_checked2,0);
                }
                ((ItemHolder) holder).setProductID(simpleRow.getProductId());
                // Set order number
                if (preferences.getBoolean("order_number", false)) {
                    // Example: number 3 and name "Milk" give "3)   Milk", with three spaces after
                    // the parenthesis.
                    String joinName = simpleRow.getNo() + ")   " + simpleRow.getName();
                    ((ItemHolder) holder).setProductName(joinName);
                } else ((ItemHolder) holder).setProductName(simpleRow.getName());
                ((ItemHolder) holder).setProductStock(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getStock(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) holder).setProductQuantity(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantity(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) holder).setProductQuantityLeft(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantityLeft(), preferences.getInt("decimal_places", 2)));
                ((ItemHolder) holder).setProductQuantityReverse(dataHandler.setDecimalPlacesWithDotSeparator(simpleRow.getQuantityReverse(), preferences.getInt("decimal_places", 2)));

                // Set barcode or product code
                if (preferences.getInt("display_product", 0) == 0) {
                    ((ItemHolder) holder).setProductBarcode(simpleRow.getBarcode());
                } else
                    ((ItemHolder) holder).setProductBarcode(simpleRow.getCode());
                // Creates image
                try {
                    // Image mode 0 hides both images. Mode 1 shows the full image decoded from the
                    // row's image string. Any other value shows only the thumbnail, and only when
                    // hasImage is 1.
                    if (preferences.getInt("image_mode", 0) == 0) {
                        ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                        ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);
                    } else {
                        if (preferences.getInt("image_mode", 0) == 1) {
                            // Image strings of 20 characters or fewer are treated as having no
                            // image, and both views are hidden.
                            if (simpleRow.getImage().length() > 20) {
                                // Each side uses the preference unless the screen is not larger
                                // than it. Example: image_width 100 on a 1080 pixel wide screen
                                // gives 100, while image_width 1200 gives 1080 - 20 = 1060.
                                int w = preferences.getInt("image_width", 100);
                                int h = preferences.getInt("image_height", 100);
                                int width;
                                if (displayMetrics.widthPixels > w) {
                                    width = w;
                                } else width = displayMetrics.widthPixels - 20;
                                int height;
                                if (displayMetrics.heightPixels > h) {
                                    height = h;
                                } else height = displayMetrics.heightPixels - 20;
                                DataHandler.getHugeLogcat(TAG, "getView: W=", width + "");
                                DataHandler.getHugeLogcat(TAG, "getView: H=", height + "");
                                ((ItemHolder) holder).getImageView().getLayoutParams().width = width;
                                ((ItemHolder) holder).getImageView().getLayoutParams().height = height;
                                ((ItemHolder) holder).setImage(dataHandler.base64Drawable(context, simpleRow.getImage()));
                                ((ItemHolder) holder).getImageView().setVisibility(View.VISIBLE);
                                ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);
                            } else {
                                ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                                ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);
                            }

                        } else {
                            if (simpleRow.getHasImage() == 1) {
                                ((ItemHolder) holder).getThumbnail().setVisibility(View.VISIBLE);
                                ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                            } else {
                                ((ItemHolder) holder).getThumbnail().setVisibility(View.GONE);
                                ((ItemHolder) holder).getImageView().setVisibility(View.GONE);

                            }

                        }
                    }
                } catch (Exception e) {
                    // Any exception in the image steps hides only the full image. The thumbnail
                    // keeps whatever visibility was set before the throw.
                    e.printStackTrace();
                    ((ItemHolder) holder).getImageView().setVisibility(View.GONE);
                }


                ((ItemHolder) holder).getThumbnail().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures the row bound at this time; a later rebind of the
                        // holder replaces the listener with one for the new row.
                        String productID = simpleRow.getProductId();
                        params[5] = productID;
                        ShowImageDialog showImageDialog = new ShowImageDialog(context);
                        showImageDialog.showDialog(params);
                    }
                });
                // On each bind a new grid layout manager and a new location adapter are created,
                // with the column count taken from loc_columns_value (default 2).
                if (advanced) {
                    final List<RowItems.Location> locations = simpleRow.getLocations();
                    ((ItemHolder) holder).getTxtLocation().setVisibility(View.GONE);
                    ((ItemHolder) holder).getLocationContainer().setVisibility(View.VISIBLE);
                    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, preferences.getInt("loc_columns_value", 2));
                    ((ItemHolder) holder).getLocationItems().setLayoutManager(layoutManager);
                    RecyclerViewAdapter adapter = new RecyclerViewAdapter(context, locations);
                    ((ItemHolder) holder).getLocationItems().setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    adapter.setRecyclerOnClickEvent(new RecyclerOnClickEvent() {
                        @Override
                        public void onClickListener(int itemPosition, RowItems.Location data) {

                        }

                        @Override
                        public void onLongClickListener(int locPosition, RowItems.Location data) {
                            // A long press on a location passes the row's current adapter
                            // position, the pressed location and the row's whole location list to
                            // the listener.
                            onLocationChangeListener.onLocationRemoved(holder.getAdapterPosition(), data, locations);
                        }
                    });
                    // In the advanced branch the add-location button is hidden when the app-wide
                    // sModuleAdvance flag is true and shown otherwise.
                    if (Kolektor.getInstance().sModuleAdvance)
                        ((ItemHolder) holder).getAddLocation().setVisibility(View.GONE);
                    else ((ItemHolder) holder).getAddLocation().setVisibility(View.VISIBLE);

                } else {
                    ((ItemHolder) holder).setProductLocation(simpleRow.getLocation());
                    ((ItemHolder) holder).getLocationContainer().setVisibility(View.GONE);

                    // The location text appears only when the row has localization turned on and
                    // its location is not the empty string.
                    if (simpleRow.isLocalization() && !simpleRow.getLocation().equals("")) {
                        ((ItemHolder) holder).getTxtLocation().setVisibility(View.VISIBLE);

                    } else ((ItemHolder) holder).getTxtLocation().setVisibility(View.GONE);

                }


                ((ItemHolder) holder).getAddLocation().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataHandler.getHugeLogcat(TAG, "addLocation click");
                        // The position is read when the click happens, not when the row was bound,
                        // so it follows moves. It is RecyclerView.NO_POSITION if the row is no
                        // longer in the adapter.
                        onLocationChangeListener.onLocationAdded(holder.getAdapterPosition());
                    }
                });

                ((ItemHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Like the other row listeners, this passes the live adapter position
                        // instead of the position captured at bind time.
                        mRecyclerViewEvents.onClickListener(holder.getAdapterPosition());
                    }
                });

                ((ItemHolder) holder).itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return mRecyclerViewEvents.onLongClickListener(holder.getAdapterPosition());
                    }
                });

                ((ItemHolder) holder).itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The return value is passed through: if the listener returns true, the
                        // touch is consumed and the view's own click and long-click handling does
                        // not run.
                        return mRecyclerViewEvents.onTouchListener(holder.getAdapterPosition());
                    }
                });
                break;
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Completed rows still count in getItemCount, so hiding them in visibility mode 1 keeps
        // positions equal to data indexes.
        RowItems rowItems = data.get(position);
        if (rowItems.getQuantity() == rowItems.getQuantityLeft() && visibilityMode == 1) {
            return TYPE_EMPTY;
        } else return TYPE_ITEM;
    }
    @Override
    public int getItemCount() {
        // Counts every row, including those shown as empty placeholders.
        return data.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only sets text, backgrounds
     * and visibility.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView txtId;
        private TextView txtLocation;
        private TextView txtName;
        private TextView txtBarcode;
        private TextView txtProductStock;
        private TextView txtQuantity;
        private TextView txtQuantityLeft;
        private TextView txtQuantityReverse;
        private ImageView imageView;
        private ImageView thumbnail;
        private RecyclerView locationItems;
        private RelativeLayout locationContainer;
        private ImageButton addLocation;
        private ImageView locationIcon;

        /**
         * Each lookup expects the id to exist in list_products; a missing id leaves that field
         * null.
         */
        public ItemHolder (View itemView) {
            super(itemView);
            txtId = (TextView)itemView.findViewById(R.id.productId);
            txtLocation = (TextView)itemView.findViewById(R.id.item_location);
            txtName = (TextView)itemView.findViewById(R.id.inputName);
            txtBarcode = (TextView)itemView.findViewById(R.id.inputBarcode);
            txtProductStock = (TextView)itemView.findViewById(R.id.input_stock);
            txtQuantity = (TextView)itemView.findViewById(R.id.inputQuantity);
            txtQuantityLeft = (TextView)itemView.findViewById(R.id.inputQuantityLeft);
            txtQuantityReverse = (TextView)itemView.findViewById(R.id.input_quantity_reverse);
            imageView = (ImageView)itemView.findViewById(R.id.image_huge);
            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnails_image);
            locationItems = (RecyclerView) itemView.findViewById(R.id.location_items);
            locationContainer = (RelativeLayout) itemView.findViewById(R.id.location_container);
            addLocation = (ImageButton) itemView.findViewById(R.id.location_add);
            locationIcon = (ImageView) itemView.findViewById(R.id.location_image);

        }

        public void setProductID(String productId) {
            txtId.setText(productId);
        }

        public void setProductLocation(String productLocation) {
            txtLocation.setText(productLocation);
        }

        public void setProductName(String productName) {
            txtName.setText(productName);
        }

        public void setProductBarcode(String productBarcode) {
            this.txtBarcode.setText(productBarcode);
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

        /**
         * Sets the decoded image on the full-size view; the caller sets its size and visibility.
         */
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
     * Holds no views, because placeholder rows are never filled with data.
     */
    public class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The mutate() call gives this drawable its own state, so tinting one cell does not recolour
     * other views that use the same resource. The resource must be a LayerDrawable, and its
     * layerId layer must be a GradientDrawable; otherwise the cast or the setColor call throws.
     */
    private LayerDrawable setLayerDrawable(int drawableId, int layerId, int coloreId) {
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, drawableId).mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(layerId);
        gradientDrawable.setColor(ContextCompat.getColor(context, coloreId));
        return layerDrawable;
    }

    /**
     * Receives add and remove location events from rows; must be set before a location is
     * long-pressed or the add button is clicked.
     */
    public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        this.onLocationChangeListener = onLocationChangeListener;
    }


    /**
     * Must be set before rows are clicked, long-pressed or touched, because the row listeners call
     * it directly.
     */
    public void setRecyclerViewEvents(RecyclerViewEvents recyclerViewEvents) {
        mRecyclerViewEvents = recyclerViewEvents;
    }
}
