/*
 * Robolectric tests that drive the whole app through MainActivity launched by TestHost and check
 * what the user would see: the quotes list, group switching, price highlighting, error and refresh
 * handling, chart ranges, style and touch, the rate prompt, analytics logging and currency rates.
 * setUp calls TestHost.useBackend before each test and tearDown calls TestHost.closeAll after it.
 * Rows and charts arrive asynchronously, so each test polls the UI with waitFor until the expected
 * state shows before asserting.
 */
package no.syrolin.commodity;

import static no.syrolin.commodity.TestHost.openFirstChart;
import static no.syrolin.commodity.TestHost.rowNames;
import static no.syrolin.commodity.TestHost.shown;
import static no.syrolin.commodity.TestHost.waitFor;
import static no.syrolin.commodity.TestHost.waitForChart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * One test for each thing the app does, through MainActivity as the manifest starts it, against
 * the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Energy's display names in list order, compared against the rows after a start and after
     * returning from a chart.
     */
    private static final List<String> ENERGY = Arrays.asList(
            "WTI Crude Oil", "Brent Crude Oil", "Natural gas", "Heating Oil", "RBOB Gasoline");

    @Before
    public void setUp() throws Exception {
        TestHost.useBackend();
    }

    @After
    public void tearDown() {
        TestHost.closeAll();
    }

    @Test
    public void startCountsTheUseAndShowsEnergy() throws Exception {
        MainActivity activity = TestHost.launch();
        waitFor(() -> !rowNames(activity).isEmpty());
        assertEquals(ENERGY, rowNames(activity));
        assertEquals("Energy", activity.currentScreenName);
        assertEquals(1, activity.getSharedPreferences("usage", 0).getLong(usage.USAGE_ActivityMain, 0));
    }

    @Test
    public void rowShowsImageNamePriceAndColouredChange() throws Exception {
        // A backend that takes the request and never answers keeps the first load going.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("quotes.backend", "http://127.0.0.1:" + silent.getLocalPort());
            MainActivity activity = TestHost.launch();
            SwipeRefreshLayout spinner = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
            waitFor(spinner::isRefreshing);
            TestHost.useBackend();
        }
        MainActivity activity = TestHost.launch();
        waitFor(() -> !rowNames(activity).isEmpty());
        View row = ((ListView) activity.findViewById(R.id.lwQuotes)).getChildAt(0);
        TextView name = row.findViewById(R.id.txtRowName);
        assertEquals("WTI Crude Oil", name.getText().toString());
        assertEquals("wti", name.getTag());
        assertNotNull(((ImageView) row.findViewById(R.id.imgRowQuote)).getDrawable());
        // The price must be digits, a dot and exactly two decimals, such as 85.20; the change adds
        // a signed value and an unsigned percentage in parentheses, such as -1.20 (1.39%).
        assertTrue(((TextView) row.findViewById(R.id.txtRowPrice)).getText().toString().matches("\\d+\\.\\d\\d"));
        TextView change = row.findViewById(R.id.txtRowChange);
        assertTrue(change.getText().toString().matches("-?\\d+\\.\\d\\d \\(\\d+\\.\\d\\d%\\)"));
        // The expected colour follows the sign of the shown change: a leading minus means
        // quoteDown, otherwise quoteUp.
        int colour = change.getText().toString().startsWith("-") ? R.color.quoteDown : R.color.quoteUp;
        assertEquals(activity.getColor(colour), change.getCurrentTextColor());
    }

    @Test
    public void groupPickedFromTheActionBarShowsItsRows() throws Exception {
        MainActivity activity = TestHost.launch();
        // The action bar's part: it fills a menu through the activity and hands back the tapped item.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Finds the Metals item by its title rather than assuming its id, then clicks it as the
        // action bar would.
        for (int i = 0; i < menu.size(); i++) {
            if ("Metals".equals(menu.getItem(i).getTitle().toString())) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
            }
        }
        waitFor(() -> rowNames(activity).contains("Gold"));
        assertEquals(Arrays.asList("Gold", "Silver", "Platinum"), rowNames(activity).subList(0, 3));
        // Metals shows six rows; only the first three are checked by name.
        assertEquals(6, ((ListView) activity.findViewById(R.id.lwQuotes)).getCount());
        assertEquals("Metals", activity.currentScreenName);
    }

    /**
     * A row counts as highlighted only if its background is a ColorDrawable in one of the two
     * highlight colours; any other background reads as 0.
     */
    private static boolean anyRowHighlighted(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lwQuotes);
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable background = list.getChildAt(i).getBackground();
            int colour = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
            if (colour == activity.getColor(R.color.quoteUpBackground) || colour == activity.getColor(R.color.quoteDownBackground)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void movedPriceIsHighlightedThenCleared() throws Exception {
        MainActivity activity = TestHost.launch();
        waitFor(() -> !rowNames(activity).isEmpty());
        // Just after the first load no quote has an old price, so nothing is highlighted; a later
        // poll with moved prices highlights rows, and the highlight must last at least 1.5 s
        // before it clears.
        assertFalse(anyRowHighlighted(activity));
        waitFor(() -> anyRowHighlighted(activity));
        long highlightedAt = System.currentTimeMillis();
        waitFor(() -> !anyRowHighlighted(activity));
        assertTrue(System.currentTimeMillis() - highlightedAt >= 1500);
    }

    @Test
    public void quotesErrorShowsRefreshThatAsksAgainAndShownRowsStay() throws Exception {
        TestHost.useDeadBackend();
        MainActivity activity = TestHost.launch();
        waitFor(() -> shown(activity, R.id.txtChartDownloadError) && shown(activity, R.id.btnChartRefresh));
        TestHost.useBackend();
        // Refresh must ask again: with the working backend back, rows appear and the error text
        // hides.
        activity.findViewById(R.id.btnChartRefresh).performClick();
        waitFor(() -> !rowNames(activity).isEmpty());
        assertFalse(shown(activity, R.id.txtChartDownloadError));

        // The next poll, within 3.5 s, fails; the rows stay, with no error.
        TestHost.useDeadBackend();
        // waitFor serves as a plain 5 s wait here, long enough for at least one failing poll.
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(ENERGY, rowNames(activity));
        assertFalse(shown(activity, R.id.txtChartDownloadError));
    }

    @Test
    public void tappedRowOpensItsChartAndBackShowsTheRowsAgain() throws Exception {
        MainActivity activity = TestHost.launch();
        LineChart chart = openFirstChart(activity);
        assertEquals("WTI Crude Oil", chart.getDescription());
        // The day chart of the first quote holds 96 entries from the backend's series.
        assertEquals(96, chart.getData().getDataSet().getEntries().size());

        // What the platform's Activity.onBackPressed does; Robolectric's shadow of it only finishes.
        activity.getFragmentManager().popBackStackImmediate();
        waitFor(() -> !rowNames(activity).isEmpty());
        assertEquals(ENERGY, rowNames(activity));
        assertEquals("Energy", activity.currentScreenName);
    }

    @Test
    public void rangeButtonReloadsWithItsLabelsAndIsHighlighted() throws Exception {
        MainActivity activity = TestHost.launch();
        LineChart chart = openFirstChart(activity);
        // Day labels carry a time and so contain a colon; after btnRng3 there are 183 labels
        // without one.
        assertTrue(chart.getData().getXVals().get(1).contains(":"));
        LineData day = chart.getData();

        activity.findViewById(R.id.btnRng3).performClick();
        // A reload installs a new LineData object, so a change of identity shows that loading
        // finished.
        waitFor(() -> chart.getData() != day);
        assertEquals(183, chart.getData().getXVals().size());
        assertFalse(chart.getData().getXVals().get(1).contains(":"));
        // The selected range button gets a BitmapDrawable background, and btnRng1, selected
        // before, loses it.
        assertTrue(activity.findViewById(R.id.btnRng3).getBackground() instanceof BitmapDrawable);
        assertFalse(activity.findViewById(R.id.btnRng1).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void chartErrorShowsRefreshThatLoadsAgain() throws Exception {
        MainActivity activity = TestHost.launch();
        waitFor(() -> !rowNames(activity).isEmpty());
        TestHost.useDeadBackend();
        ListView list = activity.findViewById(R.id.lwQuotes);
        // The failing backend is set only after the rows loaded, so only the chart download fails.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Waits for barChart1 as well, so the chart fragment's view exists before its error text
        // is checked.
        waitFor(() -> shown(activity, R.id.btnChartRefresh) && activity.findViewById(R.id.barChart1) != null);
        assertTrue(shown(activity, R.id.txtChartDownloadError));

        TestHost.useBackend();
        activity.findViewById(R.id.btnChartRefresh).performClick();
        waitForChart(activity);
        assertFalse(shown(activity, R.id.txtChartDownloadError));
        assertFalse(shown(activity, R.id.btnChartRefresh));
    }

    @Test
    public void styleButtonSwitchesBetweenFilledAndLine() throws Exception {
        MainActivity activity = TestHost.launch();
        LineChart chart = openFirstChart(activity);
        // The chart starts filled; each click of the style button reloads the data and toggles the
        // fill, first to line, then back to filled.
        assertTrue(chart.getData().getDataSet().isDrawFilledEnabled());
        for (boolean filled : new boolean[]{false, true}) {
            LineData before = chart.getData();
            activity.findViewById(R.id.btnChartStyle).performClick();
            waitFor(() -> chart.getData() != before);
            assertEquals(filled, chart.getData().getDataSet().isDrawFilledEnabled());
        }
    }

    @Test
    public void touchShowsTheTouchedValue() throws Exception {
        MainActivity activity = TestHost.launch();
        LineChart chart = openFirstChart(activity);
        long now = SystemClock.uptimeMillis();
        // A touch at the right edge, at mid height, must highlight the last entry, and the marker
        // then shows that entry's value through Float.toString.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.getWidth() - 1, chart.getHeight() / 2f, 0));
        List<?> entries = chart.getData().getDataSet().getEntries();
        assertEquals(entries.get(entries.size() - 1), chart.getHighlighted());
        TextView marker = chart.getMarkerView().findViewById(R.id.txtMarker);
        assertEquals(Float.toString(chart.getHighlighted().getVal()), marker.getText().toString());
    }

    @Test
    public void ratePromptShowsOnceFromTheSixthStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Four counted uses plus this launch make five starts, still below the prompt; the next
        // launch is the sixth and shows it.
        for (int i = 0; i < 4; i++) {
            usage.addUsage(app, usage.USAGE_ActivityMain);
        }
        assertNull(TestHost.launch().getFragmentManager().findFragmentByTag("rate"));

        TestHost.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button closes the dialog and starts the store's market URI for this
        // package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("market://details?id=no.syrolin.commodity",
                shadowOf(app).getNextStartedActivity().getDataString());

        // A seventh start shows no prompt, because the trigger flag was set when it first showed.
        assertNull(TestHost.launch().getFragmentManager().findFragmentByTag("rate"));
    }

    @Test
    public void openingAChartLogsViewItemWithTheQuoteName() throws Exception {
        MainActivity activity = TestHost.launch();
        openFirstChart(activity);
        boolean logged = false;
        // Scans the log lines under the FirebaseAnalytics tag for one naming both view_item and
        // wti, the name setChartFragment put into ITEM_NAME.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("view_item") && item.msg.contains("item_name=wti");
        }
        assertTrue(logged);
    }

    @Test
    public void currencyRatesComeWithTheirPreviousClose() {
        // Calls the api directly, with no activity: the EURUSD price comes back rounded to 1.087,
        // its change equals price minus previous close, and that close lies within 0.01 of the
        // price.
        apiResultCurrencyPair result = api.getCurrencyPair(new String[]{"EURUSD", "USDNOK"});
        assertTrue(result.isValid());
        assertEquals(2, result.getPairs().size());
        apiCurrencyPair eurUsd = result.getPairs().get(0);
        assertEquals("EURUSD", eurUsd.getPairName());
        assertEquals(1.087, eurUsd.getPrice(), 1e-9);
        assertEquals(eurUsd.getPrice() - eurUsd.getClose(), eurUsd.getChange(), 1e-9);
        assertTrue(Math.abs(eurUsd.getClose() - eurUsd.getPrice()) < 0.01);
    }
}
