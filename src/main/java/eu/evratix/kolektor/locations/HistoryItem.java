package eu.evratix.kolektor.locations;

/**
 * One scan of a document row: the quantity taken from a location. barcode holds the barcode or the
 * code, whichever the screen displays; mode is the scan mode at the time.
 */
public class HistoryItem {

    private int id;
    private String name;
    private String barcode;
    private String location;
    private double quantity;
    private int mode;

    public HistoryItem(int id, String name, String barcode, String location, double quantity, int mode) {
        this.id = id;
        this.name = name;
        this.barcode = barcode;
        this.location = location;
        this.quantity = quantity;
        this.mode = mode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getLocation() {
        return location;
    }

    public double getQuantity() {
        return quantity;
    }
}
