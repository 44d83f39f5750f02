/*
 * Holds one inventory document row as loaded: the constructor stores seventeen values, and nothing
 * can change them afterwards because the class has no setters. Getters expose a subset of the
 * fields, and toString prints all of them.
 */
package eu.evratix.kolektor.stocktaking;

/**
 * One inventory document in StocktakingListDocActivity. getLocation() is the delivery address.
 */
public class InwListItem {

    /**
     * no, barcode, recipient, status, statusId, numberInt, dateDue, recipientName and locationID
     * have no getter, so outside this class they appear only in toString.
     */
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

    /**
     * Stores every value as passed, with no null or range checks, so null strings reach the
     * getters and print as null in toString.
     */
    public InwListItem(int no, String documentId, String barcode, String date, String number, String type,
                       String recipient, String recipientId, String status, String statusId, String notes,
                       int numberInt, String dateDue, String recipientName, String foreignNumber,
                       int locationID, String location) {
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

    public String getRecipientId() {
        return recipientId;
    }

    public String getNotes() {
        return notes;
    }

    public String getForeignNumber() {
        return foreignNumber;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null instead of throwing, so this
        // works on partly filled rows.
        return "InwListItem{no=" + no + ", documentId=" + documentId + ", barcode=" + barcode + ", date=" + date
                + ", number=" + number + ", type=" + type + ", recipient=" + recipient + ", recipientId=" + recipientId
                + ", status=" + status + ", statusId=" + statusId + ", numberInt=" + numberInt
                + ", dateDue=" + dateDue + ", recipientName=" + recipientName + ", foreignNumber=" + foreignNumber
                + ", locationID=" + locationID + ", location=" + location + "}";
    }
}
