/*
 * Response model for the newest dynamic: content is a single OneOfDynamics rather than a list,
 * alongside the base status fields and sum. This nested class is separate from
 * ResponseDynamicModel's: it names its phone field phoneNum and has no UUID or small field.
 */
package com.calderio.met.model;

public class ResponseNewDynamicModel extends JSONParamsBaseModel {

    public String sum;
    public OneOfDynamics content;

    public class OneOfDynamics {
        public int id;
        public String fid;
        public String u_id;
        public String is_id;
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
        public String phoneNum;

        /**
         * Leaves out id and phoneNum; every other field is printed quoted.
         */
        @Override
        public String toString() {
            return "OneOfDynamics{" +
                    "fid='" + fid + '\'' +
                    ", u_id='" + u_id + '\'' +
                    ", is_id='" + is_id + '\'' +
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
                    '}';
        }
    }
}
