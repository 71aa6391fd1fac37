/*
 * Friend record on the response base; under Java serialization only its own fields persist,
 * because the base class is not Serializable.
 */
package com.calderio.met.model;

import java.io.Serializable;

public class SmallCityFriendModel extends JSONParamsBaseModel implements Serializable {
    public String u_id;
    public String nickname;
    public String name;
    public String phonenum;
    public String lon;
    public String lat;
    public String city;
    public String friend_id;
    public String avator;
    public String small;
    public String thumb;
}
