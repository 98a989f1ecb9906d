/*
 * Stand-in server, not part of CyviRo: one local HTTP server that replaces Modrinth, the MC百科
 * (mcmod.cn) wiki and its search, CurseForge and the CyviRo server, none of which can be reached
 * from these machines. Every answer is computed from the request and the data folder's
 * catalog.json and files.
 *
 * Start: java -cp target/cyviro.jar stubs/StubServer.java <port> <dataDir>
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class StubServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        JsonObject catalog = readObject(dataDir.resolve("catalog.json"));
        JsonObject modrinth = section(catalog, "modrinth");
        JsonObject curseforge = section(catalog, "curseforge");
        JsonObject mcmod = section(catalog, "mcmod");
        JsonObject environments = readObject(dataDir.resolve("mod_environments.json"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                // Every hash is looked up in one table, whatever algorithm query the caller sends,
                // and the answer holds only project_id; Modrinth's version_file endpoint honours
                // the algorithm parameter (sha1 by default) and returns a full version object.
                if (path.startsWith("/v2/version_file/")) {
                    JsonElement projectId = section(modrinth, "versions").get(last(path));
                    JsonObject answer = new JsonObject();
                    answer.add("project_id", projectId);
                    sendJson(exchange, projectId == null ? null : answer);
                } else if (path.startsWith("/v2/project/")) {
                    JsonObject project = member(section(modrinth, "projects"), last(path));
                    if (project != null) {
                        // The id is set to the path segment exactly as requested, so a slug lookup
                        // answers with the slug as its id, whereas Modrinth resolves a slug and
                        // returns the project's own id.
                        project.addProperty("id", last(path));
                    }
                    sendJson(exchange, project);
                } else if (path.startsWith("/class/") && path.endsWith(".html")) {
                    String id = last(path).replace(".html", "");
                    if (mcmod.has(id)) {
                        sendHtml(exchange, "<ul><li class=\"col-lg-4\">运行环境: "
                            + member(mcmod, id).get("env").getAsString() + "</li></ul>");
                    } else {
                        send(exchange, 404, "text/plain", "not found");
                    }
                } else if (path.equals("/s")) {
                    String key = "";
                    for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                        if (pair.startsWith("key=")) {
                            key = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8).trim().toLowerCase();
                        }
                    }
                    StringBuilder page = new StringBuilder("<div class=\"search-result\">");
                    for (Map.Entry<String, JsonElement> entry : mcmod.entrySet()) {
                        String name = entry.getValue().getAsJsonObject().get("name").getAsString();
                        if (name.toLowerCase().contains(key)) {
                            page.append("<div class=\"head\"><a href=\"/class/").append(entry.getKey())
                                .append(".html\">").append(name).append("</a></div>");
                        }
                    }
                    sendHtml(exchange, page.append("</div>").toString());
                } else if (path.equals("/v1/fingerprints") && method.equals("POST")) {
                    JsonArray matches = new JsonArray();
                    for (JsonElement fingerprint : readBody(exchange).getAsJsonArray("fingerprints")) {
                        JsonElement modId = section(curseforge, "fingerprints").get(fingerprint.getAsString());
                        if (modId != null) {
                            JsonObject match = new JsonObject();
                            match.add("id", modId);
                            matches.add(match);
                        }
                    }
                    JsonObject data = new JsonObject();
                    data.add("exactMatches", matches);
                    sendJson(exchange, wrap(data));
                } else if (path.startsWith("/v1/mods/")) {
                    JsonObject mod = member(section(curseforge, "mods"), last(path));
                    if (mod != null) {
                        mod.addProperty("id", Long.parseLong(last(path)));
                    }
                    sendJson(exchange, mod == null ? null : wrap(mod));
                } else if (path.equals("/mod_environments.json")) {
                    synchronized (environments) {
                        if (method.equals("POST")) {
                            readBody(exchange).entrySet().forEach(entry -> environments.add(entry.getKey(), entry.getValue()));
                        }
                        sendJson(exchange, environments);
                    }
                } else {
                    Path file = dataDir.resolve(path.substring(1)).normalize();
                    if (file.getParent() != null && file.getParent().equals(dataDir.normalize()) && Files.isRegularFile(file)) {
                        send(exchange, 200, "text/plain; charset=UTF-8", Files.readString(file, StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 404, "text/plain", "not found");
                    }
                }
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    private static JsonObject readObject(Path file) throws IOException {
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
            : new JsonObject();
    }

    /** A copy of the named object member, or an empty object when it is absent. */
    private static JsonObject section(JsonObject parent, String name) {
        JsonObject found = member(parent, name);
        return found == null ? new JsonObject() : found;
    }

    /** A copy of the named object member, or null when it is absent. */
    private static JsonObject member(JsonObject parent, String name) {
        return parent.has(name) ? parent.getAsJsonObject(name).deepCopy() : null;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static JsonObject wrap(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
            .getAsJsonObject();
    }

    private static void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
        if (body == null) {
            send(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
        } else {
            send(exchange, 200, "application/json; charset=UTF-8", body.toString());
        }
    }

    private static void sendHtml(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=UTF-8", "<html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
