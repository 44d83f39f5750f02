/*
 * Shows one product as a full-width list of rows, each row a Product whose view type tells
 * ProductDetailedAdapter how to draw it. The rows are built once in createDialog in a fixed order:
 * symbol, EAN, name header, location section, description header, quantity, unit, price, any extra
 * map attributes, and finally the image. Toolbar buttons appear according to Kolektor permission
 * flags. Edit opens DialogUpdateProduct, and a confirmed change there sets
 * CreateDocProducts.needRefresh, calls ref() and closes both dialogs. Print opens a PrinterDialog
 * preset with the product's quantity. setAdvanced has to be called before showDialog to change the
 * rows, because the location section is chosen only while building.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.create_doc.CreateDocProducts;
import eu.evratix.kolektor.create_doc.Product;
import eu.evratix.kolektor.create_doc.ProductDetailedAdapter;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tools class which create dialog with details of a single product
 */
public class ProductDetailsDialog {

    private static final String TAG = "Details";

    private Context context;
    private Dialog dialog;

    //fields
    private ListView productsList;

    private Toolbar toolbar;
    private ImageButton editProduct;
    private ImageButton printLabels;

    private List<Product> products;

    private DataHandler handler;
    private OnActionClickListener onActionClickListener;

    /**
     * False by default, which gives a single location row. True gives one row per stored location.
     */
    private boolean advanced = false;

    public ProductDetailsDialog(Context context) {
        this.context = context;
    }

    /**
     * login, password and warehouseId are not used to build the rows. They are only passed on to
     * the update dialog when edit is clicked.
     */
    public void showDialog(String source, String login, String password, String warehouseId, Product product) {
        createDialog(source, login, password, warehouseId, product);
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog(final String source, final String login, final String password, final String warehouseId, final Product product) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_product_detailed);
        dialog.setCancelable(true);

        productsList = (ListView) dialog.findViewById(R.id.list_product);

        toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
        // The buttons and title are looked up inside the toolbar view rather than the whole
        // dialog.
        editProduct = (ImageButton) toolbar.findViewById(R.id.edit_product);
        printLabels = (ImageButton) toolbar.findViewById(R.id.print_labels);
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText(R.string.search_products);

        handler = new DataHandler();
        products = new ArrayList<>();
        Map<String, String> stringList = product.getMap();

        // Either permission flag being 1 is enough to allow editing.
        if (Kolektor.sAllowChangeProduct == 1 || Kolektor.sAllowChangeLocation == 1) {
            editProduct.setVisibility(View.VISIBLE);
        } else {
            editProduct.setVisibility(View.GONE);
        }

        if (Kolektor.sAllowPrintLabels == 1) {
            printLabels.setVisibility(View.VISIBLE);
        } else {
            printLabels.setVisibility(View.GONE);
        }

        // row view types: 1 = label/value, 2 = bold header, 3 = image, 4 = location with stock
        products.add(new Product(0, context.getString(R.string.product_symbol), product.getProductSymbol(), "", "", 0.0, "", 0.0, "",
                null, null, 1, "", null));
        products.add(new Product(0, context.getString(R.string.product_ean), product.getProductEAN(), "", "", 0.0, "", 0.0, "", null, null, 1, "", null));
        products.add(new Product(0, product.getProductName(), "", "", "", 0.0, "", 0.0, "", null, null, 2, "", null));
        if (advanced) {
            products.add(new Product(0, context.getString(R.string.localization), "", "", "", 0.0, "", 0.0, "", null, null, 2, "", null));
            List<RowItems.Location> locations = product.getLocations();
            // When sModuleAdvance is on, each location becomes a type-4 row carrying its stock,
            // and an empty value is shown as the bracketed "none" text. When it is off, each
            // location is a plain type-1 row without stock.
            for (RowItems.Location l : locations) {
                if (Kolektor.getInstance().sModuleAdvance) {
                    String value = l.getValue();
                    if (value.equals("")) {
                        value = "(" + context.getString(R.string.none) + ")";
                    }
                    products.add(new Product(0, "", value, "", "", l.getStock(), "", 0.0, "", null, null, 4, "", null));
                } else {
                    products.add(new Product(0, "", l.getValue(), "", "", 0.0, "", 0.0, "", null, null, 1, "", null));
                }
            }
        } else {
            products.add(new Product(0, context.getString(R.string.localization), product.getLocation(), "", "", 0.0, "", 0.0, "", null, null, 1, "", null));
        }
        products.add(new Product(0, product.getDescription(), "", "", "", 0.0, "", 0.0, "", null, null, 2, "", null));
        products.add(new Product(0, context.getString(R.string.product_quantity), String.valueOf(product.getQuantity()), "", "", 0.0, "", 0.0, "", null, null, 1, "", null));
        products.add(new Product(0, context.getString(R.string.product_uom), product.getUom(), "", "", 0.0, "", 0.0, "", null, null, 1, "", null));
        products.add(new Product(0, context.getString(R.string.product_price), handler.setDecimalPlaces(product.getPrice(), 2), "", "", 0.0, "", 0.0, "", null, null, 1, "", null));

