package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own server, which can't be had: a small JDK HTTP server on loopback that
 * does the work of each endpoint NetworkClient calls. Request bodies and the "response" of each
 * answer carry JSON as Base64 text, the encoding CipherUtil.encrypt/decrypt(String) gives them.
 * <ul>
 * <li>POST /device, /report: stores the device registration or word report (devices.txt,
 * reports.txt in the store folder) and answers 1.</li>
 * <li>POST /config, /content/2 (FAQ), /content/3 (tutorial): answers from config.json, faq.json,
 * tutorial.json in the data folder; "${base}" in them becomes this server's address.</li>
 * <li>POST /update: the host lists (API, book databases, sounds and pictures), each naming this
 * server twice, as 127.0.0.1 and as localhost.</li>
 * <li>POST /account/signin, verify, profile, password: the accounts (accounts.json in the store
 * folder); a refused request gets HTTP 403.</li>
 * <li>POST /remote-config: the remote config service's key/value pairs ("entries", plain JSON):
 * api_servers_v2, this server's API host list in the app's protocol encoding, and
 * app_versions_cata, the app config of config.json.</li>
 * <li>POST /purchase: purchase verification, restore and code redeem. A licence server: it always
 * refuses (status -5, wrong code, for a code; -4, not owned, otherwise) and hands out no purchase.</li>
 * <li>GET anything else: the file of that path under files/ in the data folder.</li>
 * </ul>
 * Start: {@code main [port [storeFolder]]} from the project folder (data folder stubs/server), or
 * {@link #start(int, File, File)} with port 0 for a free port.
 */
public class AppServer {

    private final HttpServer http;
    private final File dataDir;
    private final File storeDir;
    private final JsonObject accounts;

    private AppServer(HttpServer http, File dataDir, File storeDir) throws IOException {
        this.http = http;
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        File stored = new File(storeDir, "accounts.json");
        accounts = stored.exists() ? new JsonParser().parse(read(stored)).getAsJsonObject() : new JsonObject();
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one. dataDir holds the answers and
     * files/, storeDir receives what the app sends.
     */
    public static AppServer start(int port, File dataDir, File storeDir) throws IOException {
        storeDir.mkdirs();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AppServer server = new AppServer(http, dataDir, storeDir);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                server.send(exchange, 500, "text/plain", new byte[0]);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File store = args.length > 1 ? new File(args[1]) : new File(System.getProperty("java.io.tmpdir"), "eew-server");
        AppServer server = start(port, new File("stubs/server"), store);
        System.out.println("App server stand-in at " + server.getUrl() + " (stored data in " + store + ")");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendFile(exchange, path);
            return;
        }
        String body = decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        switch (path) {
            case "/device":
                append("devices.txt", body);
                answer(exchange, result(1));
                break;
            case "/report":
                append("reports.txt", body);
                answer(exchange, result(1));
                break;
            case "/config":
                answer(exchange, new JsonParser().parse(data("config.json")));
                break;
            case "/content/2":
                answer(exchange, new JsonParser().parse(data("faq.json")));
                break;
            case "/content/3":
                answer(exchange, new JsonParser().parse(data("tutorial.json")));
                break;
            case "/update":
                JsonObject update = new JsonObject();
                update.addProperty("version", 1);
                update.add("download", hosts());
                update.add("api", hosts());
                update.add("data", hosts());
                update.addProperty("id", "");
                answer(exchange, update);
                break;
            case "/remote-config":
                JsonObject entries = new JsonObject();
                entries.addProperty("api_servers_v2", Base64.getEncoder().encodeToString(hosts().toString().getBytes(StandardCharsets.UTF_8)));
                entries.addProperty("app_versions_cata", new JsonParser().parse(data("config.json")).toString());
                JsonObject remote = new JsonObject();
                remote.add("entries", entries);
                send(exchange, 200, "application/json", remote.toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "/purchase":
                answer(exchange, refusePurchase(new JsonParser().parse(body).getAsJsonObject()));
                break;
            default:
                JsonObject account = path.startsWith("/account/")
                        ? account(path.substring("/account/".length()), new JsonParser().parse(body).getAsJsonObject())
                        : null;
                if (account == null) {
                    send(exchange, 403, "text/plain", new byte[0]);
                } else {
                    answer(exchange, profile(account));
                }
        }
    }

    /**
     * The licence check: nothing is ever verified, restored or redeemed.
     */
    private JsonObject refusePurchase(JsonObject user) {
        boolean code = false;
        if (user.has("items")) {
            for (JsonElement item : user.getAsJsonArray("items")) {
                JsonElement market = item.getAsJsonObject().get("market");
                code |= market != null && "Dordario".equals(market.getAsString());
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", code ? -5 : -4);
        response.add("data", new JsonArray());
        response.addProperty("error", code ? "wrong code" : "not owned");
        response.addProperty("id", user.has("id") ? user.get("id").getAsString() : "");
        return response;
    }

    /**
     * Returns the account after the action, or null when the request is refused.
     */
    private JsonObject account(String action, JsonObject fields) throws IOException {
        JsonObject account = null;
        if (action.equals("signin")) {
            String email = text(fields, "email");
            if (email.isEmpty())
                return null;
            for (Map.Entry<String, JsonElement> entry : accounts.entrySet()) {
                if (email.equalsIgnoreCase(text(entry.getValue().getAsJsonObject(), "email")))
                    account = entry.getValue().getAsJsonObject();
            }
            if (account == null) {
                account = new JsonObject();
                account.addProperty("uid", UUID.randomUUID().toString());
                account.addProperty("email", email);
                account.addProperty("verified", false);
                account.addProperty("password", "");
                accounts.add(text(account, "uid"), account);
            }
            account.addProperty("name", text(fields, "name"));
            account.addProperty("photo", text(fields, "photo"));
            account.addProperty("device", text(fields, "device"));
            account.addProperty("token", UUID.randomUUID().toString());
        } else {
            JsonElement found = accounts.get(text(fields, "uid"));
            if (found == null)
                return null;
            account = found.getAsJsonObject();
            String password = text(account, "password");
            if (action.equals("verify")) {
                if (!text(fields, "email").equalsIgnoreCase(text(account, "email")))
                    return null;
                // The mail itself can't be sent from here; the server notes that it was asked.
                if ("1".equals(text(fields, "send")))
                    account.addProperty("mailSent", System.currentTimeMillis());
            } else if (!text(fields, "token").equals(text(account, "token"))
                    || !(password.isEmpty() || password.equals(text(fields, "password")))) {
                return null;
            } else if (action.equals("profile")) {
                String email = text(fields, "email");
                if (!email.equalsIgnoreCase(text(account, "email")))
                    account.addProperty("verified", false);
                account.addProperty("email", email);
                account.addProperty("name", text(fields, "name"));
            } else if (action.equals("password")) {
                account.addProperty("password", text(fields, "new_password"));
            } else {
                return null;
            }
        }
        write(new File(storeDir, "accounts.json"), new Gson().toJson(accounts));
        return account;
    }

    private static JsonObject profile(JsonObject account) {
        JsonObject profile = new JsonObject();
        for (String key : new String[]{"uid", "email", "name", "token", "photo"})
            profile.addProperty(key, text(account, key));
        profile.addProperty("verified", account.get("verified").getAsBoolean());
        profile.add("items", new JsonArray());
        return profile;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject result(int value) {
        JsonObject result = new JsonObject();
        result.addProperty("response", value);
        result.addProperty("data", "");
        result.addProperty("id", "");
        return result;
    }

    private JsonArray hosts() {
        JsonArray hosts = new JsonArray();
        hosts.add(getUrl());
        hosts.add("http://localhost:" + getPort());
        return hosts;
    }

    private String data(String name) throws IOException {
        return read(new File(dataDir, name)).replace("${base}", getUrl());
    }

    private void answer(HttpExchange exchange, JsonElement model) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("response", Base64.getEncoder().encodeToString(model.toString().getBytes(StandardCharsets.UTF_8)));
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File root = new File(dataDir, "files").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (file.isDirectory())
            file = new File(file, "index.html");
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = file.getName().endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private void append(String name, String line) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(storeDir, name), true), StandardCharsets.UTF_8)) {
            out.write(line.replace('\n', ' ') + "\n");
        }
    }

    private static String decode(String body) {
        return new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0)
            bytes.write(buffer, 0, length);
        return bytes.toByteArray();
    }
}
