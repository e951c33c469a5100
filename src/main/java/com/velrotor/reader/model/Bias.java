/*
 * Pairs each constant with a fixed string that getValue returns unchanged.
 */
package com.velrotor.reader.model;

public enum Bias {
    PAST("past"), FUTURE("future"), EMPTY("");

    private String value;

    Bias(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
