/*
 * Static file and response helpers for the download code: Java-serialized objects and UTF-8 text
 * at given paths, with parent folders created before any write, a header lookup, and a JSON status
 * check that gates Gson parsing.
 */
package com.iflytek.business.content.download;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDownloadHelper {

    /**
     * The caller casts the result. A missing file throws FileNotFoundException, and an unknown
     * stored class throws ClassNotFoundException.
     */
    public static Object readObjFromFile(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        }
    }

    public static void writeObjToFile(String path, Object obj) throws IOException {
        // makeParent creates the book's folder first, so the first save under books/<contentId>/
        // succeeds.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(makeParent(path)))) {
            out.writeObject(obj);
        }
    }

    public static String readDataFromFile(String path) throws IOException {
        // Reads the whole file into memory at once.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    public static void writeDataToFile(String path, String data) throws IOException {
        // Replaces any existing file at the path.
        Files.write(makeParent(path).toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    private static File makeParent(String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // Only creates the folder when it is missing; if mkdirs fails, the write is refused with
        // an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return file;
    }

    /**
     * The value of the first header of that name (any case), or null.
     */
    public static String getHeaderValue(Header[] headers, String name) {
        if (headers != null) {
            for (Header header : headers) {
                // Matching ignores case, so "content-length" finds "Content-Length"; only the
                // first match counts.
                if (header.getName().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Reads a chapter-info page; a refusal (a status other than 1000) throws with its message.
     */
    public static DownloadChapters parseJsonChapters(String json) throws JSONException {
        return new Gson().fromJson(checkStatus(json), DownloadChapters.class);
    }

    /**
     * Returns the answer when its status is 1000, else throws with its message.
     */
    static String checkStatus(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        // optString gives "" when status is absent, so a missing status counts as a refusal. For
        // example, {"status":"1024","message":"relogin"} throws "1024 relogin".
        if (!"1000".equals(jo.optString("status"))) {
            throw new JSONException(jo.optString("status") + " " + jo.optString("message"));
        }
        // Returns the input unchanged, so callers parse the same string a second time.
        return json;
    }
}
