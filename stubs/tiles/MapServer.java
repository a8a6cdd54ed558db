/*
 * Stand-in for the map tile servers (Yandex, Google, OpenStreetMap/Mapnik) and the CloudMade
 * routing service, which are not to be had here: a small HTTP server on 127.0.0.1.
 * - Tiles: GET /{z}/{x}/{y}.png, or any path with the query x=..&y=..&z=.. (the MapURL form),
 *   answers a 256x256 PNG made here: one colour per zoom level, a grid line on the tile's top
 *   and left edges and a darker mark growing with x and y.
 * - Routes: GET or POST /<key>/api/0.3/<lat,lon[,[lat,lon,...]],lat,lon>/<vehicle>/<type>.gpx
 *   answers a GPX whose <wpt> points run along straight lines from the start through the
 *   via points to the end (ROUTE_STEPS points per leg).
 * The app reaches it through the settings "tilesUrl" = tilesUrl() and "routesUrl" = routesUrl().
 * A plain socket server, not com.sun.net.httpserver: that one refuses (400) the '[' and ']' that
 * RoutePath puts unencoded in the path around via points. One request per connection.
 * Run by hand: java tiles.MapServer [port].
 */
package tiles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class MapServer {

    public static final int ROUTE_STEPS = 10;

    private final ServerSocket server;
    private final AtomicInteger tileRequests = new AtomicInteger();
    private final AtomicInteger routeRequests = new AtomicInteger();

    /** port 0 takes a free one */
    public MapServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public MapServer start() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "MapServer-conn").start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "MapServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** value for the app's "tilesUrl" setting */
    public String tilesUrl() {
        return "http://127.0.0.1:" + getPort() + "/{z}/{x}/{y}.png";
    }

    /** value for the app's "routesUrl" setting */
    public String routesUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public int getTileRequests() {
        return tileRequests.get();
    }

    public int getRouteRequests() {
        return routeRequests.get();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            in.readFully(new byte[length]);
            OutputStream out = socket.getOutputStream();
            try {
                int q = request[1].indexOf('?');
                String path = q < 0 ? request[1] : request[1].substring(0, q);
                String query = q < 0 ? null : request[1].substring(q + 1);
                int api = path.indexOf("/api/0.3/");
                if (api >= 0 && path.endsWith(".gpx")) {
                    routeRequests.incrementAndGet();
                    String rest = path.substring(api + "/api/0.3/".length());
                    String coords = rest.substring(0, rest.lastIndexOf('/', rest.lastIndexOf('/') - 1));
                    send(out, 200, "application/gpx+xml", gpx(parsePoints(coords)).getBytes("UTF-8"));
                    return;
                }
                int[] zxy = tileNumbers(path, query);
                if (zxy == null) {
                    send(out, 404, "text/plain", "not found".getBytes("UTF-8"));
                    return;
                }
                tileRequests.incrementAndGet();
                send(out, 200, "image/png", tile(zxy[0], zxy[1], zxy[2]));
            } catch (RuntimeException e) {
                send(out, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            // broken request or connection: dropped
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new SocketException("connection closed");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    /** {z, x, y} from the query x=&y=&z= or from a path ending in /z/x/y.png; null if neither */
    static int[] tileNumbers(String path, String query) {
        if (query != null) {
            Integer x = null, y = null, z = null;
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length < 2) continue;
                if (p[0].equals("x")) x = Integer.valueOf(p[1]);
                if (p[0].equals("y")) y = Integer.valueOf(p[1]);
                if (p[0].equals("z")) z = Integer.valueOf(p[1]);
            }
            if (x != null && y != null && z != null) return new int[] {z, x, y};
        }
        String[] s = path.split("/");
        if (s.length < 3 || !s[s.length - 1].contains(".")) return null;
        String y = s[s.length - 1].substring(0, s[s.length - 1].indexOf('.'));
        return new int[] {Integer.parseInt(s[s.length - 3]), Integer.parseInt(s[s.length - 2]), Integer.parseInt(y)};
    }

    /** the tiles' colour at zoom level z, 0xRRGGBB */
    public static int colour(int z) {
        return Color.getHSBColor((z * 0.13f) % 1f, 0.25f, 0.95f).getRGB() & 0xFFFFFF;
    }

    static byte[] tile(int z, int x, int y) throws IOException {
        BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        Color base = new Color(colour(z));
        g.setColor(base);
        g.fillRect(0, 0, 256, 256);
        g.setColor(base.darker());
        g.fillRect(8, 8, 8 + (x % 16) * 8, 8 + (y % 16) * 8);
        g.setColor(Color.GRAY);
        g.drawLine(0, 0, 255, 0);
        g.drawLine(0, 0, 0, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** "55.7,37.6,[55.8,37.5,55.85,37.45],55.9,37.4" -> pairs of {lat, lon} */
    static List<double[]> parsePoints(String coords) {
        String[] n = coords.replace("[", "").replace("]", "").split(",");
        if (n.length < 4 || n.length % 2 != 0) throw new IllegalArgumentException("bad points: " + coords);
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i < n.length; i += 2) {
            points.add(new double[] {Double.parseDouble(n[i]), Double.parseDouble(n[i + 1])});
        }
        return points;
    }

    static String gpx(List<double[]> points) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"tiles.MapServer\">\n");
        for (int leg = 0; leg + 1 < points.size(); leg++) {
            double[] a = points.get(leg), b = points.get(leg + 1);
            for (int i = leg == 0 ? 0 : 1; i <= ROUTE_STEPS; i++) {
                double t = (double) i / ROUTE_STEPS;
                sb.append(String.format(Locale.US, "<wpt lat=\"%.6f\" lon=\"%.6f\"/>\n",
                        a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t));
            }
        }
        return sb.append("</gpx>\n").toString();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        MapServer s = new MapServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("tilesUrl  " + s.tilesUrl());
        System.out.println("routesUrl " + s.routesUrl());
        Thread.currentThread().join();
    }
}
