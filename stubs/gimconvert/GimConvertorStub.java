/*
 * Stand-in for the GIM convertor service, not the service itself: it converts nothing. Its "GIM
 * file" is a zip whose top-level folders are models, each holding an index.gltf (and its buffers);
 * parsing checks that, and an export repacks those folders as result/<task_id>.zip, entries
 * <task_id>/<modelId>/... It serves only the calls that DefaultGimConvertor and
 * TestDefaultGimConvertor make, on localhost, keeps its tasks in memory and its files in a folder.
 * Every JSON answer is {"success":..., "message":..., "result":...}.
 * Run: java stubs/gimconvert/GimConvertorStub.java <port> <folder>
 */
package gimconvert;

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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class GimConvertorStub {

    /** One upload: its task and its project (root_id). */
    static class Task {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        String rootId = UUID.randomUUID().toString().replace("-", "");
        String fileName;
        Path gim;
        int status;
        int progress;
        String message = "";
        List<String> models = new ArrayList<>();

        String json() {
            return "{\"task_id\":" + quote(taskId) + ",\"task_status\":" + status + ",\"progress_value\":" + progress
                    + ",\"progress_message\":" + quote(message) + ",\"root_id\":" + quote(rootId) + "}";
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Task> projects = new ConcurrentHashMap<>();
    private final Path folder;

    GimConvertorStub(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("GIM convertor stand-in on http://localhost:" + server.getAddress().getPort() + ", files in " + args[1]);
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        GimConvertorStub stub = new GimConvertorStub(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "application/json", answer(false, String.valueOf(e), "null"));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Task project = query.get("projectId") == null ? null : projects.get(query.get("projectId"));
        if (project == null && List.of("/exportGLTF", "/exportFBX", "/getExportTaskProgress", "/getJSON").contains(path)) {
            send(exchange, 200, "application/json", answer(false, "project not found", "null"));
            return;
        }
        String json;
        switch (path) {
            case "/loadGim":
                json = upload(exchange);
                break;
            case "/getTaskById":
                Task task = tasks.get(String.valueOf(query.get("taskId")));
                json = task == null ? answer(false, "task not found", "null") : answer(true, "", task.json());
                break;
            case "/tProjectinfo/fileMerge":
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher id = Pattern.compile("\"project_id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                json = id.find() && projects.containsKey(id.group(1))
                        ? answer(true, "merged", "null") : answer(false, "project not found", "null");
                break;
            case "/exportGLTF":
            case "/exportFBX":
                run(project);
                json = answer(true, "", "{\"task_id\":" + quote(project.taskId) + "}");
                break;
            case "/getExportTaskProgress":
                json = answer(true, "", project.json());
                break;
            case "/getJSON":
                json = answer(true, "", tree(project));
                break;
            case "/getGLTF":
                Path file = folder.resolve(String.valueOf(query.get("file"))).normalize();
                if (file.startsWith(folder.normalize()) && Files.isRegularFile(file)) {
                    send(exchange, 200, "application/zip", Files.readAllBytes(file));
                    return;
                }
                send(exchange, 404, "application/json", answer(false, "file not found", "null"));
                return;
            default:
                send(exchange, 404, "application/json", answer(false, "no such call: " + path, "null"));
                return;
        }
        send(exchange, 200, "application/json", json);
    }

    /** Takes the multipart field "file"; parsing ends at once. */
    private String upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return answer(false, "multipart body expected", "null");
        }
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!headers.contains("name=\"file\"") || !name.find()) {
                continue;
            }
            Task task = new Task();
            task.fileName = Paths.get(name.group(1)).getFileName().toString();
            task.gim = folder.resolve("upload").resolve(task.taskId).resolve(task.fileName);
            Files.createDirectories(task.gim.getParent());
            Files.write(task.gim, Arrays.copyOfRange(body, headersEnd + 4, end));
            tasks.put(task.taskId, task);
            projects.put(task.rootId, task);
            run(task);
            return answer(true, "", "{\"task_id\":" + quote(task.taskId) + "}");
        }
        return answer(false, "no file field", "null");
    }

    /**
     * Runs a project's task: reads the model folders of its GIM zip and repacks them as
     * result/<task_id>.zip. A file that is no such zip leaves the task at status -1.
     */
    private void run(Task task) {
        task.models.clear();
        Path result = folder.resolve("result").resolve(task.taskId + ".zip");
        try (ZipFile gim = new ZipFile(task.gim.toFile())) {
            TreeSet<String> models = new TreeSet<>();
            for (Enumeration<? extends ZipEntry> e = gim.entries(); e.hasMoreElements(); ) {
                String[] parts = e.nextElement().getName().split("/");
                if (parts.length == 2 && parts[1].equals("index.gltf")) {
                    models.add(parts[0]);
                }
            }
            if (models.isEmpty()) {
                throw new IOException("no model folder with an index.gltf");
            }
            Files.createDirectories(result.getParent());
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(result))) {
                for (Enumeration<? extends ZipEntry> e = gim.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String model = entry.getName().split("/")[0];
                    if (!entry.isDirectory() && models.contains(model) && entry.getName().contains("/")) {
                        out.putNextEntry(new ZipEntry(task.taskId + "/" + entry.getName()));
                        gim.getInputStream(entry).transferTo(out);
                        out.closeEntry();
                    }
                }
            }
            task.models.addAll(models);
            task.status = 99;
            task.progress = 100;
            task.message = "done";
        } catch (IOException e) {
            task.status = -1;
            task.progress = 0;
            task.message = "not a GIM file: " + task.fileName + " (" + e.getMessage() + ")";
        }
    }

    private static String tree(Task task) {
        StringBuilder children = new StringBuilder();
        for (String model : task.models) {
            children.append(children.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(quote(model)).append(",\"name\":").append(quote(model)).append("}");
        }
        return "{\"id\":" + quote(task.rootId) + ",\"name\":" + quote(task.fileName) + ",\"children\":[" + children + "]}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String answer(boolean success, String message, String result) {
        return "{\"success\":" + success + ",\"message\":" + quote(message) + ",\"result\":" + result + "}";
    }

    private static void send(HttpExchange exchange, int code, String type, String json) throws IOException {
        send(exchange, code, type + ";charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
