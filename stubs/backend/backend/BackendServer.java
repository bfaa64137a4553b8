/*
 * Backend stand-in (stubs/backend, see README): a small HTTP server for the REST API that the
 * app's backend/Backend.java and backend/Backend2.java call, which can't be had here. Its state
 * comes from stubs/backend/data.json: day reports are dated relative to the day the server starts
 * (day_offset), and every change bumps that report's updated_at so the app downloads it again.
 * It listens on 127.0.0.1 only. Start: BackendServer.main([port], 8080 by default); the app finds
 * it through the system property rox.endpoint (see endpoint()).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final Path DATA = Path.of("stubs/backend/data.json");
    private static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    private HttpServer mServer;
    private final Map<String, String> mTokens = new HashMap<>();
    private JsonObject mData;
    private int mNextExpenseId;

    public BackendServer(int port) throws IOException {
        reset();
        start(port);
    }

    /**
     * Listens again, on the given port (0 for any free one).
     */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/api/v1/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.endpoint());
    }

    /**
     * The value for the app's rox.endpoint setting.
     */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/api/v1";
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Loads the data file again: reports, uploads and tokens start afresh.
     */
    public synchronized void reset() throws IOException {
        mData = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        String now = ZonedDateTime.now(ZONE).minusHours(1).format(DATETIME);
        for (JsonElement report : mData.getAsJsonArray("dayreports")) {
            JsonObject r = report.getAsJsonObject();
            r.addProperty("date", LocalDate.now(ZONE).plusDays(r.remove("day_offset").getAsInt()).toString());
            r.addProperty("updated_at", now);
        }
        for (String list : new String[]{"expenses", "hours", "timelogs", "answers", "images"}) {
            mData.add(list, new JsonArray());
        }
        mTokens.clear();
        mNextExpenseId = 1;
    }

    /**
     * A token for the account, as a login gives it.
     */
    public synchronized String token(String email) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, email);
        return token;
    }

    public synchronized JsonObject report(int id) {
        for (JsonElement report : mData.getAsJsonArray("dayreports")) {
            if (report.getAsJsonObject().get("id").getAsInt() == id) {
                return report.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * What the app uploaded: "expenses", "hours", "timelogs", "answers" or "images".
     */
    public synchronized JsonArray received(String list) {
        return mData.getAsJsonArray(list);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        String email = mTokens.get(exchange.getRequestHeaders().getFirst("token"));
        Matcher m;

        if (path.equals("/account/token") && method.equals("POST")) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
            for (JsonElement account : mData.getAsJsonArray("accounts")) {
                JsonObject a = account.getAsJsonObject();
                if (a.get("email").getAsString().equals(form.get("email")) && a.has("blocked")) {
                    send(exchange, 403, null);
                    return;
                }
                if (a.get("email").getAsString().equals(form.get("email")) && a.get("password").getAsString().equals(form.get("pass"))) {
                    JsonObject token = new JsonObject();
                    token.addProperty("token", token(form.get("email")));
                    send(exchange, 200, token);
                    return;
                }
            }
            send(exchange, 401, null);
        } else if (email == null) {
            send(exchange, 401, null);
        } else if (path.equals("/account/check")) {
            send(exchange, 200, new JsonObject());
        } else if (path.equals("/dayreports")) {
            JsonArray list = new JsonArray();
            for (JsonElement report : mData.getAsJsonArray("dayreports")) {
                if (report.getAsJsonObject().get("account").getAsString().equals(email)) {
                    JsonObject summary = new JsonObject();
                    summary.add("id", report.getAsJsonObject().get("id"));
                    summary.add("updated_at", report.getAsJsonObject().get("updated_at"));
                    list.add(summary);
                }
            }
            send(exchange, 200, list);
        } else if (path.equals("/dayreports/expenses/expense-types")) {
            send(exchange, 200, mData.get("expense_types"));
        } else if ((m = match("/dayreports/questionnaires/(\\d+)", path)) != null && method.equals("GET")) {
            JsonObject item = item(Integer.parseInt(m.group(1)));
            JsonElement questionnaire = mData.getAsJsonObject("questionnaires").get(m.group(1));
            send(exchange, item == null ? 404 : 200, questionnaire != null ? questionnaire : new JsonObject());
        } else if ((m = match("/dayreports/(\\d+)/details", path)) != null) {
            JsonObject report = report(Integer.parseInt(m.group(1)));
            send(exchange, report == null ? 404 : 200, report);
        } else if ((m = match("/dayreports/(\\d+)/(start|stop)", path)) != null) {
            JsonObject report = report(Integer.parseInt(m.group(1)));
            if (report == null) {
                send(exchange, 404, null);
                return;
            }
            boolean start = m.group(2).equals("start");
            report.addProperty(start ? "kilometers_start" : "kilometers_end", query.get("odometer"));
            report.addProperty(start ? "time_start" : "time_end", query.get("timestamp"));
            report.addProperty("status", start ? "Gestart" : "Afgerond");
            if (!start) {
                report.add("stop", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
            }
            changed(report);
            send(exchange, 200, new JsonObject());
        } else if ((m = match("/dayreports/(\\d+)/locations/(\\d+)/(checkin|checkout)", path)) != null) {
            JsonObject report = report(Integer.parseInt(m.group(1)));
            JsonObject location = report == null ? null : find(report.getAsJsonArray("dayreport_locations"), Integer.parseInt(m.group(2)));
            if (location == null) {
                send(exchange, 404, null);
                return;
            }
            JsonObject params = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (m.group(3).equals("checkin")) {
                location.addProperty("time_arrival", query.get("checkin_time"));
                location.addProperty("kilometers", query.get("odometer"));
                location.addProperty("break", query.get("break"));
                location.add("rental_km", params.get("rental_km"));
            } else {
                location.addProperty("time_departure", query.get("checkout_time"));
                location.add("notes", params.get("notes"));
            }
            changed(report);
            send(exchange, 200, new JsonObject());
        } else if ((m = match("/dayreports/timelogs/(\\d+)/(\\d+)", path)) != null) {
            JsonObject report = report(Integer.parseInt(m.group(1)));
            if (report == null || find(report.getAsJsonArray("dayreport_locations"), Integer.parseInt(m.group(2))) == null) {
                send(exchange, 404, null);
                return;
            }
            JsonObject timelog = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            timelog.addProperty("dayreport_location_id", Integer.parseInt(m.group(2)));
            received("timelogs").add(timelog);
            changed(report);
            send(exchange, 200, new JsonObject());
        } else if ((m = match("/dayreports/questionnaires/(\\d+)/(\\d+)/answers", path)) != null) {
            JsonObject item = item(Integer.parseInt(m.group(2)));
            if (item == null) {
                send(exchange, 404, null);
                return;
            }
            JsonObject answers = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            answers.addProperty("questionnaire_id", Integer.parseInt(m.group(1)));
            answers.addProperty("dayreport_item_id", Integer.parseInt(m.group(2)));
            received("answers").add(answers);
            item.addProperty("questionnaire_submitted", true);
            changed(reportOfItem(item));
            send(exchange, 200, new JsonObject());
        } else if ((m = match("/dayreports/questionnaires/image/(\\d+)", path)) != null) {
            JsonObject item = item(Integer.parseInt(m.group(1)));
            if (item == null) {
                send(exchange, 404, null);
                return;
            }
            JsonObject image = upload(body);
            image.addProperty("dayreport_item_id", Integer.parseInt(m.group(1)));
            received("images").add(image);
            changed(reportOfItem(item));
            send(exchange, 200, new JsonObject());
        } else if ((m = match("/dayreports/(\\d+)/expenses/declare", path)) != null) {
            JsonObject report = report(Integer.parseInt(m.group(1)));
            if (report == null) {
                send(exchange, 404, null);
                return;
            }
            JsonObject expense = new Gson().toJsonTree(query).getAsJsonObject();
            expense.addProperty("expense_id", mNextExpenseId++);
            expense.addProperty("expense_key", UUID.randomUUID().toString());
            expense.addProperty("dayreport_id", report.get("id").getAsInt());
            received("expenses").add(expense);
            changed(report);
            send(exchange, 200, expense);
        } else if (path.equals("/dayreports/expenses/file")) {
            for (JsonElement expense : received("expenses")) {
                JsonObject e = expense.getAsJsonObject();
                if (e.get("expense_id").getAsString().equals(query.get("id")) && e.get("expense_key").getAsString().equals(query.get("key"))) {
                    e.add("file", upload(body));
                    changed(report(e.get("dayreport_id").getAsInt()));
                    send(exchange, 200, new JsonObject());
                    return;
                }
            }
            send(exchange, 404, null);
        } else if (path.equals("/dayreports/expenses/hours")) {
            JsonObject item = item(Integer.parseInt(query.getOrDefault("day_report_item_id", "0")));
            if (item == null) {
                send(exchange, 404, null);
                return;
            }
            received("hours").add(new Gson().toJsonTree(query));
            changed(reportOfItem(item));
            send(exchange, 200, new JsonObject());
        } else {
            send(exchange, 404, null);
        }
    }

    private JsonObject item(int id) {
        for (JsonElement report : mData.getAsJsonArray("dayreports")) {
            JsonObject item = find(report.getAsJsonObject().getAsJsonArray("dayreport-items"), id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private JsonObject reportOfItem(JsonObject item) {
        for (JsonElement report : mData.getAsJsonArray("dayreports")) {
            if (report.getAsJsonObject().getAsJsonArray("dayreport-items").contains(item)) {
                return report.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Moves updated_at on by at least a second, so the app sees a strictly newer report.
     */
    private static void changed(JsonObject report) {
        ZonedDateTime previous = ZonedDateTime.parse(report.get("updated_at").getAsString(), DATETIME);
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        report.addProperty("updated_at", (now.isAfter(previous.plusSeconds(1)) ? now : previous.plusSeconds(1)).format(DATETIME));
    }

    /**
     * The form part name ("image" or "signature") and the size of a multipart upload.
     */
    private static JsonObject upload(byte[] body) {
        JsonObject upload = new JsonObject();
        Matcher part = Pattern.compile("name=\"(\\w+)\"").matcher(new String(body, StandardCharsets.ISO_8859_1));
        upload.addProperty("part", part.find() ? part.group(1) : null);
        upload.addProperty("bytes", body.length);
        return upload;
    }

    private static Matcher match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = (body == null ? "{\"error\":" + status + "}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
