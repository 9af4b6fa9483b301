/*
 * Reads and writes single JSON objects for the bundle loader, such as meta.json beside a
 * downloaded bundle zip. Each failure (a missing file, an I/O error, a failed copy or malformed
 * JSON) becomes null or false rather than an exception. Each stream the file methods open is
 * closed quietly in a finally block.
 */
package sh.lilith.lilithchat.react.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.lib.util.IoUtils;

/** A JSON object read from or written to a stream or file; null when it can't be read. */
final class JsonFileUtils {

    private JsonFileUtils() {
    }

    static JSONObject readJson(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A false result from copyStream counts as a failed read, so half-read text is never
            // parsed.
            if (!IoUtils.copyStream(in, out)) {
                return null;
            }
            // Bytes are decoded as UTF-8, the same charset writeJsonFile encodes with, so a
            // written file reads back unchanged.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject readJsonFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readJson(in);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    static boolean writeJsonFile(JSONObject json, File file) {
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so an earlier meta.json is replaced
            // rather than appended to.
            out = new FileOutputStream(file);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
