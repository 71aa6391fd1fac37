/*
 * Response model for a page of dynamics: the base status fields, a sum string, and content.
 * Content is a list of OneOfDynamics entries, each holding a post's ids, text, times, image URLs,
 * location, nickname, file path, phone and UUID. The outer toString shows each entry through the
 * entry's own toString.
 */
package com.calderio.met.model;

import java.util.ArrayList;

public class ResponseDynamicModel extends JSONParamsBaseModel {

    public String sum;
    public ArrayList<OneOfDynamics> content;

    public class OneOfDynamics {
        public int id;
        public String fid;
        public String u_id;
        public String is_id;
        public String small;
        public String content;
        public String createtime;
        public String image;
        public String thumbUrl;
        public String smallUrl;
        public String posttime;
        public String staytime;
        public String location;
        public String nickname;
        public String filePath;
        public String phonenum;
        public String UUID;

        /**
         * Prints every field of the entry except UUID.
         */
        @Override
        public String toString() {
            return "OneOfDynamics{" +
                    "id=" + id +
                    ", fid='" + fid + '\'' +
                    ", u_id='" + u_id + '\'' +
                    ", is_id='" + is_id + '\'' +
                    ", small='" + small + '\'' +
                    ", content='" + content + '\'' +
                    ", createtime='" + createtime + '\'' +
                    ", image='" + image + '\'' +
                    ", thumbUrl='" + thumbUrl + '\'' +
                    ", smallUrl='" + smallUrl + '\'' +
                    ", posttime='" + posttime + '\'' +
                    ", staytime='" + staytime + '\'' +
                    ", location='" + location + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", filePath='" + filePath + '\'' +
                    ", phonenum='" + phonenum + '\'' +
                    '}';
        }
    }

    /**
     * Prints flag unquoted and the other strings quoted, and prints content through
     * ArrayList.toString, e.g. content=[OneOfDynamics{id=3, ...}], or content=null when the list
     * is absent.
     */
    @Override
    public String toString() {
        return "ResponseDynamicModel{" +
                "errorCode='" + errorCode + '\'' +
                ", flag=" + flag +
                ", msg='" + msg + '\'' +
                ", sum='" + sum + '\'' +
                ", times='" + times + '\'' +
                ", content=" + content +
                '}';
    }
}
