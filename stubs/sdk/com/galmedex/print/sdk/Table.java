package com.galmedex.print.sdk;

/**
 * Stand-in for the printer SDK's table (not the vendor's code): the text that printTable prints.
 */
public class Table {
    private final String text;

    public Table(String text) {
        this.text = text;
    }

    public String getTableText() {
        return text;
    }
}
