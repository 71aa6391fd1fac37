package com.calderio.met.event;

/**
 * 通知动态上传出错，更改状态。
 */
public class NotifyDynamicUploadError {

}
