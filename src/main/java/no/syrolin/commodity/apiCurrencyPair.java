/*
 * Holds one currency pair's rate, read from a JSON object, and formats its price, inverse, change
 * and close for display. The constructor fills name, time and price. setClose later supplies the
 * close and derives change from it. setOldPrice and priceChange report whether the rate moved
 * since the previous value.
 */
package no.syrolin.commodity;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class apiCurrencyPair {
    private String chain, unit, stock, realTime, name;


    private Double price, oldPrice, change, dayHigh, dayLow, close, open;
    private int img;
    private boolean showExtra, isValid;

    private DecimalFormat df = new DecimalFormat("0.00");
    private DecimalFormat df3 = new DecimalFormat("0.000");

    private boolean doResetChange = false;

    public apiCurrencyPair(JSONObject j){
        try {
            name = j.getString("Name");

            realTime = j.getString("Time");
            price = util.round(util.tryParseDouble(j.getString("Rate")), 3);

            change = 0.00;
            // The rate service gives no open; it defaults to 0 as in apiQuote.
            open = 0.00;

            if (price == null) price = 0.00;

            // Reached only after all three keys were read; a missing key makes JSONObject throw
            // into the catch and leaves isValid false.
            isValid = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPriceHigher(){
        // A null change counts as higher; zero counts as not higher.
        if (change == null) return true;
        if (change <= 0) return false;
        return true;
    }

    public String getPriceFormat(){
        if (api.is3Dec(this.getName())){
            return df3.format(this.getPrice());
        }
        return df3.format(this.getPrice());
    }
    public String getInvertPriceFormat(){
        return df3.format(this.getInvertPrice());
    }
    public String getChangeFormat(){
        // The name gas gets three decimals for the change. The percent is change / (price -
        // change) * 100, which is change over the close after setClose: price 1.10 and close 1.00
        // give change 0.10, shown as 0.10 (10.00%). The percent has both its hyphen and Unicode
        // minus removed, so only the change keeps the sign.
        if ("gas".equals(this.getName())) {
            return df3.format(this.getChange()).replace("−", "-")
                    + " (" + df.format((change / (price - change)) * 100).replace("−", "").replace("-","") + "%)";
        }
        return df.format(this.getChange()).replace("−", "-")
                + " (" + df.format((change / (price - change)) * 100).replace("−", "").replace("-","") + "%)";

    }
    public String getOpenFormat(){
        return df3.format(this.open);
    }
    public String getCloseFormat(){
        if (api.is3Dec(this.getName())){
            return df3.format(this.getClose());
        }
        return df.format(this.getClose());
    }
    public void setOldPrice(Double d){
        oldPrice = d;
    }



    public String getPairName(){
        // Drops slashes and backslashes, so EUR/USD becomes EURUSD.
        return name.replace("/", "").replace("\\","");
    }
    public String getName(){
        return name;
    }
    public String getChain(){
        return chain;
    }
    public String getStock(){
        return stock;
    }
    public String getUnit(){
        return unit;
    }
    public String getRealTime(){
        return realTime;
    }
    public Double getPrice(){
        return price;
    }
    public Double getInvertPrice(){
        // Inverse rate, so 0.80 gives 1.25; a price of 0 gives Infinity because the division is
        // done on doubles.
        return 1/price;
    }
    public Double getOldPrice(){
        return oldPrice;
    }
    public Double getChange(){
        return change;
    }
    public Double getOpen(){
        return open;
    }
    public Double getClose(){
        return close;
    }
    public void setClose(Double d){
        // Needs price already set; a null d throws NullPointerException when change is computed.
        close = d;
        // change is price minus close, so it is positive when the price rose above the close.
        change = price - d;
    }

    public Double getDayLow(){
        return dayLow;
    }
    public Double getDayHigh(){
        return dayHigh;
    }

    public boolean isShowExtra(){
        return showExtra;
    }
    public int getImg(){
        return img;
    }
    public boolean isValid(){
        return isValid;
    }

    public void setDoResetChange(boolean doResetChange) {
        this.doResetChange = doResetChange;
    }
    /**
     * Returns 1 if the price rose since setOldPrice, -1 if it fell, and 0 otherwise. No old price,
     * a pending reset or an old price of 0 all give 0. For example, old 1.100 and new 1.105 give
     * 1.
     */
    public int priceChange(){
        if (getOldPrice() == null) return 0;
        if (doResetChange) return 0;
        if (getOldPrice() == 0) return 0;
        if (getPrice() > getOldPrice()) return 1;
        if (getPrice() < getOldPrice()) return -1;
        return 0;
    }
}
