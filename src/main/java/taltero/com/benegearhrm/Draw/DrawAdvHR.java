/*
 * Draws one heart-rate line per device address, for the readings kept under KEY_ADV_HR, on a fixed
 * 40 to 240 scale with time labels under the axis. The constructor starts a background loop. Once
 * a second it appends each series' latest value from the Receiver's adv device data, or zeros that
 * keep the series in step with the elapsed seconds, and then posts a redraw. onDraw sizes the grid
 * once and draws every series while holding hrValueMap, the same lock the loop and addSeries take.
 * addSeries also copies the readings the recorder already holds, and the loop ends when the view
 * is detached.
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

public class DrawAdvHR extends View {
    private Paint paint;
    private Context context;
    /**
     * Read by the update thread and cleared on the UI thread in onDetachedFromWindow; volatile
     * makes the cleared value visible to the loop.
     */
    private volatile boolean running = true;
    /**
     * Samples per address, one per tick of the update loop. This map is also the lock for all
     * series access.
     */
    private HashMap<String, ArrayList<Integer>> hrValueMap = new HashMap<>();
    private HashMap<String, Paint> paintMap = new HashMap<>();

    /**
     * Number of point gaps the horizontal axis is split into. It starts at 5 and only grows, in
     * onDraw.
     */
    private float maxValue = 5;
    private int viewWidth, viewHeight;//resettable

    /**
     * Millis of the first sample. Time labels are startTime plus one second per index, and 0 means
     * no sample yet.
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

    public DrawAdvHR(Context context) {
        super(context);
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
        executor.execute(updateTask);
        // Seeds the clock from the processor's getAdvStartTime. If that is 0, the update loop sets
        // it at the first reading.
        startTime = AppController.getInstance().getReceiver().getProcessor().getAdvStartTime();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Geometry is computed on the first draw and again after onConfigurationChanged zeroes the
        // size. margin is int division: a 1010 px wide view gives 50, so stepX and pointSpacing
        // both start at (1010 - 150) / 5 = 172.
        if (viewWidth == 0 && viewHeight == 0) {
            viewWidth = this.getWidth();
            viewHeight = this.getHeight();
            margin = viewWidth / 20;
            stepX = (viewWidth - 3 * margin) / 5;
            pointSpacing = (viewWidth - 3 * margin) / maxValue;
            // With a height of 1300 px, rowHeight is 100 and unitHeight is 5. One unit of value is
            // unitHeight pixels, so 20 units make one row.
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
        // With rowHeight 100 the eleven labels are drawn at y 210 down to 1210. baselineY ends at
        // 1200, the y where a value of 40 plots.
        yValue = 240;
        while (yValue >= 40) {
            canvas.drawText(String.valueOf(yValue), margin, currentY + rowHeight +
                    (2 * unitHeight), paint);
            yValue -= 20;
            currentY += rowHeight;
            if (yValue == 20)
                baselineY = currentY;
        }
        
        // The vertical axis runs from 1.5 rows down to viewHeight - rowHeight, which is 1200 for a
        // 1300 px view, the same as baselineY.
        canvas.drawLine(2 * margin, rowHeight + (rowHeight / 2), 2 * margin,
                viewHeight - rowHeight, paint);
        //horizontal axis line
        canvas.drawLine(2 * margin, baselineY, viewWidth - margin, baselineY, paint);
        // Adjusts the max value for horizontal spacing calculations, if the value of the new
        // max is more than 1 greater than the current value
        maxCount = maxValue;
        // This is the same lock the update loop takes, so no sample is appended while the series
        // are measured and drawn.
        synchronized (hrValueMap) {
            if (hrValueMap.size() > 0) {
                for (String key : hrValueMap.keySet()) {
                    if (maxCount < hrValueMap.get(key).size()) {
                        maxCount = hrValueMap.get(key).size();
                    }
                }

                // The view rescales only when the longest series passes maxValue + 1. n points
                // span (n - 1) * pointSpacing, and maxValue * pointSpacing is the whole axis, so
                // up to maxValue + 1 points still fit. Starting from 5, a 6-point series keeps the
                // spacing and a 7-point one sets it to 860 / 7.
                if (maxCount > maxValue + 1) {
                    maxValue = maxCount;
                    pointSpacing = (viewWidth - 3 * margin) / maxValue;
                }

                //Draw each series and its time labels
                for (String key : hrValueMap.keySet()) {
                    for (int i = 0; i < hrValueMap.get(key).size(); i++) {
                        if (i + 1 < hrValueMap.get(key).size()) {
                            // Each segment joins point i to point i + 1. A value v plots at
                            // baselineY - (v - 40) * unitHeight, so 240 lands 10 rows up and a
                            // padded 0 lands 40 units below the axis.
                            pointX = 2 * margin + (pointSpacing * i);
                            // A segment that throws is logged, and drawing moves on to the next
                            // point.
                            try {
                                canvas.drawLine(pointX, baselineY -
                                                (hrValueMap.get(key).get(i) - 40) *
                                                unitHeight, pointX + pointSpacing, baselineY -
                                                ((hrValueMap.get(key).get(i + 1) - 40) * unitHeight),
                                        paintMap.get(key));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Per-series time labels appear once a series has more than five points,
                        // at every (size / 4)-th index. Size 20 labels indexes 0, 5, 10 and 15;
                        // size 6 labels every index. The size check also keeps the divisor from
                        // being 0.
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
        // Fallback labels are drawn when there is no first sample yet or maxCount stayed at 5,
        // meaning no series has more than five points. They are one second apart, from startTime
        // or else from the current clock. With width 1010 there are six, the first at x = 50 + 43.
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
     * Runs on the executor's single thread. Each second it visits every series whose address
     * appears in the Receiver's adv device data. It appends the bundle's KEY_ADV_HR value, or pads
     * with zeros when the bundle lacks it. Addresses missing from that data get nothing that
     * second.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            while (running) {
                synchronized (hrValueMap) {
                    if (hrValueMap.size() > 0) {
                        for (String key : hrValueMap.keySet()) {
                            if (AppController.getInstance().getReceiver().getAdvDeviceDataMap().
                                    containsKey(key)) {
                                if (AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(key)
                                        .containsKey("KEY_ADV_HR")) {
                                    // The first real reading starts the clock used for the time
                                    // labels and for the padding below.
                                    if (startTime == 0) {
                                        startTime = Calendar.getInstance().getTimeInMillis();
                                    }
                                    hrValueMap.get(key).add(AppController.getInstance().getReceiver().
                                            getAdvDeviceDataMap().get(key).getInt("KEY_ADV_HR"));
                                } else {
                                    // Padding only begins once the clock has started. If 10 s have
                                    // passed and the series holds 7 values, zeros are added up to
                                    // 10; if it already holds 10 or more, a single zero is
                                    // appended.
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
                // postInvalidate is used because this is not the UI thread; the next onDraw picks
                // up the new samples.
                postInvalidate();
                try {
                    // An interrupt is only printed, and the loop goes on while running is true.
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
        // maxValue keeps whatever it has grown to.
        viewWidth = 0;
        viewHeight = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The chart leaves with its dialog, and a new dialog builds a new chart, so its loop ends.
        running = false;
        // shutdown does not interrupt the loop. The loop exits at its next check of running, up to
        // one second later.
        executor.shutdown();
    }

    /**
     * Registers a series for an address once; a repeated address is ignored. Call it on the UI
     * thread, since it uses invalidate.
     */
    public void addSeries(String address) {
        synchronized (hrValueMap) {
            if (!hrValueMap.containsKey(address)) {
                hrValueMap.put(address, new ArrayList<Integer>());
                paintMap.put(address, new Paint());
                paintMap.get(address).setStrokeWidth(5.0f);
                // The colour index is the map size after the put, so the first series takes entry
                // 1 and the second takes entry 2.
                paintMap.get(address).setColor(Color.parseColor(AppConstants.COLOR_MAP.get(hrValueMap.size())));
                // Readings the recorder already holds for this address are copied in first, so the
                // line starts with that history and the loop appends after it.
                if (AppController.getInstance().getReceiver().getProcessor().getRecorder()
                        .getAdvHrMap().containsKey(address)) {
                    for (int i = 0; i < AppController.getInstance().getReceiver().getProcessor().getRecorder()
                            .getAdvHrMap().get(address).size(); i++) {
                        hrValueMap.get(address).add(AppController.getInstance().getReceiver().getProcessor().getRecorder()
                                .getAdvHrMap().get(address).get(i));
                    }
                }
                invalidate();
            }
        }
    }

    /**
     * Returns the live map, not a copy. Code that reads it while the update loop runs should lock
     * on it as this class does.
     */
    public HashMap<String, ArrayList<Integer>> getHrValueMap() {
        return hrValueMap;
    }
}
