/*
 * Stand-in for the reader maker's download server that ConfigDownloader reaches at
 * http://sdk.reader-vendor.example/sdk_x_m_l_file/ (the real one can't be had). A plain HTTP
 * listener on port 80 of the loopback address (the name comes from stubs/hosts) serves the files
 * of stubs/readerhost/data under that folder: reader profile XML (IDT_uniMagCfg_<a>.<b>.<c>.xml)
 * and, per SDK version, the newest profile version as text (uniMagAndroidSDKInfoForXML<a>.<b>.txt).
 * Any other path gets 404.
 */
package example.readervendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ReaderHost {

    static final String DIR = "/sdk_x_m_l_file/";

    private static HttpServer running;

    /** Starts the host once per JVM; its files are under stubs/readerhost/data. */
    public static synchronized void start() throws IOException {
        if (running == null) {
            File data = new File("stubs/readerhost/data");
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext(DIR, ex -> serve(ex, data));
            server.start();
            running = server;
        }
    }

    private static void serve(HttpExchange ex, File data) throws IOException {
        String name = ex.getRequestURI().getPath().substring(DIR.length());
        File file = new File(data, name);
        boolean found = "GET".equals(ex.getRequestMethod()) && !name.contains("/") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "text/xml" : "text/plain");
        ex.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
