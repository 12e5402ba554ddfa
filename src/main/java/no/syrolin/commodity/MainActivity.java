package no.syrolin.commodity;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows one group of quotes at a time; the group is picked from the action bar, and a tapped
 * quote opens its chart on the back stack.
 */
public class MainActivity extends Activity {
    /**
     * Screen names and the quote groups they show, in the order of the action bar's menu.
     */
    private static final String[] screenNames = {"Energy", "Metals", "Grains", "LiveStock", "Soft"};
    /**
     * Same index as screenNames: the name at i shows the group at i.
     */
    private static final String[] screenGroups = {api.Energy, api.Metals, api.Grains, api.LiveStock, api.Soft};

    public String currentScreenName;
    public String CurrentChartRange = "day";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted before the rate check, so this start is already included: the sixth start sees a
        // count of 6.
        usage.addUsage(this, usage.USAGE_ActivityMain);
        // Index 0, so a start always opens on Energy.
        showQuotes(0);

        // Shown once, from the sixth start on.
        if (usage.showRateLogic(this) == 2 && usage.getRateTriggered(this) == false) {
            new RateFragment().show(getFragmentManager(), "rate");
            // Marked straight after showing, so later starts skip the prompt.
            usage.setRateTriggered(this, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < screenNames.length; i++) {
            // Item id and order are both the array index, which onOptionsItemSelected reads back.
            menu.add(Menu.NONE, i, i, screenNames[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is the index given in onCreateOptionsMenu, 0 to 4.
        showQuotes(item.getItemId());
        return true;
    }

    /**
     * Drops any chart on the back stack, so Back does not return to another group's chart.
     */
    private void showQuotes(int i) {
        currentScreenName = screenNames[i];
        setTitle(screenNames[i]);
        // Immediate, so the pop is done before the list below replaces the view; a queued pop
        // could bring the chart back afterwards.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, QuotesFragment.newInstance(screenNames[i], screenGroups[i]))
                .commit();
    }

    /**
     * On the back stack, so Back returns to the list this chart came from.
     */
    public void setChartFragment(String title, String name, String range, boolean extra) {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, ChartFragment.newInstance(title, name, range, extra))
                .addToBackStack(null)
                .commit();

        Bundle itemData = new Bundle();
        // The quote name, e.g. "wti", becomes the item name of the tracked event.
        itemData.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        ((AnalyticsApplication) getApplication()).trackEvent(itemData);
    }
}
