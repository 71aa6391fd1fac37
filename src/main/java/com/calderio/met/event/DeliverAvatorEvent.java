/*
 * Event carrying an avatar thumbnail URL, the target phone number, the sender and a nickname. Each
 * setter returns this, so an event can be built in one chained expression, and any field not set
 * stays null.
 */
package com.calderio.met.event;

/**
 * 发送头像链接给目标用户
 */
public class DeliverAvatorEvent {
	private String AvatorThumbUrl; // 头像链接
	private String phoneNum; // 发送对象
	private String from; // 谁发送的
	private String nickName; // 用户的昵称

	public String getAvatorThumbUrl() {
		return AvatorThumbUrl;
	}

	public DeliverAvatorEvent setAvatorThumbUrl(String avatorThumbUrl) {
		AvatorThumbUrl = avatorThumbUrl;
		return this;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public DeliverAvatorEvent setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
		return this;
	}

	public String getFrom() {
		return from;
	}

	public DeliverAvatorEvent setFrom(String from) {
		this.from = from;
		return this;
	}

	public String getNickName() {
		return nickName;
	}

	public DeliverAvatorEvent setNickName(String nickName) {
		this.nickName = nickName;
		return this;
	}
}
