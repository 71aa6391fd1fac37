/*
 * Carries the server's reply listing friends within a distance, each with id, friend id, phone
 * number, nickname, avatar, thumbnail and coordinates. It has only getters, so its fields are set
 * by reflection during deserialization, as the Gson-based JSON request does when given this class.
 */
package com.calderio.met.model;

import java.util.List;

/**
 * Reply of the friends-within-a-distance query: the friends with their positions.
 */
public class DistancFriendsModel extends JSONParamsBaseModel {

    /**
     * Stays null when the reply has no content field, so callers must check before iterating.
     */
    private List<FriendModel> content;

    public List<FriendModel> getContent() {
        return content;
    }

    public static class FriendModel {
        private String id;
        private String friend_id;
        private String phonenum;
        private String nickname;
        private String avator;
        private String thumb;
        /**
         * Coordinates stay strings exactly as sent, so callers parse them and must handle blanks
         * themselves.
         */
        private String lat;
        private String lon;

        public String getId() {
            return id;
        }

        public String getFriend_id() {
            return friend_id;
        }

        public String getPhonenum() {
            return phonenum;
        }

        public String getNickname() {
            return nickname;
        }

        public String getAvator() {
            return avator;
        }

        public String getThumb() {
            return thumb;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }
    }
}