        // Each extra attribute becomes a label/value row, in whatever order the map iterates.
        if (stringList.size() > 0) {
            for (Map.Entry<String, String> entry : stringList.entrySet()) {
                products.add(new Product(0, entry.getKey(), entry.getValue(), "", "", 0.0, "", 0.0, "", null, null, 1, "", null));
            }
        }

        // If loading the bitmap throws, an image row with a null bitmap is added instead, so the
        // row count and order stay the same. The error is also logged.
        try {
            products.add(new Product(0, "", "", "", "", 0.0, "", 0.0, "", product.getBitmap(), null, 3, "", null));
        } catch (Exception e) {
            e.printStackTrace();
            products.add(new Product(0, "", "", "", "", 0.0, "", 0.0, "", null, null, 3, "", null));
            Kolektor.logError(e);
        }

        // A null listener makes the rows non-clickable.
        productsList.setOnItemClickListener(null);
        ProductDetailedAdapter adapter = new ProductDetailedAdapter(context, products);
        productsList.setAdapter(adapter);

        editProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogUpdateProduct dialogUpdateProduct = new DialogUpdateProduct(context);
                dialogUpdateProduct.setOnDialogActionListener(new DialogUpdateProduct.OnDialogActionListener() {
                    @Override
                    public void actionDismiss() {

                    }

                    @Override
                    public void actionChanged(String barcode, String symbol, String name, String location, boolean isAdvanced, List<RowItems.Location> locations) {
                        // The refresh is requested before the dialogs close. Dismissing the update
                        // dialog without a change does nothing here.
                        CreateDocProducts.needRefresh = true;
                        CreateDocProducts.ref();
                        dialogUpdateProduct.closeDialog();
                        closeDialog();
                    }
                });
                // The advanced field is read when edit is clicked, so a setAdvanced call made
                // after showing still changes the update dialog's mode, though not the rows
                // already built.
                dialogUpdateProduct.setAdvanced(advanced);
                if (advanced) {
                    dialogUpdateProduct.setLocations(product.getLocations());
                }
                // The update dialog receives EAN, symbol, name, single location and product id as
                // a string, in that order.
                dialogUpdateProduct.showDialog(source, login, password, warehouseId,
                        new String[]{product.getProductEAN(), product.getProductSymbol(), product.getProductName(),
                                product.getLocation(), String.valueOf(product.getProductID())});
            }
        });

        printLabels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrinterDialog printerDialog = new PrinterDialog(context);
                // The (int) cast drops any fractional part of the quantity, so 2.7 becomes 2.
                printerDialog.setNumber((int) product.getQuantity());
                printerDialog.showDialog(source, String.valueOf(product.getProductID()));
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Only width and height change from the window's current attributes. They are applied
        // after show(), once the window exists.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.onActionClickListener = listener;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public interface OnActionClickListener {
        void modify(String source, String symbolLocation, String identifier, String warehouseID);
    }
}
