/*
 * Custom view that plots one heart-rate line per device address from advertising data, against a
 * 40 to 240 bpm axis with time labels. A loop started in the constructor samples once a second:
 * for each tracked address it appends the KEY_ADV_HR value from the Receiver's advertising-device
 * map, or pads with zeros when none is there, then requests a redraw. onDraw reads the same lists
 * under the hrValues lock and widens the horizontal scale as they grow. addSeries registers an
 * address, seeds it from stored advertising records and picks its color. The loop stops when the
 * view is detached.
 */
package taltero.com.taltero.Draw;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import taltero.com.taltero.AppController;
import taltero.com.taltero.Utils.AppConfig;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DrawAdvHR extends View {

    private Context context;
    private float rowHeight;
    private float columnWidth;
    private float sliceWidth;
    private float stepX;
    private float stepY;
    private float labelY;
    private int currentValue;
    private int viewWidth;
    private int viewHeight;
    private Paint paint;
    /**
     * Samples per address, one per loop pass; the map is also the lock shared by the loop, onDraw
     * and addSeries.
     */
    private HashMap<String, ArrayList<Integer>> hrValues = new HashMap<>();
    private HashMap<String, Paint> seriesPaints = new HashMap<>();
    private ExecutorService executor;
    /**
     * volatile so the sampling thread sees the false written in onDetachedFromWindow.
     */
    private volatile boolean running = true;
    /**
     * How many samples the x axis spans; starts at 5 and only ever grows.
     */
    private float maxScale = 5f;
    private float maxCount;
    private float pointX;
    /**
     * Epoch millis of sample 0, used for time labels and padding; 0 means the clock has not
     * started.
     */
    private long startTime;
    private float xCursor;
    private int stepFactor;
    private int labelIndex;
    private long labelTime;
    private float baseLine;

    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            while (running) {
                synchronized (hrValues) {
                    if (hrValues.size() > 0) {
                        for (String addr : hrValues.keySet()) {
                            if (AppController.getInstance().getReceiver().getAdvDevices().containsKey(addr)) {
                                if (AppController.getInstance().getReceiver().getAdvDevices().get(addr).containsKey("KEY_ADV_HR")) {
                                    // If the constructor got 0 from the data handler, the first
                                    // reading starts the clock.
                                    if (startTime == 0) {
                                        startTime = Calendar.getInstance().getTimeInMillis();
                                    }
                                    hrValues.get(addr).add(AppController.getInstance().getReceiver().getAdvDevices().get(addr).getInt("KEY_ADV_HR"));
                                } else {
                                    if (startTime > 0) {
                                        // Padding fills to one entry per whole elapsed second: 7.4
                                        // s after start with 3 samples gives 7400/1000 = 7, so
                                        // four zeros bring the list to 7; a list already at 7 or
                                        // more gets a single zero.
                                        if ((Calendar.getInstance().getTimeInMillis() - startTime) / 1000 > hrValues.get(addr).size()) {
                                            while (hrValues.get(addr).size() < (Calendar.getInstance().getTimeInMillis() - startTime) / 1000) {
                                                hrValues.get(addr).add(0); //pad in the missing values
                                            }
                                        } else {
                                            hrValues.get(addr).add(0); //pad in the missing values
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // postInvalidate, not invalidate, because this runs on the executor thread; it
                // fires every pass, even with no series.
                postInvalidate();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public DrawAdvHR(Context context) {
        super(context);
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
        executor.execute(updater);
        // The loop is already running when this is set; if the handler reports 0, the first
        // sampled reading sets it instead.
        startTime = AppController.getInstance().getReceiver().getDataHandler().getAdvStartTime();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layout is worked out once, while both sizes are 0, and again after
        // onConfigurationChanged zeroes them. The width splits into 20 columns, and the plot spans
        // 17 of them, from column 2 to one column short of the right edge. The height splits into
        // 13 rows of 20 units each, so one unit is 1 bpm and a row covers 20 bpm.
        if (viewWidth == 0 && viewHeight == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            // Integer division happens before the float store: a width of 1090 gives 54, not 54.5;
            // rowHeight below truncates the same way.
            columnWidth = viewWidth / 20;
            sliceWidth = (viewWidth - columnWidth * 3) / 5;
            stepX = (viewWidth - columnWidth * 3) / maxScale;
            rowHeight = viewHeight / 13;
            stepY = rowHeight / 20;
        }

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        paint.setTextSize(getResources().getDimension(R.dimen.x50));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStrokeWidth(5f); // set the paint stroke width

        canvas.drawText(context.getString(R.string.HR), columnWidth, rowHeight, paint);

        paint.setTypeface(Typeface.DEFAULT);
        labelY = rowHeight;
        currentValue = 240;

        // Draws eleven labels, 240 down to 40, one row apart. After 40 is drawn, currentValue
        // becomes 20 and labelY is 12 rows, so baseLine is the 40 bpm line. Each label's text sits
        // two units below its value's height: 240 maps to baseLine minus 200 units, which is 2
        // rows, and its label is drawn at 2 rows plus 2 units.
        while (currentValue >= 40) {
            canvas.drawText(String.valueOf(currentValue), columnWidth, labelY + rowHeight + stepY * 2, paint);
            currentValue = currentValue - 20;
            labelY += rowHeight;
            if (currentValue == 20) {
                baseLine = labelY;
            }
        }

        // Vertical axis at column 2 from one and a half rows down to one row above the bottom; the
        // horizontal axis follows the 40 bpm baseline.
        canvas.drawLine(columnWidth * 2, rowHeight + rowHeight / 2, columnWidth * 2, viewHeight - rowHeight, paint);
        canvas.drawLine(columnWidth * 2, baseLine, viewWidth - columnWidth, baseLine, paint);

        // maxCount becomes the longest list length, never less than the current scale.
        maxCount = maxScale;
        synchronized (hrValues) {
            if (hrValues.size() > 0) {
                for (String addr : hrValues.keySet()) {
                    if (maxCount < hrValues.get(addr).size()) {
                        maxCount = hrValues.get(addr).size();
                    }
                }

                // The scale widens only when a list passes it by more than one sample: at scale 5,
                // a list of 6 has five segments and exactly fills the width, while a list of 7
                // sets the scale to 7.
                if (maxCount > maxScale + 1) {
                    maxScale = maxCount;
                    stepX = (viewWidth - columnWidth * 3) / maxScale;
                }

                for (String addr : hrValues.keySet()) {
                    for (int i = 0; i < hrValues.get(addr).size(); i++) {
                        // Each sample joins the next in the address's paint; a zero pad maps to 40
                        // units below baseLine, which is two rows under the axis.
                        if (i + 1 < hrValues.get(addr).size()) {
                            pointX = columnWidth * 2 + stepX * i;
                            // Any exception for one segment is printed and skipped, so the rest of
                            // the frame still draws.
                            try {
                                canvas.drawLine(pointX, baseLine - (hrValues.get(addr).get(i) - 40) * stepY, pointX + stepX, baseLine - (hrValues.get(addr).get(i + 1) - 40) * stepY, seriesPaints.get(addr));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Lists longer than 5 get a time label at every size/4-th index: size 10
                        // gives an interval of 2 and labels at 0, 2, 4, 6 and 8.
                        if ((hrValues.get(addr).size()) > 5) {
                            if (i % (hrValues.get(addr).size() / 4) == 0) {
                                canvas.drawText(String.valueOf(AppConfig.timeFormat.format(startTime + i * 1000)), columnWidth * 2 + stepX * i, baseLine + stepY * 15, paint);
                            }
                        }
                    }
                }
            }
        }
        xCursor = columnWidth;
        stepFactor = 1;
        labelIndex = 0;
        labelTime = 0;

        // maxCount equals 5 only while the scale is still 5 and no list exceeds it. Then evenly
        // spaced labels, one second apart, are drawn from the start time, or from now if the clock
        // has not started.
        if (startTime == 0 || maxCount == 5) {
            if (startTime == 0) {
                labelTime = Calendar.getInstance().getTimeInMillis();
            } else {
                labelTime = startTime;
            }

            // Steps a fifth of the plot width from column 1; at exactly 20 columns, six labels fit
            // before column 19.
            while (xCursor < viewWidth - columnWidth) {
                canvas.drawText(String.valueOf(AppConfig.timeFormat.format(labelTime + stepFactor * labelIndex * 1000)), xCursor + sliceWidth / 4, baseLine + stepY * 15, paint);
                labelIndex++;
                xCursor += sliceWidth;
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
        // Zero sizes make the next onDraw recompute the layout for the new dimensions.
        viewWidth = 0;
        viewHeight = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The chart leaves with its dialog, and a new dialog builds a new chart, so its loop ends.
        running = false;
        // shutdown does not interrupt the sleep, so the loop ends after finishing its current
        // pass.
        executor.shutdown();
    }

    public void addSeries(String address) {
        synchronized (hrValues) {
            // Repeated addresses are ignored, keeping their existing samples and color.
            if (!hrValues.containsKey(address)) {
                hrValues.put(address, new ArrayList<Integer>());
                seriesPaints.put(address, new Paint());
                seriesPaints.get(address).setStrokeWidth(5f);
                // The color key is the map size after insertion, so the first series takes
                // colorMap entry 1.
                seriesPaints.get(address).setColor(Color.parseColor(AppConfig.colorMap.get(hrValues.size())));

                // Earlier advertising records are copied into the new list first, so live samples
                // from the loop append after them.
                if (AppController.getInstance().getReceiver().getDataHandler().getRecordingEngine().getAdvRecords().containsKey(address)) {
                    for (int i = 0; i < AppController.getInstance().getReceiver().getDataHandler().getRecordingEngine().getAdvRecords().get(address).size(); i++) {
                        hrValues.get(address).add(AppController.getInstance().getReceiver().getDataHandler().getRecordingEngine().getAdvRecords().get(address).get(i));
                    }
                }

                invalidate();
            }
        }
    }

    /**
     * Returns the live map, which is also the lock the loop and onDraw synchronize on.
     */
    public HashMap<String, ArrayList<Integer>> getHrValueMap() {
        return hrValues;
    }
}
