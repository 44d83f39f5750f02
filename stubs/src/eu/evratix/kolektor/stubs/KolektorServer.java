package eu.evratix.kolektor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's own warehouse server (the back end at a connection's address), which is
 * not available here. It answers the 30 endpoints of tools/DataHandler the way tools/HttpHandler
 * calls them: POST /path with the form field "params" holding JSON, the session token in the header
 * "Bearer" (a missing or unknown token gets HTTP 401), and "deviceId" on /login and /loginUser.
 * The data comes from /kolektor-seed.json on the class path at start and is changed in memory by
 * the calls; the label printer is a device, so each print is recorded as a print job.
 * Run alone: java -cp ... eu.evratix.kolektor.stubs.KolektorServer [port]
 */
public class KolektorServer {

    /** The version DataHandler.checkVersion accepts for app 1.4.1. */
    public static final int SERVER_VERSION = 10401;
    private static final long HOLD_MILLIS = 5 * 60 * 1000;
    private static final String[] PERMISSIONS = {"addOrderDocumentVerification", "addDocument", "addProduct",
            "addInventoryDocumentVerification", "addInventoryDocument", "changeProductLocation", "changeProduct",
            "addDocumentVerification", "printProductLabel"};
    /** Endpoints whose answer the app reads from data[0] (result or status, message). */
    private static final Set<String> RESULT_REPLIES = Set.of("/addOrderDocumentVerification", "/addDocumentVerification",
            "/addInventoryDocumentVerification", "/addDocument", "/addInventoryDocument", "/saveDocumentState",
            "/mergeDocuments", "/addProduct", "/printProductLabel");
    /** The permission each guarded endpoint needs; /saveDocumentState and /changeProduct check their own. */
    private static final Map<String, String> NEEDS = Map.of("/addOrderDocumentVerification", "addOrderDocumentVerification",
            "/mergeDocuments", "addOrderDocumentVerification", "/addDocumentVerification", "addDocumentVerification",
            "/addInventoryDocumentVerification", "addInventoryDocumentVerification",
            "/addInventoryDocument", "addInventoryDocument", "/addDocument", "addDocument", "/addProduct", "addProduct",
            "/changeProductLocation", "changeProductLocation", "/changeAdvancedProductLocation", "changeProductLocation",
            "/printProductLabel", "printProductLabel");
    private static final Set<String> ENDPOINTS = Set.of("/login", "/loginUser", "/logout", "/getParameters",
            "/getOrderDocumentList", "/getOrderDocumentDetails", "/addOrderDocumentVerification", "/saveDocumentState",
            "/mergeDocuments", "/refreshDocumentSession", "/closeDocumentSession", "/getDocumentList",
            "/getDocumentDetails", "/addDocumentVerification", "/getInventoryDocumentList",
            "/getInventoryDocumentDetails", "/addInventoryDocumentVerification", "/addInventoryDocument",
            "/refreshInvDocumentSession", "/closeInvDocumentSession", "/getProductDetails", "/getDocumentRecipient",
            "/addDocument", "/addProduct", "/changeProduct", "/changeProductLocation", "/getAdvancedLocationDetails",
            "/changeAdvancedProductLocation", "/searchAdvancedLocation", "/printProductLabel");

    private static final class Session {
        int userId;
        String deviceId;
        String warehouseId;
    }

    /** A request the server refuses; the message goes back in the endpoint's reply shape. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JSONArray> offeredUsers = new HashMap<>();
    private final List<JSONObject> printJobs = new ArrayList<>();

    private KolektorServer(int port) throws IOException {
        try (InputStream in = KolektorServer.class.getResourceAsStream("/kolektor-seed.json")) {
            if (in == null) throw new IOException("kolektor-seed.json is not on the class path");
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("kolektor-seed.json: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kolektor-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static KolektorServer start(int port) throws IOException {
        KolektorServer server = new KolektorServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live data (seed plus every change); synchronize on the server while requests may run. */
    public JSONObject data() {
        return data;
    }

    /** The label jobs printed so far: {job, templateId, kind, productId, code, name, count, user}. */
    public synchronized List<JSONObject> printJobs() {
        return new ArrayList<>(printJobs);
    }

