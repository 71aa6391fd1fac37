package com.calderio.met.event;

/**
 * 动态数据变化事件
 */
public class updateDynamicList {
}
