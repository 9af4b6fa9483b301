/*
 * Holds the connection settings for the log service: access keys, endpoints, project and logstore
 * names, and a security token with its expiry. Every field starts as an empty string, so getters
 * return "" rather than null until a setter stores something else. It is a plain Serializable bean
 * with no validation, and toString masks the secret and the token.
 */
package com.galnotra.sdk.logalihelper.base;

import java.io.Serializable;

/**
 * SLS 阿里日志存储 参数初始化类
 */
public class SLSCallbackInfo implements Serializable {

    private String access_key_id = "";

    /**
     * Never printed; toString writes a fixed **** in its place.
     */
    private String access_key_secret = "";

    private String endpoint = "";

    private String expedite_endpoint = "";

    private String logstore = "";

    private String project = "";

    /**
     * This field and logstore_game are the only settings left out of toString.
     */
    private String project_game = "";

    private String logstore_game = "";

    private String security_token = "";

    /**
     * Kept as a string; nothing here parses it or checks its range.
     */
    private String expiration_seconds = "";

    private String dgc_log_store_name = "";

    private String dgc_project_name = "";

    private String sdk_error_logstore = "";

    private static SLSCallbackInfo instance;

    /**
     * The secret and the token are replaced by a fixed mask, so the output is the same whatever
     * their values, while project and store names go through their getters.
     */
    @Override
    public String toString() {
        return "SLSCallbackInfo{" +
                "access_key_id='" + access_key_id + '\'' +
                ", access_key_secret='" + "****" + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", expedite_endpoint='" + expedite_endpoint + '\'' +
                ", logstore='" + getLogstore() + '\'' +
                ", project='" + getProject() + '\'' +
                ", security_token='" + "****" + '\'' +
                ", expiration_seconds='" + expiration_seconds + '\'' +
                ", dgc_log_store_name='" + getDgc_log_store_name() + '\'' +
                ", dgc_project_name='" + getDgc_project_name() + '\'' +
                ", sdk_error_logstore='" + getSdk_error_logstore() + '\'' +
                '}';
    }

    /**
     * Getters use camelCase names while setters keep the underscore field names, e.g.
     * setAccess_key_id pairs with getAccessKeyId and setSecurity_token with getSecurityToken.
     */
    public String getAccessKeyId() {
        return access_key_id;
    }

    public String getAccessKeySecret() {
        return access_key_secret;
    }

    public String getDgc_log_store_name() {
        return dgc_log_store_name;
    }

    public String getDgc_project_name() {
        return dgc_project_name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getExpedite_endpoint() {
        return expedite_endpoint;
    }

    public String getExpiration_seconds() {
        return expiration_seconds;
    }

    public String getLogstore() {
        return logstore;
    }

    public String getLogstore_game() {
        return logstore_game;
    }

    public String getProject() {
        return project;
    }

    public String getProject_game() {
        return project_game;
    }

    public String getSdk_error_logstore() {
        return sdk_error_logstore;
    }

    public String getSecurityToken() {
        return security_token;
    }

    public void setAccess_key_id(String access_key_id) {
        this.access_key_id = access_key_id;
    }

    public void setAccess_key_secret(String access_key_secret) {
        this.access_key_secret = access_key_secret;
    }

    public void setDgc_log_store_name(String dgc_log_store_name) {
        this.dgc_log_store_name = dgc_log_store_name;
    }

    public void setDgc_project_name(String dgc_project_name) {
        this.dgc_project_name = dgc_project_name;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setExpedite_endpoint(String expedite_endpoint) {
        this.expedite_endpoint = expedite_endpoint;
    }

    public void setExpiration_seconds(String expiration_seconds) {
        this.expiration_seconds = expiration_seconds;
    }

    public void setLogstore(String logstore) {
        this.logstore = logstore;
    }

    public void setLogstore_game(String logstore_game) {
        this.logstore_game = logstore_game;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setProject_game(String project_game) {
        this.project_game = project_game;
    }

    public void setSdk_error_logstore(String sdk_error_logstore) {
        this.sdk_error_logstore = sdk_error_logstore;
    }

    /**
     * The value is stored as given; passing null makes getSecurityToken return null instead of the
     * empty default.
     */
    public void setSecurity_token(String security_token) {
        this.security_token = security_token;
    }

}
