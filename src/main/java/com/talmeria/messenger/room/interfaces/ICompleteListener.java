/*
 * Generic single-method callback that hands one result of type T back to its caller.
 */
package com.talmeria.messenger.room.interfaces;

public interface ICompleteListener<T> {
    void onComplete(T arg);
}
