package eu.evratix.kolektor.locations;

/**
 * A location code template from the server parameters. flag is the template's "expand" value:
 * a matching code is completed with a suffix in MaskDialog.
 */
public class LocationMask {

    private String mask;
    private boolean flag;

    public LocationMask(String mask, boolean flag) {
        this.mask = mask;
        this.flag = flag;
    }

    public String getMask() {
        return mask;
    }

    public boolean getFlag() {
        return flag;
    }
}
