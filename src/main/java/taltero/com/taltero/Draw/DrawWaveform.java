/*
 * Draws a black chart with a white grid around a baseline, and a green trace through up to 500
 * samples kept in a circular list. addSample overwrites the slot at sampleIndex and blanks the
 * next two slots, so onDraw leaves a gap just ahead of the newest point. Sizes are computed on the
 * first draw. They are computed again after resetSize zeroes them on a configuration change. Touch
 * drags move cursorY, which is the trace's zero line, while the grid stays on baselineY.
 */
package taltero.com.taltero.Draw;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import taltero.com.benegearhrm.R;

import java.util.ArrayList;

public class DrawWaveform extends View {
    private Paint wavePaint;
    private int amplitudeScale;
    private float gridY, gridX;
    private float startY, endY;
    private float xStep;
    /**
     * Next write slot, cycling from 0 to 499.
     */
    private int sampleIndex;
    private float baselineY, cursorY, lastTouchY, touchDownY;
    private Paint gridPaint;
    private float cellHeight, subCellHeight;
    private int viewWidth;
    private float dragStep;
    private int viewHeight;

    /**
     * Null entries are the slots that addSample blanks ahead of the write position.
     */
    private ArrayList<Float> samples;

    public DrawWaveform(Context context) {
        super(context);
        sampleIndex = 0;
        // paint object for drawing waveforms
        wavePaint = new Paint();
        samples = new ArrayList<Float>();
        amplitudeScale = 1;
        wavePaint.setColor(Color.GREEN);
        wavePaint.setStrokeWidth(5f);
        wavePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);



        // E.g. a 1000 x 1000 view gives cellHeight 100, subCellHeight 20, xStep 2 and baselineY
        // about 666.7. cursorY returns to the baseline, which drops any drag offset.
        if (viewWidth == 0 && viewHeight == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            cellHeight = viewHeight / 10f;
            subCellHeight = cellHeight / 5f;
            xStep = viewWidth / 500f;
            baselineY = (viewHeight / 3f) * 2;
            cursorY = baselineY;
        }

