/*
 * Draws a heart-rate style trace of float samples over a square grid on a black background.
 * addSample stores up to 500 samples; once full, it overwrites them in a ring at writeIndex and
 * nulls the next two slots, so a short gap runs just ahead of the newest point. onDraw works out
 * its geometry from the view size on the first draw, or after resetSize. It then paints the grid
 * around a baseline at two-thirds height and joins each pair of adjacent non-null samples,
 * measured from cursorY. Touch drags move cursorY, and setGainMultiplier scales the amplitude.
 */
package taltero.com.benegearhrm.Draw;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import taltero.com.benegearhrm.R;

import java.util.ArrayList;

public class DrawWaveform extends View
{
    private Paint wavePaint = new Paint();
    /**
     * Built again on every onDraw and used for the background, all grid lines and the baseline.
     */
    private Paint gridPaint;

    /**
     * Zero in both means the geometry has not been worked out yet; resetSize puts them back to
     * zero so the next onDraw measures again.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Slot that the next sample replaces once the list holds 500 entries; it cycles 0..499.
     */
    private int writeIndex = 0;
    /**
     * Can hold nulls, which mark the blanked slots just ahead of the write position.
     */
    private ArrayList<Float> samples = new ArrayList<>();
    private float sampleY1;
    private float sampleY2;

    /**
     * Horizontal pixels per sample, set to width / 500 so 500 samples span the view; a 1000 px
     * width gives 2 px.
     */
    private float sampleSpacing;

    private float minorGridStep;
    private float majorGridStep;

    /**
     * Fixed grid origin; cursorY is the trace's zero level, which starts here and moves with touch
     * drags.
     */
    private float baselineY;
    private float cursorY;

    private int gainMultiplier = 1;

    public DrawWaveform(Context context)
    {
        super(context);
        wavePaint.setColor(Color.GREEN);
        wavePaint.setStrokeWidth(5);
        wavePaint.setAntiAlias(true);
    }

    private float currentGridY, currentGridX;
    private float touchDownY;
    private float dragDelta;
    private float lastTouchY;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Example: a height of 600 gives majorGridStep 60, minorGridStep 12 and baselineY 400.
        if (viewWidth == 0 && viewHeight == 0)
        {
            viewWidth = getWidth();
            viewHeight = getHeight();

            majorGridStep = (float) viewHeight / 10f;
            minorGridStep = majorGridStep / 5;

            sampleSpacing = (float) viewWidth / 500f;

            baselineY = (float) viewHeight / 3 * 2;
            cursorY = baselineY;
        }

