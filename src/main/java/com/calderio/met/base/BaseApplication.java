/*
 * Application subclass that, when the process starts, stores the application context, main looper,
 * a Handler, the main thread and its thread id in static fields. It then copies city.db through
 * DBUtils and registers itself on the default EventBus. The static getters return null or 0 until
 * onCreate has run. onEvent keeps modelList in step with the latest non-empty address list carried
 * by NotifyLocationDatasLoadDoneEvent.
 */
package com.calderio.met.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calderio.met.event.NotifyLocationDatasLoadDoneEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.AddressModel;
import com.calderio.met.model.UserPhoneModel;
import com.calderio.met.utils.DBUtils;
import com.calderio.met.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePalApplication;

/**
 * application的初始化配置
 */
public class BaseApplication extends LitePalApplication {
	private static Context mContext;
	private static Thread mMainThread;
	private static int mMainThreadId;
	private static Looper mMainLooper;
	private static Handler mMainHandler;
	public static String cameraFile;
	public static List<AddressModel> modelList = new ArrayList<AddressModel>(); // 存放用户所有的地址
	public static List<UserPhoneModel> contacts;

	public static void setCameraFile(String cameraFile) {
		BaseApplication.cameraFile = cameraFile;
	}

	private static BaseApplication mApplication;

	@Override
	public void onCreate() {
		super.onCreate();

		mApplication = this;
		mContext = this;
		mMainLooper = getMainLooper();
		// A Handler built with no Looper binds to the calling thread's looper, and onCreate runs
		// on the main thread, so this handler posts to the main thread.
		mMainHandler = new Handler();
		// Process.myTid is the kernel thread id, which is not the same value as Thread.getId.
		mMainThreadId = android.os.Process.myTid();
		mMainThread = Thread.currentThread();
		DBUtils.copyDB(this, "city.db");

		EventBus.getDefault().register(this);
	}

	/**
	 * 获取到当前主线程的上下文
	 */
	public static Context getCurrentAppplicationContext() {
		return mContext;
	}

	/**
	 * 获取主线程ID
	 */
	public static int getMainThreadId() {
		return mMainThreadId;
	}

	/**
	 * 获取Handler对象
	 */
	public static Handler getMainHandler() {
		return mMainHandler;
	}

	public static void setContacts(List<UserPhoneModel> contacts) {
		BaseApplication.contacts = contacts;
	}

	public void onEvent(final NotifyLocationDatasLoadDoneEvent datas) {
		// A null event, a null list or an empty list leaves the previous addresses untouched.
		// Otherwise the list is refilled in place with clear then addAll, so any holder of the
		// modelList reference sees the new contents.
		if (datas != null && datas.infoList != null && datas.infoList.size() > 0) {
			modelList.clear();
			modelList.addAll(datas.infoList);
		}
	}

	@Override
	public void onTerminate() {
		LogUtils.e("onTerminate");
		super.onTerminate();
	}
}
