package com.calderio.met.utils;

import com.calderio.met.model.UserPhoneModel;

import java.util.Comparator;

/**
 * ============================================================
 * 描 述： 通讯录好友字母拼音排序
 * ============================================================
 **/
public class ContactPinYinComparator implements Comparator<UserPhoneModel> {
    @Override
    public int compare(UserPhoneModel lhs, UserPhoneModel rhs) {
        // "@" always sorts first and "#" always sorts last. Any other keys compare as plain
        // strings, so "A" comes before "B". Equal keys compare as equal.
        if (lhs.getSortKey().equals(rhs.getSortKey())) {
            return 0;
        } else if (lhs.getSortKey().equals("@") || rhs.getSortKey().equals("#")) {
            return -1;
        } else if (lhs.getSortKey().equals("#") || rhs.getSortKey().equals("@")) {
            return 1;
        } else {
            return lhs.getSortKey().compareTo(rhs.getSortKey());
        }
    }
}
