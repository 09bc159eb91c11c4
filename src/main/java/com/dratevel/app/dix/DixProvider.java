/*
 * Static holder for the current DefaultDix. UinoConfig swaps in the Spring-managed bean, replacing
 * the uninjected initial instance.
 */
package com.dratevel.app.dix;

public class DixProvider {

    public static DefaultDix defaultDix = new DefaultDix();

    public static Dix getProvider() {
        return defaultDix;
    }

    public static void setDefaultDix(DefaultDix defaultDix) {
        DixProvider.defaultDix = defaultDix;
    }
}
