package com.calderio.met.eventbus;

/**
 * The app's event bus: greenrobot EventBus 2.4 (onEvent / onEventMainThread handlers,
 * register, unregister, post), with one process-wide instance of its own.
 */
public class EventBus extends de.greenrobot.event.EventBus {

    private static volatile EventBus defaultInstance;

    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus();
                }
            }
        }
        return defaultInstance;
    }
}
