/*
 * Carries one row of the location screens, built through one of two constructors. One is for
 * product rows with their locations; the other is for location and header rows and fills the
 * product-only fields with empty values. Only status can change after construction, which lets a
 * row move between unchanged, new and to-remove without being rebuilt. order is fixed and serves
 * as the sort key.
 */
package eu.evratix.kolektor.locations;

import eu.evratix.kolektor.control_orders.RowItems;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the location screens. type: 0 location, 1 product, 2 "in location" header,
 * 3 "newly added" header. status: 0 unchanged, 1 new, 2 to remove. order is the sort key.
 */
public class LocationItem {

    private int type;
    private int status;
    private String name;
    private String ean;
    private String symbol;
    private int productID;
    private double quantity;
    private String location;
    private List<RowItems.Location> locations;
    private int order;

    /**
     * A product row.
     */
    public LocationItem(int type, int status, String name, String ean, String symbol, int productID,
                        double quantity, List<RowItems.Location> locations, int order) {
        this.type = type;
        this.status = status;
        this.name = name;
        this.ean = ean;
        this.symbol = symbol;
        this.productID = productID;
        this.quantity = quantity;
        // Set to "" rather than null for product rows, so getLocation gives a string on any row
        // type.
        this.location = "";
        this.locations = locations;
        this.order = order;
    }

    /**
     * A location or header row; location is the text shown.
     */
    public LocationItem(int type, int status, String location, int productID, int order) {
        this.type = type;
        this.status = status;
        this.name = "";
        this.ean = "";
        this.symbol = "";
        this.productID = productID;
        this.quantity = 0;
        this.location = location;
        // A fresh empty list per row, so header rows never share a list and getLocations is never
        // null for them.
        this.locations = new ArrayList<>();
        this.order = order;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is stored; only 0, 1 and 2 have meaning per the class comment.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getEan() {
        return ean;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getProductID() {
        return productID;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getLocation() {
        return location;
    }

    public List<RowItems.Location> getLocations() {
        return locations;
    }

    public int getOrder() {
        return order;
    }
}
