/*
 * Parses a JSON response whose "r" array holds quote objects into apiQuote instances and keeps
 * only those that report valid. Parsing runs in the constructor. quotes starts as an empty list
 * and is replaced only on success, so getQuotes never returns null.
 */
package no.syrolin.commodity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class apiResultQuote {
    private String json;
    private boolean isValid;

    private ArrayList<apiQuote> quotes;
    /**
     * The query text passed in, stored and returned unchanged by getQ.
     */
    private String q;

    public apiResultQuote(String json, String q) {
        this.json = json;
        this.q = q;
        quotes = new ArrayList<>();
        parseJson();
    }

    public String getQ() {
        return q;
    }

    private void parseJson() {
        try {
            // Null, empty or this exact text mark a failed fetch, which leaves the empty list in
            // place.
            if(this.json == null || this.json.isEmpty() || this.json.equals("Error: No Network")) {
                setParseError();
                return;
            }

            JSONObject jsonStr = new JSONObject(this.json);
            JSONArray jsonArr = jsonStr.getJSONArray("r");

            ArrayList<apiQuote> parsedQuotes = new ArrayList<>();
            // An empty array counts as failure. Invalid quotes are dropped, so isValid can be true
            // with an empty list.
            if(jsonArr.length() > 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject newO = jsonArr.getJSONObject(i);
                    apiQuote q = new apiQuote(newO);
                    if(q.isValid()) {
                        parsedQuotes.add(q);
                    }
                }
                this.quotes = parsedQuotes;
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

    public boolean isValid() {
        return isValid;
    }

    private void setParseError() {
        isValid = false;
    }

    public ArrayList<apiQuote> getQuotes() {
        return quotes;
    }
}
