package com.calderio.met.event;

/**
 * 关闭RegisterActivity事件
 */
public class FinishLoginActivityEvent {
}
