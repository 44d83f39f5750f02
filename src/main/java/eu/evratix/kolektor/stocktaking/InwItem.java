/*
 * Holds one stock-taking line: product identity, counted and remaining quantities, price, unit, a
 * single location string and a list of RowItems.Location entries. That list starts empty in the
 * constructor.
 */
package eu.evratix.kolektor.stocktaking;

import eu.evratix.kolektor.control_orders.RowItems;

import java.util.ArrayList;
import java.util.List;

public class InwItem {

    public String productId;
    public String code;
    public String barcode;
    public String name;
    public String description;
    public double quantity;
    public double quantityLeft;
    public String uom;
    public double price;
    public String url;
    public String location;    // Physical location in stock.
    public List<RowItems.Location> locations;

    public InwItem(String inProductId, String inCode, String inBarcode, String inName,
                   String inDesc, double inQuantity, double inQuantityLeft, String inUom, double inPrice, String inUrl, String inLoc) {
        productId = inProductId;
        code = inCode;
        barcode = inBarcode;
        name = inName;
        description = inDesc;
        quantity = inQuantity;
        quantityLeft = inQuantityLeft;
        uom = inUom;
        price = inPrice;
        url = inUrl;
        location = inLoc;
        // A new empty list is created for each item, so callers can add locations without a null
        // check.
        locations = new ArrayList<>();
    }
}
