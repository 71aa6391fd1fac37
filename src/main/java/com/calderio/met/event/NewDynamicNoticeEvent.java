package com.calderio.met.event;

/**
 * 是否推送新消息
 */
public class NewDynamicNoticeEvent {
}
