/*
 * Response model whose content is a list of MetShitModel entries. Each entry carries text,
 * creation and meeting times, several ids, a thumbnail, a name and a phone number. An entry's
 * toString puts name and phonenum first, then the remaining fields, for logging.
 */
package com.calderio.met.model;

import java.util.List;

public class QueryMetShitModel extends JSONParamsBaseModel {
    public List<MetShitModel> content;

    public class MetShitModel {
        public String content;
        public String createtime;
        public String fid;
        public String m_id;
        public String meettime;
        public String u_id;
        public String thumb;
        public String friend_id;
        public String name;
        public String phonenum;

        @Override
        public String toString() {
            return "MetShitModel{" +
                    ", name='" + name + '\'' +
                    ", num='" + phonenum + '\'' +
                    "content='" + content + '\'' +
                    ", createtime='" + createtime + '\'' +
                    ", fid='" + fid + '\'' +
                    ", m_id='" + m_id + '\'' +
                    ", meettime='" + meettime + '\'' +
                    ", u_id='" + u_id + '\'' +
                    ", thumb='" + thumb + '\'' +
                    ", friend_id='" + friend_id + '\'' +
                    '}';
        }
    }
}
