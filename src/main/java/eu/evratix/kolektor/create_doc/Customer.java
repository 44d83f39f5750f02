/*
 * Holds one recipient's customerID, nip, symbol and name, all set in the constructor and only read
 * afterwards, since the class has no setters.
 */
package eu.evratix.kolektor.create_doc;

/**
 * A document recipient as listed by CreateDocCustomers.
 */
public class Customer {

    private int customerID;
    private String nip;
    private String symbol;
    private String name;

    /**
     * Stores the values unchecked, so null strings pass through to the getters.
     */
    public Customer(int customerID, String nip, String symbol, String name) {
        this.customerID = customerID;
        this.nip = nip;
        this.symbol = symbol;
        this.name = name;
    }

    public int getCustomerID() {
        return customerID;
    }

    public String getNip() {
        return nip;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }
}
