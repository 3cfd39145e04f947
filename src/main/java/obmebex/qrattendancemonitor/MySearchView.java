/*
 * An edit text locked to one line whose editor-action handler passes the current text to a
 * registered OnSearchActionListener. It does this when the keyboard's search action or an Enter
 * key-down arrives. Without a listener the action goes unhandled and the default behaviour
 * applies.
 */
package obmebex.qrattendancemonitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Single-line search field. The search key or Enter hands the typed text to the listener.
 */
public class MySearchView extends AppCompatEditText {

    public interface OnSearchActionListener {
        void onSearchAction(String search_text);
    }

    private OnSearchActionListener listener;

    public MySearchView(Context context) {
        super(context);
        init();
    }

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnEditorActionListener((v, actionId, event) -> {
            // Hardware keys arrive with a KeyEvent, while IME actions may arrive with none. Only
            // the key-down counts, so one Enter press, which sends both down and up, fires the
            // listener once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || enter) && listener != null) {
                listener.onSearchAction(getText().toString());
                // Returning true consumes the action; returning false lets the view's default
                // handling run.
                return true;
            }
            return false;
        });
    }

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        this.listener = listener;
    }
}
