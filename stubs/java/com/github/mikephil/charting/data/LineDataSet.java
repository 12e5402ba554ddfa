// Stand-in for the chart library's LineDataSet: the entries of one line and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private boolean drawCubic;
    private boolean drawFilled;
    private int color = Color.CYAN;
    private int fillColor = Color.CYAN;
    private int fillAlpha = 85;
    private int circleColor = Color.CYAN;
    private float circleSize = 4f;
    private int valueTextColor = Color.WHITE;
    private float valueTextSize = 10f;
    private ValueFormatter valueFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        // This stub drops the label; the library keeps it for the legend.
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setDrawCubic(boolean enabled) {
        this.drawCubic = enabled;
    }

    public boolean isDrawCubicEnabled() {
        return drawCubic;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillAlpha(int alpha) {
        this.fillAlpha = alpha;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleSize(float size) {
        this.circleSize = size;
    }

    public float getCircleSize() {
        return circleSize;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /** This stand-in draws no highlight lines, so the setting is not kept. */
    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    /** This stand-in draws no highlight lines, so the setting is not kept. */
    public void setDrawVerticalHighlightIndicator(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        // This stub returns null until a formatter is set, so no value labels are drawn; the
        // library falls back to a default formatter.
        return valueFormatter;
    }
}
