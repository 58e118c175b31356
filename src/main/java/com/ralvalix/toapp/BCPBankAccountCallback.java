package com.ralvalix.toapp;

/**
 * Receives the bank account found by a lookup, or null along with the error.
 */
public interface BCPBankAccountCallback<T extends BankAccount> extends BCPCallback<T, Exception> {
    void done(BankAccount bankAccount, Exception e);
}
