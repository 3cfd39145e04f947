/*
 * Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX; not on Maven Central).
 * The camera is a device: the stand-in lens is the frames folder (standin.FrameFolder, system
 * property "qrpho.camera.frames"). getInstance returns a completed future. bindToLifecycle
 * hands each frame to the use cases while the owner is started, and unbinds them when it is
 * destroyed; with no frames folder there is no camera, and it throws IllegalArgumentException.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import standin.FrameFolder;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!FrameFolder.present()) {
            throw new IllegalArgumentException("No camera: frames folder " + FrameFolder.dir() + " is missing");
        }
        final FrameFolder.Feed feed = new FrameFolder.Feed(frame -> {
            for (UseCase useCase : useCases) useCase.onFrame(frame);
        });
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_START) {
                    feed.start();
                } else if (event == Lifecycle.Event.ON_STOP) {
                    feed.stop();
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
        return new Camera() {};
    }
}
