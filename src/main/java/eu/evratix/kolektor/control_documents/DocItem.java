/*
 * Carries one document row from construction to display: the constructor stores every value as
 * given, the getters read them back, and only visibility can change afterwards, through
 * setVisibility. Filtering code flips that flag instead of removing the object, so list positions
 * and the other fields stay as loaded. toString builds a debug line from a subset of the fields.
 */
package eu.evratix.kolektor.control_documents;

/**
 * One document in DocList. Rows are filtered by flag, not removed: visibility 1 shows the row
 * and 0 hides it, and a new row starts shown. getLocation() is the delivery address.
 */
public class DocItem {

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
    private int numberInt;
    private String dateDue;
    private String recipientName;
    private String foreignNumber;
    private int locationID;
    private String location;
    private int saved;
    /**
     * Starts at 1 for every instance because the constructor has no parameter for it, so a row
     * stays shown until setVisibility(0) is called.
     */
    private int visibility = 1;

    /**
     * Stores all eighteen values as passed, with no null or range checks, so an empty or null
     * string from the caller is kept as is.
     */
    public DocItem(int no, String documentId, String barcode, String date, String number, String type,
                   String recipient, String recipientId, String status, String statusId, String notes,
                   int numberInt, String dateDue, String recipientName, String foreignNumber,
                   int locationID, String location, int saved) {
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
        this.numberInt = numberInt;
        this.dateDue = dateDue;
        this.recipientName = recipientName;
        this.foreignNumber = foreignNumber;
        this.locationID = locationID;
        this.location = location;
        this.saved = saved;
    }

    public int getNo() {
        return no;
    }

    public String getDocumentId() {
        return documentId;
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

    public String getNotes() {
        return notes;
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

    public String getLocation() {
        return location;
    }

    public int getSaved() {
        return saved;
    }

    public int getVisibility() {
        return visibility;
    }

    /**
     * Stores any int unchanged; the class itself gives meaning only to 1 and 0.
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    @Override
    public String toString() {
        // Leaves out date, recipient, notes, numberInt, dateDue, recipientName and foreignNumber.
        // It includes barcode, status, statusId and locationID, which have no getters.
        return "DocItem{no=" + no + ", documentId=" + documentId + ", barcode=" + barcode + ", number=" + number
                + ", type=" + type + ", recipientId=" + recipientId + ", status=" + status + ", statusId=" + statusId
                + ", saved=" + saved + ", locationID=" + locationID + ", location=" + location
                + ", visibility=" + visibility + "}";
    }
}
