/*
 * Result type api returns for currency history calls; the constructor takes the response text.
 */
package no.syrolin.commodity;

public class apiCurrencyHistory {
    public apiCurrencyHistory(String json){

    }
}
