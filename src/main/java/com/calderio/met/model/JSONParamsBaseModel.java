/*
 * Base for the response models: the errorCode, flag, times and msg strings every subclass
 * inherits, all four printed quoted by toString.
 */
package com.calderio.met.model;

public class JSONParamsBaseModel {

    public String errorCode;
    public String flag;
    public String times;
    public String msg;

    @Override
    public String toString() {
        return "JSONParamsBaseModel{" +
                "errorCode='" + errorCode + '\'' +
                ", flag='" + flag + '\'' +
                ", times='" + times + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}
