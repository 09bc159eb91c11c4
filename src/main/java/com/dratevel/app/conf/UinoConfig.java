/*
 * Binds the uino.* application properties into this bean's fields and creates the converter and
 * Dix beans. Each @Bean method builds one instance, passes it to the matching static provider
 * setter and then returns it to Spring. As a result, the same object is reachable both by
 * injection and through static provider lookups. DefaultDix receives this config through @Resource
 * and reads the Dix base URL from it.
 */
package com.dratevel.app.conf;

import com.dratevel.app.dix.DefaultDix;
import com.dratevel.app.dix.DixProvider;
import com.dratevel.app.gimconvert.DefaultGimConvertor;
import com.dratevel.app.gimconvert.GimConvertProvider;
import com.dratevel.app.gimconvert.TestDefaultGimConvertor;
import com.dratevel.app.modelconvert.DefaultModelConvertor;
import com.dratevel.app.modelconvert.ModelConvertProvider;
import com.dratevel.app.thingx.DefaultThingxConvertor;
import com.dratevel.app.thingx.ThingxConvertProvider;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("uino")
public class UinoConfig {

    /**
     * Console base address, bound from uino.dix-url or uino.dixUrl. DefaultDix appends
     * "?userDomainTk=" and the token directly, so the value must not carry a query string of its
     * own.
     */
    private String dixUrl;
    private String thingxUrl;
    private String modeConvertorUrl;
    private String modeConvertorConfig;
    private String gimConvertorUrl;


    public String getDixUrl() {
        return dixUrl;
    }

    public void setDixUrl(String dixUrl) {
        this.dixUrl = dixUrl;
    }


    public String getModeConvertorUrl() {
        return modeConvertorUrl;
    }

    public void setModeConvertorUrl(String modeConvertorUrl) {
        this.modeConvertorUrl = modeConvertorUrl;
    }

    public String getModeConvertorConfig() {
        return modeConvertorConfig;
    }

    public void setModeConvertorConfig(String modeConvertorConfig) {
        this.modeConvertorConfig = modeConvertorConfig;
    }

    public String getGimConvertorUrl() {
        return gimConvertorUrl;
    }

    public void setGimConvertorUrl(String gimConvertorUrl) {
        this.gimConvertorUrl = gimConvertorUrl;
    }

    public String getThingxUrl() {
        return thingxUrl;
    }

    public void setThingxUrl(String thingxUrl) {
        this.thingxUrl = thingxUrl;
    }

    @Bean
    public DefaultDix defaultDix() {
        DefaultDix defaultDix = new DefaultDix();
        DixProvider.setDefaultDix(defaultDix);
        return defaultDix;
    }

    /**
     * Same register-then-return pattern: the instance Spring manages is the one
     * ModelConvertProvider hands out to static callers.
     */
    @Bean
    public DefaultModelConvertor defaultModelConvertor() {
        DefaultModelConvertor defaultModelConvertor = new DefaultModelConvertor();
        ModelConvertProvider.setDefaultModelConvertor(defaultModelConvertor);
        return defaultModelConvertor;
    }

    @Bean
    public DefaultGimConvertor defaultGimConvertor() {
        DefaultGimConvertor defaultGimConvertor = new DefaultGimConvertor();
        GimConvertProvider.setDefaultGimConvertor(defaultGimConvertor);
        return defaultGimConvertor;
    }

    /**
     * The test convertor goes to its own setter on GimConvertProvider, so registering it does not
     * replace the instance set by defaultGimConvertor.
     */
    @Bean
    public TestDefaultGimConvertor testDefaultGimConvertor() {
        TestDefaultGimConvertor testDefaultGimConvertor = new TestDefaultGimConvertor();
        GimConvertProvider.setTestDefaultGimConvertor(testDefaultGimConvertor);
        return testDefaultGimConvertor;
    }

    @Bean
    public DefaultThingxConvertor defaultThingxConvertor(){

        DefaultThingxConvertor defaultThingxConvertor = new DefaultThingxConvertor();
        ThingxConvertProvider.setDefaultThingxConvertor(defaultThingxConvertor);
        return defaultThingxConvertor;
    }


}
