/*
 * Draws one heart-rate line per device address on a fixed 40 to 240 scale, with time labels under
 * the axis. The constructor starts a background loop. Once a second it appends each series' KEY_HR
 * value from the Receiver's getDeviceData bundles, or zeros that keep the series in step with the
 * elapsed seconds, and then posts a redraw. onDraw sizes the grid once and draws all series while
 * holding hrValueMap, the same lock that addSeries, removeSeries, clearSeries and the loop take.
 * Series start empty with no start time, and clearSeries returns the plot to that state.
 */
package taltero.com.benegearhrm.Draw;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.Utils.AppConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DrawHR extends View {
    private Paint paint;
    private Context context;
    private boolean running = true;
    /**
     * Samples per address, one per tick of the update loop. This map is also the lock guarding all
     * series state.
     */
    private HashMap<String, ArrayList<Integer>> hrValueMap = new HashMap<>();
    private HashMap<String, Paint> paintMap = new HashMap<>();

    /**
     * Gap count of the horizontal axis: it starts at 5, grows in onDraw and returns to 5 in
     * clearSeries.
     */
    private float maxValue = 5;//resettable
    private int viewWidth, viewHeight;//resettable

    /**
     * Millis of the first sample after construction or after clearSeries; it is 0 until then.
     */
    private long startTime;
    private float margin;
    private float currentX;//horizontal position
    private float currentY;//vertical position
    private float stepX;//horizontal distance between axis labels
    private float pointX;
    private float pointSpacing;//horizontal spacing between points
    private float maxCount;//largest series size
    private float baselineY;//vertical position of the horizontal axis
    private float unitHeight;//height of unit
    private int stepCount;//time multiplier for the axis labels
    private int labelIndex;
    private int yValue;//current Y-axis value
    private long lastStartTime;
    private float rowHeight;
    private ExecutorService executor;

    public DrawHR(Context context) {
        super(context);
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
        executor.execute(updateTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Computed on the first draw and after onConfigurationChanged. margin uses int division:
        // an 800 px wide view gives 40, so the axis is 800 - 120 = 680 px, and stepX and
        // pointSpacing both start at 136.
        if (viewWidth == 0 && viewHeight == 0) {
            viewWidth = this.getWidth();
            viewHeight = this.getHeight();
            margin = viewWidth / 20;
            stepX = (viewWidth - 3 * margin) / 5;
            pointSpacing = (viewWidth - 3 * margin) / maxValue;
            // With a height of 1040 px, rowHeight is 80 and unitHeight is 4, so 20 units of value
            // make one row.
            rowHeight = viewHeight / 13;
            unitHeight = rowHeight / 20;
        }

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        paint.setTextSize(getResources().getDimension(R.dimen.x50));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStrokeWidth(5.0f);
        canvas.drawText(context.getString(R.string.HR), margin, rowHeight, paint);
        paint.setTypeface(Typeface.DEFAULT);

        // Y-axis labels from 240 down to 40; the horizontal axis lies one row below the last one
        currentY = rowHeight;
        // Eleven labels run from 240 to 40. With rowHeight 80, baselineY ends at 12 rows, which is
        // 960, the y where a value of 40 plots.
        yValue = 240;
        while (yValue >= 40) {
            canvas.drawText(String.valueOf(yValue), margin, currentY + rowHeight +
                    (2 * unitHeight), paint);
            yValue -= 20;
            currentY += rowHeight;
            if (yValue == 20)
                baselineY = currentY;
        }
        
        // The vertical axis runs from 1.5 rows down to viewHeight - rowHeight, which is 960 for a
        // 1040 px view, the same as baselineY.
        canvas.drawLine(2 * margin, rowHeight + (rowHeight / 2), 2 * margin,
                viewHeight - rowHeight, paint);
        //horizontal axis line
        canvas.drawLine(2 * margin, baselineY, viewWidth - margin, baselineY, paint);
        // Adjusts the max value for horizontal spacing calculations, if the value of the new
        // max is more than 1 greater than the current value
        maxCount = maxValue;
        // This is the same lock the update loop and the series methods take, so the lists do not
        // change while they are drawn.
        synchronized (hrValueMap) {
            if (hrValueMap.size() > 0) {
                for (String key : hrValueMap.keySet()) {
                    if (maxCount < hrValueMap.get(key).size()) {
                        maxCount = hrValueMap.get(key).size();
                    }
                }

                // The view rescales only when the longest series passes maxValue + 1, since n
                // points need n - 1 gaps and the axis holds maxValue gaps. From 5, a 6-point
                // series still fits, while an 8-point one sets maxValue to 8 and pointSpacing to
                // 680 / 8 = 85.
                if (maxCount > maxValue + 1) {
                    maxValue = maxCount;
                    pointSpacing = (viewWidth - 3 * margin) / maxValue;
                }

                //Draw each series and its time labels
                for (String key : hrValueMap.keySet()) {
                    for (int i = 0; i < hrValueMap.get(key).size(); i++) {
                        if (i + 1 < hrValueMap.get(key).size()) {
                            pointX = 2 * margin + (pointSpacing * i);
                            // A value v sits at baselineY - (v - 40) * unitHeight. With unitHeight
                            // 4, a value of 100 lands 240 px above the axis.
                            canvas.drawLine(pointX, baselineY -
                                            (hrValueMap.get(key).get(i) - 40) *
                                            unitHeight, pointX + pointSpacing, baselineY -
                                            ((hrValueMap.get(key).get(i + 1) - 40) * unitHeight),
                                    paintMap.get(key));
                        }
                        // A 12-point series gets labels at indexes 0, 3, 6 and 9. Series of five
                        // points or fewer get none here, which also keeps the divisor above 0.
                        if (hrValueMap.get(key).size() > 5) {
                            if (i % (hrValueMap.get(key).size() / 4) == 0) {
                                canvas.drawText(String.valueOf(AppConstants.TIME_FORMAT
                                        .format(startTime + i * 1000)),
                                        2 * margin + (pointSpacing * i), baselineY +
                                                (15 * unitHeight), paint);
                            }
                        }
                    }
                }
            }
        }
        currentX = margin;
        stepCount = 1;
        labelIndex = 0;
        lastStartTime = 0;
        // Fallback labels are drawn when no sample has arrived yet or no series has passed five
        // points. They are one second apart, from startTime or the current clock, placed a quarter
        // of stepX after each step.
        if (startTime == 0 || maxCount == 5) {
            // Time labels along the horizontal axis while no series is long enough
            if (startTime == 0) {
                lastStartTime = Calendar.getInstance().getTimeInMillis();
            } else {
                lastStartTime = startTime;
            }

            while (currentX < viewWidth - margin) {
                canvas.drawText(String.valueOf(AppConstants.TIME_FORMAT.format(
                        lastStartTime + (stepCount * labelIndex) * 1000)),
                        (currentX + (stepX / 4)), baselineY + (15 * unitHeight), paint);
                labelIndex++;
                currentX += stepX;
            }
        }
    }

    /**
     * Runs on the executor's single thread. Each second it takes the KEY_HR value from each
     * series' bundle in getDeviceData, or pads with zeros when the bundle lacks it. Addresses
     * absent from getDeviceData get nothing that tick.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            while (running) {
                synchronized (hrValueMap) {
                    if (hrValueMap.size() > 0) {
                        for (String key : hrValueMap.keySet()) {
                            if (AppController.getInstance().getReceiver().getDeviceData().
                                    containsKey(key)) {
                                if (AppController.getInstance().getReceiver().getDeviceData().get(key)
                                        .containsKey("KEY_HR")) {
                                    // The first real reading starts the clock for the labels and
                                    // for the padding below.
                                    if (startTime == 0) {
                                        startTime = Calendar.getInstance().getTimeInMillis();
                                    }
                                    hrValueMap.get(key).add(AppController.getInstance().getReceiver().
                                            getDeviceData().get(key).getInt("KEY_HR"));
                                } else {
                                    // Padding only begins once the clock has started. After 6 s, a
                                    // series of 2 values is filled with zeros up to 6, and a
                                    // series already holding 6 or more gets a single zero.
                                    if (startTime > 0) {
                                        // Just in case we don't have a value in this device here
                                        // we just want to put it in here to keep things synced
                                        if ((Calendar.getInstance().getTimeInMillis() - startTime) / 1000
                                                > hrValueMap.get(key).size()) {
                                            while (hrValueMap.get(key).size() <
                                                    (Calendar.getInstance().getTimeInMillis() -
                                                            startTime) / 1000) {
                                                hrValueMap.get(key).add(0);
                                            }
                                        } else {
                                            hrValueMap.get(key).add(0);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Measures the width and height of the View
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Zeroing both sizes makes the next onDraw recompute the geometry for the new size, while
        // maxValue keeps its current value.
        viewWidth = 0;
        viewHeight = 0;
    }

    /**
     * Adds an empty series for a new address; a repeated address is ignored. Call it on the UI
     * thread, since it uses invalidate.
     */
    public void addSeries(String address) {
        synchronized (hrValueMap) {
            if (!hrValueMap.containsKey(address)) {
                hrValueMap.put(address, new ArrayList<Integer>());
                paintMap.put(address, new Paint());
                paintMap.get(address).setStrokeWidth(5.0f);
                // The colour index is the map size after the put: 1 for the first series, 2 for
                // the second.
                paintMap.get(address).setColor(Color.parseColor(AppConstants.COLOR_MAP.get(hrValueMap.size())));
                invalidate();
            }
        }
    }

    /**
     * Drops the samples and paint for an address; unknown addresses are ignored. A new series
     * takes its colour index from the count, so removing the first of two series and adding
     * another gives the newcomer index 2, the same as the remaining series.
     */
    public void removeSeries(String address) {
        synchronized (hrValueMap) {
            if (hrValueMap.containsKey(address)) {
                hrValueMap.remove(address);
                paintMap.remove(address);
                invalidate();
            }
        }
    }

    /**
     * Empties every series but keeps the addresses and colours. It resets startTime so the next
     * reading restarts the clock, and returns maxValue and pointSpacing to their starting scale.
     * It does nothing when there are no series, and must run on the UI thread because of
     * invalidate.
     */
    public void clearSeries() {
        synchronized (hrValueMap) {
            if (hrValueMap.size() > 0) {
                for (String key : hrValueMap.keySet()) {
                    hrValueMap.get(key).clear();
                }
                startTime = 0;
                maxValue = 5;
                pointSpacing = (viewWidth - 3 * margin) / maxValue;
                invalidate();
            }
        }
    }
}
