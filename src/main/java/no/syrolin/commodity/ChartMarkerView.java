/*
 * Chart marker that shows the touched entry's value: the constructor inflates the marker layout
 * and keeps its text view, and refreshContent writes the entry's float value into it as plain
 * text.
 */
package no.syrolin.commodity;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

/**
 * Shows the value of the touched chart entry.
 */
public class ChartMarkerView extends MarkerView {
    private TextView txtMarker;

    public ChartMarkerView(Context context) {
        super(context, R.layout.chart_marker);
        txtMarker = findViewById(R.id.txtMarker);
    }

    @Override
    public void refreshContent(Entry e) {
        txtMarker.setText(Float.toString(e.getVal()));
    }
}
