/*
 * Declares an empty public class with no fields or methods.
 */
package no.syrolin.commodity;

public class apiResultCurrencyPrevClose {
}
