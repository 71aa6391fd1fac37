/*
 * Callback contract handing one string value to an implementer through deliverTimeData.
 */
package com.calderio.met.interfaces;

/**
 * 接口传值，绑定会面时间
 */
public interface DeliverDatasInterface {
	public void deliverTimeData(String value);
}
