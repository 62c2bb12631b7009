// Stand-in for the upload server (upload.example), which can't be reached here: a small working
// replacement of its POST /api/uploads. It stores each file's bytes in DIR under an id it makes.
// Run: java stubs/UploadServer.java PORT DIR   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path dir = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/uploads", exchange -> {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
            String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String result = null;
            int at = type.indexOf("boundary=");
            if (exchange.getRequestMethod().equals("POST") && type.startsWith("multipart/form-data") && at >= 0) {
                String boundary = "\r\n--" + type.substring(at + 9).replace("\"", "");
                for (String part : body.split(Pattern.quote(boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    if (split < 0) continue;
                    String headers = part.substring(0, split);
                    Matcher name = FILENAME.matcher(headers);
                    if (!headers.contains("name=\"files[]\"") || !name.find()) continue;
                    byte[] bytes = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                    if (bytes.length == 0) {
                        result = "{\"status\":\"error\",\"error\":\"Empty file\"}";
                    } else {
                        String id = UUID.randomUUID().toString();
                        Files.write(dir.resolve(id), bytes);
                        System.out.println(id + " " + name.group(1) + " " + bytes.length);
                        result = "{\"status\":\"ok\",\"id\":\"" + id + "\"}";
                    }
                    break;
                }
            }
            byte[] answer = (result == null ? "No files[] part" : "{\"results\":[" + result + "]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", result == null ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(result == null ? 400 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + args[0]);
    }
}
