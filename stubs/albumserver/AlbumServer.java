// Stand-in for the studio's album server, which can't be had here: a small working replacement on
// the JDK's own HTTP server. It listens on 127.0.0.1, port 80 (which also answers the app's
// reachability check) and port 443 with TLS (certificate server.p12 beside it), and answers from
// its data folder: users.properties (user = password), albums/<user>/ (each user's album),
// gallery/ (the gallery images, of which it makes scaled-down thumbnails) and enquiries.txt (where
// it records the enquiries). Start: java stubs/albumserver/AlbumServer.java [data folder]
package albumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlbumServer {

    public static final Path HOME = Paths.get("stubs", "albumserver");
    private static final char[] KEYSTORE_PASSWORD = "honeybee".toCharArray();
    private static final int THUMB_WIDTH = 100;
    /** The fields of an enquiry that the form requires to be filled. */
    private static final String[] REQUIRED = {"name", "number", "date", "city", "event"};

    private final Path data;
    private final HttpServer http;
    private final HttpsServer https;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Paths.get(args[0]) : HOME.resolve("data"));
        System.out.println("album server on 127.0.0.1:80 and :443");
    }

    public static AlbumServer start(Path data) throws Exception {
        return new AlbumServer(data);
    }

    private AlbumServer(Path data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(HOME.resolve("server.p12").toFile())) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/api/album/login":
                    send(exchange, 200, "application/json", login(form(exchange), base(exchange)));
                    break;
                case "/api/album/get_image_from_gallery":
                    send(exchange, 200, "application/json", gallery(base(exchange)));
                    break;
                case "/api/album/tellus":
                    send(exchange, 200, "text/plain", tellus(form(exchange)));
                    break;
                default:
                    serveFile(exchange, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private byte[] login(Map<String, String> form, String base) throws IOException {
        Properties users = new Properties();
        try (Reader in = Files.newBufferedReader(data.resolve("users.properties"))) {
            users.load(in);
        }
        String user = form.get("user_name"), password = form.get("password");
        if (user == null || password == null || !password.equals(users.getProperty(user))) {
            return json("{\"status\":\"failed\"}");
        }
        File[] files = files(data.resolve("albums").resolve(user));
        StringBuilder images = new StringBuilder();
        long bytes = 0;
        for (File file : files) {
            bytes += file.length();
            images.append(images.length() == 0 ? "" : ",")
                    .append("{\"src\":").append(quote(url(base, "/albums/" + user + "/" + file.getName())))
                    .append(",\"image_name\":").append(quote(file.getName())).append('}');
        }
        long megabytes = (bytes + (1 << 20) - 1) >> 20;
        return json("{\"status\":\"success\",\"result\":{\"total_size\":" + megabytes + ",\"data\":[" + images + "]}}");
    }

    private byte[] gallery(String base) {
        File[] files = files(data.resolve("gallery"));
        if (files.length == 0) {
            return json("{\"status\":\"failed\"}");
        }
        StringBuilder images = new StringBuilder();
        for (File file : files) {
            images.append(images.length() == 0 ? "" : ",")
                    .append("{\"src\":").append(quote(url(base, "/gallery/" + file.getName())))
                    .append(",\"thumb\":").append(quote(url(base, "/thumbs/" + file.getName())))
                    .append(",\"image_name\":").append(quote(file.getName())).append('}');
        }
        return json("{\"status\":\"success\",\"result\":[" + images + "]}");
    }

    private byte[] tellus(Map<String, String> form) {
        StringBuilder line = new StringBuilder();
        for (String field : REQUIRED) {
            if (form.getOrDefault(field, "").trim().isEmpty()) {
                return "failed".getBytes(StandardCharsets.UTF_8);
            }
        }
        for (Map.Entry<String, String> field : form.entrySet()) {
            line.append(field.getKey()).append('=').append(field.getValue().replaceAll("\\s", " ")).append('\t');
        }
        try {
            Files.write(data.resolve("enquiries.txt"), (line.toString().trim() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return "success".getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "failed".getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Album and gallery images as they are; /thumbs/NAME is gallery image NAME scaled down. */
    private void serveFile(HttpExchange exchange, String path) throws IOException {
        boolean thumb = path.startsWith("/thumbs/");
        Path file = data.resolve((thumb ? "/gallery" + path.substring(7) : path).substring(1)).normalize();
        if (!file.startsWith(data.resolve("albums")) && !file.startsWith(data.resolve("gallery")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type == null ? "application/octet-stream" : type, thumb ? thumbnail(file) : Files.readAllBytes(file));
    }

    private static byte[] thumbnail(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        int height = Math.max(1, image.getHeight() * THUMB_WIDTH / image.getWidth());
        BufferedImage thumb = new BufferedImage(THUMB_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(image.getScaledInstance(THUMB_WIDTH, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    private static File[] files(Path folder) {
        File[] files = folder.toFile().listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String base(HttpExchange exchange) {
        return (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host");
    }

    private static String url(String base, String path) {
        try {
            return base + new URI(null, null, path, null).toASCIIString();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
