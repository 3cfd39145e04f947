/*
 * A button that can carry one of two custom drawable states, login or logout. The setters choose
 * which flag is on, and onCreateDrawableState merges the matching attribute so a state-list
 * drawable can change the button's look.
 */
package obmebex.qrattendancemonitor.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import obmebex.qrattendancemonitor.R;

public class CustomButton extends AppCompatButton
{
    private static final int[] STATE_LOGIN = {R.attr.state_login};
    private static final int[] STATE_LOGOUT = {R.attr.state_logout};
    private boolean is_login = false;
    private boolean is_logout = false;

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Only changes the flags; the drawable state picks them up the next time the framework calls
     * onCreateDrawableState.
     */
    public void setLogStateLogin()
    {
        is_login = true;
        is_logout = false;
    }

    public void setLogStateLogout()
    {
        is_login = false;
        is_logout = true;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Two extra slots are reserved, and the setters keep the flags exclusive, so at most one
        // custom state is merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if(is_login)
        {
            mergeDrawableStates(drawableState, STATE_LOGIN);
        }
        if(is_logout)
        {
            mergeDrawableStates(drawableState, STATE_LOGOUT);
        }

        return drawableState;
    }
}
