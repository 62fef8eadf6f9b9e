/*
 * An image view that the user can drag. onMeasure caches the view size, the screen width and a
 * bottom limit. onTouchEvent moves the view with layout to a new rectangle kept inside those
 * limits, and its return value says whether the gesture is taken as a drag.
 */
package taltero.com.taltero.ImageView;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class DragButton extends AppCompatImageView {
    private Context context;

    /**
     * Reused after a move to rebuild the right and bottom edges, which keeps the view's size.
     */
    private int viewWidth, viewHeight;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int maxBottom;
    private float touchStartY;
    private float touchStartX;
    private float deltaY;
    private float deltaX;
    private int newLeft, newTop, newRight, newBottom;
    private boolean dragging = false;

    public DragButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;

        // Lowest allowed bottom edge: the display height minus 280 px.
        maxBottom = displayMetrics.heightPixels - 280;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels.
     */
    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }


    /**
     * Handle touch
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Base handling runs first, so the image view's press and click handling still apply.
        super.onTouchEvent(event);

        /**
         * Drag part
         */
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Coordinates are view-relative, so this records where on the view the finger
                // grabbed it.
                touchStartX = event.getX();
                touchStartY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The view is laid out again under the finger after each move, so this is the
                // finger's offset from the grab point. E.g. grabbed at y 20 with the finger now at
                // y 45: deltaY is 25, which moves the view down 25 px.
                deltaX = event.getX() - touchStartX;
                deltaY = event.getY() - touchStartY;

                newLeft = 0;
                newRight = 0;
                newTop = 0;
                newBottom = 0;
                // Moves once either axis exceeds 10 px; a smaller move leaves the view in place
                // and returns false.
                if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                    newLeft = (int) (getLeft() + deltaX);
                    newRight = newLeft + viewWidth;
                    newTop = (int) (getTop() + deltaY);
                    newBottom = newTop + viewHeight;
                    // moving left or right over screen
                    if (newLeft < 0) {
                        newLeft = 0;
                        newRight = newLeft + viewWidth;
                    } else if (newRight > screenWidth) {
                        // The far edge is pinned and the near edge is derived from the size, so
                        // clamping never shrinks the view.
                        newRight = screenWidth;
                        newLeft = newRight - viewWidth;
                    }
                    // moving top or bottom over screen
                    if (newTop < 0) {
                        newTop = 0;
                        newBottom = newTop + viewHeight;
                    } else if (newBottom > maxBottom) {
                        newBottom = maxBottom;
                        newTop = newBottom - viewHeight;
                    }

                    layout(newLeft, newTop, newRight, newBottom);
                } else {
                    dragging = false;
                }

                break;

            case MotionEvent.ACTION_UP:
                // Up and cancel only clear the pressed state; dragging keeps its value until the
                // next down.
                setPressed(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }

        return dragging;
    }

}
