/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android): the card details CardInputWidget reads.
 */
package com.stripe.android.model;

public class Card {
    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    private Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /**
     * A null month or year throws on unboxing here; Stripe's Card accepts null.
     */
    public static Card create(String number, Integer expMonth, Integer expYear, String cvc) {
        return new Card(number, expMonth, expYear, cvc);
    }
}
