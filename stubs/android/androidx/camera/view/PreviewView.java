/*
 * Stand-in for androidx.camera.view.PreviewView (CameraX; not on Maven Central). It shows each
 * frame of the stand-in camera (standin.FrameFolder) that its Preview hands on, filling the view.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final ImageView frame_view;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frame_view = new ImageView(context);
        frame_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frame_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return frame_view::setImageBitmap;
    }
}
