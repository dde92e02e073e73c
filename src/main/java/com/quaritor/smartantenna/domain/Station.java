/*
 * Station record whose identity is its integer key alone, since equals and hashCode ignore names
 * and availability. Fields are set once in the constructor and have no setters. Favorites lookups
 * and removals in AppSettings therefore match stations by key.
 */
package com.quaritor.smartantenna.domain;

public class Station {
    private int key;
    private String shortName;
    private String longName;
    private boolean available;

    public Station(int key, String shortName, String longName, boolean available) {
        this.key = key;
        this.shortName = shortName;
        this.longName = longName;
        this.available = available;
    }

    public int getKey() {
        return key;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public int hashCode() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // Two stations with the same key but different names or availability compare equal.
        return o instanceof Station && ((Station) o).key == this.key;
    }

    @Override
    public String toString() {
        return "Station #" + key + " " + shortName;
    }
}
