/*
 * Shows a line chart of one named series for a chosen time range, and redraws it whenever the
 * range or fill style changes. onCreate reads back the arguments stored by newInstance.
 * onCreateView then binds the views, highlights the starting range button and starts a
 * getAsyncData fetch. The fetched text goes to parseJson, which collects ordered label-value
 * pairs, builds a labelled data set in buildDataSet and passes it to buildChart. The range, fill
 * and grid-line values are fields read only at build time, so each change starts a new fetch
 * rather than restyling the drawn chart.
 */
package no.syrolin.commodity;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartFragment extends Fragment {
    /**
     * Read by buildDataSet each time a data set is built, and flipped by the style button.
     */
    private boolean filled;
    /**
     * Controls the left-axis grid lines in buildChart. setViews clears it in extra mode.
     */
    private boolean guideLines;
    private boolean isTouching;
    private String mTitle;
    private String mName;
    /**
     * Range key sent with each fetch. It also picks the label format and the highlighted button,
     * and btnRng_Click replaces it.
     */
    private String mRange;
    private Boolean mExtra;
    private LineChart mChart;
    private ImageButton btnChartStyle;
    private ProgressBar spChartLoading;
    private TextView txtChartDownloadError;
    private ImageButton btnChartRefresh;
    private Button btnRng1;
    private Button btnRng2;
    private Button btnRng3;
    private Button btnRng4;
    private Button btnRng5;
    /**
     * Captured in setViews before any highlighting, so resetSelected can restore each range
     * button's original background.
     */
    private Drawable defDraw1;
    private Drawable defDraw2;
    private Drawable defDraw3;
    private Drawable defDraw4;
    private Drawable defDraw5;
    /**
     * The data set most recently handed to the chart by buildChart.
     */
    private LineData currentDataSet;
    /**
     * These keys are shared by newInstance and onCreate, so renaming one breaks the other's
     * lookups.
     */
    private static final String ARG_TITLE = "param1";
    private static final String ARG_NAME = "param2";
    private static final String ARG_RANGE = "param3";
    private static final String ARG_EXTRA = "param4";

    /**
     * The spinner is shown on the UI thread, the download runs on a worker thread using mName and
     * mRange as they are at that moment, and the result comes back on the UI thread for parseJson.
     * An AsyncTask can execute only once, so each refresh or range change creates a new instance.
     */
    public class getAsyncData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ChartFragment.this.spChartLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Without a network the returned text is not JSON, so parseJson fails and shows the
            // error text and the refresh button.
            if (util.isNetworkAvailable(ChartFragment.this.getActivity())) {
                return api.GetBackgroundChartData(ChartFragment.this.mName, ChartFragment.this.mRange);
            }
            return "Error: No Network";
        }

        @Override
        protected void onPostExecute(String result) {
            ChartFragment.this.parseJson(result);
        }
    }

    /**
     * All four values are stored as fragment arguments, so they are available again when the
     * system recreates the fragment.
     */
    public static ChartFragment newInstance(String title, String name, String range, Boolean extra) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_NAME, name);
        args.putString(ARG_RANGE, range);
        // Unboxing means a null extra throws here.
        args.putBoolean(ARG_EXTRA, extra);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The chart starts filled and with grid lines. The framework recreates the fragment through
     * this public no-argument constructor.
     */
    public ChartFragment() {
        this.filled = true;
        this.guideLines = true;
        this.isTouching = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mExtra stays null and setViews throws when it unboxes it, so create
        // instances with newInstance.
        if (getArguments() != null) {
            this.mTitle = getArguments().getString(ARG_TITLE);
            this.mName = getArguments().getString(ARG_NAME);
            this.mRange = getArguments().getString(ARG_RANGE);
            this.mExtra = getArguments().getBoolean(ARG_EXTRA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before the fetch starts, because the task's callbacks touch the
        // spinner, chart and error views.
        View v = inflater.inflate(R.layout.fragment_chart, container, false);
        setViews(v);
        // Reads mRange, which onCreate must already have set from the arguments.
        setInitialRngBtn();
        new getAsyncData().execute();
        return v;
    }

    private void setViews(View v) {
        this.btnRng1 = v.findViewById(R.id.btnRng1);
        this.btnRng2 = v.findViewById(R.id.btnRng2);
        this.btnRng3 = v.findViewById(R.id.btnRng3);
        this.btnRng4 = v.findViewById(R.id.btnRng4);
        this.btnRng5 = v.findViewById(R.id.btnRng5);
        // Saved before setInitialRngBtn replaces one background with the active drawable.
        this.defDraw1 = this.btnRng1.getBackground();
        this.defDraw2 = this.btnRng2.getBackground();
        this.defDraw3 = this.btnRng3.getBackground();
        this.defDraw4 = this.btnRng4.getBackground();
        this.defDraw5 = this.btnRng5.getBackground();
        // All five buttons share btnRng_Click, which tells them apart by view id.
        this.btnRng1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnRng_Click(view);
            }
        });
        this.btnRng2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnRng_Click(view);
            }
        });
        this.btnRng3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnRng_Click(view);
            }
        });
        this.btnRng4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnRng_Click(view);
            }
        });
        this.btnRng5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnRng_Click(view);
            }
        });
        this.btnRng1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnRng_Click(view);
            }
        });
        this.mChart = v.findViewById(R.id.barChart1);
        this.btnChartStyle = v.findViewById(R.id.btnChartStyle);
        this.btnChartStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnChartStyle_Click();
            }
        });
        this.spChartLoading = v.findViewById(R.id.spChartLoading);
        this.txtChartDownloadError = v.findViewById(R.id.txtChartDownloadError);
        this.btnChartRefresh = v.findViewById(R.id.btnChartRefresh);
        this.btnChartRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChartFragment.this.btnChartRefresh_Click();
            }
        });
        TextView txtChartExtraHeader = v.findViewById(R.id.txtChartExtraHeader);
        TextView txtExtraRange = v.findViewById(R.id.txtExtraRange);
        RelativeLayout vChartExtra = v.findViewById(R.id.chartExtra);
        // Extra mode turns grid lines off for every later build. It shows the extra panel, while
        // its range and header texts are hidden but still take up space.
        if (this.mExtra) {
            this.guideLines = false;
            vChartExtra.setVisibility(View.VISIBLE);
            txtExtraRange.setVisibility(View.INVISIBLE);
            txtChartExtraHeader.setVisibility(View.INVISIBLE);
        }
        this.mChart = v.findViewById(R.id.barChart1);
        this.btnChartStyle = v.findViewById(R.id.btnChartStyle);
    }

    /**
     * Retries with the current range and style. parseJson shows this button after a failed parse
     * and hides it after a successful one.
     */
    private void btnChartRefresh_Click() {
        new getAsyncData().execute();
    }

    /**
     * Any failure lands in the catch, which shows the error text and the refresh button. That
     * includes non-JSON text, a missing rows array or field, and a label that cannot be formatted
     * while the data set is built. The spinner is hidden on both paths.
     */
    private void parseJson(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            JSONArray rows = obj.getJSONArray("rows");
            // Rows keep their response order. A repeated label overwrites the earlier value but
            // keeps its first position, so labels A, B, A with values 1, 2, 3 give two points: A=3
            // and B=2.
            LinkedHashMap<String, Float> values = new LinkedHashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                String l = rows.getJSONObject(i).getString("l");
                Float v = util.tryParseFloat(rows.getJSONObject(i).getString("v"));
                // Rows for which tryParseFloat returns null are skipped, so the point indexes in
                // buildDataSet count only kept rows.
                if (v != null) {
                    values.put(l, v);
                }
            }
            buildChart(buildDataSet(values, this.mRange));
            this.btnChartRefresh.setVisibility(View.GONE);
            this.txtChartDownloadError.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            this.btnChartRefresh.setVisibility(View.VISIBLE);
            this.txtChartDownloadError.setVisibility(View.VISIBLE);
        }
        this.spChartLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds two parallel lists: point i is Entry(value, i) and its label is xVals.get(i), so each
     * map entry must add exactly one element to each list. The label format depends on rng. Day
     * and week use weekday and time, 6month through 10year use the device's date format, all uses
     * the raw label, and any other range gives n/a.
     */
    private LineData buildDataSet(LinkedHashMap<String, Float> values, String rng) {
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        int i = 0;
        // Marks which label gets padded. For an empty map it is -1, which no index matches.
        int lastIndex = values.size() - 1;
        for (Map.Entry<String, Float> entry : values.entrySet()) {
            String xValDate = null;
            String d = entry.getKey();
            Float v = entry.getValue();
            yVals.add(new Entry(v, i));
            if (rng.equals("day") || rng.equals("week")) {
                // The label is passed with the dd.MM.yyyy HH:mm:ss input pattern and two
                // weekday-and-time output patterns. Only the last label is changed, by trailing
                // spaces.
                if (i == 0) {
                    xValDate = util.formatUTCDateStrToHourStr(getActivity(), d, "dd.MM.yyyy HH:mm:ss", "EEE HH:mm", "EEE h:mm aa");
                } else if (i == lastIndex) {
                    xValDate = util.formatUTCDateStrToHourStr(getActivity(), d, "dd.MM.yyyy HH:mm:ss", "EEE HH:mm", "EEE h:mm aa") + "                 ";
                } else {
                    xValDate = util.formatUTCDateStrToHourStr(getActivity(), d, "dd.MM.yyyy HH:mm:ss", "EEE HH:mm", "EEE h:mm aa");
                }
            } else if (rng.equals("6month") || rng.equals("year") || rng.equals("5year") || rng.equals("10year")) {
                // Labels here are read as dd.MM.yyyy. One that fails to parse leaves date null,
                // and formatting null throws. parseJson catches that, so a single bad label fails
                // the whole chart.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                Date date = null;
                try {
                    date = format.parse(d);
                } catch (ParseException e) {
                    // an unparsable label leaves date null
                }
                // The device's locale-dependent date format sets the label text and width. The
                // first label gets six leading spaces and the last gets trailing spaces.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                if (i == 0) {
                    xValDate = "      " + dateFormat.format(date);
                } else if (i == lastIndex) {
                    xValDate = dateFormat.format(date) + "                   ";
                } else {
                    xValDate = dateFormat.format(date);
                }
            }
            // This is checked apart from the chain above, so all keeps each raw label unchanged.
            if (rng.equals("all")) {
                xValDate = d;
            }
            // A range matched by no branch leaves xValDate null, so every point is labelled n/a
            // and both lists stay the same length.
            if (xValDate != null) {
                xVals.add(xValDate);
            } else {
                xVals.add("n/a");
            }
            i++;
        }
        // The set has no label, and buildChart turns the legend off.
        LineDataSet set1 = new LineDataSet(yVals, null);
        set1.setDrawCubic(true);
        set1.setDrawFilled(this.filled);
        set1.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.chartValueTextColorDark));
        set1.setFillColor(ContextCompat.getColor(getActivity(), R.color.chartFillDark));
        set1.setColor(ContextCompat.getColor(getActivity(), R.color.chartColorDark));
        set1.setCircleColor(ContextCompat.getColor(getActivity(), R.color.chartCircleColorDark));
        set1.setFillAlpha(255);
        // Circle size zero hides the point markers. The formatter prints raw floats, so 3.5 shows
        // as 3.5 and 2 shows as 2.0.
        set1.setCircleSize(0.0f);
        set1.setValueTextSize(13.0f);
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setDrawVerticalHighlightIndicator(false);
        set1.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry1, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return Float.toString(value);
            }
        });
        // LineData matches each label to the point with the same index.
        return new LineData(xVals, set1);
    }

    /**
     * Only the left axis is kept, and it is not forced to start at zero, so the y range follows
     * the data. setValueVis runs after setData and notifyDataSetChanged. The marker view and a 400
     * ms x animation are applied last on every rebuild.
     */
    private void buildChart(LineData ld) {
        this.currentDataSet = ld;
        XAxis xl = this.mChart.getXAxis();
        YAxis yl = this.mChart.getAxisLeft();
        YAxis yr = this.mChart.getAxisRight();
        xl.setTextColor(ContextCompat.getColor(getActivity(), R.color.chartXTextColor));
        yl.setTextColor(ContextCompat.getColor(getActivity(), R.color.chartLeftTextColor));
        this.mChart.setBorderColor(ContextCompat.getColor(getActivity(), R.color.chartBorderColor));
        this.mChart.setDrawGridBackground(false);
        this.mChart.setDescriptionColor(ContextCompat.getColor(getActivity(), R.color.chartBorderColor));
        yl.setTextSize(13.0f);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextSize(12.0f);
        xl.setDrawGridLines(false);
        yl.setStartAtZero(false);
        yl.setDrawGridLines(this.guideLines);
        yr.setEnabled(false);
        this.mChart.setData(this.currentDataSet);
        this.mChart.getLegend().setEnabled(false);
        // The description text is the title passed to newInstance.
        this.mChart.setDescription(this.mTitle);
        this.mChart.notifyDataSetChanged();
        this.mChart.setVisibility(View.VISIBLE);
        setValueVis();
        ChartMarkerView mv = new ChartMarkerView(getActivity());
        this.mChart.setMarkerView(mv);
        this.mChart.animateX(400);
    }

    /**
     * Limits how many value labels the chart draws, based on screen width and chart height in dp.
     * A 400 dp wide screen gives 10. A 750 dp screen gives 50 if the chart is over 300 dp tall and
     * 22 otherwise. Any exception, such as no activity being attached, is logged and leaves the
     * previous limit.
     */
    private void setValueVis() {
        try {
            float screenWidth = util.convertPixelsToDp(getActivity().getResources().getDisplayMetrics().widthPixels, getActivity());
            float chartHeight = util.convertPixelsToDp(this.mChart.getHeight(), getActivity());
            if (screenWidth > 700.0f && chartHeight > 300.0f) {
                this.mChart.setMaxVisibleValueCount(50);
            } else if (screenWidth > 700.0f) {
                this.mChart.setMaxVisibleValueCount(22);
            } else if (screenWidth > 500.0f) {
                this.mChart.setMaxVisibleValueCount(20);
            } else if (screenWidth > 300.0f) {
                this.mChart.setMaxVisibleValueCount(10);
            } else {
                this.mChart.setMaxVisibleValueCount(7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backgrounds are restored first, then mRange is set and a fetch starts, and then
     * setInitialRngBtn highlights the button for the new range. An unmatched view id only resets
     * and re-highlights the current range.
     */
    private void btnRng_Click(View v) {
        resetSelected();
        switch (v.getId()) {
            case R.id.btnRng1:
                this.mRange = "day";
                new getAsyncData().execute();
                break;
            case R.id.btnRng2:
                this.mRange = "week";
                new getAsyncData().execute();
                break;
            case R.id.btnRng3:
                this.mRange = "6month";
                new getAsyncData().execute();
                break;
            case R.id.btnRng4:
                this.mRange = "5year";
                new getAsyncData().execute();
                break;
            case R.id.btnRng5:
                this.mRange = "10year";
                new getAsyncData().execute();
                break;
        }
        setInitialRngBtn();
    }

    /**
     * Restores the backgrounds saved in setViews.
     */
    private void resetSelected() {
        this.btnRng1.setBackground(this.defDraw1);
        this.btnRng2.setBackground(this.defDraw2);
        this.btnRng3.setBackground(this.defDraw3);
        this.btnRng4.setBackground(this.defDraw4);
        this.btnRng5.setBackground(this.defDraw5);
    }

    /**
     * Highlights the button matching mRange. Ranges without a button, such as "year" or "all",
     * leave none highlighted. A null mRange throws in the string switch.
     */
    private void setInitialRngBtn() {
        String str = this.mRange;
        switch (str) {
            case "day":
                this.btnRng1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_rng_active));
                return;
            case "week":
                this.btnRng2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_rng_active));
                return;
            case "6month":
                this.btnRng3.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_rng_active));
                return;
            case "5year":
                this.btnRng4.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_rng_active));
                return;
            case "10year":
                this.btnRng5.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_rng_active));
                return;
            default:
                return;
        }
    }

    /**
     * The fill value only takes effect when buildDataSet runs, so toggling fetches again instead
     * of restyling the current set.
     */
    private void btnChartStyle_Click() {
        this.filled = !this.filled;
        new getAsyncData().execute();
    }
}
