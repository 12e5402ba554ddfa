/*
 * Static helpers that build request URLs for quotes, currency rates and chart data, download them
 * with wget and wrap the text in result objects. Every URL passes through backend, so one system
 * property can send all requests to another host. When wget throws, each fetch helper returns the
 * text Error: in place of the response. The class also holds the comma-separated commodity groups
 * and maps each code to a display name, an image resource and a three-decimal flag.
 */
package no.syrolin.commodity;

public class api {

    /**
     * With the system property quotes.backend set (such as http://127.0.0.1:8080), it takes the
     * place of the URL's scheme and host; unset, the URL stays as written.
     */
    private static String backend(String url) {
        String host = System.getProperty("quotes.backend");
        return host == null ? url : url.replaceFirst("^https?://[^/]+", host);
    }

    private static String getCurrencyJson(String pair){
        try {
            // The pair list sits between encoded double quotes (%22) and is inserted without
            // encoding, so it must already be URL-safe.
            pair = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20yahoo.finance.xchange%20where%20pair%20in%20(%22" + pair + "%22)&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=";
            wget w = new wget(null);
            return w.getHttp(backend(pair));
        } catch (Exception e){
            e.printStackTrace();
            // Failures give the marker text Error: rather than an exception, as in the other fetch
            // helpers here.
            return "Error:";
        }
    }
    public static apiResultCurrencyPair getCurrencyPair(String[] pair){
        // Joins the pairs with commas and trims the last one, so {EURUSD, GBPUSD} gives
        // EURUSD,GBPUSD. An empty array leaves chain empty, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        String chain = "";
        for (String p: pair){
            chain += p + ",";
        }
        chain = chain.substring(0, chain.length()-1);

        // Each call makes two requests, current rates and previous closes, both keyed by the same
        // chain; the chain is passed on with both results.
        String json = getCurrencyJson(chain);
        String chart = "";
        try {

            chart = "https://www.quotes-backend.example/v7/Finance/GetCurrencyPairPrevClose?pairs=" + chain;
            wget w = new wget(null);
            chart = w.getHttp(backend(chart));
        } catch (Exception e){
            e.printStackTrace();
            chart = "Error:";
        }
        return new apiResultCurrencyPair(json, chart, chain);
    }

    private static String getCurrencyHistoryJson(String pair, String range){
        try {
            // pair and range go into the query string as given, without encoding.
            String url = "https://www.quotes-backend.example/v7/Finance/GetCurrencyPairChartData?pair=" + pair
                    + "&r=" + range;
            wget w = new wget(null);
            return w.getHttp(backend(url));
        } catch (Exception e){
            e.printStackTrace();
            return "Error:";
        }
    }

    public static apiCurrencyHistory getCurrencyHistory(String pair, String range){
        String json = getCurrencyHistoryJson(pair, range);
        return new apiCurrencyHistory(json);
    }

    public static apiCurrencyHistory getCurrencyPrevClose(String[] pair){

        String chain = "";
        for (String p: pair){
            chain += p + ",";
        }

        String chart = "";
        try {

            chart = "https://www.quotes-backend.example/v7/Finance/GetCurrencyPairChartData?pair=" + chain;
            wget w = new wget(null);
            chart = w.getHttp(backend(chart));
        } catch (Exception e){
            e.printStackTrace();
            chart = "Error:";
        }
        return new apiCurrencyHistory(chart);
    }

    private static String getQuoteJson(String q){
        try {
            // q is the comma-separated group string, such as Metals, appended without encoding.
            String url = "https://www.quotes-backend.example/v7/Finance/GetCommodities?q=" + q;
            wget w = new wget(null);
            return w.getHttp(backend(url));

        } catch (Exception e){
            e.printStackTrace();
            return "Error:";
        }
    }
    /**
     * The raw response text, or Error:, is wrapped together with the query it answered.
     */
    public static apiResultQuote getQuotes(String q){
        String json = getQuoteJson(q);
        return new apiResultQuote(json, q);
    }
    /**
     * Each group is in the comma-separated form getQuotes sends as q, and every code in the five
     * groups has a branch in getQuoteName and getQuoteImage.
     */
    public static final String Energy = "wti,brent,gas,oil,rbob";
    public static final String Metals = "gold,silver,pl,pa,ali,hg";
    public static final String Grains = "corn,oat,bo,rice,sm,soybean";
    public static final String LiveStock = "cattle,feeder,hogs";
    public static final String Soft = "cocoa,coffee,cotton,lumber,orange,sugar";

