// Part of the replacement attendance server (stubs/server), for tests and local runs:
// the hand-edited data file it serves from, and the store where it keeps what the app sends.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * data() is the data file (stubs/server/data.json), read again whenever it changes on disk.
 * state() is what the app sent, kept in <store>/state.json; files go under <store>/images,
 * <store>/zips/<upload name>/, <store>/event_logs/, <store>/error_logs/, <store>/profile/.
 * Callers lock on the Store while they read or change state().
 */
public final class Store {
    private final Path dataFile;
    private final Path dir;
    private long dataStamp = -1;
    private Map<String, Object> data;
    private final Map<String, Object> state;

    public Store(Path dataFile, Path dir) throws IOException {
        this.dataFile = dataFile;
        this.dir = dir;
        Files.createDirectories(dir);
        Path st = dir.resolve("state.json");
        state = Files.exists(st) ? Json.obj(Json.parse(Files.readString(st))) : new java.util.LinkedHashMap<>();
    }

    public Path dir() { return dir; }

    public Path dataFile() { return dataFile; }

    public synchronized Map<String, Object> data() {
        try {
            long stamp = Files.getLastModifiedTime(dataFile).toMillis() ^ Files.size(dataFile);
            if (data == null || stamp != dataStamp) {
                data = Json.obj(Json.parse(Files.readString(dataFile)));
                dataStamp = stamp;
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("stubserver: data file " + dataFile + ": " + e);
            if (data == null) data = new java.util.LinkedHashMap<>();
        }
        return data;
    }

    /** A top-level list of the data file, e.g. "employees". */
    public List<Object> list(String key) { return Json.arr(data().get(key)); }

    public Map<String, Object> state() { return state; }

    /** A list in the store, created on first use. */
    public synchronized List<Object> stateList(String key) {
        Object o = state.get(key);
        if (!(o instanceof List)) state.put(key, o = new java.util.ArrayList<>());
        return Json.arr(o);
    }

    /** A map in the store, created on first use. */
    public synchronized Map<String, Object> stateMap(String key) {
        Object o = state.get(key);
        if (!(o instanceof Map)) state.put(key, o = new java.util.LinkedHashMap<>());
        return Json.obj(o);
    }

    public synchronized void save() throws IOException {
        Path tmp = dir.resolve("state.json.tmp");
        Files.writeString(tmp, Json.write(state));
        Files.move(tmp, dir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A file of the store, its folder created: file("images", "a.jpg"). */
    public Path file(String folder, String name) throws IOException {
        Path d = dir.resolve(folder);
        Files.createDirectories(d);
        return d.resolve(safeName(name));
    }

    /** Keeps the last path part only, so a sent name cannot climb out of the store. */
    public static String safeName(String name) {
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1);
        return n.isEmpty() || n.equals("..") || n.equals(".") ? "_" : n;
    }

    /** True once an image of that file name arrived (alone or in a zip). */
    public boolean hasImage(String name) {
        return Files.exists(dir.resolve("images").resolve(safeName(name)));
    }

    /**
     * Unpacks a zip into <folder>/<zip name>/ and returns its entries (name to bytes, directories
     * left out). Every "img/x" entry is also copied to images/x.
     */
    public Map<String, byte[]> unzip(String folder, String zipName, byte[] zip) throws IOException {
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        Path out = file(folder, zipName);
        Files.createDirectories(out);
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                byte[] b = zin.readAllBytes();
                String rel = e.getName().replace('\\', '/');
                entries.put(rel, b);
                Path target = out;
                for (String part : rel.split("/")) if (!part.isEmpty()) target = target.resolve(safeName(part));
                Files.createDirectories(target.getParent());
                Files.write(target, b);
                if (rel.startsWith("img/")) Files.write(file("images", rel.substring(4)), b);
            }
        }
        return entries;
    }

    static String text(byte[] b) { return b == null ? "" : new String(b, StandardCharsets.UTF_8); }
}
