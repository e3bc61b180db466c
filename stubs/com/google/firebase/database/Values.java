/*
 * Part of the Firebase Realtime Database stand-in: the JSON-like values of the tree and the
 * mapping between them and Java objects. A tree value is null, String, Long, Double, Boolean, a
 * non-empty map (key -> value) or an explicitly written empty list. Objects are mapped through
 * Gson by their fields; Date is kept as epoch milliseconds.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    static final List<Object> EMPTY_LIST = Collections.emptyList();

    /**
     * Gson reads and writes every field by reflection, private ones included, and needs no
     * getters. The real client maps public fields and bean getters and setters and honours its own
     * annotations, so such classes can map differently here.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (e, t, c) -> new Date(e.getAsLong()))
            .create();

    /** Keys that are 32-bit integers come first, by value; then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Values() {
    }

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            // Here ".info" passes as any segment, while the real client accepts it only as the
            // first one. The real client throws DatabaseException here, not
            // IllegalArgumentException.
            if (part.matches(".*[.#$\\[\\]].*") && !part.equals(".info")) {
                throw new IllegalArgumentException("Invalid Firebase Database path: " + path);
            }
            parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    static String[] concat(String[] path, String[] more) {
        String[] out = new String[path.length + more.length];
        System.arraycopy(path, 0, out, 0, path.length);
        System.arraycopy(more, 0, out, path.length, more.length);
        return out;
    }

    static Object at(Object node, String[] path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path; the maps on the way are copied, the rest shared. */
    static Object setAt(Object node, String[] path, int index, Object value) {
        if (index == path.length) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), e.getValue());
        }
        Object child = setAt(map.get(path[index]), path, index + 1, value);
        if (child == null) map.remove(path[index]);
        else map.put(path[index], child);
        return map.isEmpty() ? null : map;
    }

    /** What setValue accepts: String, Boolean, numbers, enums, Map, List, objects, null. */
    static Object toTree(Object value, long now) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number((Number) value);
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(value)) return now;
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(e.getValue(), now);
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) {
            // An empty collection is stored as EMPTY_LIST and reads back as an empty list. The
            // real database keeps no empty nodes, so there the write removes the value and it
            // reads back as null.
            if (((Collection<?>) value).isEmpty()) return EMPTY_LIST;
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            int i = 0;
            for (Object item : (Collection<?>) value) {
                Object child = toTree(item, now);
                if (child != null) map.put(String.valueOf(i), child);
                i++;
            }
            return map.isEmpty() ? null : map;
        }
        return fromJson(GSON.toJsonTree(value), now);
    }

    static Object fromJson(JsonElement json, long now) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return number(p.getAsNumber());
            return p.getAsString();
        }
        List<Object> items = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) items.add(fromJson(e, now));
            return toTree(items, now);
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            map.put(e.getKey(), fromJson(e.getValue(), now));
        }
        return toTree(map, now);
    }

    private static Object number(Number n) {
        if (n instanceof Double || n instanceof Float || !(n instanceof Long || n instanceof Integer
                || n instanceof Short || n instanceof Byte)) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        return n.longValue();
    }

    /** Maps whose keys are mostly small integers read back as lists, gaps as null. */
    private static boolean listLike(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer i = intKey((String) key);
            if (i == null || i < 0) return false;
            max = Math.max(max, i);
        }
        return max < 2 * map.size();
    }

    /** A tree value as plain Java: String, Long, Double, Boolean, Map or List. */
    static Object toPlain(Object node) {
        if (node instanceof List) return new ArrayList<>();
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        if (listLike(map)) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                int i = intKey((String) e.getKey());
                while (list.size() < i) list.add(null);
                list.add(toPlain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    static JsonElement toJson(Object node) {
        Object plain = toPlain(node);
        return toJsonPlain(plain);
    }

    private static JsonElement toJsonPlain(Object plain) {
        if (plain == null) return JsonNull.INSTANCE;
        if (plain instanceof String) return new JsonPrimitive((String) plain);
        if (plain instanceof Boolean) return new JsonPrimitive((Boolean) plain);
        if (plain instanceof Number) return new JsonPrimitive((Number) plain);
        if (plain instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) plain) array.add(toJsonPlain(item));
            return array;
        }
        JsonObject object = new JsonObject();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) {
            object.add((String) e.getKey(), toJsonPlain(e.getValue()));
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object node, Class<T> type) {
        if (node == null) return null;
        if (type == String.class) {
            if (node instanceof String) return (T) node;
            throw failed(node, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (node instanceof Boolean) return (T) node;
            throw failed(node, type);
        }
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == Double.class || type == double.class) {
            if (!(node instanceof Number)) throw failed(node, type);
            Number n = (Number) node;
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            // intValue() wraps silently when the stored number is outside the 32-bit range. The
            // real client throws a DatabaseException for such a value.
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            return (T) Double.valueOf(n.doubleValue());
        }
        if (type == Object.class || Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            return (T) toPlain(node);
        }
        return toType(node, type);
    }

    static <T> T toType(Object node, Type type) {
        if (node == null) return null;
        try {
            return GSON.fromJson(toJson(node), type);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Failed to convert value to " + type.getTypeName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The real client throws DatabaseException with a message of this form, so code that catches
     * DatabaseException will not catch this IllegalArgumentException.
     */
    private static IllegalArgumentException failed(Object node, Class<?> type) {
        return new IllegalArgumentException("Failed to convert value of type " + node.getClass().getName()
                + " to " + type.getSimpleName());
    }
}
