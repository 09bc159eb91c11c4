/*
 * Keeps one shared, replaceable convertor instance behind static accessors.
 */
package com.dratevel.app.modelconvert;

public class ModelConvertProvider {

    public static DefaultModelConvertor defaultModelConvertor = new DefaultModelConvertor();

    public static ModelConvertor getProvider() {
        return defaultModelConvertor;
    }

    /**
     * Replaces the instance that every later getProvider call returns.
     */
    public static void setDefaultModelConvertor(DefaultModelConvertor defaultModelConvertor) {
        ModelConvertProvider.defaultModelConvertor = defaultModelConvertor;
    }
}