    public static String GetBackgroundChartData(String name, String range){

        try {
            String url = "https://www.quotes-backend.example/v7/Finance/GetCommoditiesChartData?name=" + name + "&range=" + range;
            wget w = new wget(null);
            return w.getHttp(backend(url));

        } catch (Exception e){
            e.printStackTrace();
            return "Error:";
        }
    }
    public static String getQuoteName(String name){
        // Both sides are lower-cased, so PA, pa and Pa all give Palladium. An unknown code comes
        // back unchanged, so xyz stays xyz. A null name throws NullPointerException.
        String displayName = name;
        if (name.toLowerCase().equals("oil".toLowerCase())){
            displayName = "Heating Oil";
        } else if (name.toLowerCase().equals("rbob".toLowerCase())){
            displayName = "RBOB Gasoline";
        } else if (name.toLowerCase().equals("wti".toLowerCase())){
            displayName = "WTI Crude Oil";
        } else if (name.toLowerCase().equals("brent".toLowerCase())){
            displayName = "Brent Crude Oil";
        } else if (name.toLowerCase().equals("gas".toLowerCase())){
            displayName = "Natural gas";
        } else if (name.toLowerCase().equals("ali".toLowerCase())){
            displayName = "Aluminum";
        } else if (name.toLowerCase().equals("hg".toLowerCase())){
            displayName = "Copper";
        } else if (name.toLowerCase().equals("gold".toLowerCase())){
            displayName = "Gold";
        } else if (name.toLowerCase().equals("PA".toLowerCase())){
            displayName = "Palladium";
        } else if (name.toLowerCase().equals("PL".toLowerCase())){
            displayName = "Platinum";
        } else if (name.toLowerCase().equals("silver".toLowerCase())){
            displayName = "Silver";
        } else if (name.toLowerCase().equals("corn".toLowerCase())){
            displayName = "Corn";
        } else if (name.toLowerCase().equals("oat".toLowerCase())){
            displayName = "Oats";
        } else if (name.toLowerCase().equals("rice".toLowerCase())){
            displayName = "Rough Rice";
        } else if (name.toLowerCase().equals("SM".toLowerCase())){
            displayName = "Soybean Meal";
        } else if (name.toLowerCase().equals("BO".toLowerCase())){
            displayName = "Soybean Oil";
        } else if (name.toLowerCase().equals("soybean".toLowerCase())){
            displayName = "Soybeans";
        } else if (name.toLowerCase().equals("Feeder".toLowerCase())){
            displayName = "Feeder Cattle";
        } else if (name.toLowerCase().equals("Hogs".toLowerCase())){
            displayName = "Lean Hogs";
        } else if (name.toLowerCase().equals("Cattle".toLowerCase())){
            displayName = "Live Cattle";
        } else if (name.toLowerCase().equals("Cocoa".toLowerCase())){
            displayName = "Cocoa";
        } else if (name.toLowerCase().equals("Coffee".toLowerCase())){
            displayName = "Coffee";
        } else if (name.toLowerCase().equals("Cotton".toLowerCase())){
            displayName = "Cotton";
        } else if (name.toLowerCase().equals("Lumber".toLowerCase())){
            displayName = "Lumber";
        } else if (name.toLowerCase().equals("Orange".toLowerCase())){
            displayName = "Orange Juice";
        } else if (name.toLowerCase().equals("Sugar".toLowerCase())){
            displayName = "Sugar";
        }
        return displayName;
    }
    public static int getQuoteImage(String name){
        // Uses the same case-insensitive matching as getQuoteName; an unknown code leaves the
        // result at 0.
        int i = 0;
        if (name.toLowerCase().equals("oil".toLowerCase())){
            i = R.drawable.q_oil;
        } else if (name.toLowerCase().equals("rbob".toLowerCase())){
            i = R.drawable.q_rbob;
        } else if (name.toLowerCase().equals("wti".toLowerCase())){
            i = R.drawable.q_wti;
        } else if (name.toLowerCase().equals("brent".toLowerCase())){
            i = R.drawable.q_brent;
        } else if (name.toLowerCase().equals("gas".toLowerCase())){
            i = R.drawable.q_gas;
        } else if (name.toLowerCase().equals("ali".toLowerCase())){
            i = R.drawable.q_ali;
        } else if (name.toLowerCase().equals("hg".toLowerCase())){
            i = R.drawable.q_hg;
        } else if (name.toLowerCase().equals("gold".toLowerCase())){
            i = R.drawable.q_gold;
        } else if (name.toLowerCase().equals("PA".toLowerCase())){
            i = R.drawable.q_pa;
        } else if (name.toLowerCase().equals("PL".toLowerCase())){
            i = R.drawable.q_pl;
        } else if (name.toLowerCase().equals("silver".toLowerCase())){
            i = R.drawable.q_silver;
        } else if (name.toLowerCase().equals("corn".toLowerCase())){
            i = R.drawable.q_corn;
        } else if (name.toLowerCase().equals("oat".toLowerCase())){
            i = R.drawable.q_oat;
        } else if (name.toLowerCase().equals("rice".toLowerCase())){
            i = R.drawable.q_rice;
        } else if (name.toLowerCase().equals("SM".toLowerCase())){
            i = R.drawable.q_sm;
        } else if (name.toLowerCase().equals("BO".toLowerCase())){
            i = R.drawable.q_bo;
        } else if (name.toLowerCase().equals("soybean".toLowerCase())){
            i = R.drawable.q_soybeans;
        } else if (name.toLowerCase().equals("Feeder".toLowerCase())){
            i = R.drawable.q_feeder;
        } else if (name.toLowerCase().equals("Hogs".toLowerCase())){
            i = R.drawable.q_hogs;
        } else if (name.toLowerCase().equals("Cattle".toLowerCase())){
            i = R.drawable.q_cattle;
        } else if (name.toLowerCase().equals("Cocoa".toLowerCase())){
            i = R.drawable.q_cocoa;
        } else if (name.toLowerCase().equals("Coffee".toLowerCase())){
            i = R.drawable.q_coffee;
        } else if (name.toLowerCase().equals("Cotton".toLowerCase())){
            i = R.drawable.q_cotton;
        } else if (name.toLowerCase().equals("Lumber".toLowerCase())){
            i = R.drawable.q_lumber;
        } else if (name.toLowerCase().equals("Orange".toLowerCase())){
            i = R.drawable.q_orange;
        } else if (name.toLowerCase().equals("Sugar".toLowerCase())){
            i = R.drawable.q_sugar;
        }
        return i;
    }

    public static Boolean is3Dec(String name){
        // Unlike the two lookups above, the switch compares exactly, so only lower-case codes
        // match: gas gives true and GAS gives false. Switching on a null name throws
        // NullPointerException.
        switch (name){
            case "oil":
            case "rbob":
            case "silver":
            case "hg":
            case "gas":
                return true;
            default:
                return false;

        }
    }
}
