/*
 * Serves a known 20,000-byte body from a local HTTP server and checks that FileDownloader writes
 * exactly those bytes to a temporary file.
 */
package studenti.test.besmart.it.mobilestudenti;

import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

import studenti.test.besmart.it.mobilestudenti.utils.FileDownloader;

public class FileDownloaderTest {
    @Test
    public void writesWhatTheUrlServes() throws IOException {
        // 20,000 bytes is more than two 8192-byte buffers, so the copy loop must handle several
        // reads, the last of them partial.
        byte[] served = new byte[20000];
        for (int i = 0; i < served.length; i++) {
            served[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, and the URL below reads that port back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report.pdf", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        File file = File.createTempFile("report", ".pdf");
        try {
            FileDownloader.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/report.pdf", file);
            assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        } finally {
            // Stopping the server and deleting the file in finally keeps a failed assertion from
            // leaving either behind.
            server.stop(0);
            file.delete();
        }
    }
}
