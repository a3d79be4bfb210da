/*
 * Static helpers that post events to the default EventBus: web navigation codes, success or
 * failure callbacks keyed by callback id, and progress updates. Sticky variants use postSticky, so
 * EventBus keeps the latest event of that class and delivers it to subscribers that register
 * later.
 */
package com.dravibex.iwop.handler;

import com.dravibex.iwop.general.EventMsgWebGo;
import com.dravibex.iwop.general.EventProgress;
import com.dravibex.iwop.general.EventWebCall;

import org.greenrobot.eventbus.EventBus;

/**
 * 事件处理类
 */
public class EventHanlder {

	public static void postWebGo(int code) {
		// Posts with null callback id and payload, for navigation events that need no reply.
		EventBus.getDefault().post(new EventMsgWebGo(code, null, null));
	}

	public static void postWebGo(int code, String callbackId, String json) {
		EventBus.getDefault().post(new EventMsgWebGo(code, callbackId, json));
	}

	public static void callbackSuccess(String callbackId, String msg, boolean isSticky) {
		if (isSticky) {
			// The third argument true marks success; callbackFaile builds the same event with
			// false.
			EventBus.getDefault().postSticky(new EventWebCall(callbackId, msg, true));
		} else {
			EventBus.getDefault().post(new EventWebCall(callbackId, msg, true));
		}
	}

	public static void callbackSuccess(String callbackId, String msg) {
		callbackSuccess(callbackId, msg, false);
	}

	public static void callbackFaile(String callbackId, String msg, boolean isSticky) {
		if (isSticky) {
			EventBus.getDefault().postSticky(new EventWebCall(callbackId, msg, false));
		} else {
			EventBus.getDefault().post(new EventWebCall(callbackId, msg, false));
		}
	}

	public static void callbackFaile(String callbackId, String msg) {
		callbackFaile(callbackId, msg, false);
	}

	public static void callbackProgress(String callbackId, float percent, long total) {
		// This overload always posts non-sticky.
		EventBus.getDefault().post(new EventProgress(callbackId, percent, total));
	}

	public static void callbackProgress(String callbackId, float percent, long total, boolean isSticky) {
		if (isSticky) {
			EventBus.getDefault().postSticky(new EventProgress(callbackId, percent, total));
		} else {
			EventBus.getDefault().post(new EventProgress(callbackId, percent, total));
		}
	}
}
