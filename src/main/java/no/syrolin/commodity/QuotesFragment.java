/*
 * Shows one group of quotes in a list and keeps it current while the fragment is started. onStart
 * starts a timer that asks for data at once and then every 3500 ms. Each tick moves to the UI
 * thread and, if no fetch is running, launches getDataAsync, which calls api.getQuotes off the UI
 * thread and hands the result to setAdapter. Results are applied only while this group's screen
 * name matches the activity's current one. onStop sets cancel so that late ticks and finishing
 * fetches do nothing. When prices move, a second timer calls the adapter's resetPriceChange 2000
 * ms later.
 */
package no.syrolin.commodity;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class QuotesFragment extends Fragment {

    private TextView txtChartDownloadError;
    private TextView txtDownloadError;
    private ListView lwQuotes;
    /**
     * The fetch in flight or the last one run; apiUpdate starts a new one only when this is null
     * or finished, so at most one runs at a time.
     */
    private getDataAsync iapi;
    private ImageButton btnRefresh;
    /**
     * timApiUpdate drives the periodic fetches from onStart to onStop; timResetBackground is the
     * single pending price-change reset.
     */
    private Timer timApiUpdate, timResetBackground;

    private QuotesAdapter adapter;
    private ImageButton btnChartRefresh;

    /**
     * cancel is true from onStop until the next onStart. init turns true once the first fetch is
     * launched and is never cleared, so only that first fetch shows the refresh spinner.
     */
    private boolean cancel, init;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private static final String ARG_SCREEN_NAME = "param1";
    private static final String ARG_QUERY = "param2";

    private String mScreenName;
    private String mQuery;

    private FirebaseAnalytics mTracker;

    public QuotesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param screenName The group's name, which MainActivity.currentScreenName must match.
     * @param query The group's quote names, passed to api.getQuotes.
     * @return A new instance of fragment QuotesFragment.
     */
    public static QuotesFragment newInstance(String screenName, String query) {
        QuotesFragment fragment = new QuotesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCREEN_NAME, screenName);
        args.putString(ARG_QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null; mQuery.equals in onPostExecute then throws into
        // its catch, so no results are shown.
        if (getArguments() != null) {
            mScreenName = getArguments().getString(ARG_SCREEN_NAME);
            mQuery = getArguments().getString(ARG_QUERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quotes, container, false);
        // Clearing the adapter here makes setAdapter build a fresh one and attach it to the new
        // ListView, also when the fragment comes back from the back stack.
        adapter = null;
        setViews(view);

        return view;
    }

    @Override
    public void onStart() {
        cancel = false;
        apiStartAutoUpdate();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Set first so that an update already posted to the UI thread, or a fetch that finishes
        // later, returns without touching the views.
        cancel = true;
        try {
            timApiUpdate.cancel();
        } catch (Exception e) {
            System.out.println("Ex onStop() timUpdate.cancel()");
        }
        super.onStop();
    }

    private void setViews(View view){
        lwQuotes = view.findViewById(R.id.lwQuotes);
        // The list tag carries mScreenName, the same value isValid compares with the activity's
        // current screen name.
        lwQuotes.setTag(mScreenName);
        txtDownloadError = view.findViewById(R.id.txtChartDownloadError);
        btnRefresh = view.findViewById(R.id.btnChartRefresh);

        mSwipeRefreshLayout = view.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(false);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnChartRefresh_Click();

            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                btnChartRefresh_Click();
            }
        });
        lwQuotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The row's name view supplies both arguments: its text becomes the chart title
                // and its tag, via toString, the quote name.
                TextView txtRowName = view.findViewById(R.id.txtRowName);

                showChart(txtRowName.getText().toString(), txtRowName.getTag().toString());
            }
        });
        // These ids are the same ones looked up for txtDownloadError and btnRefresh above, so both
        // pairs of fields refer to the same views.
        txtChartDownloadError = view.findViewById(R.id.txtChartDownloadError);
        btnChartRefresh = view.findViewById(R.id.btnChartRefresh);
        // A view keeps one click listener, so this replaces the one set on btnRefresh above, and a
        // click runs apiUpdate.
        btnChartRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apiUpdate();
            }
        });
    }
    private void btnChartRefresh_Click(){

    }
    private void showChart(String title, String name){
        try {
            // The range passed is the activity's CurrentChartRange; a null or non-MainActivity
            // host throws, and the exception is only printed.
            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.setChartFragment(title, name, mainActivity.CurrentChartRange, false);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * True only when the activity's current screen name equals mScreenName; false on any
     * exception, for example when the fragment is detached.
     */
    private boolean isValid(){
        try {
            MainActivity mA = (MainActivity)getActivity();
            return mA.currentScreenName.equals(mScreenName);
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    private void setAdapter(apiResultQuote aQ, boolean loadMockData){
        if (adapter == null) {
            adapter = new QuotesAdapter(getActivity());
            lwQuotes.setAdapter(adapter);
        }
        // Data goes in only when the result reports itself valid, or when loadMockData forces it,
        // in which case aQ may be null.
        if ((aQ != null && aQ.isValid() == true) || loadMockData == true) {
            adapter.setData(aQ);

            if (adapter.WillPriceChange() == true){
                adapterStartResetBackground();
            }
        }
    }

    private void apiStartAutoUpdate() {
        // A cancelled Timer cannot be scheduled again, so each start makes a new one; it runs at
        // 0, 3500, 7000 ms and so on.
        timApiUpdate = new Timer();
        timApiUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                apiUpdate();

            }
        }, 0, 3500);
    }
    private void apiUpdate() {
        try {
            // Ticks arrive on the timer thread; AsyncTask.execute and the view updates belong on
            // the UI thread. A detached fragment has no activity, and the resulting exception is
            // only printed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cancel == false) {
                        try {
                            // A tick that arrives while a fetch is still running is dropped, not
                            // queued, so slow responses stretch the interval past 3500 ms.
                            if (iapi == null || iapi.getStatus() == AsyncTask.Status.FINISHED) {
                                iapi = new getDataAsync(mQuery, !init);

                                init = true;
                                iapi.execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    private void showError(boolean visible){
        if (visible == true){
            txtChartDownloadError.setVisibility(View.VISIBLE);
            btnChartRefresh.setVisibility(View.VISIBLE);
        } else {
            txtChartDownloadError.setVisibility(View.GONE);
            btnChartRefresh.setVisibility(View.GONE);
        }
    }
    private void adapterStartResetBackground(){
        try {
            if (timResetBackground != null) {
                timResetBackground.cancel();
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        // The task cancels this local timer rather than the field, which may already point to a
        // newer timer by the time it runs.
        final Timer timer = new Timer();
        timResetBackground = timer;
        // Although scheduled to repeat every 2000 ms, adapterResetBackground cancels this timer
        // after its first run, so it fires once.
        timResetBackground.schedule(new TimerTask() {
            @Override
            public void run() {
                adapterResetBackground(timer);

            }
        }, 2000, 2000);
    }
    private void adapterResetBackground(Timer timer){
        try {
            // If the fragment has no activity, this throws and is only printed, and the timer
            // below is still cancelled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.resetPriceChange();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            timer.cancel(); // Must cancel after run
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread. An AsyncTask executes only once, so apiUpdate builds a new one for each fetch.
     */
    public class getDataAsync extends AsyncTask<String, Void, apiResultQuote> {

        private String query;
        private boolean showLoading;

        public getDataAsync(String q, Boolean showLoading){
            this.query = q;
            this.showLoading = showLoading;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Update UI
            if (this.showLoading == true) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);

                    }
                });
            }
        }
        @Override
        protected apiResultQuote doInBackground(String... strings) {
            return api.getQuotes(this.query);
        }

        @Override
        protected void onPostExecute(apiResultQuote data) {
            if (cancel == true) return;

            try {
                // The result is applied only for this fragment's own query and only while its
                // screen is current in MainActivity; otherwise only the error state below is
                // refreshed.
                if (mQuery.equals(this.query) && isValid()) {
                    data.getQuotes();
                    // Update UI
                    Log.d("", data.getQ());
                    setAdapter(data, false);
                    // Update UI
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });

                }

                // The error view follows whether the adapter holds any data, not whether this
                // fetch worked, so a failed refresh leaves earlier quotes on screen with no error
                // shown.
                if (adapter == null || adapter.hasData() == false){
                    showError(true);
                } else {
                    showError(false);
                }
            } catch (Exception e){
                e.printStackTrace();
            }


        }
    }
}
