/*
 * Builds a list of currency pairs from two JSON strings. The first pass reads an optional history
 * array of Name/Close objects into a map of previous closes. The second pass reads the
 * query.results.rate array into apiCurrencyPair objects and gives each valid one a close from that
 * map, or its own price when its name is not there. Both passes run from the constructor, so
 * isValid and getPairs are settled once it returns.
 */
package no.syrolin.commodity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class apiResultCurrencyPair {
    private String json;
    private boolean isValid;

    private ArrayList<apiCurrencyPair> pairs;
    private String jsonHistory;
    private String q;
    public apiResultCurrencyPair(String json, String jsonHistory, String q) {
        this.json = json;
        this.jsonHistory = jsonHistory;
        this.q = q;
        // Parsing runs here, so the object is complete when the constructor returns.
        parseJson();
    }

    public boolean isValid() {
        return isValid;
    }

    private void parseJson() {
        // The history gets its own try block, so a bad history leaves the map empty or partial and
        // the rates are still parsed. A repeated Name keeps the last Close.
        HashMap<String, Double> prevClose = new HashMap<>();

        try {
            // parse previous close values
            if(this.jsonHistory != null) {
                JSONArray jsonArr2 = new JSONArray(this.jsonHistory);

                for (int i = 0; i < jsonArr2.length(); i++) {
                    JSONObject o2 = jsonArr2.getJSONObject(i);
                    String name = o2.getString("Name");
                    Double close = o2.getDouble("Close");
                    prevClose.put(name, close);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Null, empty or this exact text mark a failed fetch without any attempt to parse.
            if(this.json == null || this.json.isEmpty() || this.json.equals("Error: No Network")) {
                setParseError();
                return;
            }

            JSONObject jsonStr = new JSONObject(this.json);
            JSONObject qObj = jsonStr.getJSONObject("query");
            JSONObject results = qObj.getJSONObject("results");
            JSONArray jsonArr = results.getJSONArray("rate");

            ArrayList<apiCurrencyPair> parsedPairs = new ArrayList<>();
            // An empty rate array counts as failure. Invalid pairs are skipped, so the list can be
            // empty while isValid is true.
            if(jsonArr.length() > 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject newO = jsonArr.getJSONObject(i);
                    apiCurrencyPair cp = new apiCurrencyPair(newO);
                    if(cp.isValid()) {
                        // fall back to the current price when no previous close is known
                        Double tmpClose = prevClose.get(cp.getPairName());
                        if(tmpClose != null) {
                            cp.setClose(tmpClose);
                        }
                        else {
                            cp.setClose(cp.getPrice());
                        }

                        parsedPairs.add(cp);
                    }
                }
                this.pairs = parsedPairs;
                isValid = true;
            }
            else {
                setParseError();
            }
        }
        catch (Exception e) {
            setParseError();
            e.printStackTrace();
        }
    }

    private void setParseError() {
        isValid = false;
    }

    /**
     * Null unless parsing succeeded.
     */
    public ArrayList<apiCurrencyPair> getPairs() {
        return pairs;
    }
}
