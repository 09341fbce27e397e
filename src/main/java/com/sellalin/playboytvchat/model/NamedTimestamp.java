/*
 * Pairs a name with a long timestamp; the name starts null and the timestamp 0 until their setters
 * run.
 */
package com.sellalin.playboytvchat.model;

public class NamedTimestamp {

    private String name;
    private long timestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
