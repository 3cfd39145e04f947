/*
 * Part of the stand-in for the camera (androidx.camera and com.google.android.gms.vision.CameraSource).
 * Not a vendor class: it is what the stand-in lens sees.
 *
 * The lens sees image files in a folder named by the system property "qrpho.camera.frames"
 * (default: <java.io.tmpdir>/qrpho-camera-frames). The newest file (by modification time, then
 * name) is the current frame. No folder means no camera. While a camera is bound or started, a
 * Feed hands the current frame on every FRAME_INTERVAL_MS on the main looper.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

public final class FrameFolder {
    public static final String PROPERTY = "qrpho.camera.frames";
    public static final long FRAME_INTERVAL_MS = 100;

    private static String cached_key;
    private static Bitmap cached_frame;

    private FrameFolder() {}

    public static File dir() {
        return new File(System.getProperty(PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "qrpho-camera-frames").getPath()));
    }

    public static boolean present() {
        return dir().isDirectory();
    }

    /** The newest image file decoded, or null when the folder holds none. */
    public static synchronized Bitmap current() {
        File[] files = dir().listFiles(File::isFile);
        if (files == null || files.length == 0) return null;
        File newest = files[0];
        for (File f : files) {
            if (f.lastModified() > newest.lastModified()
                    || (f.lastModified() == newest.lastModified() && f.getName().compareTo(newest.getName()) > 0)) {
                newest = f;
            }
        }
        String key = newest.getPath() + ":" + newest.lastModified() + ":" + newest.length();
        if (!key.equals(cached_key)) {
            try {
                byte[] bytes = Files.readAllBytes(newest.toPath());
                cached_frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                cached_frame = null;
            }
            cached_key = key;
        }
        return cached_frame;
    }

    public static byte[] toJpeg(Bitmap frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Hands the current frame to a sink at the frame rate while started. */
    public static final class Feed implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Consumer<Bitmap> sink;
        private boolean running;

        public Feed(Consumer<Bitmap> sink) {
            this.sink = sink;
        }

        public void start() {
            if (running) return;
            running = true;
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }

        public void stop() {
            running = false;
            handler.removeCallbacks(this);
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            Bitmap frame = current();
            if (frame != null) sink.accept(frame);
            // the sink may have stopped the feed
            if (running) handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    }
}
