/*
 * Sends one byte array to a URL as the single file part of a multipart/form-data POST, then
 * notifies registered listeners on the UI thread. Callers set the URL, field name, file name and
 * data through the setters before execute. doInBackground reads those fields, writes the part
 * framed by a fixed boundary, and logs either the response code or the exception. onPostExecute
 * then calls every listener in the order they were first added, whether or not the upload
 * succeeded.
 */
package studenti.test.besmart.it.mobilestudenti.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Sends one file to an upload URL as a multipart/form-data POST, off the UI thread. */
public class mobileUploader extends AsyncTask<String, Void, Void> {
    /**
     * The part body is written raw, so the server finds its end only by this string, which
     * therefore must not appear inside the uploaded bytes.
     */
    private static final String BOUNDARY = "----mobileUploaderBoundary";
    private static final String LINE_END = "\r\n";

    public interface uploadCompleteListener {
        void tellMeComplete();
    }

    /**
     * Keyed by listener name, so adding a second listener under a name already used replaces the
     * first one while keeping its original position in the call order.
     */
    private final Map<String, uploadCompleteListener> listeners = new LinkedHashMap<>();
    private String fileName;
    private String name;
    private byte[] uploadData;
    private String uploadUrl;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUploadData(byte[] uploadData) {
        this.uploadData = uploadData;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void addListener(uploadCompleteListener listener, String listenerName) {
        listeners.put(listenerName, listener);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                output.writeBytes("--" + BOUNDARY + LINE_END);
                output.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END);
                // guessContentTypeFromName works only from the file name's extension. When it
                // returns null, string concatenation writes the word null as the header value.
                output.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + LINE_END + LINE_END);
                output.write(uploadData);
                output.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
            }
            Log.i("mobileUploader", "Upload answered " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Log.e("mobileUploader", "Upload failed", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        for (uploadCompleteListener listener : listeners.values()) {
            listener.tellMeComplete();
        }
    }
}
