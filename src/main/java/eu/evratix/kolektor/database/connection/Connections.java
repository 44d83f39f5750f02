/*
 * Maps one connections-table row to an object with a getter and setter per column. The empty
 * constructor lets row readers fill fields one by one. The other constructor builds a new entry
 * before it has a row id.
 */
package eu.evratix.kolektor.database.connection;

/**
 * One saved server connection, a row of the connections table. activate is 1 for the active one.
 */
public class Connections {

    private int rowID;
    private String name;
    private String login;
    private String password;
    private String url;
    private int activate;

    /**
     * Leaves the strings null and rowID and activate at 0 until setters run.
     */
    public Connections() {
    }

    /**
     * Does not set rowID, so it stays 0 until setRowID gives it the table's id.
     */
    public Connections(String name, String login, String password, String url, int activate) {
        this.name = name;
        this.login = login;
        this.password = password;
        this.url = url;
        this.activate = activate;
    }

    public int getRowID() {
        return rowID;
    }

    public void setRowID(int rowID) {
        this.rowID = rowID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getActivate() {
        return activate;
    }

    public void setActivate(int activate) {
        this.activate = activate;
    }
}
