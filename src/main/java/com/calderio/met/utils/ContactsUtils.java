/*
 * Loads the device's phone-number rows through a LoaderManager cursor loader, turns each row into
 * a UserPhoneModel, and keeps them in one shared static list sorted by initial letter. A caller
 * registers the single instance from getContactsInstance() as the loader callbacks. onCreateLoader
 * defines the query, and onLoadFinished rebuilds the list each time a result arrives. The finished
 * list is handed to BaseApplication. On the first load, while the IS_FIRST_LOAD preference is
 * still true, each model is also saved.
 */
package com.calderio.met.utils;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.calderio.met.base.BaseApplication;
import com.calderio.met.chinese2pinyin.PinYin;
import com.calderio.met.model.UserPhoneModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * ============================================================
 * 描 述： 获取系统通讯录工具类
 * ===========================================================
 **/

public class ContactsUtils implements LoaderManager.LoaderCallbacks<Cursor> {

    private Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    /**
     * Shared by every load: it is cleared and refilled in place, so any holder of this reference
     * sees the new contents.
     */
    public static List<UserPhoneModel> contacts = new ArrayList<>();

    private static ContactsUtils contactsUtils;

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static ContactsUtils getContactsInstance() {
        if (contactsUtils == null)
            contactsUtils = new ContactsUtils();
        return contactsUtils;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection order fixes the column indexes read in onLoadFinished: 0 is the name, 1
        // the sort key, 2 the contact id, 3 the number and 4 the MIME type. Rows come back ordered
        // by the primary sort key.
        return new CursorLoader(BaseApplication.getCurrentAppplicationContext(), uri,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE
                },
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        contacts.clear();
        if (cursor.moveToFirst()) {
            do {
                UserPhoneModel contact = new UserPhoneModel();
                String name = cursor.getString(0);
                //显示的排序名字
                String sortKey = PhoneUtils.getSortKey(cursor.getString(1));

                int contact_id = cursor.getInt(2);
                String phoneNum;
                // Only rows of the phone item type get a number; other rows are still added below,
                // without one.
                if (cursor.getString(4).equals(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    phoneNum = cursor.getString(3);

                    if (phoneNum == null) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so this
                        // row is dropped and the loop goes on.
                        continue;//如果是空，重新循环
                    }

                    // Example: "+86 123 4567" first loses "+86" and then its spaces, giving
                    // "1234567". Only spaces are removed; other separators stay.
                    if (phoneNum.startsWith("+86")) {
                        phoneNum = phoneNum.substring(3);//去除+86
                    }
                    if (phoneNum.startsWith("+")) {
                        phoneNum = phoneNum.substring(1);
                    }
                    phoneNum = phoneNum.replaceAll(" ", "");

                    if (!StringUtils.is123(phoneNum)) {
                        continue;//格式不符合，重新循环
                    }

                    contact.setPhoneNum(phoneNum);

                }

                contact.setName(name);
                contact.setSortKey(sortKey);
                contact.setContactId(contact_id);
                contact.setTempFId(UUID.randomUUID().toString());//添加临时UUID
                contact.setPinyin(PinYin.getPinYinFirst(name));//获取姓名的首个拼音

                contacts.add(contact);


            } while (cursor.moveToNext());
        }
        // The comparator looks only at the one-letter key, and Collections.sort is stable. Rows
        // that share a letter therefore keep the sort-key order from the query, and "#" entries go
        // last.
        Collections.sort(contacts, new ContactPinYinComparator());
        BaseApplication.setContacts(contacts);//添加到application
        LogUtils.e("数据源变化了");
        boolean isFirstLoad = SharedPreferencedUtils.getBoolean(BaseApplication.getCurrentAppplicationContext(), "IS_FIRST_LOAD", true);

        // Saving happens only while the flag is set. Once it is cleared, later reloads refresh
        // only the in-memory list.
        if (isFirstLoad) {
            for (UserPhoneModel model : contacts) {
                model.save();
            }
            SharedPreferencedUtils.setBoolean(BaseApplication.getCurrentAppplicationContext(), "IS_FIRST_LOAD", false);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
