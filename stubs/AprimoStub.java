// A stand-in for the Aprimo DAM's token endpoint and record API, for runs and tests on this machine.
// java -cp target/asset-migration-batch.jar stubs/AprimoStub.java PORT CLIENT_ID CLIENT_SECRET EXPIRES_IN RECORD_ID...
// It issues random tokens for the given client, and applies each record PUT to the fields it
// stores for the given record ids, printing the record's fields after every update.
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AprimoStub {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Map<String, Long> tokenExpiryMillis = new ConcurrentHashMap<>();
    private static final Map<String, ObjectNode> recordFields = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String clientId = args[1];
        String clientSecret = args[2];
        long expiresIn = Long.parseLong(args[3]);
        // Only the record ids named on the command line exist, each starting empty and kept in
        // memory for the life of the process, unlike the Aprimo service, whose records persist.
        for (int i = 4; i < args.length; i++) recordFields.put(args[i], mapper.createObjectNode());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/login/connect/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                    || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                answer(exchange, 401, "invalid_client");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokenExpiryMillis.put(token, System.currentTimeMillis() + expiresIn * 1000);
            answer(exchange, 200, mapper.createObjectNode().put("access_token", token)
                    .put("token_type", "Bearer").put("expires_in", expiresIn));
        });
        server.createContext("/api/core/record/", exchange -> {
            String recordId = exchange.getRequestURI().getPath().substring("/api/core/record/".length());
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Long expiry = authorization.startsWith("Bearer ") ? tokenExpiryMillis.get(authorization.substring(7)) : null;
            ObjectNode fields = recordFields.get(recordId);
            if (expiry == null || expiry < System.currentTimeMillis()) {
                answer(exchange, 401, "invalid or expired token");
            } else if (!"PUT".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "only PUT is served");
            } else if (fields == null) {
                answer(exchange, 404, "record " + recordId + " not found");
            } else {
                ObjectNode changes = mapper.createObjectNode();
                try {
                    for (JsonNode field : array(mapper.readTree(exchange.getRequestBody()).path("fields"), "addOrUpdate")) {
                        for (JsonNode value : array(field, "localizedValues")) {
                            // The languageId must be text but is not otherwise used: one value is
                            // kept per field id, while Aprimo keeps localized values per language.
                            require(field.path("id").isTextual() && value.path("languageId").isTextual(), "field id and languageId");
                            if (value.has("links")) {
                                ArrayNode linked = changes.putArray(field.get("id").asText());
                                for (JsonNode link : array(value, "links")) {
                                    require(recordFields.containsKey(link.path("recordId").asText()), "linked record " + link.path("recordId"));
                                    linked.add(link.get("recordId").asText());
                                }
                            } else {
                                require(value.has("value"), "value or links");
                                changes.set(field.get("id").asText(), value.get("value"));
                            }
                        }
                    }
                } catch (Exception e) {
                    answer(exchange, 400, e.getMessage());
                    return;
                }
                synchronized (fields) {
                    fields.setAll(changes);
                    System.out.println(recordId + " " + fields);
                }
                answer(exchange, 200, mapper.createObjectNode().put("id", recordId));
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void require(boolean condition, String what) {
        if (!condition) throw new IllegalArgumentException("bad request body: " + what);
    }

    private static JsonNode array(JsonNode node, String name) {
        require(node.path(name).isArray(), name);
        return node.get(name);
    }

    private static void answer(HttpExchange exchange, int status, String error) throws IOException {
        answer(exchange, status, mapper.createObjectNode().put("error", error));
    }

    private static void answer(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] body = mapper.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
