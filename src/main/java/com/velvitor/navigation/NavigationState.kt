/*
 * Process-wide navigation hub: callers push a State, optionally with a uri, and subscribers
 * receive it on the Android main thread, with new ones getting the latest value first.
 */
package com.velvitor.navigation

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

object NavigationState {

    enum class State {
        WALLET, PAYMENT, HOME, INFO, MESSENGER, DISAGREE, SHOW_INFO, UPDATE_MODE, MAKE_PAYMENT, CRYPTO_COVER
    }

    private val stateSubject = BehaviorSubject.create<State>()

    val subject: Observable<State> get() = stateSubject.observeOn(AndroidSchedulers.mainThread())

    var uri: String? = null


    fun putState(state: State) {
        stateSubject.onNext(state)
    }

    fun putState(state: State, uri: String) {
        // The uri is stored before emitting, so subscribers that read it see this value.
        this.uri = uri
        stateSubject.onNext(state)
    }
}
