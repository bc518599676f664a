// Stand-in for the ball camera's HTTP media server (the app reaches it over the camera's Wi-Fi),
// written from the app's callers (CameraUtil, DownloadService, ThumbnailActivity). It serves the
// JPEG files of one folder:
//   GET /list                  the listing: a JSON array of paths, e.g. ["DCIM/IMG_0001.JPG"]
//   GET /DCIM/<name>           the file, with Content-Length
//   GET /DCIM/<name>?act=rm    deletes the file
// Standalone: java stubs.camera.CameraServer [port] [folder]  (default 18081, a new temp folder
// holding 14 photos).
package stubs.camera;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class CameraServer {

    /** The folder the files are served under. */
    public static final String FOLDER = "DCIM";

    private static HttpServer server;
    private static File photoFolder;

    public static synchronized void start(int port, File folder) throws IOException {
        photoFolder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/list", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                List<String> paths = new ArrayList<String>();
                for (String name : photoNames()) paths.add(FOLDER + "/" + name);
                reply(exchange, 200, new Gson().toJson(paths).getBytes(StandardCharsets.UTF_8), "application/json");
            }
        });
        server.createContext("/" + FOLDER + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(FOLDER.length() + 2);
                File file = new File(photoFolder, name);
                if (name.isEmpty() || name.contains("/") || !file.isFile()) {
                    reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                } else if ("act=rm".equals(exchange.getRequestURI().getQuery())) {
                    reply(exchange, file.delete() ? 200 : 500, new byte[0], "text/plain");
                } else {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()), "image/jpeg");
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The names of the JPEG files in the folder, sorted. */
    public static synchronized List<String> photoNames() {
        List<String> names = new ArrayList<String>();
        String[] all = photoFolder.list();
        if (all != null) {
            Arrays.sort(all);
            for (String name : all) {
                if (name.toUpperCase().endsWith(".JPG")) names.add(name);
            }
        }
        return names;
    }

    /** Writes count small JPEG photos IMG_0001.JPG… into folder; photo n is 40+n pixels wide. */
    public static void makePhotos(File folder, int count) throws IOException {
        folder.mkdirs();
        for (int n = 1; n <= count; n++) {
            BufferedImage image = new BufferedImage(40 + n, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, new Color((n * 37) % 256, (x * 4) % 256, (y * 8) % 256).getRGB());
                }
            }
            ImageIO.write(image, "jpg", new File(folder, String.format("IMG_%04d.JPG", n)));
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("camera").toFile();
        if (args.length < 2) makePhotos(folder, 14);
        start(port, folder);
        System.out.println("camera stand-in on http://127.0.0.1:" + port + "/ over " + folder);
    }
}
