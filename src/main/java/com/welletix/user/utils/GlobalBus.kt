package com.welletix.user.utils

import org.greenrobot.eventbus.EventBus

/**
 * The one event bus that activities and fragments post Events to.
 */
object GlobalBus {
    /**
     * Every call returns the same default instance, which AppTest replaces between tests.
     */
    fun getBus(): EventBus = EventBus.getDefault()
}
