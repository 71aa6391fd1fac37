/*
 * Server reply for a version check: the base fields plus a content object whose string fields
 * describe the update, held in a non-static inner class.
 */
package com.calderio.met.model;

public class UpdateVersionModel extends JSONParamsBaseModel {
    public UpdateMsgModel content;

    public class UpdateMsgModel{
        public String channel;
        public String content;
        public String createTime;
        public String fileUpload;
        public String state;
        public String versionCode;
        public String versionUrl;
        public String vid;
    }
}
