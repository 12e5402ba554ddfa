// Stand-in for the quotes backend (GetCommodities, GetCommoditiesChartData,
// GetCurrencyPairPrevClose, GetCurrencyPairChartData) and the exchange-rate query service, which
// can't be reached here: a small HTTP server on the JDK's com.sun.net.httpserver that answers the
// paths api.java calls, each answer worked out from the request. Point the app at it with the
// system property quotes.backend=http://127.0.0.1:PORT.
// Alone: java -cp target/classes quotesbackend.QuotesBackend 8080
package quotesbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class QuotesBackend {
    private record Quote(String chain, String unit, String exchange, double close) {
    }

    private static final Map<String, Quote> QUOTES = new LinkedHashMap<>();

    static {
        Object[][] table = {
                {"wti", "CL.NYM", "USD/bbl", "NYMEX", 72.40}, {"brent", "BZ.NYM", "USD/bbl", "NYMEX", 76.10},
                {"gas", "NG.NYM", "USD/MMBtu", "NYMEX", 3.125}, {"oil", "HO.NYM", "USD/gal", "NYMEX", 2.412},
                {"rbob", "RB.NYM", "USD/gal", "NYMEX", 2.087}, {"gold", "GC.CMX", "USD/t oz", "COMEX", 2034.50},
                {"silver", "SI.CMX", "USD/t oz", "COMEX", 23.415}, {"pl", "PL.NYM", "USD/t oz", "NYMEX", 915.30},
                {"pa", "PA.NYM", "USD/t oz", "NYMEX", 1012.80}, {"ali", "ALI.CMX", "USD/t", "COMEX", 2210.00},
                {"hg", "HG.CMX", "USD/lb", "COMEX", 3.842}, {"corn", "ZC.CBT", "USc/bu", "CBOT", 452.25},
                {"oat", "ZO.CBT", "USc/bu", "CBOT", 380.50}, {"bo", "ZL.CBT", "USc/lb", "CBOT", 48.62},
                {"rice", "ZR.CBT", "USD/cwt", "CBOT", 17.45}, {"sm", "ZM.CBT", "USD/t", "CBOT", 385.20},
                {"soybean", "ZS.CBT", "USc/bu", "CBOT", 1245.75}, {"cattle", "LE.CME", "USc/lb", "CME", 168.35},
                {"feeder", "GF.CME", "USc/lb", "CME", 225.10}, {"hogs", "HE.CME", "USc/lb", "CME", 71.80},
                {"cocoa", "CC.NYB", "USD/t", "ICE", 4210.00}, {"coffee", "KC.NYB", "USc/lb", "ICE", 184.60},
                {"cotton", "CT.NYB", "USc/lb", "ICE", 80.45}, {"lumber", "LBS.CME", "USD/1000 bd ft", "CME", 545.00},
                {"orange", "OJ.NYB", "USc/lb", "ICE", 312.40}, {"sugar", "SB.NYB", "USc/lb", "ICE", 21.35}};
        for (Object[] row : table) {
            QUOTES.put((String) row[0], new Quote((String) row[1], (String) row[2], (String) row[3], (Double) row[4]));
        }
    }

    /** Units of each currency that one US dollar buys. */
    private static final Map<String, Double> PER_USD = Map.of("USD", 1.0, "EUR", 0.92, "GBP", 0.79,
            "NOK", 10.62, "SEK", 10.41, "DKK", 6.87, "CHF", 0.88, "JPY", 148.5, "CAD", 1.35, "AUD", 1.52);

    /** Chart ranges: number of rows, minutes between rows, and how much each step may move. */
    private static final Map<String, double[]> RANGES = Map.of(
            "day", new double[]{96, 15, 0.001}, "week", new double[]{84, 120, 0.003},
            "6month", new double[]{183, 1440, 0.01}, "year", new double[]{365, 1440, 0.01},
            "5year", new double[]{260, 10080, 0.03}, "10year", new double[]{520, 10080, 0.03});

    private final Random random = new Random();
    private final Map<String, Double> prices = new HashMap<>();
    private final Map<String, double[]> dayRanges = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Quotes backend on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        QuotesBackend backend = new QuotesBackend();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        try {
            body = answer(exchange.getRequestURI().getPath(), params);
        } catch (IllegalArgumentException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The JSON for a path, or null for an unknown path; an unknown name or range throws. */
    private synchronized String answer(String path, Map<String, String> params) {
        switch (path) {
            case "/v7/Finance/GetCommodities":
                return quotes(list(params.get("q")));
            case "/v7/Finance/GetCommoditiesChartData":
                return "{\"rows\":" + rows(params.get("name"), params.getOrDefault("range", ""), price(params.get("name"))) + "}";
            case "/v1/public/yql":
                return rates(params.getOrDefault("q", ""));
            case "/v7/Finance/GetCurrencyPairPrevClose":
                return prevCloses(list(params.get("pairs")));
            case "/v7/Finance/GetCurrencyPairChartData":
                return pairRows(list(params.get("pair")), params.getOrDefault("r", "day"));
            default:
                return null;
        }
    }

    private static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<>();
        for (String item : (commaSeparated == null ? "" : commaSeparated).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        if (items.isEmpty()) {
            throw new IllegalArgumentException("nothing asked for");
        }
        return items;
    }

    private static String utc(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String num(double value) {
        return String.format(Locale.US, "%.3f", value);
    }

    /** The current price of a quote, starting at its previous close. */
    private double price(String name) {
        Quote quote = QUOTES.get(name);
        if (quote == null) {
            throw new IllegalArgumentException("unknown quote " + name);
        }
        return prices.computeIfAbsent(name, n -> quote.close());
    }

    /** Each request moves every asked price a little, and the day's range with it. */
    private String quotes(List<String> names) {
        StringBuilder json = new StringBuilder("{\"r\":[");
        for (String name : names) {
            Quote quote = QUOTES.get(name);
            double price = price(name) * (1 + (random.nextDouble() - 0.5) * 0.004);
            prices.put(name, price);
            double[] range = dayRanges.computeIfAbsent(name, n -> new double[]{quote.close(), quote.close()});
            range[0] = Math.min(range[0], price);
            range[1] = Math.max(range[1], price);
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"n\":\"").append(name).append("\",\"ch\":\"").append(quote.chain())
                    .append("\",\"u\":\"").append(quote.unit()).append("\",\"e\":\"").append(quote.exchange())
                    .append("\",\"rt\":\"").append(utc("dd.MM.yyyy HH:mm:ss", new Date()))
                    .append("\",\"p\":\"").append(num(price)).append("\",\"c\":\"").append(num(price - quote.close()))
                    .append("\",\"o\":\"").append(num(quote.close())).append("\",\"dr\":\"").append(num(range[0]))
                    .append(" - ").append(num(range[1])).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** Chart rows for a range, oldest first, ending at the current value. */
    private static String rows(String name, String rangeName, double last) {
        double[] range = RANGES.get(rangeName);
        if (range == null) {
            throw new IllegalArgumentException("unknown range " + rangeName);
        }
        int count = (int) range[0];
        long stepMillis = (long) range[1] * 60000;
        long end = System.currentTimeMillis() / stepMillis * stepMillis;
        String pattern = rangeName.equals("day") || rangeName.equals("week") ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy";
        Random walk = new Random((name + rangeName).hashCode());
        double[] values = new double[count];
        values[count - 1] = last;
        for (int i = count - 1; i > 0; i--) {
            values[i - 1] = values[i] * (1 + walk.nextGaussian() * range[2]);
        }
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            json.append(i == 0 ? "" : ",").append("{\"l\":\"")
                    .append(utc(pattern, new Date(end - (count - 1 - i) * stepMillis)))
                    .append("\",\"v\":\"").append(num(values[i])).append("\"}");
        }
        return json.append("]").toString();
    }

    /** The rate of a pair such as EURUSD: how much of the second currency one of the first buys. */
    private static double rate(String pair) {
        Double from = pair.length() == 6 ? PER_USD.get(pair.substring(0, 3)) : null;
        Double to = pair.length() == 6 ? PER_USD.get(pair.substring(3)) : null;
        if (from == null || to == null) {
            throw new IllegalArgumentException("unknown pair " + pair);
        }
        return to / from;
    }

    /** A previous close a little off the rate, the same for the same pair. */
    private static double prevClose(String pair) {
        return rate(pair) * (1 + (Math.floorMod(pair.hashCode(), 11) - 5) / 1000.0);
    }

    /** The exchange-rate query: select * from yahoo.finance.xchange where pair in ("EURUSD,USDNOK"). */
    private static String rates(String yql) {
        // This stub reads only the text between the first (" and the next "), and it ignores the
        // select and the table names; the YQL service ran the whole query.
        int start = yql.indexOf("(\"");
        int end = yql.indexOf("\")", start + 1);
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("no pairs in the query");
        }
        List<String> pairs = list(yql.substring(start + 2, end));
        Date now = new Date();
        StringBuilder json = new StringBuilder("{\"query\":{\"count\":").append(pairs.size())
                .append(",\"created\":\"").append(utc("yyyy-MM-dd'T'HH:mm:ss'Z'", now)).append("\",\"results\":{\"rate\":[");
        for (String pair : pairs) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":\"").append(pair).append("\",\"Name\":\"").append(pair, 0, 3).append("/")
                    .append(pair.substring(3)).append("\",\"Rate\":\"").append(String.format(Locale.US, "%.4f", rate(pair)))
                    .append("\",\"Date\":\"").append(utc("M/d/yyyy", now)).append("\",\"Time\":\"")
                    .append(utc("h:mma", now).toLowerCase(Locale.US)).append("\"}");
        }
        return json.append("]}}}").toString();
    }

    private static String prevCloses(List<String> pairs) {
        StringBuilder json = new StringBuilder("[");
        for (String pair : pairs) {
            json.append(json.length() == 1 ? "" : ",").append("{\"Name\":\"").append(pair)
                    .append("\",\"Close\":").append(String.format(Locale.US, "%.4f", prevClose(pair))).append("}");
        }
        return json.append("]").toString();
    }

    private static String pairRows(List<String> pairs, String range) {
        StringBuilder json = new StringBuilder("{");
        for (String pair : pairs) {
            json.append(json.length() == 1 ? "" : ",").append("\"").append(pair).append("\":")
                    .append(rows(pair, range, rate(pair)));
        }
        return json.append("}").toString();
    }
}
