/*
 * Streams the body that a URL returns into a local file in 8 KB chunks, replacing whatever the
 * file held. I/O failures are caught and printed rather than passed to the caller.
 */
package studenti.test.besmart.it.mobilestudenti.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private static final int BUFFER_SIZE = 8192;

    public static void downloadFile(String fileUrl, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // read returns -1 at end of stream and otherwise at least one byte for a non-empty
                // buffer, so the loop ends only when the body is exhausted.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                // This runs after try-with-resources has closed both streams, and it runs even
                // when reading or writing throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
