/*
 * Shows a toast with a custom layout that holds a message and an optional image loaded from a file
 * path. An instance comes from notifyApp, which inflates the layout once for the given activity.
 * Each showMessage call refills that same view and wraps it in a new Toast. isShowing reports
 * whether that view is on screen and also writes the result to the app's error log.
 */
package obmebex.qrattendancemonitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CustomToast {

    private Toast custom_toast;

    private TextView toast_message;

    private ImageView toast_image;

    private View view;

    private Context app_context;

    private CustomToast(Activity context){
        app_context = context;

        LayoutInflater inflater = context.getLayoutInflater();

        // The same inflated view is reused by every showMessage call on this instance, so text and
        // image carry over from one call to the next.
        view = inflater.inflate(R.layout.custom_toast_view, context.findViewById(R.id.custom_toast_view));

        toast_message = view.findViewById(R.id.toast_message);
        toast_image = view.findViewById(R.id.toast_image);
    }

    public static CustomToast notifyApp(Activity context){
        return new CustomToast(context);
    }

    public boolean isShowing(){
        MainActivity.writeToErrorLog("Showing notify: " + view.isShown());

        return view.isShown();
    }

    public void showMessage(String message, int duration){
        showMessage(message, duration, null);
    }

    public void showMessage(String message, int duration, String image_path){

        // Once the image is made visible, nothing hides it again. Later calls without a path
        // therefore still show the last image. If the file is missing, the previous image and its
        // visibility stay unchanged.
        if(image_path != null){
            Bitmap bitmap;

            try {
                bitmap = BitmapFactory.decodeStream(new FileInputStream(image_path));
                toast_image.setImageBitmap(bitmap);
                toast_image.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException ignore) {
                /*Ignore*/
            }
        }

        toast_message.setText(message);

        // A new Toast is created on each call. duration is passed straight to setDuration, so it
        // takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG. The toast is centred vertically with zero
        // offsets.
        custom_toast = new Toast(app_context);

        custom_toast.setDuration(duration);

        custom_toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);

        custom_toast.setView(view);

        custom_toast.show();

    }
}
