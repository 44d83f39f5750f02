package eu.evratix.kolektor.database.error;

/**
 * One logged application error, a row of the errors table. type is 1 for a full report and 2 for
 * a short one (see Kolektor.logError).
 */
public class AppError {

    private int id;
    private int type;
    private String info;
    private String message;
    private String date;

    public AppError() {
    }

    public AppError(int type, String info, String message, String date) {
        this.type = type;
        this.info = info;
        this.message = message;
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
