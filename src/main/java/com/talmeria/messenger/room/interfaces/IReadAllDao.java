/*
 * Generic contract for a DAO method that returns a list of T entities.
 */
package com.talmeria.messenger.room.interfaces;

import java.util.List;

public interface IReadAllDao<T> {

    List<T> getAll();
}
