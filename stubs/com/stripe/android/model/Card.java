// Stand-in for the Stripe Android SDK's Card: card details and their local checks (Luhn number of
// 12-19 digits, expiry not in the past, 3-4 digit CVC). Spaces and dashes in the number are ignored;
// a two-digit year means 20YY.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public String getLast4() { return number == null || number.length() < 4 ? null : number.substring(number.length() - 4); }

    public Integer getExpMonth() { return expMonth; }

    public Integer getExpYear() { return expYear; }

    public boolean validateCard() {
        return validNumber() && validExpiry() && validCvc();
    }

    private boolean validNumber() {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private boolean validExpiry() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12 || expYear < 0) return false;
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;
        return year > y || (year == y && expMonth >= m);
    }

    private boolean validCvc() {
        // Any card passes with 3 or 4 digits; Stripe's Card checks the CVC length against the card
        // brand.
        return cvc != null && cvc.matches("\\d{3,4}");
    }
}
