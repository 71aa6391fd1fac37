/*
 * Posts a status-bar notification with the given title and text that opens MetShitActivity when
 * tapped. It then hands the notification id and the manager to that activity through its static
 * setters.
 */
package com.calderio.met.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calderio.met.R;
import com.calderio.met.activity.MetShitActivity;
import com.calderio.met.base.BaseApplication;

/**
 * ============================================================
 * 描 述： 通知公共类
 * ============================================================
 **/
public class NotificationUtil {

	/**
	 * 在通知栏创建一个新的通知
	 */
	@SuppressWarnings("deprecation")
	public static void newNotification(String title, String text) {
		Context context = BaseApplication.getCurrentAppplicationContext();
		// 取得NotificationManager 对象
		NotificationManager nm;
		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = "Hello";
		// the icon will be displayed in statusbar
		int icon = R.mipmap.ic_launcher;
		// the time,the notification is created
		long when = System.currentTimeMillis();

		Notification.Builder nb = new Notification.Builder(context);
		nb.setSmallIcon(icon);
		nb.setTicker(tickerText);
		nb.setWhen(when);
		nb.setContentText(text);
		nb.setContentTitle(title);
		Intent notificationIntent = new Intent(context, MetShitActivity.class);
		PendingIntent pd = PendingIntent.getActivity(
				context, 0, notificationIntent, 0);
		nb.setContentIntent(pd);
		// getNotification is the deprecated builder call that the SuppressWarnings annotation
		// covers.
		Notification noti = nb.getNotification();
		// The id is always 1, so a new notification replaces the previous one instead of stacking;
		// the same id is passed to MetShitActivity below.
		nm.notify(1, noti);
		MetShitActivity.setId(1);
		MetShitActivity.setNm(nm);
	}
}
