/*
 * Holds a date range as two public fields, set together by the constructor.
 */
package com.ralvalix.toapp;

import java.util.Date;

public class SearchDates {
    public Date fromDate;
    public Date toDate;
    public SearchDates(Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }
}
