/*
 * Carries either a product from the server or one display row derived from it, picked by type. The
 * constructor takes every field for every type, and the getters hand them back unchanged. Nothing
 * here checks that the fields a type needs are filled; that depends on whoever builds the object.
 * No setters exist, so a Product is fixed once built, apart from the contents of map and
 * locations.
 */
package eu.evratix.kolektor.create_doc;

import android.graphics.Bitmap;

import eu.evratix.kolektor.control_orders.RowItems;

import java.util.List;
import java.util.Map;

/**
 * A product found on the server. ProductDetailedAdapter also uses it as a display row chosen by
 * type: 0 the full product, 1 key (symbol) and value (EAN), 2 header (symbol), 3 image (bitmap),
 * 4 location (EAN) with its stock (quantity).
 */
public class Product {

    private int productID;
    private String productSymbol;
    private String productEAN;
    private String productName;
    private String description;
    private double quantity;
    private String uom;
    private double price;
    private String url;
    /**
     * Read for type 3 rows, per the class comment.
     */
    private Bitmap bitmap;
    /**
     * Kept as the caller's map, and getMap returns the same instance, so changes made through it
     * are shared.
     */
    private Map<String, String> map;
    /**
     * No range check: values outside 0 to 4 are stored as given.
     */
    private int type;
    private String location;
    /**
     * Also held by reference, with no copy or null default.
     */
    private List<RowItems.Location> locations;

    public Product(int productID, String productSymbol, String productEAN, String productName,
                   String description, double quantity, String uom, double price, String url,
                   Bitmap bitmap, Map<String, String> map, int type, String location,
                   List<RowItems.Location> locations) {
        this.productID = productID;
        this.productSymbol = productSymbol;
        this.productEAN = productEAN;
        this.productName = productName;
        this.description = description;
        this.quantity = quantity;
        this.uom = uom;
        this.price = price;
        this.url = url;
        this.bitmap = bitmap;
        this.map = map;
        this.type = type;
        this.location = location;
        this.locations = locations;
    }

    public int getProductID() {
        return productID;
    }

    public String getProductSymbol() {
        return productSymbol;
    }

    public String getProductEAN() {
        return productEAN;
    }

    public String getProductName() {
        return productName;
    }

    public String getDescription() {
        return description;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getUom() {
        return uom;
    }

    public double getPrice() {
        return price;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public int getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }

    public List<RowItems.Location> getLocations() {
        return locations;
    }
}
