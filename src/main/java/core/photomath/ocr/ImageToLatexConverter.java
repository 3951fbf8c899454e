/*
 * convert makes one blocking POST of the raw bytes and reads the whole JSON reply, so it must run
 * off the UI thread. A reply with "error" becomes an error ScanResult; otherwise both "latex" and
 * "latex_confidence" must be present, or JSONException is thrown.
 */
package core.photomath.ocr;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends a photo to the math OCR service, whose address is the system property "ocr.url"
 */
public class ImageToLatexConverter {
    private final byte[] imageBytes;

    public ImageToLatexConverter(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public ScanResult convert() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ocr.url")).openConnection();
        try {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(imageBytes);
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                // With the \A delimiter, next() returns the whole body at once; an empty body
                // throws NoSuchElementException.
                answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            if (answer.has("error")) {
                // An error result has null latex and confidence 0.
                return new ScanResult(null, 0, answer.getString("error"));
            }
            return new ScanResult(answer.getString("latex"), answer.getDouble("latex_confidence"), null);
        } finally {
            // Disconnect runs even when writing or reading fails, e.g. on a refused connection.
            connection.disconnect();
        }
    }
}
