/*
 * Stand-in for the app's update server (utils/CheckVersion and utils/UpdateUtil), which cannot be
 * had here. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that serves
 *   GET /updater/tmdriver/update.xml   <TMDriver><Version>..</Version><Link>..</Link></TMDriver>
 *   GET /updater/tmdriver/TMDriver.apk an APK file (a zip it builds itself, holding its version)
 * The version comes from the server's own data (constructor or command line). Runs and tests point
 * the app at it through the preferences "updateUrl" and "downloadUrl" (getUpdateUrl/getDownloadUrl).
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

	public static final String UPDATE_PATH = "/updater/tmdriver/update.xml";
	public static final String APK_PATH = "/updater/tmdriver/TMDriver.apk";

	private final HttpServer server;
	private final String version;
	private final byte[] apk;

	/** port 0 takes a free port. */
	public UpdateServer(int port, String version) throws IOException {
		this.version = version;
		this.apk = makeApk(version);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUpdateUrl() {
		return "http://127.0.0.1:" + getPort() + UPDATE_PATH;
	}

	public String getDownloadUrl() {
		return "http://127.0.0.1:" + getPort() + APK_PATH;
	}

	public String getVersion() {
		return version;
	}

	public byte[] getApk() {
		return apk.clone();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (!ex.getRequestMethod().equals("GET")) {
				send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(UPDATE_PATH)) {
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TMDriver><Version>" + version
						+ "</Version><Link>" + getDownloadUrl() + "</Link></TMDriver>\n";
				send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(APK_PATH)) {
				send(ex, 200, "application/vnd.android.package-archive", apk);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** An APK is a zip; this one holds a manifest placeholder and the version it stands for. */
	private static byte[] makeApk(String version) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		// The manifest entry is plain XML text, and the archive has no compiled code or signature,
		// so Android's package installer would reject this file as an APK, which a real signed APK
		// passes; only the version string it carries is meaningful.
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(("<manifest package=\"ru.zenrenix.taxi064\" android:versionName=\"" + version + "\"/>")
				.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("assets/version.txt"));
		zip.write(version.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bos.toByteArray();
	}

	/** java update.UpdateServer [port] [version] */
	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "3.0.69");
		s.start();
		System.out.println("update stand-in: " + s.getUpdateUrl() + " " + s.getDownloadUrl());
	}
}