    /** Ends every session, so the next request with an old token gets 401. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws Exception {
        KolektorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Kolektor server stand-in listening on " + server.url());
        new CountDownLatch(1).await();
    }

    // ---- transport ----

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        JSONObject reply;
        try {
            if (!ENDPOINTS.contains(path)) {
                code = 404;
                reply = reply("ERROR", "No such endpoint: " + path);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                reply = reply("ERROR", "Use POST");
            } else {
                JSONObject params = params(ex);
                synchronized (this) {
                    Session session = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Bearer")));
                    if (path.equals("/login") || path.equals("/loginUser")) {
                        String deviceId = ex.getRequestHeaders().getFirst("deviceId");
                        if (deviceId == null) deviceId = params.optString("deviceId", "");
                        reply = path.equals("/login") ? login(deviceId, params) : loginUser(deviceId, params);
                    } else if (session == null) {
                        code = 401;
                        reply = reply("ERROR", "Not logged in or the session has ended");
                    } else {
                        reply = answer(path, session, params);
                    }
                }
            }
        } catch (JSONException e) {
            code = 400;
            reply = reply("ERROR", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            reply = reply("ERROR", "Server error: " + e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON of the form field "params"; an empty body gives {}. */
    private static JSONObject params(HttpExchange ex) throws IOException, JSONException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("params")) {
                String json = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (!json.isBlank()) return new JSONObject(json);
            }
        }
        return new JSONObject();
    }

    private JSONObject answer(String path, Session s, JSONObject p) throws JSONException {
        try {
            String wh = p.optString("warehouseId", "");
            if (warehouseById(wh) != null) s.warehouseId = wh;
            String permission = NEEDS.get(path);
            if (permission != null) require(s, permission);
            switch (path) {
                case "/logout": return logout(s);
                case "/getParameters": return parameters();
                case "/getOrderDocumentList": return documentList("order", p);
                case "/getDocumentList": return documentList("control", p);
                case "/getInventoryDocumentList": return documentList("inventory", p);
                case "/getOrderDocumentDetails": return documentDetails(s, p, "order");
                case "/getDocumentDetails": return documentDetails(s, p, "control");
                case "/getInventoryDocumentDetails": return documentDetails(s, p, "inventory");
                case "/addOrderDocumentVerification": return verify(s, p, "order");
                case "/addDocumentVerification": return verify(s, p, "control");
                case "/addInventoryDocumentVerification": return verify(s, p, "inventory");
                case "/saveDocumentState": return saveState(s, p);
                case "/mergeDocuments": return merge(s, p);
                case "/refreshDocumentSession": return refreshHold(s, p, "order", "control");
                case "/closeDocumentSession": return closeHold(s, p, "order", "control");
                case "/refreshInvDocumentSession": return refreshHold(s, p, "inventory");
                case "/closeInvDocumentSession": return closeHold(s, p, "inventory");
                case "/addDocument": return addDocument(s, p);
                case "/addInventoryDocument": return addInventoryDocument(s, p);
                case "/getDocumentRecipient": return recipients(p);
                case "/getProductDetails": return productDetails(p);
                case "/addProduct": return addProduct(p);
                case "/changeProduct": return changeProduct(s, p);
                case "/changeProductLocation": return changeProductLocation(s, p);
                case "/getAdvancedLocationDetails": return locationDetails(p);
                case "/changeAdvancedProductLocation": return changeAdvancedLocation(p);
                case "/searchAdvancedLocation": return searchLocations(p);
                case "/printProductLabel": return printLabels(s, p);
                default: throw new Refusal("No such endpoint: " + path);
            }
        } catch (Refusal r) {
            JSONObject reply = reply("ERROR", r.getMessage());
            JSONArray rows = new JSONArray();
            if (RESULT_REPLIES.contains(path)) rows.put(result("ERROR", r.getMessage(), "", "").getJSONArray("data").get(0));
            reply.put("data", rows);
            if (path.equals("/getProductDetails")) reply.put("eop", 1);
            return reply;
        }
    }

    private static JSONObject reply(String status, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The answer of a sent, saved or created document: data[0] {result, status, message, documentId, number}. */
    private static JSONObject result(String result, String message, String documentId, String number) throws JSONException {
        JSONObject row = new JSONObject().put("result", result).put("status", result).put("message", message)
                .put("documentId", documentId).put("number", number);
        return reply(result, message).put("data", new JSONArray().put(row));
    }

    // ---- login ----

    private JSONObject login(String deviceId, JSONObject p) throws JSONException {
        JSONObject account = find(data.getJSONArray("logins"), "login", p.optString("login", ""));
        if (account == null) return loginFailed("Unknown login '" + p.optString("login", "") + "'.");
        if (!account.optString("password", "").equals(p.optString("password", ""))) {
            return loginFailed("Wrong password for login '" + account.getString("login") + "'.");
        }
        if (deviceId.isEmpty()) return loginFailed("The device sent no id.");
        JSONArray ids = account.getJSONArray("userIds");
        if (ids.length() == 1) return openSession(user(ids.getInt(0)), deviceId);
        offeredUsers.put(deviceId, ids);
        JSONArray users = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            users.put(new JSONObject().put("id", ids.getInt(i)).put("name", user(ids.getInt(i)).getString("name")));
        }
        return reply("LOGINUSER", "Choose a user and enter the password.").put("serverVersion", SERVER_VERSION).put("data", users);
    }

    private JSONObject loginUser(String deviceId, JSONObject p) throws JSONException {
        JSONArray offered = offeredUsers.get(deviceId);
        int userId;
        try {
            userId = Integer.parseInt(p.optString("userId", "").trim());
        } catch (NumberFormatException e) {
            return loginFailed("No user was chosen.");
        }
        if (offered == null || !contains(offered, userId)) return loginFailed("Log in with the connection's login first.");
        JSONObject user = user(userId);
        if (!user.optString("password", "").equals(p.optString("password", ""))) {
            return loginFailed("Wrong password for " + user.getString("name") + ".");
        }
        JSONObject reply = openSession(user, deviceId);
        if (reply.getString("status").equals("OK")) offeredUsers.remove(deviceId);
        return reply;
    }

    private JSONObject openSession(JSONObject user, String deviceId) throws JSONException {
        Set<String> devices = new HashSet<>();
        for (Session s : sessions.values()) devices.add(s.deviceId);
        JSONObject licence = data.optJSONObject("licence");
        int max = licence == null ? Integer.MAX_VALUE : licence.optInt("maxDevices", Integer.MAX_VALUE);
        if (!devices.contains(deviceId) && devices.size() >= max) {
            return reply("LIMITFAILED", "The licence allows " + max + " devices.").put("serverVersion", SERVER_VERSION);
        }
        Session s = new Session();
        s.userId = user.getInt("id");
        s.deviceId = deviceId;
        s.warehouseId = String.valueOf(data.getJSONArray("warehouses").getJSONObject(0).get("id"));
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        JSONObject flags = new JSONObject();
        JSONObject granted = user.optJSONObject("permissions");
        for (String name : PERMISSIONS) flags.put(name, granted == null ? 0 : granted.optInt(name, 0));
        return reply("OK", "Logged in as " + user.getString("name") + ".").put("serverVersion", SERVER_VERSION)
                .put("token", token).put("permissions", new JSONArray().put(flags));
    }

    private static JSONObject loginFailed(String message) throws JSONException {
        return reply("LOGINFAILED", message).put("serverVersion", SERVER_VERSION);
    }

    private JSONObject logout(Session s) throws JSONException {
        sessions.values().remove(s);
        for (JSONObject d : documents()) release(d, s);
        return reply("OK", "Logged out.");
    }

    private void require(Session s, String permission) throws JSONException {
        JSONObject granted = user(s.userId).optJSONObject("permissions");
        if (granted == null || granted.optInt(permission, 0) != 1) {
            throw new Refusal(user(s.userId).getString("name") + " may not do this (" + permission + ").");
        }
    }

    // ---- parameters ----

    private JSONObject parameters() throws JSONException {
        JSONObject settings = data.getJSONObject("parameters");
        JSONObject o = new JSONObject();
        JSONArray warehouses = new JSONArray();
        for (JSONObject w : list(data.getJSONArray("warehouses"))) {
            warehouses.put(new JSONObject().put("id", w.getInt("id")).put("name", w.getString("name")));
        }
        JSONArray types = new JSONArray();
        JSONArray verificationTypes = new JSONArray();
        JSONArray verificationIds = data.getJSONArray("verificationDocumentTypeIds");
        for (JSONObject t : list(data.getJSONArray("documentTypes"))) {
            JSONObject type = new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
                    .put("type", t.optInt("type", 0)).put("dir", t.optInt("dir", 0));
            types.put(type);
            if (contains(verificationIds, t.getInt("id"))) verificationTypes.put(type);
        }
        JSONArray filters = new JSONArray();
        for (JSONObject f : list(data.getJSONArray("dateFilters"))) {
            filters.put(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name")));
        }
        o.put("warehouseList", warehouses).put("documentTypeList", types).put("dateFilterList", filters)
                .put("verificationDocumentTypeList", verificationTypes)
                .put("allowMultipleLocations", settings.optBoolean("allowMultipleLocations", false))
                .put("moduleAdvanced", settings.optBoolean("moduleAdvanced", false))
                .put("locationCodeTemplates", copy(settings.optJSONArray("locationCodeTemplates")));
        return reply("OK", "").put("data", new JSONArray().put(o));
    }

    // ---- documents ----

    /** The documents still to work on: a verified or merged one drops out of the list. */
    private JSONObject documentList(String kind, JSONObject p) throws JSONException {
        String wh = warehouse(p);
        String filter = p.optString("filter", "").trim().toLowerCase(Locale.ROOT);
        String docType = kind.equals("control") ? p.optString("docType", "") : "";
        LocalDate[] range = kind.equals("inventory") ? null : dateRange(p);
        JSONArray rows = new JSONArray();
        for (JSONObject d : documents()) {
            if (!d.getString("kind").equals(kind) || !d.getString("status").equals("open")) continue;
            if (!String.valueOf(d.get("warehouseId")).equals(wh)) continue;
            if (!docType.isEmpty() && !String.valueOf(d.get("docType")).equals(docType)) continue;
            LocalDate date = LocalDate.parse(d.getString("date"));
            if (range != null && ((range[0] != null && date.isBefore(range[0])) || (range[1] != null && date.isAfter(range[1])))) continue;
            JSONObject row = row(d);
            String text = (row.getString("number") + " " + row.getString("foreignNumber") + " " + row.getString("barcode")
                    + " " + row.getString("recipient") + " " + row.getString("recipientName")).toLowerCase(Locale.ROOT);
            if (text.contains(filter)) rows.put(row);
        }
        JSONObject settings = new JSONObject().put("allowMerging", data.getJSONObject("parameters").optInt("allowMerging", 0));
        return reply("OK", rows.length() + " documents").put("params", new JSONArray().put(settings)).put("data", rows);
    }

    /** [from, to], either may be null; "999" is the range given by dateFrom and dateTo. */
    private LocalDate[] dateRange(JSONObject p) throws JSONException {
        String id = p.optString("dateRange", "1");
        try {
            if (id.equals("999")) {
                String from = p.optString("dateFrom", ""), to = p.optString("dateTo", "");
                return new LocalDate[]{from.isEmpty() ? null : LocalDate.parse(from), to.isEmpty() ? null : LocalDate.parse(to)};
            }
        } catch (RuntimeException e) {
            throw new Refusal("Dates must be given as yyyy-MM-dd.");
        }
        JSONObject filter = find(data.getJSONArray("dateFilters"), "id", id);
        if (filter == null) throw new Refusal("Unknown date range " + id + ".");
        int days = filter.optInt("days", -1);
        return new LocalDate[]{days < 0 ? null : LocalDate.now().minusDays(days), null};
    }

    private JSONObject row(JSONObject d) throws JSONException {
        JSONObject recipient = recipient(d);
        String address = "";
        int addressId = d.optInt("deliveryAddressId", -1);
        if (recipient != null && recipient.optJSONArray("addresses") != null) {
            JSONObject a = find(recipient.getJSONArray("addresses"), "id", String.valueOf(addressId));
            if (a != null) address = a.getString("address");
        }
        String status = d.getString("status");
        return new JSONObject().put("documentId", d.getString("id")).put("barcode", d.optString("barcode", ""))
                .put("date", d.getString("date")).put("number", d.getString("number"))
                .put("type", String.valueOf(d.get("docType")))
                .put("recipient", recipient == null ? "" : recipient.getString("name"))
                .put("recipientId", recipient == null ? "" : String.valueOf(recipient.get("id")))
                .put("recipientName", recipient == null ? "" : recipient.optString("fullName", recipient.getString("name")))
                .put("status", status).put("statusId", status.equals("open") ? "1" : status.equals("closed") ? "2" : "3")
                .put("notes", d.optString("notes", "")).put("numberInt", d.getInt("numberInt"))
                .put("dateDue", d.optString("dateDue", d.getString("date")))
                .put("foreignNumber", d.optString("foreignNumber", "")).put("savedScan", d.optInt("savedScan", 0))
                .put("deliveryAddressId", addressId).put("deliveryAddress", address);
    }

    /** The customer, or for a document type with type > 0 the receiving warehouse; none for inventory. */
    private JSONObject recipient(JSONObject d) throws JSONException {
        if (!d.has("recipientId")) return null;
        String id = String.valueOf(d.get("recipientId"));
        JSONObject type = d.getString("kind").equals("inventory") ? null : documentType(String.valueOf(d.get("docType")));
        if (type != null && type.optInt("type", 0) > 0) return warehouseById(id);
        return find(data.getJSONArray("customers"), "id", id);
    }

    private JSONObject documentDetails(Session s, JSONObject p, String kind) throws JSONException {
        JSONObject d = openDocument(s, p.optString("documentId", ""), kind);
        String wh = sameWarehouse(d, p);
        hold(d, s);
        boolean image = p.optInt("withImage", 0) == 1;
        JSONArray items = new JSONArray();
        for (JSONObject line : list(d.getJSONArray("items"))) {
            JSONObject product = product(line.getInt("productId"));
            JSONObject item = describe(product, wh, image).put("productId", String.valueOf(product.getInt("id")))
                    .put("quantity", line.getDouble("quantity"))
                    .put("price", String.format(Locale.ROOT, "%.2f", line.optDouble("price", product.optDouble("price", 0))))
                    .put("stock", stock(product, wh, false).optDouble("quantity", 0))
                    .put("sortOrder", line.getInt("sortOrder"));
            if (line.has("quantitySaved")) item.put("quantitySaved", line.getDouble("quantitySaved"));
            items.put(item);
        }
        JSONObject doc = new JSONObject().put("documentId", d.getString("id")).put("number", d.getString("number"))
                .put("notes", d.optString("notes", "")).put("items", items);
        return reply("OK", "").put("data", new JSONArray().put(doc));
    }

    private JSONObject verify(Session s, JSONObject p, String kind) throws JSONException {
        JSONObject d = openDocument(s, p.optString("documentId", ""), kind);
        String wh = sameWarehouse(d, p);
        Map<String, Double> counts = counts(d, p);
        int complete = 0;
        Map<Integer, Double> perProduct = new LinkedHashMap<>();
        for (JSONObject line : list(d.getJSONArray("items"))) {
            double counted = counts.getOrDefault(lineKey(line.get("productId"), line.get("sortOrder")), 0.0);
            line.put("counted", counted);
            line.remove("quantitySaved");
            if (counted == line.getDouble("quantity")) complete++;
            perProduct.merge(line.getInt("productId"), counted, Double::sum);
        }
        // A stocktaking sets the counted quantity as the product's stock in the warehouse.
        if (kind.equals("inventory")) {
            for (Map.Entry<Integer, Double> e : perProduct.entrySet()) setStock(stock(product(e.getKey()), wh, true), e.getValue());
        }
        d.put("status", "closed").put("savedScan", 0).put("userNotes", p.optString("userNotes", ""))
                .put("verifiedBy", user(s.userId).getString("name")).put("verifiedAt", LocalDateTime.now().withNano(0).toString());
        if (p.has("completionDate")) d.put("completionDate", p.getString("completionDate"));
        d.remove("hold");
        String number = d.getString("number");
        return result("OK", "Document " + number + " verified: " + complete + " of " + d.getJSONArray("items").length()
                + " lines complete.", d.getString("id"), number);
    }

    private JSONObject saveState(Session s, JSONObject p) throws JSONException {
        JSONObject d = openDocument(s, p.optString("documentId", ""), "order", "control");
        require(s, d.getString("kind").equals("order") ? "addOrderDocumentVerification" : "addDocumentVerification");
        sameWarehouse(d, p);
        Map<String, Double> counts = counts(d, p);
        int counted = 0;
        for (JSONObject line : list(d.getJSONArray("items"))) {
            double q = counts.getOrDefault(lineKey(line.get("productId"), line.get("sortOrder")), 0.0);
            line.put("quantitySaved", q);
            if (q > 0) counted++;
        }
        d.put("savedScan", 1).put("userNotes", p.optString("userNotes", ""));
        release(d, s);
        String number = d.getString("number");
        return result("OK", "Saved the count of " + number + " (" + counted + " of " + d.getJSONArray("items").length()
                + " lines counted).", d.getString("id"), number);
    }

    /** quantityLeft of each sent item by product and line; a line not on the document is refused. */
    private Map<String, Double> counts(JSONObject d, JSONObject p) throws JSONException {
        JSONArray sent = p.optJSONArray("items");
        if (sent == null) throw new Refusal("The document came without items.");
        Set<String> lines = new HashSet<>();
        for (JSONObject line : list(d.getJSONArray("items"))) lines.add(lineKey(line.get("productId"), line.get("sortOrder")));
        Map<String, Double> counts = new HashMap<>();
        for (JSONObject item : list(sent)) {
            String key = lineKey(item.opt("productId"), item.opt("sortOrder"));
            if (!lines.contains(key)) {
                throw new Refusal("Line " + item.opt("sortOrder") + " (" + item.optString("code", item.optString("productId", ""))
                        + ") is not on document " + d.getString("number") + ".");
            }
            double q = item.optDouble("quantityLeft", 0);
            if (q < 0) throw new Refusal("A counted quantity is negative.");
            counts.put(key, q);
        }
        return counts;
    }

    private JSONObject merge(Session s, JSONObject p) throws JSONException {
        int mode = data.getJSONObject("parameters").optInt("allowMerging", 0);
        if (mode == 0) throw new Refusal("Merging documents is not allowed.");
        JSONArray ids = p.optJSONArray("documentIdList");
        if (ids == null || ids.length() < 2) throw new Refusal("Choose at least two documents to merge.");
        List<JSONObject> merged = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject d = openDocument(s, ids.getString(i), "order");
            sameWarehouse(d, p);
            JSONObject first = merged.isEmpty() ? d : merged.get(0);
            if (!String.valueOf(d.opt("recipientId")).equals(String.valueOf(first.opt("recipientId")))
                    || (mode == 1 && d.optInt("deliveryAddressId", -1) != first.optInt("deliveryAddressId", -1))) {
                throw new Refusal("Document " + d.getString("number") + " goes to another recipient or address.");
            }
            if (!merged.contains(d)) merged.add(d);
        }
        if (merged.size() < 2) throw new Refusal("Choose at least two documents to merge.");
        JSONObject first = merged.get(0);
        Map<Integer, JSONObject> lines = new LinkedHashMap<>();
        List<String> numbers = new ArrayList<>(), notes = new ArrayList<>(), foreign = new ArrayList<>();
        String due = first.optString("dateDue", first.getString("date"));
        for (JSONObject d : merged) {
            numbers.add(d.getString("number"));
            if (!d.optString("notes", "").isEmpty()) notes.add(d.getString("notes"));
            if (!d.optString("foreignNumber", "").isEmpty()) foreign.add(d.getString("foreignNumber"));
            if (d.optString("dateDue", due).compareTo(due) < 0) due = d.getString("dateDue");
            for (JSONObject line : list(d.getJSONArray("items"))) {
                JSONObject sum = lines.get(line.getInt("productId"));
                if (sum == null) {
                    sum = new JSONObject().put("productId", line.getInt("productId")).put("quantity", 0.0)
                            .put("sortOrder", lines.size() + 1);
                    if (line.has("price")) sum.put("price", line.getDouble("price"));
                    lines.put(line.getInt("productId"), sum);
                }
                sum.put("quantity", sum.getDouble("quantity") + line.getDouble("quantity"));
            }
        }
        JSONObject d = newDocument("order", first.get("docType"), first.getInt("warehouseId"), numberPrefix(first))
                .put("recipientId", first.get("recipientId")).put("deliveryAddressId", first.optInt("deliveryAddressId", -1))
                .put("dateDue", due).put("foreignNumber", String.join(", ", foreign)).put("notes", String.join("\n", notes))
                .put("items", new JSONArray(lines.values())).put("mergedFrom", new JSONArray(numbers));
        for (JSONObject old : merged) {
            old.put("status", "merged").put("mergedInto", d.getString("id"));
            old.remove("hold");
        }
        JSONObject reply = result("OK", "Merged " + String.join(", ", numbers) + " into " + d.getString("number") + ".",
                d.getString("id"), d.getString("number"));
        reply.getJSONArray("data").getJSONObject(0).put("documentId", Integer.parseInt(d.getString("id")));
        return reply;
    }

    private JSONObject refreshHold(Session s, JSONObject p, String... kinds) throws JSONException {
        JSONObject d = openDocument(s, p.optString("documentId", ""), kinds);
        hold(d, s);
        return reply("OK", "Document " + d.getString("number") + " stays open for " + user(s.userId).getString("name") + ".");
    }

    private JSONObject closeHold(Session s, JSONObject p, String... kinds) throws JSONException {
        JSONObject d = document(p.optString("documentId", ""), kinds);
        release(d, s);
        return reply("OK", "Document " + d.getString("number") + " released.");
    }

    private JSONObject addDocument(Session s, JSONObject p) throws JSONException {
        String wh = warehouse(p);
        JSONObject type = documentType(p.optString("docType", ""));
        if (type == null) throw new Refusal("Unknown document type '" + p.optString("docType", "") + "'.");
        String recipientId = p.optString("customerId", "");
        boolean toWarehouse = type.optInt("type", 0) > 0;
        JSONObject recipient = toWarehouse ? warehouseById(recipientId) : find(data.getJSONArray("customers"), "id", recipientId);
        if (recipient == null || (toWarehouse && recipientId.equals(wh))) throw new Refusal("Unknown recipient '" + recipientId + "'.");
        JSONArray lines = newLines(p);
        JSONObject d = newDocument(type.optString("kind", "control"), type.getInt("id"), Integer.parseInt(wh), numberPrefix(type))
                .put("recipientId", recipient.getInt("id")).put("deliveryAddressId", -1)
                .put("notes", p.optString("notes", "")).put("items", lines).put("createdBy", user(s.userId).getString("name"));
        JSONArray addresses = recipient.optJSONArray("addresses");
        if (addresses != null && addresses.length() > 0) d.put("deliveryAddressId", addresses.getJSONObject(0).getInt("id"));
        return result("OK", "Document " + d.getString("number") + " created with " + lines.length() + " lines.",
                d.getString("id"), d.getString("number"));
    }

    private JSONObject addInventoryDocument(Session s, JSONObject p) throws JSONException {
        String wh = warehouse(p);
        String docType = p.optString("docType", "").trim();
        if (docType.isEmpty()) throw new Refusal("The document type is missing.");
        JSONArray lines = newLines(p);
        JSONObject d = newDocument("inventory", docType, Integer.parseInt(wh), docType)
                .put("notes", p.optString("notes", "")).put("items", lines).put("createdBy", user(s.userId).getString("name"));
        return result("OK", "Inventory document " + d.getString("number") + " created with " + lines.length() + " lines.",
                d.getString("id"), d.getString("number"));
    }

    /** Document lines from sent items: productId, quantityLeft as quantity, the price; empty lines are left out. */
    private JSONArray newLines(JSONObject p) throws JSONException {
        JSONArray sent = p.optJSONArray("items");
        JSONArray lines = new JSONArray();
        for (JSONObject item : list(sent == null ? new JSONArray() : sent)) {
            JSONObject product = productById(item.optString("productId", ""));
            if (product == null) throw new Refusal("Unknown product '" + item.optString("productId", "") + "'.");
            double q = item.optDouble("quantityLeft", 0);
            if (q <= 0) continue;
            JSONObject line = new JSONObject().put("productId", product.getInt("id")).put("quantity", q).put("sortOrder", lines.length() + 1);
            if (item.has("price")) line.put("price", item.optDouble("price", product.optDouble("price", 0)));
            lines.put(line);
        }
        if (lines.length() == 0) throw new Refusal("The document has no items.");
        return lines;
    }

    private JSONObject newDocument(String kind, Object docType, int warehouseId, String prefix) throws JSONException {
        // Ids go on from the last document of the same kind (orders 1001.., control 2001.., inventory 3001..).
        int id = 0, numberInt = 0;
        for (JSONObject d : documents()) {
            if (d.getString("kind").equals(kind)) id = Math.max(id, Integer.parseInt(d.getString("id")));
            if (d.getString("number").startsWith(prefix + "-")) numberInt = Math.max(numberInt, d.getInt("numberInt"));
        }
        numberInt++;
        do {
            id++;
        } while (find(data.getJSONArray("documents"), "id", String.valueOf(id)) != null);
        String number = String.format(Locale.ROOT, "%s-%04d", prefix, numberInt);
        String today = LocalDate.now().toString();
        JSONObject d = new JSONObject().put("id", String.valueOf(id)).put("kind", kind).put("docType", docType)
                .put("warehouseId", warehouseId).put("number", number).put("numberInt", numberInt)
                .put("barcode", number.replace("-", "")).put("date", today).put("dateDue", today)
                .put("foreignNumber", "").put("notes", "").put("status", "open").put("savedScan", 0);
        data.getJSONArray("documents").put(d);
        return d;
    }

    private static String numberPrefix(JSONObject typeOrDocument) throws JSONException {
        String s = typeOrDocument.has("name") ? typeOrDocument.getString("name") : typeOrDocument.getString("number");
        return s.split("[ -]")[0];
    }

    private JSONObject recipients(JSONObject p) throws JSONException {
        String wh = warehouse(p);
        JSONObject type = documentType(p.optString("documentType", ""));
        if (type == null) throw new Refusal("Unknown document type '" + p.optString("documentType", "") + "'.");
        String text = p.optString("customer", "").trim().toLowerCase(Locale.ROOT);
        JSONArray rows = new JSONArray();
        if (type.optInt("type", 0) > 0) {
            for (JSONObject w : list(data.getJSONArray("warehouses"))) {
                if (String.valueOf(w.getInt("id")).equals(wh)) continue;
                rows.put(new JSONObject().put("customerId", w.getInt("id")).put("name", w.getString("name"))
                        .put("code", w.optString("code", "")).put("nip", ""));
            }
        } else {
            for (JSONObject c : list(data.getJSONArray("customers"))) {
                String all = (c.getString("code") + " " + c.getString("name") + " " + c.optString("fullName", "") + " "
                        + c.optString("nip", "")).toLowerCase(Locale.ROOT);
                if (!all.contains(text)) continue;
                rows.put(new JSONObject().put("customerId", c.getInt("id")).put("name", c.getString("name"))
                        .put("code", c.getString("code")).put("nip", c.optString("nip", "")));
            }
        }
        return reply("OK", rows.length() + " recipients").put("data", rows);
    }

    /** The document unless it is missing, of another kind, closed, merged or held by another user or device. */
    private JSONObject openDocument(Session s, String id, String... kinds) throws JSONException {
        JSONObject d = document(id, kinds);
        String number = d.getString("number");
        if (d.getString("status").equals("closed")) throw new Refusal("Document " + number + " is already closed.");
        if (d.getString("status").equals("merged")) {
            throw new Refusal("Document " + number + " was merged into " + document(d.getString("mergedInto"), "order").getString("number") + ".");
        }
        JSONObject hold = d.optJSONObject("hold");
        if (hold != null && !heldBy(hold, s) && hold.getLong("until") > System.currentTimeMillis()) {
            throw new Refusal("Document " + number + " is open by " + user(hold.getInt("userId")).getString("name") + " on another device.");
        }
        return d;
    }

    private JSONObject document(String id, String... kinds) throws JSONException {
        JSONObject d = find(data.getJSONArray("documents"), "id", id);
        if (d == null || !List.of(kinds).contains(d.getString("kind"))) throw new Refusal("Document " + id + " not found.");
        return d;
    }

    private String sameWarehouse(JSONObject d, JSONObject p) throws JSONException {
        String wh = warehouse(p);
        if (!String.valueOf(d.get("warehouseId")).equals(wh)) {
            throw new Refusal("Document " + d.getString("number") + " belongs to " + warehouseById(String.valueOf(d.get("warehouseId"))).getString("name") + ".");
        }
        return wh;
    }

    private void hold(JSONObject d, Session s) throws JSONException {
        d.put("hold", new JSONObject().put("userId", s.userId).put("deviceId", s.deviceId)
                .put("until", System.currentTimeMillis() + HOLD_MILLIS));
    }

    private void release(JSONObject d, Session s) throws JSONException {
        JSONObject hold = d.optJSONObject("hold");
        if (hold != null && heldBy(hold, s)) d.remove("hold");
    }

    private static boolean heldBy(JSONObject hold, Session s) throws JSONException {
        return hold.getInt("userId") == s.userId && hold.getString("deviceId").equals(s.deviceId);
    }

    private static String lineKey(Object productId, Object sortOrder) {
        return productId + ":" + sortOrder;
    }

    // ---- products ----

    private JSONObject productDetails(JSONObject p) throws JSONException {
        String wh = warehouse(p);
        boolean image = p.optInt("withImage", 0) == 1;
        List<JSONObject> found = new ArrayList<>();
        String message;
        if (p.has("productId")) {
            JSONObject product = productById(p.optString("productId", ""));
            if (product == null) throw new Refusal("No product with id " + p.optString("productId", "") + ".");
            found.add(product);
            message = "";
        } else if (p.has("location")) {
            String location = p.optString("location", "").trim();
            if (location.isEmpty()) throw new Refusal("No location was given.");
            if (!productsByCode(location).isEmpty()) throw new Refusal("'" + location + "' is a product, not a location.");
            for (JSONObject product : list(data.getJSONArray("products"))) {
                if (locationEntry(stock(product, wh, false), location) != null) found.add(product);
            }
            message = found.size() + " products in location " + location + ".";
        } else {
            String code = p.has("ean") ? p.optString("ean", "") : p.optString("code", "");
            found = productsByCode(code.trim());
            if (found.isEmpty()) throw new Refusal("No product found for '" + code + "'.");
            message = found.size() + " products found.";
        }
        JSONArray rows = new JSONArray();
        for (JSONObject product : found) rows.put(productRow(product, wh, image));
        return reply("OK", message).put("eop", 1).put("data", rows);
    }

    private JSONObject productRow(JSONObject product, String wh, boolean image) throws JSONException {
        return describe(product, wh, image).put("productId", product.getInt("id"))
                .put("quantity", stock(product, wh, false).optDouble("quantity", 0))
                .put("price", product.optDouble("price", 0))
                .put("attributes", copy(product.optJSONArray("attributes")));
    }

    /** The fields product lookups and document items share. */
    private JSONObject describe(JSONObject product, String wh, boolean image) throws JSONException {
        JSONObject st = stock(product, wh, false);
        JSONArray locations = st.optJSONArray("locations");
        JSONArray additional = new JSONArray();
        JSONArray barcodes = product.optJSONArray("additionalBarcodes");
        for (int i = 0; barcodes != null && i < barcodes.length(); i++) additional.put(new JSONObject().put("barcode", barcodes.getString(i)));
        boolean hasImage = !product.optString("image", "").isEmpty();
        JSONObject o = new JSONObject().put("code", product.getString("code")).put("barcode", product.optString("barcode", ""))
                .put("name", product.getString("name")).put("description", product.optString("description", ""))
                .put("uom", product.optString("uom", "")).put("url", product.optString("url", ""))
                .put("weight", decimal(product.optDouble("weight", 0))).put("volume", decimal(product.optDouble("volume", 0)))
                .put("location", locations != null && locations.length() > 0 ? locations.getJSONObject(0).getString("location") : "")
                .put("additionalBarcodes", additional).put("hasImage", hasImage ? 1 : 0);
        if (image && hasImage) o.put("image", product.getString("image"));
        JSONObject settings = data.getJSONObject("parameters");
        boolean advanced = settings.optBoolean("moduleAdvanced", false);
        if (advanced || settings.optBoolean("allowMultipleLocations", false)) {
            JSONArray rows = new JSONArray();
            for (int i = 0; locations != null && i < locations.length(); i++) rows.put(new JSONObject(locations.getJSONObject(i).toString()));
            // With the advance module the stock on no location comes as the location "".
            double unallocated = st.optDouble("quantity", 0) - allocated(st);
            if (advanced && unallocated > 0) rows.put(new JSONObject().put("location", "").put("quantity", unallocated));
            o.put("locations", rows);
        }
        return o;
    }

    private JSONObject addProduct(JSONObject p) throws JSONException {
        String wh = warehouse(p);
        String code = p.optString("code", "").trim(), ean = p.optString("ean", "").trim(), name = p.optString("name", "").trim();
        String location = p.optString("location", "").trim();
        if (code.isEmpty() || name.isEmpty()) throw new Refusal("Code and name are required.");
        checkUnique(null, code, ean);
        if (!location.isEmpty()) checkLocation(wh, location);
        int id = 0;
        for (JSONObject product : list(data.getJSONArray("products"))) id = Math.max(id, product.getInt("id"));
        JSONArray locations = new JSONArray();
        if (!location.isEmpty()) {
            locations.put(new JSONObject().put("location", location).put("quantity", 0));
            knownLocation(wh, location);
        }
        JSONObject product = new JSONObject().put("id", id + 1).put("code", code).put("barcode", ean)
                .put("additionalBarcodes", new JSONArray()).put("name", name).put("description", "")
                .put("uom", p.optString("uom", "")).put("price", p.optDouble("price", 0)).put("weight", 0).put("volume", 0)
                .put("url", "").put("attributes", new JSONArray()).put("image", "")
                .put("stock", new JSONObject().put(wh, new JSONObject().put("quantity", 0).put("locations", locations)));
        data.getJSONArray("products").put(product);
        JSONObject row = new JSONObject().put("status", "OK").put("message", "Product " + code + " added.").put("productId", id + 1);
        return reply("OK", "Product " + code + " added.").put("data", new JSONArray().put(row));
    }

    private JSONObject changeProduct(Session s, JSONObject p) throws JSONException {
        String wh = warehouse(p);
        JSONObject product = productById(p.optString("productId", ""));
        if (product == null) throw new Refusal("No product with id " + p.optString("productId", "") + ".");
        String code = p.optString("code", product.getString("code")).trim();
        String ean = p.optString("ean", product.optString("barcode", "")).trim();
        String name = p.optString("name", product.getString("name")).trim();
        if (!code.equals(product.getString("code")) || !ean.equals(product.optString("barcode", "")) || !name.equals(product.getString("name"))) {
            require(s, "changeProduct");
            if (code.isEmpty() || name.isEmpty()) throw new Refusal("Code and name are required.");
            checkUnique(product, code, ean);
        }
        // A single location counts as unchanged while it is still the first one.
        List<String> wanted = wantedLocations(p);
        JSONObject st = stock(product, wh, true);
        List<String> now = locationCodes(st);
        boolean single = !p.has("locations");
        if (wanted != null && (single ? !first(wanted).equals(first(now)) : !wanted.equals(now))) {
            require(s, "changeProductLocation");
            moveLocations(wh, st, wanted, single);
        }
        product.put("code", code).put("barcode", ean).put("name", name);
        return reply("OK", "Product " + code + " changed.").put("data", new JSONArray().put(productRow(product, wh, false)));
    }

    /** Without a warehouse in the request, the session's last chosen warehouse is meant. */
    private JSONObject changeProductLocation(Session s, JSONObject p) throws JSONException {
        JSONObject product = productById(p.optString("productId", ""));
        if (product == null) throw new Refusal("No product with id " + p.optString("productId", "") + ".");
        List<String> wanted = wantedLocations(p);
        if (wanted == null) throw new Refusal("No location was given.");
        JSONObject st = stock(product, s.warehouseId, true);
        moveLocations(s.warehouseId, st, wanted, !p.has("locations"));
        List<String> now = locationCodes(st);
        JSONObject row = new JSONObject().put("productId", product.getInt("id")).put("location", now.isEmpty() ? "" : now.get(0));
        if (p.has("locations")) {
            JSONArray rows = new JSONArray();
            for (String code : now) rows.put(new JSONObject().put("location", code));
            row.put("locations", rows);
        }
        return reply("OK", "Location of " + product.getString("code") + " changed.").put("data", new JSONArray().put(row));
    }

    /** The codes of "locations" [{location}] or of "location" ("" = none); null when neither was sent. */
    private static List<String> wantedLocations(JSONObject p) throws JSONException {
        List<String> codes = new ArrayList<>();
        if (p.optJSONArray("locations") != null) {
            for (JSONObject l : list(p.getJSONArray("locations"))) {
                String code = l.optString("location", "").trim();
                if (!code.isEmpty() && !codes.contains(code)) codes.add(code);
            }
        } else if (p.has("location")) {
            String code = p.optString("location", "").trim();
            if (!code.isEmpty()) codes.add(code);
        } else {
            return null;
        }
        return codes;
    }

    /**
     * Gives the product exactly these locations. A single location takes all stock that was on
     * locations; with a list, kept locations keep their stock and a dropped one's stock is left on no location.
     */
    private void moveLocations(String wh, JSONObject st, List<String> wanted, boolean single) throws JSONException {
        for (String code : wanted) checkLocation(wh, code);
        JSONArray now = new JSONArray();
        for (String code : wanted) {
            JSONObject before = locationEntry(st, code);
            double q = single ? allocated(st) : before == null ? 0 : before.optDouble("quantity", 0);
            now.put(new JSONObject().put("location", code).put("quantity", q));
        }
        st.put("locations", now);
        for (String code : wanted) knownLocation(wh, code);
    }

    // ---- locations of the advance module ----

    private JSONObject locationDetails(JSONObject p) throws JSONException {
        String wh = warehouse(p);
        String location = p.optString("location", "").trim();
        if (location.isEmpty()) throw new Refusal("No location was given.");
        JSONArray products = new JSONArray();
        for (JSONObject product : list(data.getJSONArray("products"))) {
            JSONObject entry = locationEntry(stock(product, wh, false), location);
            if (entry == null) continue;
            products.put(new JSONObject().put("productId", product.getInt("id")).put("code", product.getString("code"))
                    .put("barcode", product.optString("barcode", "")).put("name", product.getString("name"))
                    .put("quantity", entry.optDouble("quantity", 0)));
        }
        JSONObject known = find(warehouseLocations(wh), "location", location);
        JSONObject row = new JSONObject().put("location", location).put("disabled", known == null ? 0 : known.optInt("disabled", 0))
                .put("products", products);
        return reply("OK", products.length() + " products in location " + location + ".").put("data", new JSONArray().put(row));
    }

    /** Puts a quantity of a product on a location (from its stock on no location), takes it back, or locks the location. */
    private JSONObject changeAdvancedLocation(JSONObject p) throws JSONException {
        String wh = warehouse(p);
        String location = p.optString("location", "").trim();
        if (location.isEmpty()) throw new Refusal("No location was given.");
        if (p.has("setDisabled")) {
            boolean lock = p.optInt("setDisabled", 0) == 1;
            for (JSONObject product : list(data.getJSONArray("products"))) {
                JSONObject entry = locationEntry(stock(product, wh, false), location);
                if (lock && entry != null && entry.optDouble("quantity", 0) > 0) {
                    throw new Refusal("Location " + location + " still holds " + product.getString("code") + ".");
                }
            }
            knownLocation(wh, location).put("disabled", lock ? 1 : 0);
            return reply("OK", "Location " + location + (lock ? " locked." : " unlocked."));
        }
        JSONObject product = p.has("productId") ? productById(p.optString("productId", ""))
                : productsByCode(p.optString("code", "").trim()).stream().findFirst().orElse(null);
        if (product == null) throw new Refusal("No product found for '" + p.optString("code", "") + "'.");
        double q = p.optDouble("quantity", 0);
        if (q == 0 || Double.isNaN(q)) throw new Refusal("The quantity must not be 0.");
        checkLocation(wh, location);
        JSONObject st = stock(product, wh, true);
        JSONObject entry = locationEntry(st, location);
        String code = product.getString("code"), uom = product.optString("uom", "");
        if (q > 0) {
            double free = st.optDouble("quantity", 0) - allocated(st);
            if (q > free + 1e-9) throw new Refusal("Only " + decimal(free) + " " + uom + " of " + code + " are on no location.");
            if (entry == null) {
                entry = new JSONObject().put("location", location).put("quantity", 0);
                st.getJSONArray("locations").put(entry);
            }
        } else if (entry == null || -q > entry.optDouble("quantity", 0) + 1e-9) {
            throw new Refusal("Location " + location + " holds only " + decimal(entry == null ? 0 : entry.optDouble("quantity", 0))
                    + " " + uom + " of " + code + ".");
        }
        entry.put("quantity", entry.optDouble("quantity", 0) + q);
        knownLocation(wh, location);
        String message = (q > 0 ? "Put " : "Took ") + decimal(Math.abs(q)) + " " + uom + " of " + code + (q > 0 ? " on " : " from ") + location + ".";
        JSONObject row = new JSONObject().put("productId", product.getInt("id")).put("location", location).put("quantity", entry.getDouble("quantity"));
        return reply("OK", message).put("data", new JSONArray().put(row));
    }

    /** Where a product can go: its own locations first, then the empty unlocked ones. */
    private JSONObject searchLocations(JSONObject p) throws JSONException {
        String wh = warehouse(p);
        JSONObject product = p.has("productId") ? productById(p.optString("productId", ""))
                : productsByCode(p.optString("code", "").trim()).stream().findFirst().orElse(null);
        if (product == null) throw new Refusal("No product found for '" + p.optString("code", "") + "'.");
        JSONArray rows = new JSONArray();
        List<String> listed = new ArrayList<>();
        for (JSONObject entry : list(stock(product, wh, false).getJSONArray("locations"))) {
            rows.put(new JSONObject(entry.toString()));
            listed.add(entry.getString("location"));
        }
        for (JSONObject known : list(warehouseLocations(wh))) {
            String code = known.getString("location");
            if (known.optInt("disabled", 0) == 1 || listed.contains(code)) continue;
            boolean empty = true;
            for (JSONObject other : list(data.getJSONArray("products"))) {
                JSONObject entry = locationEntry(stock(other, wh, false), code);
                if (entry != null && entry.optDouble("quantity", 0) > 0) empty = false;
            }
            if (empty) rows.put(new JSONObject().put("location", code).put("quantity", 0));
        }
        JSONObject row = new JSONObject().put("productId", product.getInt("id")).put("code", product.getString("code"))
                .put("name", product.getString("name")).put("locations", rows);
        return reply("OK", rows.length() + " locations").put("data", new JSONArray().put(row));
    }

    // ---- labels ----

    private JSONObject printLabels(Session s, JSONObject p) throws JSONException {
        JSONObject template = find(data.getJSONArray("labelTemplates"), "id", String.valueOf(p.optInt("templateId", 0)));
        if (template == null) throw new Refusal("Unknown label template " + p.optInt("templateId", 0) + ".");
        JSONArray items = p.optJSONArray("items");
        List<JSONObject> jobs = new ArrayList<>();
        int labels = 0;
        for (JSONObject item : list(items == null ? new JSONArray() : items)) {
            JSONObject product = productById(item.optString("productId", ""));
            if (product == null) throw new Refusal("Unknown product '" + item.optString("productId", "") + "'.");
            int count = (int) Math.round(item.optDouble("quantity", 0));
            if (count <= 0) continue;
            labels += count;
            jobs.add(new JSONObject().put("job", printJobs.size() + jobs.size() + 1).put("templateId", template.getInt("id"))
                    .put("kind", template.getString("name")).put("productId", product.getInt("id"))
                    .put("code", product.getString("code")).put("name", product.getString("name")).put("count", count)
                    .put("user", user(s.userId).getString("name")));
        }
        if (jobs.isEmpty()) throw new Refusal("There is nothing to print.");
        printJobs.addAll(jobs);
        JSONObject row = new JSONObject().put("status", "OK")
                .put("message", "Printing " + labels + " labels for " + jobs.size() + " products.");
        return reply("OK", row.getString("message")).put("data", new JSONArray().put(row));
    }

    // ---- data helpers ----

    private List<JSONObject> documents() throws JSONException {
        return list(data.getJSONArray("documents"));
    }

    private JSONObject user(int id) throws JSONException {
        return find(data.getJSONArray("users"), "id", String.valueOf(id));
    }

    private JSONObject documentType(String id) throws JSONException {
        return find(data.getJSONArray("documentTypes"), "id", id);
    }

    private JSONObject warehouseById(String id) {
        try {
            return find(data.getJSONArray("warehouses"), "id", id);
        } catch (JSONException e) {
            return null;
        }
    }

    private String warehouse(JSONObject p) {
        String id = p.optString("warehouseId", "");
        if (warehouseById(id) == null) throw new Refusal("Unknown warehouse '" + id + "'.");
        return id;
    }

    private JSONObject product(int id) throws JSONException {
        return find(data.getJSONArray("products"), "id", String.valueOf(id));
    }

    private JSONObject productById(String id) throws JSONException {
        return find(data.getJSONArray("products"), "id", id.trim());
    }

    /** Products whose barcode or an additional barcode is the code, or whose code is it in any case. */
    private List<JSONObject> productsByCode(String code) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        if (code.isEmpty()) return found;
        for (JSONObject product : list(data.getJSONArray("products"))) {
            JSONArray more = product.optJSONArray("additionalBarcodes");
            boolean match = code.equals(product.optString("barcode", "")) || code.equalsIgnoreCase(product.getString("code"));
            for (int i = 0; !match && more != null && i < more.length(); i++) match = code.equals(more.getString(i));
            if (match) found.add(product);
        }
        return found;
    }

    /** A code or barcode another product already has is refused. */
    private void checkUnique(JSONObject self, String code, String ean) throws JSONException {
        for (JSONObject other : list(data.getJSONArray("products"))) {
            if (other == self) continue;
            if (other.getString("code").equalsIgnoreCase(code)) throw new Refusal("Code " + code + " belongs to " + other.getString("name") + ".");
            if (!ean.isEmpty() && productsByCode(ean).contains(other)) throw new Refusal("Barcode " + ean + " belongs to " + other.getString("name") + ".");
        }
    }

    /** The product's stock in a warehouse: {quantity, locations [{location, quantity}]}. */
    private static JSONObject stock(JSONObject product, String wh, boolean create) throws JSONException {
        JSONObject all = product.optJSONObject("stock");
        if (all == null) {
            all = new JSONObject();
            if (create) product.put("stock", all);
        }
        JSONObject st = all.optJSONObject(wh);
        if (st == null) {
            st = new JSONObject().put("quantity", 0).put("locations", new JSONArray());
            if (create) all.put(wh, st);
        }
        return st;
    }

    private static double allocated(JSONObject st) throws JSONException {
        double sum = 0;
        JSONArray locations = st.optJSONArray("locations");
        for (int i = 0; locations != null && i < locations.length(); i++) sum += locations.getJSONObject(i).optDouble("quantity", 0);
        return sum;
    }

    /** Sets the stock; when it falls below what is on locations, the last locations give it up first. */
    private static void setStock(JSONObject st, double quantity) throws JSONException {
        st.put("quantity", quantity);
        double excess = allocated(st) - quantity;
        JSONArray locations = st.getJSONArray("locations");
        for (int i = locations.length() - 1; i >= 0 && excess > 0; i--) {
            JSONObject entry = locations.getJSONObject(i);
            double take = Math.min(excess, entry.optDouble("quantity", 0));
            entry.put("quantity", entry.optDouble("quantity", 0) - take);
            excess -= take;
        }
    }

    private static JSONObject locationEntry(JSONObject st, String location) throws JSONException {
        JSONArray locations = st.optJSONArray("locations");
        return locations == null ? null : find(locations, "location", location);
    }

    private static List<String> locationCodes(JSONObject st) throws JSONException {
        List<String> codes = new ArrayList<>();
        for (JSONObject entry : list(st.getJSONArray("locations"))) codes.add(entry.getString("location"));
        return codes;
    }

    private void checkLocation(String wh, String location) throws JSONException {
        JSONObject known = find(warehouseLocations(wh), "location", location);
        if (known != null && known.optInt("disabled", 0) == 1) throw new Refusal("Location " + location + " is locked.");
    }

    private JSONObject knownLocation(String wh, String location) throws JSONException {
        JSONArray locations = warehouseLocations(wh);
        JSONObject known = find(locations, "location", location);
        if (known == null) {
            known = new JSONObject().put("location", location).put("disabled", 0);
            locations.put(known);
        }
        return known;
    }

    /** The warehouse's known locations [{location, disabled}]. */
    private JSONArray warehouseLocations(String wh) throws JSONException {
        JSONObject warehouse = warehouseById(wh);
        if (warehouse.optJSONArray("locations") == null) warehouse.put("locations", new JSONArray());
        return warehouse.getJSONArray("locations");
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (JSONObject o : list(array)) {
            if (o.has(key) && String.valueOf(o.get(key)).equals(value)) return o;
        }
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (array.getInt(i) == value) return true;
        return false;
    }

    private static String first(List<String> codes) {
        return codes.isEmpty() ? "" : codes.get(0);
    }

    private static JSONArray copy(JSONArray array) throws JSONException {
        return new JSONArray(array == null ? "[]" : array.toString());
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    /** Whole numbers plainly ("600"), others with a decimal comma ("0,5"), as weight and volume come. */
    private static String decimal(double value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.valueOf(value).replace('.', ',');
    }
}
