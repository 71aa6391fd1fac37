/*
 * Response model for a city friend query: the base status fields plus content, a list of
 * CityFriendModel entries. Each entry holds ids, names, phone, avatar, visibility, a deletion
 * flag, dates, coordinates and location state as strings, and has no behaviour of its own.
 */
package com.calderio.met.model;

import java.util.List;

/**
 * MET项目
 */
public class QueryCityFriendModel extends JSONParamsBaseModel {
    public List<CityFriendModel> content;

    public class CityFriendModel{

        public String u_id;
        public String id;
        public String name;
        public String nickname;
        public String phonenum;
        public String avator;
        public String visible;
        public String isdelete;
        public String news;
        public String createtime;
        public String city;
        public String date;
        public String number;
        public String lat;
        public String lon;
        public String poiXY;
        public String lbs_state;
        public String friend_id;
        public String state;

        public String userco1;
        public String userco2;
        public String userco3;
        public String userco4;
        public String userco5;
    }
}
