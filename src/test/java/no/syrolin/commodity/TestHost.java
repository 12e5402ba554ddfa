package no.syrolin.commodity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import quotesbackend.QuotesBackend;

/**
 * Test helper: the stand-in backend and fixed-answer servers on this machine, the app launched as
 * the manifest makes it, and waiting on the paused main looper.
 */
final class TestHost {
    private static String backendUrl;
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private static final List<HttpServer> servers = new ArrayList<>();

    /** Points api at the stand-in backend, started once. */
    static synchronized void useBackend() throws IOException {
        // The backend starts on the first call only, then serves every later test in this JVM and
        // keeps its prices between them; closeAll never stops it.
        if (backendUrl == null) {
            backendUrl = "http://127.0.0.1:" + QuotesBackend.start(0).getAddress().getPort();
        }
        System.setProperty("quotes.backend", backendUrl);
    }

    /** Points api at a port where nothing listens. */
    static void useDeadBackend() throws IOException {
        // Port 0 gets a free port, and closing the socket before any request leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("quotes.backend", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** Points api at a server that answers every request with this body. */
    static void useFixedBackend(String body) throws IOException {
        // Port 0 takes a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Kept so that closeAll can stop it once the test is done.
        servers.add(server);
        System.setProperty("quotes.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Stops what the tests started, so no poll outlives its test. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        // Cleared so that the next test has to choose its backend again.
        System.clearProperty("quotes.backend");
    }

    /** Runs the main looper, a frame at a time, until the condition holds; 12 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 12000;
        while (!condition.getAsBoolean()) {
            // A wall-clock limit, so a condition that never holds fails the test instead of
            // hanging it.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor runs what the paused looper has due within 16 ms of its clock. The sleep
            // gives the network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }

    /** The display names in the rows that the list shows. */
    static List<String> rowNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.lwQuotes);
        // Only the rows the list has laid out as children count. A missing list gives an empty
        // result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtRowName)).getText().toString());
        }
        return names;
    }

    /** Taps the first row and waits for its chart to show data. */
    static LineChart openFirstChart(MainActivity activity) throws InterruptedException {
        waitFor(() -> !rowNames(activity).isEmpty());
        ListView list = activity.findViewById(R.id.lwQuotes);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return waitForChart(activity);
    }

    static LineChart waitForChart(MainActivity activity) throws InterruptedException {
        waitFor(() -> activity.findViewById(R.id.barChart1) != null
                && ((LineChart) activity.findViewById(R.id.barChart1)).getData() != null);
        return activity.findViewById(R.id.barChart1);
    }

    static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
