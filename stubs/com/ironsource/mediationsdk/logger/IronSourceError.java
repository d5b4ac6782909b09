package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for ironSource's error, made from a code and a message; the game reads neither.
 */
public class IronSourceError {
    public IronSourceError(int code, String message) {
    }
}
