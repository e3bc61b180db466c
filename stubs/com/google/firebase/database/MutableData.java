/*
 * Stand-in for the Firebase client's MutableData: the data of a running transaction. Children
 * share the transaction's value, so setting a child changes the whole.
 */
package com.google.firebase.database;

public class MutableData {
    private final Object[] holder;
    private final String[] path;
    private final long now;

    MutableData(Object[] holder, String[] path, long now) {
        this.holder = holder;
        this.path = path;
        this.now = now;
    }

    public MutableData child(String path) {
        return new MutableData(holder, Values.concat(this.path, Values.split(path)), now);
    }

    public boolean hasChild(String path) {
        return Values.at(Values.at(holder[0], this.path), Values.split(path)) != null;
    }

    public Object getValue() {
        return Values.toPlain(Values.at(holder[0], path));
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.toClass(Values.at(holder[0], path), valueType);
    }

    public void setValue(Object value) {
        holder[0] = Values.setAt(holder[0], path, 0, Values.toTree(value, now));
    }
}
