package com.talmeria.messenger.shared

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * Messenger events for the application, e.g. a tapped notification asking to open its chat.
 */
object MessengerState {

    enum class State {
        OPEN_NOTIFY_CHAT
    }

    private val stateSubject = PublishSubject.create<State>()

    val subject: Observable<State> get() = stateSubject.observeOn(AndroidSchedulers.mainThread())

    /**
     * The chat the last OPEN_NOTIFY_CHAT is about.
     */
    var channel: String? = null

    fun putState(state: State, channel: String?) {
        this.channel = channel
        stateSubject.onNext(state)
    }
}
