package com.calderio.met.model;

public class ExploreFriendModel extends JSONParamsBaseModel {

    public String u_id;
    public String lat;
    public String lon;
    public String poiXY;
    public String thumb;
    public String small;
    public String avator;
    public String visible;
    public String city;
    public String lbs_state;
    public String phonenum;
    public String state;
    public String name;
    public String nickname;
    public String pinyin;
    public String status;
    public String friend_id;
    // The divider row of the friends list; set by the client, never sent by the server.
    public transient boolean isDivide;
}
