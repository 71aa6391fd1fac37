/*
 * Immutable event holding one avatar file path, set only by the constructor and read through
 * getAvatorPath.
 */
package com.calderio.met.event;

/**
 * 通知上传头像，携带头像路径
 */
public class NotifyUploadAvatorEvent {
  private String avatorPath = null;

  public NotifyUploadAvatorEvent(String avatorPath) {
    this.avatorPath = avatorPath;
  }

  public String getAvatorPath() {
    return avatorPath;
  }
}
