/*
 * Gives code one shared handle on EventBus's process-wide default instance.
 */
package com.calvilio.eventbus;

import org.greenrobot.eventbus.EventBus;

public class GlobalBus {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