        gridPaint = new Paint();

        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, viewWidth, viewHeight, gridPaint);

        gridPaint.setColor(Color.WHITE);

        // Walks up from the baseline one major step at a time. Each step gets a thick line, except
        // the baseline itself, which is drawn last. It also gets five thin lines, the first of
        // which lies on the major line.
        currentGridY = baselineY;
        while (currentGridY > 0)
        {
            if (currentGridY < baselineY)
            {
                gridPaint.setAlpha(153);
                gridPaint.setStrokeWidth(3);
                canvas.drawLine(0, currentGridY, viewWidth, currentGridY, gridPaint);
            }

            gridPaint.setAlpha(102);
            gridPaint.setStrokeWidth(1);

            for (int i = 0; i < 5; i++)
                canvas.drawLine(0, currentGridY - i * minorGridStep, viewWidth, currentGridY - i
                        * minorGridStep, gridPaint);

            currentGridY -= majorGridStep;
        }

        // Same pattern as above, walking downward to the bottom edge.
        currentGridY = baselineY;
        while (currentGridY < viewHeight)
        {
            if (currentGridY > baselineY)
            {
                gridPaint.setAlpha(153);
                gridPaint.setStrokeWidth(3);
                canvas.drawLine(0, currentGridY, viewWidth, currentGridY, gridPaint);
            }

            gridPaint.setAlpha(102);
            gridPaint.setStrokeWidth(1);

            for (int i = 0; i < 5; i++)
                canvas.drawLine(0, currentGridY + i * minorGridStep, viewWidth, currentGridY + i
                        * minorGridStep, gridPaint);

            currentGridY += majorGridStep;
        }

        // Vertical spacing also uses majorGridStep, which comes from the height, so the grid cells
        // are square.
        currentGridX = 0;
        while (currentGridX < viewWidth)
        {
            gridPaint.setAlpha(153);
            gridPaint.setStrokeWidth(3);
            canvas.drawLine(currentGridX, 0, currentGridX, viewHeight, gridPaint);

            gridPaint.setAlpha(102);
            gridPaint.setStrokeWidth(1);

            for (int i = 0; i < 5; i++)
                canvas.drawLine(currentGridX + i * minorGridStep, 0, currentGridX + i
                                * minorGridStep, viewHeight,
                        gridPaint);

            currentGridX += majorGridStep;
        }

        // Drawn after the grid so the thickest line stays on top.
        gridPaint.setAlpha(204);
        gridPaint.setStrokeWidth(10);
        canvas.drawLine(0, baselineY, viewWidth, baselineY, gridPaint);

        for (int i = 0; i < samples.size(); i++)
        {
            try
            {
                // The last index has no successor, and a segment touching a null slot is skipped;
                // this skip is what leaves the gap in the trace.
                if ((i + 1) < samples.size() && samples.get(i) != null
                        && samples.get(i + 1) != null)
                {
                    // Example: with gain 1, a sample of 0.001 gives 0.001 * 1000 = 1, which moves
                    // the point one major division (majorGridStep px) above cursorY.
                    sampleY1 = cursorY - (samples.get(i) * 1000 * majorGridStep * gainMultiplier);
                    sampleY2 = cursorY - (samples.get(i + 1) * 1000 * majorGridStep * gainMultiplier);

                    // Clamps both ends to the view so large amplitudes flatten at the edge instead
                    // of leaving the canvas.
                    if (sampleY1 <= 0)
                    {
                        sampleY1 = 0;
                    } else if (sampleY1 >= viewHeight)
                    {
                        sampleY1 = viewHeight;
                    }

                    if (sampleY2 <= 0)
                    {
                        sampleY2 = 0;
                    } else if (sampleY2 >= viewHeight)
                    {
                        sampleY2 = viewHeight;
                    }

                    // X comes from the slot index, so a slot always draws at the same horizontal
                    // place, and new samples sweep across the view as they overwrite older ones.
                    canvas.drawLine(i * sampleSpacing, sampleY1, (i + 1) * sampleSpacing,
                            sampleY2, wavePaint);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Sizes may change with the configuration, so the geometry is worked out again on the next
        // draw.
        resetSize();
    }

    public void resetSize()
    {
        viewWidth = 0;
        viewHeight = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                lastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // A finger within 10 px of the cursor sets the -1 marker, and the cursor snaps to
                // the finger. Farther away, the step is dimen x10 past 100 px and x1 otherwise.
                // The direction follows the finger's motion since the last event. Example: cursor
                // 400, finger moves 260 to 250: the distance is 150, so x10, and lastTouchY - y =
                // 10 > 0, so the cursor moves up.
                if (cursorY <= event.getY() + 10 && cursorY >= event.getY() - 10)
                {
                    dragDelta = -1f;
                } else if (cursorY > event.getY() || cursorY < event.getY())
                {
                    if ((Math.abs(cursorY - event.getY())) > 100)
                    {
                        dragDelta = getContext().
                                getResources().getDimension(R.dimen.x10);
                    } else
                    {
                        dragDelta = getContext().
                                getResources().getDimension(R.dimen.x1);
                    }
                }
                if (dragDelta > 0)
                {
                    if ((lastTouchY - event.getY()) < 0)
                    {
                        cursorY += dragDelta;
                    } else
                    {
                        cursorY -= dragDelta;
                    }
                } else if (dragDelta == -1f)
                {
                    cursorY = event.getY();
                }
                // Kept so the next move event can tell which way the finger went.
                lastTouchY = event.getY();
                break;

            default:
                break;
        }

        // Returning true for every action keeps the move events of the gesture coming to this
        // view.
        return true;
    }

    public void addSample(float sample)
    {
        // Fill phase: the list grows and writeIndex follows its size.
        if (samples.size() < 500)
        {
            samples.add(sample);
        } else
        {
            // Remove then add at the same index replaces the slot, so the size stays 500.
            samples.remove(writeIndex);
            samples.add(writeIndex, sample);

            // Guards stop at the list end: at writeIndex 498 only slot 499 is nulled, and at 499
            // none is. These nulls are overwritten as writing moves on.
            if ((writeIndex + 1) < samples.size())
            {
                samples.remove(writeIndex + 1);
                samples.add(writeIndex + 1, null);
            }

            if ((writeIndex + 2) < samples.size())
            {
                samples.remove(writeIndex + 2);
                samples.add(writeIndex + 2, null);
            }
        }

        // Wraps after slot 499 so writing starts again at the left edge.
        if (writeIndex < 499)
        {
            writeIndex++;
        } else
        {
            writeIndex = 0;
        }
    }

    /**
     * @param gainMultiplier scale factor applied to the sample amplitude
     */
    public void setGainMultiplier(int gainMultiplier)
    {
        this.gainMultiplier = gainMultiplier;
    }

    public void clearSamples()
    {
        // Resets to the fill phase and redraws an empty grid.
        samples.clear();
        writeIndex = 0;
        invalidate();
    }
}
