/*
 * Plain mutable holder for publisher type, area code type, locale and environment id, with no
 * validation. The no-argument constructor leaves all four null, so any getter may return null.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.PublisherType;

import java.util.Locale;

public class LLHConfiguration {
    //publisherType
    public PublisherType publisherType;
    //areaCodeType
    public AreaCodeType areaCodeType;
    //language and dialect locale
    public Locale locale;
    //environment id
    public String envId;

    public LLHConfiguration() {
    }

    /**
     * Sets only envId; the publisher type, area code type and locale stay null until their setters
     * run.
     */
    public LLHConfiguration(String envId) {
        this.envId = envId;
    }

    public LLHConfiguration(PublisherType publisherType, AreaCodeType areaCodeType, Locale locale, String envId) {
        this.publisherType = publisherType;
        this.areaCodeType = areaCodeType;
        this.locale = locale;
        this.envId = envId;
    }

    public PublisherType getPublisherType() {
        return publisherType;
    }

    public void setPublisherType(PublisherType publisherType) {
        this.publisherType = publisherType;
    }

    public AreaCodeType getAreaCodeType() {
        return areaCodeType;
    }

    public void setAreaCodeType(AreaCodeType areaCodeType) {
        this.areaCodeType = areaCodeType;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, and only envId is wrapped in quotes. For example:
        // LLHConfiguration{publisherType=null, areaCodeType=null, locale=null, envId='x'}.
        return "LLHConfiguration{" +
                "publisherType=" + (publisherType == null ? "null" : publisherType) +
                ", areaCodeType=" + (areaCodeType == null ? "null" : areaCodeType) +
                ", locale=" + (locale == null ? "null" : locale) +
                ", envId='" + (envId == null ? "null" : envId) + '\'' +
                '}';
    }
}
