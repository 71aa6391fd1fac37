/*
 * Stores one phone-book contact as a LitePal-persisted row, since it extends DataSupport and each
 * private field maps to a column. It has plain getters and setters only; the sort key and pinyin
 * initials let lists be ordered and grouped by name. The contact id is numeric while the
 * server-side id is text.
 */
package com.calderio.met.model;

import org.litepal.crud.DataSupport;

/**
 * A phone-book contact: number, name, sort key and pinyin initials, with a temporary id until the
 * server matches it to a user.
 */
public class UserPhoneModel extends DataSupport {

    private String phoneNum;
    private String name;
    private String sortKey;
    /**
     * Numeric id of the contact entry, kept apart from tempFId, which is the text id matched by
     * the server.
     */
    private int contactId;
    private String tempFId;
    private String pinyin;

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getTempFId() {
        return tempFId;
    }

    public void setTempFId(String tempFId) {
        this.tempFId = tempFId;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
