/*
 * STAND-IN: a small local replacement for the PSTool server and for the two calls of GitHub's contents API
 * that the transformer makes. It is not the real service: it serves the files of a data folder and what was
 * uploaded to it, for local runs and tests.
 *
 *   java stubs/PSToolStub.java [port] [data folder] [token]
 *   (or PS_STUB_PORT, PS_STUB_DATA, PS_STUB_TOKEN; port 0 takes a free port; it prints "PSTool stub listening on port N")
 *
 * Data folder:
 *   projects/<project>/configs/<configId>.yaml            a config
 *   projects/<project>/filters/<filterId>/<fileName>      a filter file
 *   projects/<project>/tags/<tag>.properties              config=<configId>  filters=<filterId>,<filterId>
 *   github/<owner>/<repo>/<ref>/<path>                    a file of a GitHub repository at a ref
 *
 * PSTool (Bearer token required):
 *   GET  /api/v1/projects/<p>/configs/tag/<tag>/meta      {"config":{"id":..},"filters":[{"id":..,"fileName":..}]}
 *   GET  /api/v1/projects/<p>/configs/<id>                {"bytes": Base64 of the config, AES/CFB/NoPadding}
 *   GET  /api/v1/projects/<p>/configs/filter?filterId=<id> {"bytes": Base64 of the filter file, the same}
 *   POST /api/v1/projects/<p>/configs                     multipart, part "file" (400 without the closing delimiter): stored under a new id; {"id":..}
 *   POST /api/v1/projects/<p>/configs/tag/<tag>           {"configId":..,"filterIds":[..]}: moves the tag
 * GitHub:
 *   GET  /repos/<owner>/<repo>/contents/<path>?ref=<ref>  {"type":"file","sha":..,"content": Base64} (content empty over 1 MiB)
 *   GET  /repos/<owner>/<repo>/git/blobs/<sha>            {"sha":..,"content": Base64}
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PSToolStub {
    // The key and IV that unHash gives for PSLocation's PS_CONFIG_AES_KEY and PS_CONFIG_AES_IV
    private static final String AES_KEY = "OLykGkhyhDq0M/nc30wR+Np3i+rsNczlYlMcKigpwti=";
    private static final String AES_IV = "Z/MWCgRt9MK20KI6hih/dt==";
    private static final Pattern PROJECT = Pattern.compile("/api/v1/projects/([^/]+)/configs(/.*)?");
    private static final Pattern GITHUB = Pattern.compile("/repos/([^/]+)/([^/]+)/(contents/(.+)|git/blobs/([0-9a-f]+))");

    private final Path data;
    private final String token;

    PSToolStub(Path data, String token) {
        this.data = data;
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(arg(args, 0, "PS_STUB_PORT", "8080"));
        Path data = Path.of(arg(args, 1, "PS_STUB_DATA", "stub-data"));
        PSToolStub stub = new PSToolStub(data, arg(args, 2, "PS_STUB_TOKEN", "test-token"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("PSTool stub listening on port " + server.getAddress().getPort() + ", data in " + data.toAbsolutePath());
    }

    private static String arg(String[] args, int index, String env, String fallback) {
        if (args.length > index) return args[index];
        String value = System.getenv(env);
        return value != null ? value : fallback;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            Matcher project = PROJECT.matcher(path);
            Matcher github = GITHUB.matcher(path);
            if (project.matches()) {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"error\":\"wrong token\"}");
                    return;
                }
                Path dir = data.resolve("projects").resolve(project.group(1));
                String rest = project.group(2) == null ? "" : project.group(2);
                if (post && rest.isEmpty()) uploadConfig(exchange, dir);
                else if (post && rest.startsWith("/tag/")) setTag(exchange, dir, rest.substring(5));
                else if (rest.startsWith("/tag/") && rest.endsWith("/meta")) meta(exchange, dir, rest.substring(5, rest.length() - 5));
                else if (rest.equals("/filter")) sendEncrypted(exchange, filterFile(dir, query(exchange, "filterId")));
                else sendEncrypted(exchange, dir.resolve("configs").resolve(rest.substring(1) + ".yaml"));
            } else if (github.matches() && github.group(4) != null) {
                contents(exchange, data.resolve("github").resolve(github.group(1)).resolve(github.group(2)), github.group(4));
            } else if (github.matches()) {
                blob(exchange, data.resolve("github").resolve(github.group(1)).resolve(github.group(2)), github.group(5));
            } else {
                send(exchange, 404, "{\"error\":\"unknown path\"}");
            }
        } catch (NotFound e) {
            // Errors here carry an error field, while GitHub's error replies give a message field,
            // such as Not Found for a missing file.
            send(exchange, 404, "{\"error\":\"" + e.getMessage() + "\"}");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private void meta(HttpExchange exchange, Path dir, String tag) throws Exception {
        Properties properties = tag(dir, tag);
        List<String> filters = new ArrayList<>();
        for (String id : properties.getProperty("filters", "").split(",")) {
            if (id.isBlank()) continue;
            Path file = filterFile(dir, id.trim());
            filters.add("{\"id\":\"" + id.trim() + "\",\"fileName\":\"" + file.getFileName() + "\"}");
        }
        send(exchange, 200, "{\"config\":{\"id\":\"" + properties.getProperty("config") + "\"},\"filters\":[" + String.join(",", filters) + "]}");
    }

    private Properties tag(Path dir, String tag) throws IOException {
        Path file = dir.resolve("tags").resolve(tag + ".properties");
        if (!Files.exists(file)) throw new NotFound("tag " + tag + " not found");
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private Path filterFile(Path dir, String id) throws IOException {
        Path filterDir = dir.resolve("filters").resolve(id);
        if (id == null || !Files.isDirectory(filterDir)) throw new NotFound("filter " + id + " not found");
        try (Stream<Path> files = Files.list(filterDir)) {
            return files.findFirst().orElseThrow(() -> new NotFound("filter " + id + " has no file"));
        }
    }

    private void uploadConfig(HttpExchange exchange, Path dir) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!body.contains("\r\n" + boundary + "--")) {
            send(exchange, 400, "{\"error\":\"multipart body has no closing delimiter\"}");
            return;
        }
        int part = body.indexOf("name=\"file\"");
        if (part < 0) throw new NotFound("part 'file' not found");
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n" + boundary, start);
        String id = UUID.randomUUID().toString();
        Files.createDirectories(dir.resolve("configs"));
        Files.write(dir.resolve("configs").resolve(id + ".yaml"), body.substring(start, end < 0 ? body.length() : end).getBytes(StandardCharsets.ISO_8859_1));
        send(exchange, 200, "{\"id\":\"" + id + "\"}");
    }

    private void setTag(HttpExchange exchange, Path dir, String tag) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher config = Pattern.compile("\"configId\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        Matcher filters = Pattern.compile("\"filterIds\"\\s*:\\s*\\[([^\\]]*)]").matcher(body);
        if (!config.find() || !Files.exists(dir.resolve("configs").resolve(config.group(1) + ".yaml"))) throw new NotFound("config not found");
        String filterIds = filters.find() ? filters.group(1).replace("\"", "").replaceAll("\\s", "") : "";
        Files.createDirectories(dir.resolve("tags"));
        Files.writeString(dir.resolve("tags").resolve(tag + ".properties"), "config=" + config.group(1) + "\nfilters=" + filterIds + "\n");
        send(exchange, 200, "{\"tag\":\"" + tag + "\",\"configId\":\"" + config.group(1) + "\"}");
    }

    private void sendEncrypted(HttpExchange exchange, Path file) throws Exception {
        if (!Files.exists(file)) throw new NotFound(file.getFileName() + " not found");
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(AES_KEY), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(AES_IV)));
        send(exchange, 200, "{\"bytes\":\"" + Base64.getEncoder().encodeToString(cipher.doFinal(Files.readAllBytes(file))) + "\"}");
    }

    private void contents(HttpExchange exchange, Path repo, String path) throws Exception {
        String ref = query(exchange, "ref");
        // Without a ref this reads the folder main, while GitHub falls back to the repository's
        // default branch, whatever its name.
        Path file = repo.resolve(ref == null ? "main" : ref).resolve(path);
        // A folder path gives 404 here, while GitHub answers a directory with a JSON array of its
        // entries.
        if (!Files.isRegularFile(file)) throw new NotFound(path + " not found at " + ref);
        byte[] bytes = Files.readAllBytes(file);
        String content = bytes.length > 1024 * 1024 ? "" : Base64.getMimeEncoder().encodeToString(bytes).replace("\r\n", "\\n");
        // The reply has only type, sha and content, while GitHub's also carries fields such as
        // name, path, size and encoding.
        send(exchange, 200, "{\"type\":\"file\",\"sha\":\"" + sha(bytes) + "\",\"content\":\"" + content + "\"}");
    }

    private void blob(HttpExchange exchange, Path repo, String sha) throws Exception {
        List<Path> files;
        try (Stream<Path> all = Files.walk(repo)) {
            files = all.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            if (sha(bytes).equals(sha)) {
                // GitHub's blob reply also gives the encoding and size, while this one gives just
                // sha and content.
                send(exchange, 200, "{\"sha\":\"" + sha + "\",\"content\":\"" + Base64.getEncoder().encodeToString(bytes) + "\"}");
                return;
            }
        }
        throw new NotFound("blob " + sha + " not found");
    }

    // The git blob id of the bytes
    private static String sha(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(("blob " + bytes.length + "\0").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest.digest(bytes));
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class NotFound extends IOException {
        NotFound(String message) {
            super(message);
        }
    }
}
