/*
 * Holds three ints, an amount, an is_stop value and an outpatient_date_id, through plain getters
 * and setters; each starts at 0 and accepts any int with no range check.
 */
package com.zenrolia.android.beans;

public class DepartStatusBean {
    int amount;
    int is_stop;
    private int outpatient_date_id;

    public int getIs_stop() {
        return is_stop;
    }

    public void setIs_stop(int is_stop) {
        this.is_stop = is_stop;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getOutpatient_date_id() {
        return outpatient_date_id;
    }

    public void setOutpatient_date_id(int outpatient_date_id) {
        this.outpatient_date_id = outpatient_date_id;
    }
}
