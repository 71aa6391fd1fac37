/*
 * Response model with the base status fields plus a list of ContactMsg entries, each holding id,
 * fid and phonenum strings.
 */
package com.calderio.met.model;

import java.util.ArrayList;

public class UploadContactsModel extends JSONParamsBaseModel {
    public ArrayList<ContactMsg> content;

    public class ContactMsg{
        public String id;
        public String fid;
        public String phonenum;

        @Override
        public String toString() {
            return "ContactMsg{" +
                    "id='" + id + '\'' +
                    ", fid='" + fid + '\'' +"phonenum"+phonenum+
                    '}';
        }
    }
}
