/*
 * Login or registration reply: user id, code, token, three avatar image fields, nickname and
 * state.
 */
package com.calderio.met.model;

public class UserLoginOrRegModel extends JSONParamsBaseModel {

    public String u_id;
    public String code;
    public String token;
    public String small;
    public String thumb;
    public String avator;
    public String nickname;
    public String state;

}
