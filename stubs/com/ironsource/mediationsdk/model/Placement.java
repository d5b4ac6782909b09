package com.ironsource.mediationsdk.model;

/**
 * Stand-in for ironSource's placement, made from its name; the game does not read it.
 */
public class Placement {
    public Placement(String name) {
    }
}
