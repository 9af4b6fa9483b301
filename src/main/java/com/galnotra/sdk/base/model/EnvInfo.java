/*
 * Joins a host and two environment ids into one query-style string in toString, skipping each null
 * or empty part. With host h, imEnvId 1 and forumEnvId 2 the result is h?&im_env=1&forum_env=2.
 * With no host it is &im_env=1&forum_env=2.
 */
package com.galnotra.sdk.base.model;

import android.text.TextUtils;

import java.io.Serializable;

public class EnvInfo implements Serializable {

    public static final long serialVersionUID = 7142387225042156886L;

    public String host;
    public String imEnvId;
    public String forumEnvId;

    public void setHost(String host) {
        this.host = host;
    }

    public void setImEnvId(String imEnvId) {
        this.imEnvId = imEnvId;
    }

    public void setForumEnvId(String forumEnvId) {
        this.forumEnvId = forumEnvId;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        if (!TextUtils.isEmpty(host)) {
            stringBuffer.append(host).append("?");
        }

        if (!TextUtils.isEmpty(imEnvId)) {
            stringBuffer.append("&im_env=").append(imEnvId);
        }

        if (!TextUtils.isEmpty(forumEnvId)) {
            stringBuffer.append("&forum_env=").append(forumEnvId);
        }

        return stringBuffer.toString();
    }
}
