/*
 * String keys for reading and writing the app's preferences, gathered in one interface so every
 * caller uses the same text. Each field is implicitly public, static and final, and its value is
 * the stored key, not the stored value. Some settings come in pairs, an _INDEX or _POSITION key
 * beside a _VALUE key, each pair being two separate entries.
 */
package eu.evratix.kolektor.tools;

/**
 * interface with constant values, theirs are used to retrieve data from preferences
 */
public interface AppPreferences {

    /**
     * Because these are compile-time String constants, callers copy the text in; changing a value
     * changes the key, and anything saved under the old text is no longer read through the new
     * one.
     */
    String ACTIVE_CONNECTION_ID = "active";
    String WAREHOUSE_ID = "warehouse_id";
    String USER_LOGIN = "user";

    String DATA_TYPE_DOC = "data_type_doc";
    String DATA_TYPE_DOC_POSITION = "type_doc_position";

    /**
     * The key text here is "data_range_doc", not a form of the constant's name, so search for
     * stored data by the string.
     */
    String CONTROL_DOCUMENTS_STOCK_ID = "data_range_doc";
    String CONTROL_DOCUMENTS_STOCK_POSITION = "stock_position";

    String SESSION_MESSAGE = "Pref_Message";
    String SESSION_STATUS = "Pref_Status";

    String PREF_SCAN_ACTION = "scan_action";
    String PREF_SCAN_ACTION_RELEASES = "scan_action_rel";

    String PREF_DISPLAY_CUSTOMER = "display_customer";

    String PREF_DISPLAY_PRODUCT = "display_product";

    String PREF_DECIMAL_PLACES = "decimal_places";

    String PREF_DELIVERY_ADDRESS = "del_address";
    String PREF_NOTES = "notes";
    String PREF_ORDER_NUMBER = "order_number";
    String PREF_COMPLETION_DATE = "completion_date";

    String PREF_SORT_DOCUMENTS = "sort_docs";
    String PREF_SORT_ORDER = "sort_order";

    String PREF_LIST_DIVIDER_INDEX = "divider_index";
    String PREF_LIST_DIVIDER_VALUE = "divider_value";

    String PREF_CONTROL_DOCS_HIDE = "control_doc_hide";

    /**
     * If two constants here ever held the same string, writes through one would overwrite reads
     * through the other when used in the same store.
     */
    String PREF_CONTROL_DOC_FILTER_POSITION = "control_doc_filter_pos";
    String PREF_CONTROL_DOC_FILTER_VALUE = "control_doc_filter_val";

    String PREF_CONTROL_DOC_DEFAULT_SCAN = "control_doc_default_scan";
    String PREF_CONTROL_REL_HIDE = "control_rel_hide";

    String PREF_CONTROL_DOC_DISPLAY_CUSTOMER = "control_doc_display_customer";

    String PREF_GROUP_PRODUCT = "group_control_doc";

    String PREF_CONTROL_DOC_SORT_DOCS = "control_doc_sort";
    String PREF_CONTROL_DOC_SORT_ORDER = "control_doc_sort_order";

    String PREF_CONTROL_DOC_CHANGE_LOCATION = "control_doc_change_loc";
    String PREF_CONTROL_REL_CHANGE_LOCATION = "control_rel_change_loc";

    String PREF_CONTROL_DOC_DATE_POSITION = "control_doc_date_filter_position";
    String PREF_CONTROL_DOC_DATE_VALUE = "control_doc_date_filter_value";

    String PREF_CONTROL_DOC_NOTES = "control_doc_notes";

    String PREF_CONTROL_DOC_LOCALIZATION = "control_doc_localization";

    String PREF_LOCALIZATION = "localization";

    String PREF_CONTROL_DOC_FILTER_SERVER = "control_doc_filter_server";

    String PREF_CAMERA_SCAN = "camera_scan";
    String PREF_IMAGE_MODE = "image_mode";
    String PREF_IMAGE_HEIGHT = "image_height";
    String PREF_IMAGE_WIDTH = "image_width";

    String PREF_KEYBOARD_INDEX = "keyboard_index";

    String PREF_INV_DOC_QUANTITY = "inv_doc_quantity";
    String PREF_INV_REL_QUANTITY = "inv_rel_quantity";

    String PREF_INV_DOC_PRICE = "inv_doc_price";
    String PREF_INV_REL_PRICE = "inv_rel_price";

    String PREF_INV_DOC_CHANGE_LOC = "inv_doc_change_loc";
    String PREF_INV_REL_CHANGE_LOC = "inv_rel_change_loc";

    String PREF_INV_REL_SORT_ORDER = "inv_rel_sort";

    String PREF_MODIFY_PRICES = "modify_prices";

    String PREF_INV_DOC_LOCALIZATION = "inv_doc_loc";
    String PREF_INV_REL_LOCALIZATION = "inv_rel_loc";

    String PREF_INV_DOC_SCAN_ACTION = "inv_doc_scan";
    String PREF_INV_REL_SCAN_ACTION = "inv_rel_scan";

    String PREF_CONTROL_DOC_CUSTOM_QUANTITY = "control_doc_custom_quantity";
    String PREF_REL_CUSTOM_QUANTITY = "rel_custom_quantity";
    /**
     * The location-column and prefix-size settings each have an index key and a value key.
     */
    String PREF_LOCATION_COLUMNS_INDEX = "loc_columns_index";
    String PREF_LOCATION_COLUMNS_VALUE = "loc_columns_value";
    String PREF_LOCATION_PREF_SIZE_INDEX = "loc_prefix_size_index";
    String PREF_LOCATION_PREF_SIZE_VALUE = "loc_prefix_size_value";

    String PREF_DOC_CUSTOM_QUANTITY = "doc_custom_quantity";
    String PREF_DOC_CHANGE_LOC = "doc_change_loc";

}
