/*
 * Builds an EventBus that stays silent when an event has no subscriber, but rethrows exceptions
 * raised inside subscribers instead of only logging them.
 */
package com.fenvevo.base.common.di

import javax.inject.Singleton
import org.greenrobot.eventbus.EventBus

interface HiltBaseCommonEventBusModule {
    companion object {
        @Singleton
        fun provideEventBus(): EventBus = EventBus
            .builder()
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .throwSubscriberException(true)
            .build()
    }
}
