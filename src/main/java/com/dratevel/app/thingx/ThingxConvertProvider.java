/*
 * Holds a shared convertor in a static field; getProvider returns whichever instance the setter
 * last stored.
 */
package com.dratevel.app.thingx;

public class ThingxConvertProvider {

    public static DefaultThingxConvertor defaultThingxConvertor = new DefaultThingxConvertor();


    public static ThingxConvertor getProvider() {
        return defaultThingxConvertor;
    }

    public static void setDefaultThingxConvertor(DefaultThingxConvertor defaultThingxConvertor) {
        ThingxConvertProvider.defaultThingxConvertor = defaultThingxConvertor;
    }
}
