/*
 * Holds account data parsed by Gson. @SerializedName maps the JSON keys cancellation, app_id,
 * app_token and app_uid onto the public fields of AccountInfo, and end_time onto the nested
 * Cancellation.
 */
package com.galnotra.sdk;

import com.google.gson.annotations.SerializedName;

public class AccountModel {

  public static class AccountInfo {

    @SerializedName("cancellation")
    public Cancellation cancellation;

    /**
     * Boxed Integer and Long let a key that is absent from the JSON stay null rather than becoming
     * 0.
     */
    @SerializedName("app_id")
    public Integer appId;

    @SerializedName("app_token")
    public String appToken;

    @SerializedName("app_uid")
    public Long appUid;

    public Integer getAppId() {
      return this.appId;
    }

    public void setCancellation(Cancellation value) {
      this.cancellation = value;
    }

    public void setAppId(Integer value) {
      this.appId = value;
    }

    public void setAppUid(Long value) {
      this.appUid = value;
    }

    public void setAppToken(String value) {
      this.appToken = value;
    }

    public String getAppToken() {
      return this.appToken;
    }

    public Long getAppUid() {
      return this.appUid;
    }

    public Cancellation getCancellation() {
      return this.cancellation;
    }


    public static class Cancellation {
      /**
       * The end time is kept as the raw string, and nothing here parses it.
       */
      @SerializedName("end_time")
      public String endTime;

      public String getEndTime() {
        return endTime;
      }

      public void setEndTime(String endTime) {
        this.endTime = endTime;
      }
    }

  }
}
