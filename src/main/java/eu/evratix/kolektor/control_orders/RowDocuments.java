/*
 * Carries one control order row for list screens: the constructors store the loaded values and the
 * getters read them back. Only merging, selected and visibility have setters, so they are the
 * state other code may change after loading. visibility hides or shows the row during filtering
 * without removing it. Both constructors end in the same field assignments, and the shorter one
 * fixes selected at false.
 */
package eu.evratix.kolektor.control_orders;

/**
 * One control order in the document list. Rows are filtered by flag, not removed: visibility 1
 * shows the row and 0 hides it, and a new row starts shown.
 */
public class RowDocuments {

    private int no;
    private String documentId;
    private String barcode;
    private String date;
    private String number;
    private String type;
    private String recipient;
    private String recipientId;
    private String status;
    private String statusId;
    private String notes;
    private int saved;
    private int numberInt;
    private String dateDue;
    private String recipientName;
    private String foreignNumber;
    private boolean merging;
    private boolean selected;
    private int locationID;
    private String location;
    /**
     * Not a constructor parameter, so every row, from either constructor, starts shown.
     */
    private int visibility = 1;

    /**
     * Takes saved before notes, the reverse of the full constructor, and the call below passes
     * notes then saved to match it. Because one is a String and the other an int, a wrong order
     * fails to compile rather than mixing values.
     */
    public RowDocuments(int no, String documentId, String barcode, String date, String number, String type,
                        String recipient, String recipientId, String status, String statusId, int saved,
                        String notes, int numberInt, String dateDue, String recipientName, String foreignNumber,
                        boolean merging, int locationID, String location) {
        // Passes false for selected, so rows built this way start unselected.
        this(no, documentId, barcode, date, number, type, recipient, recipientId, status, statusId, notes, saved,
                numberInt, dateDue, recipientName, foreignNumber, merging, false, locationID, location);
    }

    /**
     * Stores every value as passed, with no null or range checks.
     */
    public RowDocuments(int no, String documentId, String barcode, String date, String number, String type,
                        String recipient, String recipientId, String status, String statusId, String notes,
                        int saved, int numberInt, String dateDue, String recipientName, String foreignNumber,
                        boolean merging, boolean selected, int locationID, String location) {
        this.no = no;
        this.documentId = documentId;
        this.barcode = barcode;
        this.date = date;
        this.number = number;
        this.type = type;
        this.recipient = recipient;
        this.recipientId = recipientId;
        this.status = status;
        this.statusId = statusId;
        this.notes = notes;
        this.saved = saved;
        this.numberInt = numberInt;
        this.dateDue = dateDue;
        this.recipientName = recipientName;
        this.foreignNumber = foreignNumber;
        this.merging = merging;
        this.selected = selected;
        this.locationID = locationID;
        this.location = location;
    }

    public int getNo() {
        return no;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDate() {
        return date;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getNotes() {
        return notes;
    }

    public int getSaved() {
        return saved;
    }

    public int getNumberInt() {
        return numberInt;
    }

    public String getDateDue() {
        return dateDue;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public String getForeignNumber() {
        return foreignNumber;
    }

    public boolean isMerging() {
        return merging;
    }

    /**
     * Any value is accepted, and the row keeps no link between merging and selected, so callers
     * set each flag separately.
     */
    public void setMerging(boolean merging) {
        this.merging = merging;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // The delivery address id.
    public int getLocationID() {
        return locationID;
    }

    // The delivery address.
    public String getLocation() {
        return location;
    }

    public int getVisibility() {
        return visibility;
    }

    /**
     * Stores any int; 1 and 0 are the only values the class documents.
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    @Override
    public String toString() {
        // Prints only a subset: barcode, date, type, recipient, status, statusId, notes, selected
        // and the remaining text fields are left out.
        return "RowDocuments{no=" + no + ", documentId=" + documentId + ", number=" + number
                + ", recipientId=" + recipientId + ", saved=" + saved + ", merging=" + merging
                + ", locationID=" + locationID + ", location=" + location + ", visibility=" + visibility + "}";
    }
}
