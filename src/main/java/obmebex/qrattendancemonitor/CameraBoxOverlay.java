/*
 * Custom view that draws a white oval outline, 4 pixels wide, with its size and position taken
 * from the view's own dimensions.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class CameraBoxOverlay extends View {

    private Bitmap image_overlay;
    private Rect image_overlay_box;
    private RectF center_box;
    private Paint paint;

    public CameraBoxOverlay(Context context) {
        super(context);
        initialize();
    }

    public CameraBoxOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CameraBoxOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CameraBoxOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * All four constructors call this, so the paint and the null boxes are set however the view is
     * created.
     */
    private void initialize(){
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);

        image_overlay_box = null;
        center_box = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if(image_overlay_box == null){
            image_overlay_box = new Rect(0, 0, width, height);
        }
        // The box is computed once, on the first draw, and then reused, so later size changes keep
        // the first oval. For a 1000x2000 view the box is 650x1300, left=(1000-650)/2=175 and
        // top=(2000-1300)/4=175. It spans 175 to 825 across and 175 to 1475 down: centered
        // horizontally but set high.
        if(center_box == null){
            int rect_width = width - (int)Math.round(width * 0.35);
            int rect_height = height - (int)Math.round(height * 0.35);
            int left = (width - rect_width) / 2;
            int top = (height - rect_height) / 4;
            int right = left + rect_width;
            int bottom = top + rect_height;
            center_box = new RectF(left, top, right, bottom);
        }

        canvas.drawOval(center_box, paint);
    }
}
