/*
 * An image view the user can drag around the screen. On each move past a 10 px threshold, it
 * shifts itself by the finger's offset from the touch-down point and clamps to the screen width
 * and a bottom limit taken at measure time, then calls layout directly. onTouchEvent returns the
 * dragging flag.
 */
package taltero.com.benegearhrm.ImageView;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class DragButton extends AppCompatImageView
{
    /**
     * Touch-down point in the view's own coordinates; since getX/getY are relative to the view,
     * the offset stays valid after each layout move.
     */
    private float touchDownX, touchDownY;

    /**
     * Filled in onMeasure; maxBottom is the display height minus 280 px, and it caps the view's
     * bottom edge.
     */
    private int width, height, maxBottom, screenWidth;
    private DisplayMetrics displayMetrics;

    private float deltaX, deltaY;
    private int newLeft, newTop, newRight, newBottom;
    private Context context;
    private boolean dragging = false;

    public DragButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Runs first so getMeasuredWidth/Height hold this pass's values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        maxBottom = displayMetrics.heightPixels - 280;
    }

    public int getStatusBarHeight()
    {
        // Looks up the platform "status_bar_height" dimen by name; getIdentifier returns 0 if it
        // is absent, and getDimensionPixelSize then throws.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Lets the image view handle pressed state and clicks; its return value is ignored.
        super.onTouchEvent(event);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;

            case MotionEvent.ACTION_MOVE:
                deltaX = event.getX() - touchDownX;
                deltaY = event.getY() - touchDownY;

                newLeft = 0;
                newRight = 0;
                newTop = 0;
                newBottom = 0;

                /**
                 * Only move when the drag exceeds 10 px on either axis
                 */
                if ((Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10))
                {

                    newLeft = (int) (getLeft() + deltaX);
                    newRight = newLeft + width;

                    newTop = (int) (getTop() + deltaY);
                    newBottom = newTop + height;

                    // Keeps the width while clamping; with screenWidth 1080 and width 200, a
                    // newLeft of 950 gives right 1080 and left 880.
                    if (newLeft < 0)
                    {
                        newLeft = 0;
                        newRight = newLeft + width;
                    } else if (newRight > screenWidth)
                    {
                        newRight = screenWidth;
                        newLeft = newRight - width;
                    }

                    // Same clamping on the vertical axis, with maxBottom as the lower limit.
                    if (newTop < 0)
                    {
                        newTop = 0;
                        newBottom = newTop + height;
                    } else if (newBottom > maxBottom)
                    {
                        newBottom = maxBottom;
                        newTop = newBottom - height;
                    }

                    layout(newLeft, newTop, newRight, newBottom);
                }else
                {
                    // A move at or under the threshold on both axes makes this event return
                    // false.
                    dragging = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;

        }
        // true after ACTION_DOWN, so the gesture continues; UP and CANCEL return whatever value
        // the last move left.
        return dragging;
    }
}
