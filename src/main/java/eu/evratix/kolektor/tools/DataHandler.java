/*
 * Collects stateless helpers for a client that talks to a server. It holds relative server
 * endpoint paths with static getters, locale-aware number formatting and parsing, and Base64 image
 * conversion. It also has chunked debug logging, dialog title views, app and server version
 * checks, export file creation and appending, and matching of location codes against placeholder
 * masks. The instance methods read no fields, so any instance serves. formatServerVersion turns a
 * numeric server code into dotted text, checkVersion accepts or rejects a code for the running app
 * version, and getMinimalSupportVersion gives the dotted server text paired with an app version.
 * mathRegex escapes a LocationMask's mask and passes it to convertToRegex before matching.
 */
package eu.evratix.kolektor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;
import eu.evratix.kolektor.locations.LocationMask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataHandler {

    private static final String TAG = "DataHandler";
    // Metode na strežniku
    private static final String sendControlDocument = "/addDocumentVerification";//Pošlje dokument na strežnik
    private static final String controlDocumentsList = "/getDocumentList";//Pridobi seznam dokumentov
    private static final String controlDocumentDetails = "/getDocumentDetails";//Pridobi podrebnosti dokumenta
    private static final String controlOrderList = "/getOrderDocumentList";//Pridobi seznam naročilo za prejem
    private static final String controlOrderDetails = "/getOrderDocumentDetails";//Pridobi podrobnosti naročila za prejem
    private static final String sendControlOrderDocument = "/addOrderDocumentVerification";//Dostavi nazaj naročilo v prejem z zalogo
    private static final String sendControlInventoryDocument = "/addInventoryDocumentVerification";
    private static final String sendCreateInventoryDocument = "/addInventoryDocument";//Ustvari nov dokument zaloge
    private static final String controlInventoryDocumentsList = "/getInventoryDocumentList";
    private static final String controlInventoryDocumentsDetails = "/getInventoryDocumentDetails";
    private static final String login = "/login";//Prijava na app
    private static final String getWarehouseList = "/getWarehouseList";//Pridobi seznam skladišča
    private static final String getDocumentTypeList = "/getDocumentTypeList";
    private static final String getDateFilterList = "/getDateFilterList";
    private static final String getProductDetails = "/getProductDetails";//Pridobi podrobnosti artikla
    private static final String getCustomersDetails = "/getDocumentRecipient";//Pridobi podrobnosti prejemnika
    private static final String addDocument = "/addDocument";//Dodaj nov dokument
    private static final String addProduct = "/addProduct";//Dodaj artikel v dokument
    private static final String saveDocumentState = "/saveDocumentState";//Shrani naprej stanje porjetega naročila
    private static final String refreshOrderDocumentSession = "/refreshDocumentSession";//Osveži časovno držanje odprtega dokumenta
    private static final String closeOrderDocumentSession = "/closeDocumentSession";//Zapri odprto sejo dokumenta
    private static final String refreshInventoryDocumentSession = "/refreshInvDocumentSession";//Osveži časovno držanje odprtega dokumenta
    private static final String closeInventoryDocumentSession = "/closeInvDocumentSession";//Zapri odprto sejo dokumenta
    private static final String mergeDocuments = "/mergeDocuments";
    private static final String loginUser = "/loginUser";//Prijava uporabnika v app
    private static final String logout = "/logout";//Odjava uporabnika iz app
    private static final String printProductLabel = "/printProductLabel";//Natisni etiketo artikla
    private static final String changeProductLocation = "/changeProductLocation";//Spremeni lokacijo artikla
    private static final String advancedLocationDetails = "/getAdvancedLocationDetails";//Pridobi podrobnosti location manager
    private static final String changeAdvancedProductLocation = "/changeAdvancedProductLocation";
    private static final String searchAdvancedLocation = "/searchAdvancedLocation";//Pridobi podrobnosti location manager po lokaciji
    private static final String parameters = "/getParameters";//Pridobi osnovne parametre
    private static final String changeProduct = "/changeProduct";//Zamenjaj izdelek

    /**
     * Each path starts with a slash and holds no host; every getter below returns its constant
     * unchanged.
     */
    public static String getLogin() {
        return login;
    }

    public static String getLoginUser() {
        return loginUser;
    }

    public static String getWarehouseList() {
        return getWarehouseList;
    }

    public static String getDocumentTypeList() {
        return getDocumentTypeList;
    }

    public static String getDateFilterList() {
        return getDateFilterList;
    }

    public static String getProductDetails() {
        return getProductDetails;
    }

    public static String getCustomersDetails() {
        return getCustomersDetails;
    }

    public static String addDocument() {
        return addDocument;
    }

    public static String addProduct() {
        return addProduct;
    }

    public static String getSaveDocumentState() {
        return saveDocumentState;
    }

    public static String getRefreshDocumentSession() {
        return refreshOrderDocumentSession;
    }

    public static String getCloseDocumentSession() {
        return closeOrderDocumentSession;
    }

    public static String getRefreshInventoryDocumentSession() {
        return refreshInventoryDocumentSession;
    }

    public static String getCloseInventoryDocumentSession() {
        return closeInventoryDocumentSession;
    }

    public static String getLogout() {
        return logout;
    }

    public static String getMergeDocuments() {
        return mergeDocuments;
    }

    public static String getControlOrderList() {
        return controlOrderList;
    }

    public static String getControlOrderDetails() {
        return controlOrderDetails;
    }

    public static String getSendControlOrderDocument() {
        return sendControlOrderDocument;
    }

    public static String getControlDocumentsList() {
        return controlDocumentsList;
    }

    public static String getControlDocumentDetails() {
        return controlDocumentDetails;
    }

    public static String getSendControlDocument() {
        return sendControlDocument;
    }

    public static String getControlInventoryDocumentsList() {
        return controlInventoryDocumentsList;
    }

    public static String getControlInventoryDocumentsDetails() {
        return controlInventoryDocumentsDetails;
    }

    public static String getSendControlInventoryDocument() {
        return sendControlInventoryDocument;
    }

    public static String getSendCreateInventoryDocument() {
        return sendCreateInventoryDocument;
    }

    public static String getPrintProductLabel() {
        return printProductLabel;
    }

    public static String getChangeProductLocation() {
        return changeProductLocation;
    }

    public static String getAdvancedLocationDetails() {
        return advancedLocationDetails;
    }

    public static String getParameters() {
        return parameters;
    }

    public static String getChangeProduct() {
        return changeProduct;
    }

    public static String getChangeAdvancedProductLocation() {
        return changeAdvancedProductLocation;
    }

    public static String getSearchAdvancedLocation() {
        return searchAdvancedLocation;
    }


    /**
     * Prefers the telephony device ID and falls back to the Settings.Secure ANDROID_ID only when
     * the telephony call returns null.
     */
    public String getDeviceID(Context context) {
        String deviceID;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getDeviceId() != null) {
            deviceID = tm.getDeviceId();
        } else {
            deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceID;
    }

    /**
     * Uses the device locale's separators and HALF_UP rounding, with minimum and maximum fraction
     * digits equal so the digit count is fixed. For example, 1234.5 with 2 places gives "1,234.50"
     * under an English locale; the float is widened to double before formatting.
     */
    public String setDecimalPlaces(float num, int decimalPlaces) {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setRoundingMode(RoundingMode.HALF_UP);
        nf.setMaximumFractionDigits(decimalPlaces);
        nf.setMinimumFractionDigits(decimalPlaces);
        return nf.format(num);
    }

    public String setDecimalPlaces(double num, int decimalPlaces) {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setRoundingMode(RoundingMode.HALF_UP);
        nf.setMaximumFractionDigits(decimalPlaces);
        nf.setMinimumFractionDigits(decimalPlaces);
        return nf.format(num);
    }

    /**
     * Ignores the locale: grouping is a space and the decimal mark a dot.
     * setMinimum/MaximumFractionDigits override the two digits in the pattern. Rounding stays
     * DecimalFormat's default HALF_EVEN, so 0.125 with 2 places gives "0.12", while
     * setDecimalPlaces gives "0,13" or "0.13". 1234567.891 gives "1 234 567.89".
     */
    public String setDecimalPlacesWithDotSeparator(double num, int decimalPlaces) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(' ');
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat dec = new DecimalFormat("###,##0.00", otherSymbols);
        dec.setMinimumFractionDigits(decimalPlaces);
        dec.setMaximumFractionDigits(decimalPlaces);
        return dec.format(num);
    }

    /**
     * Parses with the device locale, reading only the leading number, so "12abc" yields 12.0. A
     * string that does not start with a number throws ParseException.
     */
    public Double parseDecimalPlaces(String num) throws ParseException {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        Number newNum = nf.parse(num);
        return newNum.doubleValue();
    }

    /**
     * Does the same as parseDecimalPlaces, reading the number with the device locale's separators.
     */
    public Double parseStringWithComma(String num) throws ParseException {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        Number n = nf.parse(num);
        return n.doubleValue();
    }

    /**
     * Decodes Base64 text into raw bytes and then into a Bitmap. BitmapFactory returns null when
     * the bytes are not a supported image, and malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public Bitmap base64Drawable(Context c, String data) {

        getHugeLogcat("DataHandler", "base64Drawable: [=] " + data);

        byte[] imageAsBytes = Base64.decode(data, Base64.DEFAULT);

        getHugeLogcat("DataHandler", "base64Drawable: bytes = " + imageAsBytes.length);
        getHugeLogcat("DataHandler", "base64Drawable: bytes = " + imageAsBytes.toString());

        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Decodes the resource to a Bitmap and compresses it as JPEG at quality 100, so any
     * transparency is lost. Base64.DEFAULT wraps the output with line breaks.
     */
    public String drawableToBase64(Context c, int drawable) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), drawable);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * Does the same encoding as drawableToBase64 for a Bitmap the caller already holds; the caller
     * keeps ownership and the bitmap is not recycled.
     */
    public String bitmapToBase64(Context c, Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * Splits text into 3000-character pieces so long messages fit within logcat's per-entry limit.
     * A length of 7000 logs [0,3000), [3000,6000) and [6000,7000). An exact multiple, such as
     * 6000, also logs a final empty piece, and empty text logs one empty line.
     */
    public static void getHugeLogcat(String TAG, String text) {
        int max_str = 3000;
        for (int i = 0; i <= text.length() / max_str; i++) {
            int start = i * max_str;
            int end = (i + 1) * max_str;
            end = end > text.length() ? text.length() : end;
            Log.d(TAG, text.substring(start, end));
        }
    }

    /**
     * Chunks only text2, and prefixes each piece with text1 and ":  ", so every logcat line
     * carries the label.
     */
    public static void getHugeLogcat(String TAG, String text1, String text2) {
        int max_str = 3000;
        for (int i = 0; i <= text2.length() / max_str; i++) {
            int start = i * max_str;
            int end = (i + 1) * max_str;
            end = end > text2.length() ? text2.length() : end;
            Log.d(TAG, text1 + ":  " + text2.substring(start, end));
        }

    }

    /**
     * Inflates the header layout with no parent, so the root's layout params are not applied. It
     * sets the title at 18 sp and returns the root for use as a custom dialog title.
     */
    public View setDialogTitle(Context c, String title) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup titleView = (ViewGroup) inflater.inflate(R.layout.contxtual_header, null);
        TextView title_TextView = (TextView) titleView.findViewById(R.id.context_menu_title);
        title_TextView.setText(title);
        title_TextView.setTextSize(18);
        return titleView;
    }

    /**
     * Any layout passed here must contain a TextView with id context_menu_title, or findViewById
     * returns null and setText throws.
     */
    public View setDialogTitle(Context c, int layout, String title) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup titleView = (ViewGroup) inflater.inflate(layout, null);
        TextView title_TextView = (TextView) titleView.findViewById(R.id.context_menu_title);
        title_TextView.setText(title);
        title_TextView.setTextSize(18);
        return titleView;
    }

    /**
     * Pairs a display name with an arbitrary tag. toString returns name, so anything that renders
     * items through toString, such as an ArrayAdapter, shows the name while tag carries the value
     * behind it.
     */
    public static class CustomSpinner {
        public Object tag;
        public String name;

        public CustomSpinner(Object tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Scales only the alpha channel. For example, 0xFF336699 with factor 0.5 gets alpha
     * round(127.5) = 128 and keeps its RGB. Keep factor between 0 and 1 so alpha stays within
     * 0..255.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Compares the server version code with the running app's version name. A code listed here
     * passes only for the version names under it; any other code returns true. Examples: 10205
     * with "1.3.11" gives true, 10205 with "1.3.13" gives false, and 10300 gives true. "1.4.1" is
     * accepted by both 10207 and 10401.
     */
    public static boolean checkVersion(int versionCode) {
        String version = Kolektor.getAppVersion();
        switch (versionCode) {
            case 10204:
                if (version.equals("1.3.8"))
                    return true;
                if (version.equals("1.3.9"))
                    return true;

                return false;

            case 10205:
                if (version.equals("1.3.10"))
                    return true;
                if (version.equals("1.3.11"))
                    return true;
                if (version.equals("1.3.12"))
                    return true;

                return false;

            case 10206:
                if (version.equals("1.3.13"))
                    return true;

                return false;

            case 10207:
                if (version.equals("1.3.14"))
                    return true;
                if (version.equals("1.3.15"))
                    return true;
                if (version.equals("1.3.16"))
                    return true;
                if (version.equals("1.3.17"))
                    return true;
                if (version.equals("1.4.1"))
                    return true;

                return false;
            case 10401:
                if (version.equals("1.4.1"))
                    return true;

                return false;
        }
        return true;
    }

    /**
     * Gives, for each app version, the server version in the dotted form that formatServerVersion
     * produces for the matching code in checkVersion. For example, "1.3.12" maps to code 10205,
     * which is "1.02.05". Unlisted app versions get the fallback text "1.0x.0x".
     */
    public static String getMinimalSupportVersion(String version) {
        switch (version) {

            case "1.3.8":
            case "1.3.9":
                return "1.02.04";
            case "1.3.10":
            case "1.3.11":
            case "1.3.12":
                return "1.02.05";
            case "1.3.13":
                return "1.02.06";
            case "1.3.14":
            case "1.3.15":
            case "1.3.16":
            case "1.3.17":
                return "1.02.07";

            case "1.4.1":
                return "1.04.01";
        }
        return "1.0x.0x";
    }

    /**
     * Splits the decimal digits as first, next two, then the rest, so 10401 becomes "1.04.01" and
     * 10205 becomes "1.02.05". Positive codes need at least three digits, or substring(1, 3)
     * throws. Zero or negative codes return "1.00.00".
     */
    public static String formatServerVersion(int versionCode) {
        if (versionCode > 0) {
            String version = String.valueOf(versionCode);

            getHugeLogcat("DataHandler", "formatServerVersion " + version);

            return version.substring(0, 1) + "." + version.substring(1, 3) + "." + version.substring(3, version.length());
        }

        return "1.00.00";
    }

    /**
     * Removes every space from the name and places the file in the download folder of external
     * storage. Any existing file of that name is deleted and replaced by a new empty one.
     * createNewFile throws IOException when the folder is missing or not writable.
     */
    public File createFile(Context context, String fileName) throws IOException {
        if (fileName.contains(" "))
            fileName = fileName.replaceAll(" ", "");

        Log.d(TAG, "createFile: fileName = " + fileName);

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download", fileName);

        Log.d(TAG, "onPreferenceClick: path = " + file.getAbsolutePath());

        if (file.exists())
            file.delete();

        file.createNewFile();

        return file;
    }

    /**
     * Opens the file in append mode and writes the strings back to back with no separator. It ends
     * the record with "\n\r" in the platform default charset. Closing the writer flushes and
     * closes the underlying stream, so the later close has nothing left to do.
     */
    public void writeToFile(String filePath, String[] data)
            throws FileNotFoundException, IOException {

        Log.d(TAG, "writeToFile: ");

        File file = new File(filePath);

        FileOutputStream fileOutputStream = new FileOutputStream(file, true);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

        for (String aData : data) {
            outputStreamWriter.write(aData);
        }
        outputStreamWriter.write("\n\r");
        outputStreamWriter.close();
        fileOutputStream.close();

    }

    /**
     * Each placeholder becomes a capturing group: [a0+] one or more alphanumerics, [a0] a letter
     * then a digit, [0+] one or more digits, [a+] one or more letters, [0] one digit, and [a] one
     * letter. Other characters pass through as regex syntax, and the ^ and $ anchors force a
     * whole-string match. For example, "A-[0+]" becomes "^A-([0-9]+)$".
     */
    public static String convertToRegex(String variable) {

        String regA = "([a-zA-Z])";
        String regAA = "([a-zA-Z]+)";
        String reg0 = "([0-9])";
        String reg00 = "([0-9]+)";
        String regAA00 = "([0-9a-zA-Z]+)";
        String regA0 = "([a-zA-Z][0-9])";

        String result = "";
        StringBuilder sb;
        sb = new StringBuilder();

        sb.append("^")
                .append(variable
                        .replace("[a0+]", regAA00)
                        .replace("[a0]", regA0)
                        .replace("[0+]", reg00)
                        .replace("[a+]", regAA)
                        .replace("[0]", reg0)
                        .replace("[a]", regA)
                );
        sb.append("$");

        result = sb.toString();
        getHugeLogcat("DataHandler", "regex: " + result);
        return result;
    }

    /**
     * Hides each placeholder behind a run of marker characters, backslash-escapes the listed regex
     * characters, and restores the placeholders. It then matches the location against the anchored
     * pattern from convertToRegex. For example, "A.[0+]" becomes "^A\.([0-9]+)$", which matches
     * "A.12" but not "AX12".
     */
    public static boolean mathRegex(LocationMask regex, String loaction) {

        // The backslash comes first so that backslashes inserted while escaping later characters
        // are not escaped again.
        char specialCharacters[] = new char[]{'\\', '-', '+', '(', ')', '[', ']', '.', '>', '<', '/'};

        // The markers use only characters absent from specialCharacters, so they survive escaping
        // unchanged. A mask that already contains one of these runs would be read as a
        // placeholder.
        String pattern1 = "^^^^^^^^";
        String pattern2 = "&&&&&&&&";
        String pattern3 = "@@@@@@@@";
        String pattern4 = "========";
        String pattern5 = "||||||||";
        String pattern6 = "!!!!!!!!";

        getHugeLogcat(TAG, "before = " + regex.getMask());

        String masked = new String(regex.getMask())
                .replace("[a0+]", pattern1)
                .replace("[a0]", pattern2)
                .replace("[0+]", pattern3)
                .replace("[a+]", pattern4)
                .replace("[0]", pattern5);

        // [a] is hidden only after [a0+], [a0] and [a+] are gone. That order would keep a
        // substring match from breaking the longer tokens.
        masked = masked.replace("[a]", pattern6);

        getHugeLogcat(TAG, "addit pattern = " + masked);

        for (char ch :
                specialCharacters) {
            char ch2[] = new char[]{'\\', ch};
            masked = masked.replace(String.valueOf(ch), new String(ch2));
        }

        String unmasked = masked.replace(pattern1, "[a0+]");

        unmasked = unmasked
                .replace(pattern2, "[a0]")
                .replace(pattern3, "[0+]")
                .replace(pattern4, "[a+]")
                .replace(pattern5, "[0]");

        unmasked = unmasked.replace(pattern6, "[a]");


        getHugeLogcat(TAG, "pattern: " + convertToRegex(unmasked));
        getHugeLogcat(TAG, "location: " + loaction);

        Pattern p = Pattern.compile(convertToRegex(unmasked));
        Matcher m = p.matcher(loaction);
        boolean result = false;
        // Because the pattern is anchored at both ends, find succeeds only when the entire
        // location matches.
        if (m.find()) {
            getHugeLogcat(TAG, "math success");
            result = true;

        } else {
            getHugeLogcat(TAG, "math not success");

        }

        return result;
    }
}