        gridPaint = new Paint();
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, viewWidth, viewHeight, gridPaint);

        gridPaint.setColor(Color.WHITE);
        //draw grid up
        gridY = baselineY;
        // Each step up draws the cell line thick, except at the baseline itself. It then draws
        // five thin lines at subCellHeight spacing, the first of them on the cell line.
        while (gridY > 0) {
            if (gridY < baselineY) {
                gridPaint.setAlpha(153);
                gridPaint.setStrokeWidth(3f);
                canvas.drawLine(0, gridY, viewWidth, gridY, gridPaint);
            }
            gridPaint.setAlpha(102);
            gridPaint.setStrokeWidth(1f);
            for (int i = 0; i < 5; i++) {
                canvas.drawLine(0, gridY - i * subCellHeight, viewWidth, gridY - i * subCellHeight, gridPaint);
            }
            gridY -= cellHeight;
        }

        //draw grid down
        gridY = baselineY;
        while (gridY < viewHeight) {
            if (gridY > baselineY) {
                gridPaint.setAlpha(153);
                gridPaint.setStrokeWidth(3f);
                canvas.drawLine(0, gridY, viewWidth, gridY, gridPaint);
            }
            gridPaint.setAlpha(102);
            gridPaint.setStrokeWidth(1f);
            for (int i = 0; i < 5; i++) {
                canvas.drawLine(0, gridY + i * subCellHeight, viewWidth, gridY + i * subCellHeight, gridPaint);
            }
            gridY += cellHeight;
        }

        //draw vertical grid lines
        gridX = 0;
        // Vertical spacing reuses cellHeight and subCellHeight, so the cells are square.
        while (gridX < viewWidth) {
            gridPaint.setAlpha(153);
            gridPaint.setStrokeWidth(3f);
            canvas.drawLine(gridX, 0, gridX, viewHeight, gridPaint);

            gridPaint.setAlpha(102);
            gridPaint.setStrokeWidth(1f);
            for (int i = 0; i < 5; i++) {
                canvas.drawLine(gridX + i * subCellHeight, 0, gridX + i * subCellHeight, viewHeight, gridPaint);
            }
            gridX += cellHeight;
        }


        gridPaint.setAlpha(204);
        gridPaint.setStrokeWidth(10f);
        canvas.drawLine(0, baselineY, viewWidth, baselineY, gridPaint);


        for (int i = 0; i < samples.size(); i++) {
            try {
                // Segments that touch a null slot, or that start at the last entry, are skipped.
                if (i + 1 < samples.size() && samples.get(i) != null && samples.get(i + 1) != null) {
                    // With cellHeight 100 and amplitudeScale 1, a sample of 0.001 sits 100 px
                    // above cursorY, which is one cell.
                    startY = (cursorY - samples.get(i) * 1000 * cellHeight * amplitudeScale);
                    endY = (cursorY - samples.get(i + 1) * 1000 * cellHeight * amplitudeScale);
                    // Clamping flattens large values at the view's top or bottom edge.
                    if (startY <= 0)
                        startY = 0;
                    else if (startY >= viewHeight)
                        startY = viewHeight;

                    if (endY <= 0)
                        endY = 0;
                    else if (endY >= viewHeight)
                        endY = viewHeight;
                    canvas.drawLine(i * xStep, startY, (i + 1) * xStep, endY, wavePaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetSize();
    }

    /**
     * The next onDraw then recomputes the cell sizes, xStep, baselineY and cursorY.
     */
    public void resetSize() {
        viewWidth = 0;
        viewHeight = 0;
    }

    /**
     * Handle touch
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        /**
         * Drag part
         */
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                lastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:



                // When cursorY is within 10 px of the finger, it snaps to the finger. Farther
                // away, it steps by a resource dimension, using the larger one beyond 100 px.
                if (cursorY <= event.getY() + 10 && cursorY >= event.getY() - 10) {
                    dragStep = -1;
                } else if (cursorY > event.getY() || cursorY < event.getY()) {
                    if (Math.abs(cursorY - event.getY()) > 100)
                        dragStep = getContext().getResources().getDimension(R.dimen.x10);
                    else
                        dragStep = getContext().getResources().getDimension(R.dimen.x1);
                }

                if (dragStep > 0) {
                    // Step direction follows the finger's motion since the previous event: moving
                    // the finger down moves cursorY down.
                    if (lastTouchY - event.getY() < 0) {
                        cursorY += dragStep;
                    } else {
                        cursorY -= dragStep;
                    }
                } else if (dragStep == -1) {
                    cursorY = event.getY();
                }

                lastTouchY = event.getY();
                break;
        }

        // Returning true keeps the gesture's move events coming to this view.
        return true;
    }

    /**
     * Appends until 500 entries exist, then replaces entries in place. E.g. at sampleIndex 10 on a
     * full list, slot 10 gets the value, slots 11 and 12 become null, and sampleIndex becomes 11.
     * At index 499, nothing past the end is blanked. No redraw is requested here.
     */
    public void addSample(float value) {
        if (samples.size() < 500)
            samples.add(value);
        else {
            samples.remove(sampleIndex);
            samples.add(sampleIndex, value);
            if (sampleIndex + 1 < samples.size()) {
                samples.remove(sampleIndex + 1);
                samples.add(sampleIndex + 1, null);
            }
            if (sampleIndex + 2 < samples.size()) {
                samples.remove(sampleIndex + 2);
                samples.add(sampleIndex + 2, null);
            }
        }
        if (sampleIndex < 499)
            sampleIndex++;
        else
            sampleIndex = 0;
    }

    /**
     * Multiplies sample heights from the next draw on.
     */
    public void setMM(int mm) {
        amplitudeScale = mm;
    }

    /**
     * The redraw then shows only the grid.
     */
    public void clearSamples() {
        samples.clear();
        sampleIndex = 0;
        invalidate();
    }
}
