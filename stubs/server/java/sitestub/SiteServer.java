// Stand-in for the app's site (README): the popup message file and the shared wall, served on a free loopback port.
// The app reaches it through the JVM's http.proxyHost/http.proxyPort, so the URLs in its code stay as written.
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Serves a message JSON, wall PNGs and a graffiti upload on a system-chosen loopback port, and
 * sets the JVM's HTTP proxy properties to it until stop clears them. The message is read from a
 * file at start, can be replaced by setMessage, and each request for it is counted. Wall requests
 * get the premium wall if the body contains type=premium, else the free one. An upload's multipart
 * parts are kept for getUploaded, and its graffiti is drawn onto its type's wall at x, y, changing
 * that wall for later requests. Handlers and accessors synchronize on the server.
 */
public class SiteServer {
    public static final String MESSAGE_FILE = "stubs/server/message.json";
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer mServer;
    private final Map<String, BufferedImage> mWalls = new HashMap<>();
    private String mMessage;
    private int mMessageRequests;
    private Map<String, byte[]> mLastUpload = new HashMap<>();

    /** Starts the site and points the JVM's HTTP proxy at it. */
    public static SiteServer start() throws IOException {
        return new SiteServer();
    }

    private SiteServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        mMessage = new String(Files.readAllBytes(Paths.get(MESSAGE_FILE)), StandardCharsets.UTF_8);
        // A plain wall per type, one colour each, larger than a phone screen
        mWalls.put("free", plainWall(new Color(150, 70, 50)));
        mWalls.put("premium", plainWall(new Color(60, 60, 90)));

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/applidata/message/message.json", this::message);
        mServer.createContext("/base/api/GetWall/", this::getWall);
        mServer.createContext("/base/api/UploadGraffiti/", this::upload);
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
    }

    /** Replaces the message file's content that the site serves. */
    public synchronized void setMessage(String json) {
        mMessage = json;
    }

    public synchronized int getMessageRequests() {
        return mMessageRequests;
    }

    /** A text field of the last graffiti upload. */
    public synchronized String getUploaded(String name) {
        return text(mLastUpload, name);
    }

    public synchronized BufferedImage getWall(String type) {
        return mWalls.get(type);
    }

    private static BufferedImage plainWall(Color color) {
        BufferedImage wall = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = wall.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, wall.getWidth(), wall.getHeight());
        g.dispose();
        return wall;
    }

    private synchronized void message(HttpExchange exchange) throws IOException {
        mMessageRequests++;
        send(exchange, 200, "application/json", mMessage.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void getWall(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        BufferedImage wall = mWalls.get(body.contains("type=premium") ? "premium" : "free");
        send(exchange, 200, "image/png", png(wall));
    }

    /** Draws the posted graffiti on its type's wall at x, y and answers the new wall. */
    private synchronized void upload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = parts(exchange);
        mLastUpload = parts;
        byte[] graffiti = parts.get("graffiti");
        BufferedImage image = (graffiti == null) ? null : ImageIO.read(new ByteArrayInputStream(graffiti));
        if (image == null) {
            send(exchange, 400, "text/plain", "no graffiti".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = "premium".equals(text(parts, "type")) ? "premium" : "free";
        BufferedImage wall = mWalls.get(type);
        Graphics2D g = wall.createGraphics();
        g.drawImage(image, Integer.parseInt(text(parts, "x")), Integer.parseInt(text(parts, "y")), null);
        g.dispose();
        send(exchange, 200, "image/png", png(wall));
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return (value == null) ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    /** The multipart/form-data body, part name to content. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = (type == null) ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        // ISO-8859-1 keeps every byte as one char, so the image bytes pass through unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(type.substring(at + 9)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Matcher name = NAME.matcher(part.substring(0, headerEnd));
            if (name.find()) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
