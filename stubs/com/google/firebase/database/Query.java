/*
 * Stand-in for the Firebase client's Query (part of the in-memory Realtime Database stand-in, see
 * DatabaseStore): orderByKey/orderByChild with startAt/endAt/equalTo and limitToFirst really
 * order and filter the children at this path. Listeners are called on the database's event
 * thread (the main looper for the app).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String[] path;
    /** null: by key with no filter; "$key": by key; else the child path to order by. */
    final String orderBy;
    final Object start;
    final Object end;
    final boolean hasStart;
    final boolean hasEnd;
    final int limitFirst;

    Query(FirebaseDatabase database, String[] path, String orderBy, boolean hasStart, Object start,
          boolean hasEnd, Object end, int limitFirst) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
        this.limitFirst = limitFirst;
    }

    /**
     * A second orderByKey or orderByChild call silently replaces the first one here. The real
     * client throws when orderBy methods are combined.
     */
    public Query orderByKey() {
        return new Query(database, path, "$key", hasStart, start, hasEnd, end, limitFirst);
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, childPath, hasStart, start, hasEnd, end, limitFirst);
    }

    public Query startAt(String value) {
        // Calling startAt or equalTo a second time just overwrites the bound here. The real client
        // throws when a start bound is set twice.
        return new Query(database, path, orderBy, true, value, hasEnd, end, limitFirst);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, hasStart, start, true, value, limitFirst);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, true, value, true, value, limitFirst);
    }

    public Query limitToFirst(int limit) {
        // Only the positive check is made. A second limitToFirst replaces the earlier limit, where
        // the real client throws because a limit was already set.
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(database, path, orderBy, hasStart, start, hasEnd, end, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        DatabaseStore.get().addListener(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseStore.get().addListener(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        DatabaseStore.get().addListener(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        DatabaseStore.get().removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        DatabaseStore.get().removeListener(path, listener);
    }

    boolean filtered() {
        return orderBy != null || hasStart || hasEnd || limitFirst > 0;
    }

    /** The node at this path as this query sees it: its children ordered, filtered and limited. */
    Object view(Object node) {
        if (!filtered() || !(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            children.add(new java.util.AbstractMap.SimpleEntry<>((String) e.getKey(), e.getValue()));
        }
        children.sort((a, b) -> {
            int c = compare(orderValue(a), orderValue(b));
            return c != 0 ? c : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object value = orderValue(child);
            if (hasStart && compare(value, start) < 0) continue;
            if (hasEnd && compare(value, end) > 0) continue;
            if (limitFirst > 0 && out.size() == limitFirst) break;
            out.put(child.getKey(), child.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        // With no orderBy call, the children sort by key here, since this stub keeps no
        // priorities. The real client's default order is by priority, then by key.
        if (orderBy == null || "$key".equals(orderBy)) return new Key(child.getKey());
        Object value = Values.at(child.getValue(), Values.split(orderBy));
        return value instanceof Map ? null : value;
    }

    /** Firebase order: null, false, true, numbers, strings; keys by KEY_ORDER. */
    private int compare(Object a, Object b) {
        if (a instanceof Key || b instanceof Key) {
            return Values.KEY_ORDER.compare(String.valueOf(a instanceof Key ? ((Key) a).key : a),
                    String.valueOf(b instanceof Key ? ((Key) b).key : b));
        }
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    private static final class Key {
        final String key;

        Key(String key) {
            this.key = key;
        }
    }

    @Override
    public String toString() {
        return "Query " + Arrays.toString(path);
    }
}
