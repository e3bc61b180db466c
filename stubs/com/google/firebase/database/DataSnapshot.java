/*
 * Stand-in for the Firebase client's DataSnapshot: an immutable value of the in-memory tree (see
 * DatabaseStore) at a reference. getValue(Class) and getValue(GenericTypeIndicator) map through
 * Gson by field names; children iterate in the order of the query that produced the snapshot.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Values.at(node, Values.split(path)));
    }

    public boolean hasChild(String path) {
        return Values.at(node, Values.split(path)) != null;
    }

    public boolean hasChildren() {
        return node instanceof Map && !((Map<?, ?>) node).isEmpty();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return Values.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.toClass(node, valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return Values.toType(node, typeIndicator.type());
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + Values.toPlain(node) + " }";
    }
}
