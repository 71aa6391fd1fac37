package com.calderio.met.event;

/**
 *通知新加联系人信息
 */

public class AddNewContacts {

}
