// Stand-in for the Stripe client: checks bank details locally and answers with a readable token id; no charge.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.BankAccount;
import com.stripe.android.model.Token;

import java.security.SecureRandom;
import java.util.Locale;

public class Stripe {
    private static final SecureRandom RANDOM = new SecureRandom();

    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
        }
    }

    /**
     * Answers on the main thread: onSuccess with id
     * btok_{country}_{routingNumber}_{last 4 of account}_{random hex}, or onError for bad input.
     */
    public void createBankAccountToken(BankAccount account, final TokenCallback callback) {
        String country = account.getCountryCode() == null ? "" : account.getCountryCode().trim().toUpperCase(Locale.US);
        String currency = account.getCurrency() == null ? "" : account.getCurrency().trim();
        String number = account.getAccountNumber() == null ? "" : account.getAccountNumber().trim();
        String routing = account.getRoutingNumber() == null ? "" : account.getRoutingNumber().trim();

        String problem = null;
        // The details are checked here, in this order, and only the first problem is reported; the
        // real client sends them to Stripe's servers, which do the validation and issue the token.
        if (!country.matches("[A-Z]{2}")) {
            problem = "Invalid country: a two-letter country code is required.";
        } else if (!currency.matches("[A-Za-z]{3}")) {
            problem = "Invalid currency: a three-letter currency code is required.";
        } else if (number.isEmpty()) {
            problem = "You must supply an account number.";
        } else if (!number.matches("[0-9]+")) {
            problem = "The account number must contain only digits.";
        } else if (!routing.matches("[0-9]*")) {
            problem = "The routing number must contain only digits.";
        } else if (country.equals("US") && routing.length() != 9) {
            problem = "Routing number must have 9 digits.";
        }

        final Exception error = problem == null ? null : new IllegalArgumentException(problem);
        final Token token = problem == null ? new Token("btok_" + country + "_" + routing + "_"
                + number.substring(Math.max(0, number.length() - 4)) + "_" + randomHex()) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(token);
                }
            }
        });
    }

    private static String randomHex() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
