/*
 * Carries one product row of a counted document plus its per-location stock. The constructor fixes
 * the server values. Setters let other code later update code, barcode, name, the two quantity
 * counters, location, multiple, the locations list and advancedLocalization. The nested Location
 * holds one place's stock and required quantity, and only its stock can change after creation.
 */
package eu.evratix.kolektor.control_orders;

import java.util.ArrayList;
import java.util.List;

/**
 * One product row of a counted document. quantityLeft is the amount counted so far and
 * quantityReverse the amount still missing. getNo() is the item's sortOrder from the server.
 */
public class RowItems {

    private String productId;
    private String code;
    private String barcode;
    private String name;
    private double stock;
    private String description;
    private double quantity;
    /**
     * Its setter and setQuantityReverse are independent: nothing here keeps counted plus missing
     * equal to quantity, so code that changes one must update the other itself. For example,
     * quantity 10 with 4 counted should be stored as quantityLeft 4 and quantityReverse 6.
     */
    private double quantityLeft;
    private String uom;
    private String price;
    private double quantityReverse;
    private String url;
    private String location;
    private double weight;
    private double volume;
    private String image;       // Base64 picture.
    private int hasImage;
    /**
     * Kept as the caller's array, and the getter returns that same array, so changes made through
     * it show up in this row.
     */
    private String[] additionalBarcodes;
    private boolean multiple;   // Another row shares the barcode.
    private int no;
    private boolean localization;
    /**
     * Starts as an empty list rather than a constructor value, so getLocations never returns null
     * unless setLocations is given null.
     */
    private List<Location> locations = new ArrayList<>();
    private String advancedLocalization = "";   // Sort key: the location matching the chosen prefix.

    public RowItems(String productId, String code, String barcode, String name, double stock, String description,
                    double quantity, double quantityLeft, String uom, String price, double quantityReverse,
                    String url, String location, double weight, double volume, String image, int hasImage,
                    String[] additionalBarcodes, boolean multiple, int no, boolean localization) {
        this.productId = productId;
        this.code = code;
        this.barcode = barcode;
        this.name = name;
        this.stock = stock;
        this.description = description;
        this.quantity = quantity;
        this.quantityLeft = quantityLeft;
        this.uom = uom;
        this.price = price;
        this.quantityReverse = quantityReverse;
        this.url = url;
        this.location = location;
        this.weight = weight;
        this.volume = volume;
        this.image = image;
        this.hasImage = hasImage;
        this.additionalBarcodes = additionalBarcodes;
        this.multiple = multiple;
        this.no = no;
        this.localization = localization;
    }

    public String getProductId() {
        return productId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getStock() {
        return stock;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getQuantityLeft() {
        return quantityLeft;
    }

    public void setQuantityLeft(double quantityLeft) {
        this.quantityLeft = quantityLeft;
    }

    public double getQuantityReverse() {
        return quantityReverse;
    }

    public void setQuantityReverse(double quantityReverse) {
        this.quantityReverse = quantityReverse;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getWeight() {
        return weight;
    }

    public String getImage() {
        return image;
    }

    public int getHasImage() {
        return hasImage;
    }

    public String[] getAdditionalBarcodes() {
        return additionalBarcodes;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public int getNo() {
        return no;
    }

    public boolean isLocalization() {
        return localization;
    }

    // The live list: callers add, remove and set its entries.
    public List<Location> getLocations() {
        return locations;
    }

    /**
     * Replaces the list reference; the entries of the old list are not carried over.
     */
    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public String getAdvancedLocalization() {
        return advancedLocalization;
    }

    public void setAdvancedLocalization(String advancedLocalization) {
        this.advancedLocalization = advancedLocalization;
    }

    // A row can be scanned from its menu only if it has a barcode or a code to scan with.
    public boolean allowScanByPositionClick() {
        // Short-circuits: a non-empty barcode returns true without reading code, so code may then
        // be null. Otherwise both must be non-null or equals throws. Example: barcode "" and code
        // "A1" gives true, while both "" gives false.
        return !barcode.equals("") || !code.equals("");
    }

    @Override
    public String toString() {
        // Prints only a subset; stock, description, uom, price, image and the location list are
        // left out.
        return "RowItems{no=" + no + ", productId=" + productId + ", code=" + code + ", barcode=" + barcode
                + ", name=" + name + ", quantity=" + quantity + ", quantityLeft=" + quantityLeft
                + ", quantityReverse=" + quantityReverse + ", location=" + location + ", multiple=" + multiple + "}";
    }

    /**
     * One location of a product. value "" means unallocated stock. stock is the amount at the
     * location and quantity the amount the document needs.
     */
    public static class Location {

        private int number;
        private String value;
        private double stock;
        private double quantity;

        /**
         * Leaves stock and quantity at 0.0, for places known only by number and value.
         */
        public Location(int number, String value) {
            this.number = number;
            this.value = value;
        }

        public Location(int number, String value, double stock, double quantity) {
            this.number = number;
            this.value = value;
            this.stock = stock;
            this.quantity = quantity;
        }

        public int getNumber() {
            return number;
        }

        public String getValue() {
            return value;
        }

        public double getStock() {
            return stock;
        }

        /**
         * The only Location setter, so number, value and quantity stay as constructed.
         */
        public void setStock(double stock) {
            this.stock = stock;
        }

        public double getQuantity() {
            return quantity;
        }
    }
}
