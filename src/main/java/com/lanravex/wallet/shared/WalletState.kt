/*
 * Sends wallet commands through one app-wide PublishSubject. Callers post a Type, with or without
 * a Bundle, and subscribers to subject get each WalletCommand on the Android main thread.
 */
package com.lanravex.wallet.shared

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

object WalletState {

    enum class Type {
        PAYMENT_SEND_OK,
        MAKE_TRX,
    }

    fun putWalletCommand(command: Type) = putWalletCommand(command, Bundle())

    fun putWalletCommand(command: Type, bundle: Bundle) {
        stateSubject.onNext(WalletCommand(command, bundle))
    }

    /**
     * Each read wraps the subject anew, and a PublishSubject replays nothing, so subscribers see
     * only commands posted after they subscribe.
     */
    val subject: Observable<WalletCommand>
        get() = stateSubject.observeOn(AndroidSchedulers.mainThread())

    private val stateSubject = PublishSubject.create<WalletCommand>()
}
