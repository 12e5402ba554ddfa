// Stand-in for the chart library's LineChart (MPAndroidChart 2.x is not served here): a View that
// draws the data set's values as one line over the x labels, filled below when the set says so,
// with the left axis, the value labels while few enough, and the description; a touch hands the
// nearest entry to the marker view and shows it there.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View {
    private static final int Y_LABELS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "";
    private int descriptionColor = Color.BLACK;
    private int borderColor = Color.BLACK;
    private boolean drawGridBackground = true;
    private int maxVisibleValueCount = 100;
    private MarkerView markerView;
    private Entry highlighted;
    private float min;
    private float max;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public String getDescription() {
        return description;
    }

    public void setDescriptionColor(int color) {
        this.descriptionColor = color;
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /**
     * The range is worked out again at every draw in this stub, so this call only redraws; the
     * library's call recomputes the ranges and offsets and leaves the redraw to a later
     * invalidate.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    /** The entry that the last touch picked, or null. */
    public Entry getHighlighted() {
        return highlighted;
    }

    /** This stand-in draws the whole line at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private boolean hasEntries() {
        return data != null && !data.getDataSet().getEntries().isEmpty();
    }

    private float xPos(int index, int count) {
        RectF r = viewPortHandler.getContentRect();
        return count < 2 ? r.centerX() : r.left + r.width() * index / (count - 1);
    }

    /**
     * On any action but cancel, this stub picks the entry whose x lies nearest the touch and does
     * nothing else; the library's chart also drags and zooms on touch, which this stub never does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries() || event.getAction() == MotionEvent.ACTION_CANCEL) {
            return false;
        }
        layoutContent();
        List<Entry> entries = data.getDataSet().getEntries();
        Entry nearest = entries.get(0);
        for (Entry e : entries) {
            if (Math.abs(xPos(e.getXIndex(), data.getXVals().size()) - event.getX())
                    < Math.abs(xPos(nearest.getXIndex(), data.getXVals().size()) - event.getX())) {
                nearest = e;
            }
        }
        highlighted = nearest;
        if (markerView != null) {
            markerView.refreshContent(nearest);
        }
        invalidate();
        return true;
    }

    /** Works out the value range and the content area from the data and the view's size. */
    private void layoutContent() {
        min = Float.MAX_VALUE;
        max = -Float.MAX_VALUE;
        for (Entry e : data.getDataSet().getEntries()) {
            min = Math.min(min, e.getVal());
            max = Math.max(max, e.getVal());
        }
        if (axisLeft.isStartAtZeroEnabled()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (max == min) {
            max += 1f;
            min -= 1f;
        }
        float xText = dp(xAxis.getTextSize());
        float yText = dp(axisLeft.getTextSize());
        paint.setTextSize(yText);
        float left = axisLeft.isEnabled() ? paint.measureText(String.format("%.2f", max)) + dp(8) : dp(8);
        // This stub gives the right axis as much room as the left one but draws no labels for it;
        // the library draws the right axis when it is enabled.
        float right = getWidth() - (axisRight.isEnabled() ? left : dp(8));
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = dp(8) + yText + (xBottom ? 0 : xText + dp(4));
        float bottom = getHeight() - dp(8) - dp(12) - (xBottom ? xText + dp(4) : 0);
        viewPortHandler.setContentRect(left, top, right, bottom);
    }

    private float yPos(float value) {
        RectF r = viewPortHandler.getContentRect();
        return r.bottom - r.height() * (value - min) / (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(dp(12f));
        if (!hasEntries()) {
            paint.setColor(descriptionColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        layoutContent();
        LineDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        int count = data.getXVals().size();
        RectF r = viewPortHandler.getContentRect();
        float xText = dp(xAxis.getTextSize());
        float yText = dp(axisLeft.getTextSize());
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(r, paint);
        }

        // Left axis: labels, and grid lines when asked for.
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < Y_LABELS && axisLeft.isEnabled(); i++) {
            float value = min + (max - min) * i / (Y_LABELS - 1);
            float y = r.bottom - r.height() * i / (Y_LABELS - 1);
            if (axisLeft.isDrawGridLinesEnabled()) {
                // This stub draws grid lines in the border colour at low alpha; in the library
                // each axis has its own grid line colour.
                paint.setColor(borderColor);
                paint.setAlpha(60);
                canvas.drawLine(r.left, y, r.right, y, paint);
            }
            paint.setColor(axisLeft.getTextColor());
            canvas.drawText(String.format("%.2f", value), r.left - dp(4), y + yText / 3, paint);
        }

        // X labels, as many as fit side by side.
        paint.setTextSize(xText);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(xAxis.getTextColor());
        float widest = 1f;
        for (String label : data.getXVals()) {
            widest = Math.max(widest, paint.measureText(label.trim()));
        }
        int step = Math.max(1, (int) Math.ceil(count * (widest + dp(8)) / Math.max(1f, r.width())));
        float labelY = xBottom ? r.bottom + dp(4) + xText : r.top - dp(4);
        // This stub never draws vertical grid lines for the x axis, even though the axis keeps the
        // setting; the library draws them when the setting is on.
        for (int i = 0; i < count; i += step) {
            canvas.drawText(data.getXVals().get(i).trim(), xPos(i, count), labelY, paint);
        }

        // The line, and the area below it when filled.
        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float x = xPos(e.getXIndex(), count);
            float y = yPos(e.getVal());
            if (i == 0) {
                line.moveTo(x, y);
            } else if (set.isDrawCubicEnabled()) {
                Entry p = entries.get(i - 1);
                float px = xPos(p.getXIndex(), count);
                float py = yPos(p.getVal());
                // This stub puts both control points halfway between the two points, so the curve
                // always has one shape; the library shapes it by the set's cubic intensity.
                line.cubicTo((px + x) / 2, py, (px + x) / 2, y, x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(xPos(entries.get(entries.size() - 1).getXIndex(), count), r.bottom);
            fill.lineTo(xPos(entries.get(0).getXIndex(), count), r.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);

        // Circles and value labels.
        paint.setTextSize(dp(set.getValueTextSize()));
        for (Entry e : entries) {
            float x = xPos(e.getXIndex(), count);
            float y = yPos(e.getVal());
            if (set.getCircleSize() > 0) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleSize()), paint);
            }
            if (entries.size() <= maxVisibleValueCount && set.getValueFormatter() != null) {
                paint.setColor(set.getValueTextColor());
                canvas.drawText(set.getValueFormatter().getFormattedValue(e.getVal(), e, 0, viewPortHandler),
                        x, y - dp(6), paint);
            }
        }

        // Description at the bottom right.
        paint.setTextSize(dp(12f));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(descriptionColor);
        canvas.drawText(description == null ? "" : description, getWidth() - dp(8), getHeight() - dp(8), paint);

        if (highlighted != null && markerView != null) {
            markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            float x = xPos(highlighted.getXIndex(), count) - markerView.getWidth() / 2f;
            float y = yPos(highlighted.getVal()) - markerView.getHeight() - dp(4);
            canvas.save();
            canvas.translate(Math.max(0, Math.min(x, getWidth() - markerView.getWidth())), Math.max(0, y));
            markerView.draw(canvas);
            canvas.restore();
        }
    }
}
