package com.calderio.met.event;

/**
 * 此事件用于通知动态列表刷新
 */
public class NotifyDynamicsListReflush {
}
