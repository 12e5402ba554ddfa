/*
 * Turns one quote JSON object with short keys into strings and doubles, and formats the numbers
 * for display with two or three decimals. The constructor fills price, oldPrice, change and open
 * with 0 when they don't parse, and derives close from them; day low and high stay null unless the
 * range splits cleanly. A missing key leaves isValid false, and apiResultQuote drops such quotes.
 * priceChange compares price with an oldPrice that starts at 0 and is set later through
 * setOldPrice; doResetChange can mute the result.
 */
package no.syrolin.commodity;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class apiQuote {
    /**
     * df gives two decimals and df3 three; each format method picks one by quote name.
     */
    DecimalFormat df = new DecimalFormat("0.00");
    DecimalFormat df3 = new DecimalFormat("0.000");

    private String name;
    private String chain;
    private String stock;
    private String unit;
    private String realTime;
    private Double price;
    private Double oldPrice;
    private Double change;
    private Double open;
    private Double close;
    private Double dayLow;
    private Double dayHigh;
    private boolean showExtra;
    private int img;
    private boolean isValid;
    /**
     * When true, priceChange reports 0 whatever the prices are.
     */
    private boolean doResetChange = false;

    /**
     * Any missing key makes getString throw; the catch only prints it, so isValid stays false and
     * fields read before the failure keep their values.
     */
    public apiQuote(JSONObject json) {
        try {
            name = json.getString("n");
            chain = json.getString("ch");
            unit = json.getString("u");
            stock = json.getString("e");
            realTime = json.getString("rt");

            // string until converted to Double and correct values
            String change = json.getString("c");
            String dRange = json.getString("dr");
            String open = json.getString("o");

            // will automatically null if failed.
            price = util.tryParseDouble(json.getString("p"));
            // Double.parseDouble rejects an empty string, so this is always null and the default
            // below makes oldPrice 0.
            oldPrice = util.tryParseDouble("");
            this.change = util.tryParseDouble(change);
            this.open = util.tryParseDouble(open);

            // default value
            if(price == null) { price = 0d; }
            if(oldPrice == null) { oldPrice = 0d; }
            if(this.change == null) { this.change = 0d; }
            if(this.open == null) { this.open = 0d; }

            // close = current price - change
            close = price - this.change;

            // day range
            // -86.54 - -84.42
            if(dRange != null && dRange.contains("-")) {
                // For "84.42 - 86.54" the split gives "84.42 " and " 86.54", trimmed to 84.42 and
                // 86.54; any other part count leaves both null, and a part that won't parse
                // becomes null.
                String[] range = dRange.split("\\-");
                if(range.length == 2) {
                    dayLow = util.tryParseDouble(range[0].trim());
                    dayHigh = util.tryParseDouble(range[1].trim());
                }
            }

            // Reached only when every getString above succeeded.
            isValid = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPriceHigher() {
        // True for a positive or null change; zero and negative count as not higher.
        return (this.change == null || !(this.change <= 0));
    }

    public String getPriceFormat() {
        // api.is3Dec chooses three decimals for some names; every other name gets two.
        if(api.is3Dec(getName())) {
            return df3.format(getPrice());
        }
        else {
            return df.format(getPrice());
        }
    }

    /**
     * The percentage divides change by close (price minus change) and has every minus sign
     * removed. Example: price 83.90 and change -1.20 give "-1.20 (1.41%)", because -1.20 / 85.10 *
     * 100 is about -1.41. For "gas" only the change gets three decimals; the percentage keeps two.
     */
    public String getChangeFormat() {
        // '\u2212' replace with '-'
        if("gas".equals(getName())) {
            return df3.format(getChange()).replace("\u2212", "-") + " (" + df.format(((change) / (price - change)) * 100).replace("\u2212", "").replace("-", "") + "%)";
        }
        else {
            return df.format(getChange()).replace("\u2212", "-") + " (" + df.format(((change) / (price - change)) * 100).replace("\u2212", "").replace("-", "") + "%)";
        }
    }

    public String getOpenFormat() {
        if(api.is3Dec(getName())) {
            return df3.format(open);
        }
        else {
            return df.format(open);
        }
    }

    public String getCloseFormat() {
        if(api.is3Dec(getName())) {
            return df3.format(getClose());
        }
        else {
            return df.format(getClose());
        }
    }

    public String getChainFormat() {
        // Removes ".NYM" wherever it appears, so "CL.NYM" shows as "CL".
        return getChain().replace(".NYM", "");
    }

    /**
     * priceChange compares against this value; null or 0 makes it report no change.
     */
    public void setOldPrice(Double oldPrice) {
        this.oldPrice = oldPrice;
    }

    public String getName() {
        return name;
    }

    public String getChain() {
        return chain;
    }

    public String getStock() {
        return stock;
    }

    public String getUnit() {
        return unit;
    }

    public String getRealTime() {
        return realTime;
    }

    public Double getPrice() {
        return price;
    }

    public Double getOldPrice() {
        return oldPrice;
    }

    public Double getChange() {
        return change;
    }

    public Double getOpen() {
        return open;
    }

    public Double getClose() {
        return close;
    }

    public Double getDayLow() {
        return dayLow;
    }

    public Double getDayHigh() {
        return dayHigh;
    }

    public boolean isShowExtra() {
        return showExtra;
    }

    public int getImg() {
        return img;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setDoResetChange(boolean doResetChange) {
        this.doResetChange = doResetChange;
    }

    // if 0 then no change
    // if -1 then lower
    // if 1 then higher
    public int priceChange() {
        // The null, reset and zero checks come before the comparison, so a quote whose oldPrice
        // was never set reports 0. Example: old 84.00 and price 84.50 give 1.
        if(getOldPrice() == null) {
            return 0;
        }

        if(doResetChange) {
            return 0;
        }

        if(getOldPrice() == 0) {
            return 0;
        }

        if(getPrice() > getOldPrice()) { return 1; }
        else if(getPrice() < getOldPrice()){
            return -1;
        }

        return 0;
    }
}
