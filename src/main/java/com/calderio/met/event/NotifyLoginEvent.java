package com.calderio.met.event;

/**
 * 通知登录事件
 */
public class NotifyLoginEvent {
}
