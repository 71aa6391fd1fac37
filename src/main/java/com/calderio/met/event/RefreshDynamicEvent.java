package com.calderio.met.event;

/**
 *  刷新动态列表事件
 */
public class RefreshDynamicEvent {
}
