package com.ironsource.mediationsdk.model;

/**
 * Stand-in for ironSource's placement: its name.
 */
public class Placement {
    private final String mName;

    public Placement(String name) {
        mName = name;
    }
}
