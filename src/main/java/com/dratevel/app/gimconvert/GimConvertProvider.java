/*
 * Holds process-wide static instances of the default and test convertors, with getters and setters
 * so callers can swap either instance. Both are created with new, so anything they need injected
 * is outside this class.
 */
package com.dratevel.app.gimconvert;

public class GimConvertProvider {
    public static DefaultGimConvertor defaultGimConvertor = new DefaultGimConvertor();
    public static TestDefaultGimConvertor testDefaultGimConvertor = new TestDefaultGimConvertor();


    public static DefaultGimConvertor getProvider() {
        return defaultGimConvertor;
    }

    public static void setDefaultGimConvertor(DefaultGimConvertor defaultGimConvertor) {
        GimConvertProvider.defaultGimConvertor = defaultGimConvertor;
    }
    public static TestDefaultGimConvertor getTestProvider() {
        return testDefaultGimConvertor;
    }

    public static void setTestDefaultGimConvertor(TestDefaultGimConvertor testDefaultGimConvertor) {
        GimConvertProvider.testDefaultGimConvertor = testDefaultGimConvertor;
    }
}
