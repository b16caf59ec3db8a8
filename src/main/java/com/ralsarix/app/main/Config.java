package com.ralsarix.app.main;

/**
 * Build switch between the free and the paid app. This is the free build: the paid branches stay
 * closed.
 */
public class Config {
    public static final boolean FREE_VERSION_APP = true;
}
