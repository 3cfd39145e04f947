/*
 * Tests the replacement attendance server over HTTPS, one fresh server and temporary store
 * directory per test. Requests go as form-encoded POSTs to the admin-ajax path, or as a GET to the
 * chart path, and the raw response text is checked. The first test is an ordered sequence: each
 * step relies on the state the previous one left on the server.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The replacement attendance server alone, over HTTPS on a free port. */
public class ReplacementServerTest {
    private ReplacementServer server;
    private String base;
    private Path store;

    @Before
    public void start() throws Exception {
        store = Files.createTempDirectory("store");
        server = new ReplacementServer(ReplacementServer.home().resolve("data.json"), store);
        // Port 0 lets the server pick a free port; the returned port builds the base URL.
        base = "https://localhost:" + server.listen(0) + "/";
    }

    @After
    public void stop() throws Exception {
        server.stop();
        try (java.util.stream.Stream<Path> files = Files.walk(store)) {
            // Reverse order visits children before their directory, so each directory is empty
            // when it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private String post(String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "wp-admin/admin-ajax.php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the writer sends the whole body before the response code is read.
        try (OutputStreamWriter w = new OutputStreamWriter(c.getOutputStream())) {
            w.write(body);
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadedAttendanceWithoutImageIsListedUntilTheImageArrives() throws Exception {
        assertEquals("{\"status\":true,\"message\":\"1 attendance rows saved\"}",
                post("action=bulk_upload_attendance2&staff_id[]=EMP-0001&the_date[]=2024-01-08 08:01:00&log_mode[]=0"
                        + "&staff_image[]=/data/files/a.jpg&device[]=00:00:00:00:00:00&e_id[]=101"));
        // The row is listed with its image path and e_id because no file for a.jpg is stored yet.
        assertEquals("[{\"id\":\"EMP-0001\",\"image\":\"/data/files/a.jpg\",\"eid\":\"101\"}]",
                post("action=check_broken_link_images&device=00:00:00:00:00:00&iid=x&with_eids=1"));

        // Base64.DEFAULT-style text with line breaks and "+" signs, form-encoded
        byte[] jpeg = new byte[300];
        for (int i = 0; i < jpeg.length; i++) jpeg[i] = (byte) (i * 7 + 251);
        // 76-character lines joined by "\n", plus a trailing newline, copy the Android default
        // Base64 layout.
        String b64 = Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(jpeg) + "\n";
        assertTrue(b64.contains("+"));
        // URL-encoding turns "+" and newlines into escapes, so the stored file matches only if the
        // server decodes them back exactly.
        post("image_data=" + java.net.URLEncoder.encode(b64, "UTF-8") + "&file_name=a.jpg&action=upload_image_new&staff_id=EMP-0001&e_id=101");
        Path stored = server.store().dir().resolve("images/a.jpg");
        assertTrue(java.util.Arrays.equals(jpeg, Files.readAllBytes(stored)));
        // Once the image is stored, the missing-image list is empty.
        assertEquals("[]", post("action=check_broken_link_images&device=00:00:00:00:00:00&iid=x&with_eids=1"));
        // A month query on a date in the same month returns the uploaded row's time and mode.
        assertTrue(post("action=app_get_log_data&e_id=101&selection=month&date=2024-01-20")
                .contains("\"log_data\":[{\"the_date\":\"2024-01-08 08:01:00\",\"log_mode\":\"0\"}]"));
    }

    @Test
    public void chartAnswersAPngForTheAppsRawQuery() throws Exception {
        // The query holds a raw "|" and an escaped newline, as the app sends it; chs sets the 250
        // checked below.
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "chart?chs=250x250&cht=qr&chld=L|1&chl=Ana+Reyes%0AEMP-0001").openConnection();
        assertEquals(200, c.getResponseCode());
        // Turning the cache off makes ImageIO read the stream in memory instead of through a
        // temporary file.
        javax.imageio.ImageIO.setUseCache(false);
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(c.getInputStream());
        assertEquals(250, img.getWidth());
    }
}
