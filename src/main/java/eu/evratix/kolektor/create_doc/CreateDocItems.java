/*
 * Carries one row of a document being built: the constructor stores the product values and the
 * getters read them back. After construction only location can be replaced directly. The locations
 * list changes through the reference that getLocations returns.
 */
package eu.evratix.kolektor.create_doc;

import eu.evratix.kolektor.control_orders.RowItems;

import java.util.List;

/**
 * One row of a document being created. no is the row's running number, used for the default sort.
 * The locations list is kept as passed in, so callers change the row's locations through it.
 */
public class CreateDocItems {

    private int no;
    private String productId;
    private String code;
    private String barcode;
    private String name;
    private String description;
    /**
     * quantity and quantityLeft are stored separately and never changed by this class, so each
     * keeps its constructor value.
     */
    private double quantity;
    private double quantityLeft;
    private String uom;
    private double price;
    private String url;
    private String location;
    /**
     * Held by reference and may be whatever the caller passed, including null; no copy or default
     * list is made here.
     */
    private List<RowItems.Location> locations;

    /**
     * Stores all values as passed. description, uom and url have no getters and are kept only in
     * the fields.
     */
    public CreateDocItems(int no, String productId, String code, String barcode, String name,
                          String description, double quantity, double quantityLeft, String uom,
                          double price, String url, String location, List<RowItems.Location> locations) {
        this.no = no;
        this.productId = productId;
        this.code = code;
        this.barcode = barcode;
        this.name = name;
        this.description = description;
        this.quantity = quantity;
        this.quantityLeft = quantityLeft;
        this.uom = uom;
        this.price = price;
        this.url = url;
        this.location = location;
        this.locations = locations;
    }

    public int getNo() {
        return no;
    }

    public String getProductId() {
        return productId;
    }

    public String getCode() {
        return code;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getQuantityLeft() {
        return quantityLeft;
    }

    public double getPrice() {
        return price;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public List<RowItems.Location> getLocations() {
        return locations;
    }
}
