/*
 * Robolectric unit tests of the rules the screens rest on: quote and currency-pair parsing and
 * formatting, chart labels per range, number parsing and rounding, date and age strings, usage
 * counting for the rate prompt, the store fallback, and the HTTP helper against a closed port and
 * a local HTTPS server. Tests that change the default time zone depend on tearDown to put it back,
 * and TestHost.closeAll runs after each test.
 */
package no.syrolin.commodity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The rules that the screens and the rates rest on, and the HTTP helper. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can
     * restore the JVM-wide default zone for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TestHost.closeAll();
        TimeZone.setDefault(zone);
    }

    /**
     * Builds a quote from the short JSON keys the parser reads; the open value o is fixed at 84,
     * which the tests read back as the close.
     */
    private static apiQuote quote(String name, String price, String change, String dayRange) throws Exception {
        return new apiQuote(new JSONObject().put("n", name).put("ch", "CL.NYM").put("u", "USD").put("e", "NYMEX")
                .put("rt", "t").put("p", price).put("c", change).put("dr", dayRange).put("o", "84"));
    }

    @Test
    public void quotesParseFormatAndCompare() throws Exception {
        // The second entry, gas, has only n and p and is not kept, so one quote remains; an empty
        // list, an empty body and an error text are all invalid.
        apiResultQuote result = new apiResultQuote("{\"r\":[{\"n\":\"wti\",\"ch\":\"CL.NYM\",\"u\":\"USD\",\"e\":\"NYMEX\","
                + "\"rt\":\"t\",\"p\":\"85.20\",\"c\":\"1.20\",\"dr\":\"84.42 - 86.54\",\"o\":\"84\"},{\"n\":\"gas\",\"p\":\"3\"}]}", "wti,gas");
        assertTrue(result.isValid());
        assertEquals(1, result.getQuotes().size());
        for (String bad : new String[]{"{\"r\":[]}", "", "Error: No Network"}) {
            assertFalse(new apiResultQuote(bad, "wti").isValid());
        }

        apiQuote wti = result.getQuotes().get(0);
        // dr gives low 84.42 and high 86.54, while a range with negative bounds yields no day low
        // at all.
        assertEquals(84.0, wti.getClose(), 1e-9);
        assertEquals(84.42, wti.getDayLow(), 1e-9);
        assertEquals(86.54, wti.getDayHigh(), 1e-9);
        assertNull(quote("wti", "-85", "1", "-86.54 - -84.42").getDayLow());
        // 85.20 keeps two decimals, while 2.4123 is shown with three as 2.412.
        assertEquals("85.20", wti.getPriceFormat());
        assertEquals("2.412", quote("oil", "2.4123", "0", "").getPriceFormat());
        // The percentages fit the absolute change over price minus change: 1.20 / (85.20 - 1.20) =
        // 1.43%, and 1.20 / (85.20 + 1.20) = 1.39%; the sign stays on the value only.
        assertEquals("1.20 (1.43%)", wti.getChangeFormat());
        assertEquals("-1.20 (1.39%)", quote("wti", "85.20", "-1.20", "").getChangeFormat());

        // With no old price there is no change; old 80 under 85.20 gives 1, old 90 gives -1, and
        // the reset flag forces 0 whatever the old price.
        assertEquals(0, wti.priceChange());
        wti.setOldPrice(80d);
        assertEquals(1, wti.priceChange());
        wti.setOldPrice(90d);
        assertEquals(-1, wti.priceChange());
        wti.setDoResetChange(true);
        assertEquals(0, wti.priceChange());
    }

    @Test
    public void currencyPairsTakeTheirPreviousClose() {
        // The rates come with slashed names and are matched to the requested pairs without the
        // slash; the history gives a close only for EURUSD.
        String rates = "{\"query\":{\"results\":{\"rate\":[{\"Name\":\"EUR/USD\",\"Time\":\"t\",\"Rate\":\"1.08716\"},"
                + "{\"Name\":\"USD/NOK\",\"Time\":\"t\",\"Rate\":\"10.62\"}]}}}";
        apiResultCurrencyPair result = new apiResultCurrencyPair(rates, "[{\"Name\":\"EURUSD\",\"Close\":1.08}]", "EURUSD,USDNOK");
        apiCurrencyPair eurUsd = result.getPairs().get(0);
        apiCurrencyPair usdNok = result.getPairs().get(1);
        // 1.08716 is rounded to 1.087; the change of 0.007 over a close of 1.08 is 0.65% and shows
        // as 0.01.
        assertEquals(1.087, eurUsd.getPrice(), 0);
        assertEquals(1.08, eurUsd.getClose(), 0);
        assertEquals(1.087 - 1.08, eurUsd.getChange(), 1e-9);
        assertTrue(eurUsd.isPriceHigher());
        assertEquals("0.01 (0.65%)", eurUsd.getChangeFormat());
        assertEquals("0.000", eurUsd.getOpenFormat());
        // USDNOK has no history entry, so its close is its current rate of 10.62 and its change is
        // 0.
        assertEquals(10.62, usdNok.getClose(), 0);
        assertEquals(0, usdNok.getChange(), 0);

        // A failed history still leaves the result valid, with close equal to price; only missing
        // rates make it invalid.
        apiResultCurrencyPair badHistory = new apiResultCurrencyPair(rates, "Error:", "EURUSD,USDNOK");
        assertTrue(badHistory.isValid());
        assertEquals(1.087, badHistory.getPairs().get(0).getClose(), 0);
        assertFalse(new apiResultCurrencyPair("", "Error:", "EURUSD").isValid());
    }

    /**
     * Builds a chart body with one row per label and values counting up from 70, so rows("a","b")
     * gives {"rows":[{"l":"a","v":"70"},{"l":"b","v":"71"}]}.
     */
    private static String rows(String... labels) {
        StringBuilder json = new StringBuilder("{\"rows\":[");
        for (int i = 0; i < labels.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"l\":\"").append(labels[i]).append("\",\"v\":\"").append(70 + i).append("\"}");
        }
        return json.append("]}").toString();
    }

    /**
     * Serves the given rows from a fixed backend and opens the wti chart with that range;
     * executePendingTransactions makes the fragment exist before the caller waits on its chart.
     */
    private static MainActivity showChart(MainActivity activity, String range, String... labels) throws Exception {
        TestHost.useFixedBackend(rows(labels));
        activity.setChartFragment("WTI Crude Oil", "wti", range, false);
        activity.getFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void chartLabelsFollowTheRange() throws Exception {
        // UTC and a 24-hour clock make the expected label text the same on any machine that runs
        // the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowSettings.set24HourTimeFormat(true);
        TestHost.useBackend();
        MainActivity activity = TestHost.launch();

        showChart(activity, "week", "01.01.2024 13:30:00", "02.01.2024 14:00:00");
        // The week range turns dd.MM.yyyy HH:mm:ss into weekday and time, and the last label is
        // padded with 17 spaces.
        assertEquals(Arrays.asList("Mon 13:30", "Tue 14:00" + " ".repeat(17)), TestHost.waitForChart(activity).getData().getXVals());

        showChart(activity, "6month", "01.02.2024", "02.02.2024", "03.02.2024");
        DateFormat local = android.text.format.DateFormat.getDateFormat(activity);
        SimpleDateFormat given = new SimpleDateFormat("dd.MM.yyyy");
        // The 6month range shows dates in the device's date format; the first label gets six
        // leading spaces and the last 19 trailing ones.
        assertEquals(Arrays.asList("      " + local.format(given.parse("01.02.2024")), local.format(given.parse("02.02.2024")),
                local.format(given.parse("03.02.2024")) + " ".repeat(19)), TestHost.waitForChart(activity).getData().getXVals());

        // A row dated 2024-02-01 for the year range is handled as a failed download, so the error
        // text and refresh button show.
        showChart(activity, "year", "2024-02-01");
        TestHost.waitFor(() -> TestHost.shown(activity, R.id.txtChartDownloadError));
        assertTrue(TestHost.shown(activity, R.id.btnChartRefresh));
    }

    @Test
    public void numbersParseAndRound() {
        // Null and non-numbers give null instead of throwing, and surrounding spaces are trimmed
        // before parsing.
        assertNull(util.tryParseDouble(null));
        assertNull(util.tryParseDouble("x"));
        assertEquals(1.5, util.tryParseDouble(" 1.5 "), 0);
        assertEquals(2.5f, util.tryParseFloat("2.5"), 0);
        assertNull(util.tryParseFloat("x"));
        // Worked cases: 1.2345 to three places is 1.235, -1.235 to two places is -1.24, 1.9996 to
        // three places carries up to 2.0, and null passes through as null.
        assertEquals(1.235, util.round(1.2345, 3), 0);
        assertEquals(-1.24, util.round(-1.235, 2), 0);
        assertEquals(2.0, util.round(1.9996, 3), 0);
        assertNull(util.round(null, 3));
    }

    @Test
    public void datesAndTimesFollowTheClockSetting() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.set24HourTimeFormat(true);
        // The 24-hour setting picks the pattern: EEE HH:mm gives Mon 13:30 and EEE h:mm aa gives
        // Mon 1:30 PM; input without the time part yields null.
        assertEquals("Mon 13:30", util.formatUTCDateStrToHourStr(app, "01.01.2024 13:30:00", "dd.MM.yyyy HH:mm:ss", "EEE HH:mm", "EEE h:mm aa"));
        ShadowSettings.set24HourTimeFormat(false);
        assertEquals("Mon 1:30 PM", util.formatUTCDateStrToHourStr(app, "01.01.2024 13:30:00", "dd.MM.yyyy HH:mm:ss", "EEE HH:mm", "EEE h:mm aa"));
        assertNull(util.formatUTCDateStrToHourStr(app, "01.01.2024", "dd.MM.yyyy HH:mm:ss", "EEE HH:mm", "EEE h:mm aa"));

        long now = System.currentTimeMillis();
        // Ages show in the largest whole unit: 30 seconds as 30s, 45 minutes as 45m, 181 minutes
        // truncated to 3h and 49 hours to 2d.
        assertEquals("30s", util.getTimeString(new Date(now - 30000)));
        assertEquals("45m", util.getTimeString(new Date(now - 45 * 60000)));
        assertEquals("3h", util.getTimeString(new Date(now - 181 * 60000)));
        assertEquals("2d", util.getTimeString(new Date(now - 49 * 3600000L)));
    }

    @Test
    public void usageCountsAndTheRatePromptStartsAtTheSixth() {
        Application app = RuntimeEnvironment.getApplication();
        // addUsage returns the new count; after five starts showRateLogic gives 0, and the sixth
        // start makes it 2, the value MainActivity checks for.
        for (int i = 1; i <= 5; i++) {
            assertEquals(i, usage.addUsage(app, usage.USAGE_ActivityMain));
        }
        assertEquals(0, usage.showRateLogic(app));
        usage.addUsage(app, usage.USAGE_ActivityMain);
        assertEquals(2, usage.showRateLogic(app));
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // checkActivities makes a start fail for an intent nothing resolves; only the web URL gets
        // a resolver, so a store intent cannot start and rateApp must open the web page.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=no.syrolin.commodity"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        TestHost.useBackend();
        usage.rateApp(TestHost.launch());
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void httpFailureComesBackAsErrorText() throws Exception {
        int port;
        // The port is released on close, so requests to it are refused, and each method must
        // return text starting with Error: rather than throw.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertTrue(new wget(null).getHttp("http://127.0.0.1:" + port + "/").startsWith("Error: "));
        assertTrue(new wget(null).getHttps("http://127.0.0.1:" + port + "/").startsWith("Error: "));
        assertTrue(new wget(null).getHttpsPost("http://127.0.0.1:" + port + "/", new Uri.Builder()).startsWith("Error: "));
    }

    @Test
    public void httpsTrustsTheGivenCertificateAndPostsTheFormBody() throws Exception {
        File file = new File("target/test-https.p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "local",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret1".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The handler echoes the method and body back, so the test sees exactly what wget sent.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            byte[] certificate = store.getCertificate("local").getEncoded();
            // With the certificate given to wget the GET succeeds and returns the body with a
            // trailing newline the server did not send; without it the handshake fails and Error:
            // text comes back.
            assertEquals("GET \n", new wget(new ByteArrayInputStream(certificate)).getHttps(url));
            assertTrue(new wget(null).getHttps(url).startsWith("Error: "));
            Uri.Builder form = new Uri.Builder().appendQueryParameter("pair", "EUR USD").appendQueryParameter("r", "a&b");
            // The form travels as the URL-encoded POST body, with the space as %20 and & as %26.
            assertEquals("POST pair=EUR%20USD&r=a%26b\n", new wget(new ByteArrayInputStream(certificate)).getHttpsPost(url, form));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running on its
            // port.
            server.stop(0);
        }
    }
}
