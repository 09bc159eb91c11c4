/*
 * Stand-in for the Thingx platform, not the platform itself: it serves only the three calls that
 * DefaultThingxConvertor makes, on localhost, and computes each count from a data folder:
 *   scenes/     one entry per scene
 *   models/     one entry per model (the page rows are their names)
 *   resources/  one folder per resource type, one entry per resource
 *   tokens      the tokens it takes, one a line
 * Run: java stubs/thingx/ThingxStub.java <port> <dataFolder>
 */
package thingx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThingxStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Thingx stand-in on http://localhost:" + server.getAddress().getPort() + ", data " + args[1]);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dcv/license/auth/queryTwinNumOfLicense", exchange -> answer(exchange, data,
                () -> "{\"CURRENTSCENECOUNTINDOMAIN\":" + names(data.resolve("scenes")).size() + "}"));
        server.createContext("/twin/model/queryModelPage", exchange -> {
            String param = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int pageNum = intOf(param, "pageNum", 1);
            int pageSize = intOf(param, "pageSize", 10);
            answer(exchange, data, () -> {
                List<String> models = names(data.resolve("models"));
                StringBuilder rows = new StringBuilder();
                int from = Math.max(0, (pageNum - 1) * pageSize);
                for (int i = from; i < Math.min(models.size(), from + pageSize); i++) {
                    rows.append(rows.length() == 0 ? "" : ",").append(quote(models.get(i)));
                }
                return "{\"totalRows\":" + models.size() + ",\"rows\":[" + rows + "]}";
            });
        });
        server.createContext("/sys/configure/resourceCount", exchange -> answer(exchange, data, () -> {
            Path resources = data.resolve("resources");
            StringBuilder counts = new StringBuilder();
            for (String type : names(resources)) {
                if (Files.isDirectory(resources.resolve(type))) {
                    counts.append(counts.length() == 0 ? "" : ",").append(quote(type)).append(':')
                            .append(names(resources.resolve(type)).size());
                }
            }
            return "{" + counts + "}";
        }));
        server.start();
        return server;
    }

    /** Answers with the data, or with success false where the request's token is not listed. */
    private static void answer(HttpExchange exchange, Path data, Supplier<String> result) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        token = token != null && token.startsWith("Bearer ") ? token.substring(7) : exchange.getRequestHeaders().getFirst("Tk");
        Path tokens = data.resolve("tokens");
        List<String> listed = Files.exists(tokens) ? Files.readAllLines(tokens) : List.of();
        String body = token != null && !token.isBlank() && listed.contains(token.trim())
                ? "{\"success\":true,\"data\":" + result.get() + "}"
                : "{\"success\":false,\"message\":\"token not accepted\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static List<String> names(Path folder) {
        String[] names = folder.toFile().list();
        if (names == null) {
            return List.of();
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static int intOf(String json, String name, int otherwise) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : otherwise;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
