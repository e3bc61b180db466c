/*
 * Stand-in for the Firebase client's GenericTypeIndicator: an anonymous subclass names the generic
 * type that DataSnapshot.getValue should produce.
 */
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    Type type() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("Not a direct subclass of GenericTypeIndicator: " + getClass());
        }
        return ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }
}
