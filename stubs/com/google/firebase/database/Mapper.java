// Part of the stand-in for the Firebase Realtime Database SDK, for running the app under
// Robolectric: converts between the app's objects (Kotlin model classes, maps, lists, numbers)
// and the stored tree (TreeMap in Firebase key order; leaves String, Long, Double, Boolean).
// Models are read and written by reflection: a no-arg constructor and fields by name.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {
    private Mapper() {
    }

    /** Firebase key order: 32-bit integer keys first (numerically), then other keys as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?[0-9]{1,10}")) return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE && String.valueOf(v).equals(k) ? (int) v : null;
    }

    static Map<String, Object> newMap() {
        return new TreeMap<>(Mapper::compareKeys);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = newMap();
        for (Map.Entry<String, Object> e : asMap(node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** Keys of a stored map, ordered by orderByChild's child value (or by key when orderBy is null). */
    static List<String> sortedKeys(Map<String, Object> map, String orderBy) {
        List<String> keys = new ArrayList<>(map.keySet());
        if (orderBy != null) {
            keys.sort((a, b) -> {
                Object x = childOf(map.get(a), orderBy), y = childOf(map.get(b), orderBy);
                int c = compareValues(x, y);
                return c != 0 ? c : compareKeys(a, b);
            });
        }
        return keys;
    }

    private static Object childOf(Object node, String key) {
        return node instanceof Map ? asMap(node).get(key) : null;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private static int compareValues(Object x, Object y) {
        int rx = rank(x), ry = rank(y);
        if (rx != ry) return Integer.compare(rx, ry);
        if (rx == 1) return Boolean.compare((Boolean) x, (Boolean) y);
        if (rx == 2) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (rx == 3) return ((String) x).compareTo((String) y);
        return 0;
    }

    // ---- app object -> stored value ----

    static Object toPlain(Object o, long now) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Character || o instanceof Enum) return o.toString();
        if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0E18) return (long) d;
            return d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        Map<String, Object> out = newMap();
        if (o instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) o;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return now; // ServerValue.TIMESTAMP
            // Any key is turned into a string with String.valueOf here, whereas the SDK's mapper
            // rejects maps whose keys are not strings.
            for (Map.Entry<?, ?> e : in.entrySet()) putPlain(out, String.valueOf(e.getKey()), e.getValue(), now);
        } else if (o instanceof Collection || o.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (o instanceof Collection) list.addAll((Collection<?>) o);
            else for (int i = 0; i < Array.getLength(o); i++) list.add(Array.get(o, i));
            for (int i = 0; i < list.size(); i++) putPlain(out, String.valueOf(i), list.get(i), now);
        } else {
            try {
                for (Field f : fields(o.getClass())) putPlain(out, f.getName(), f.get(o), now);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read fields of " + o.getClass().getName(), e);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putPlain(Map<String, Object> out, String key, Object value, long now) {
        Object plain = toPlain(value, now);
        if (plain != null) out.put(key, plain);
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> out = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    // ---- stored value -> app object ----

    /** Plain Java form as DataSnapshot.getValue() gives it: HashMap, ArrayList, Long, Double, String, Boolean. */
    static Object toJava(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> map = asMap(v);
        int max = -1;
        boolean list = true;
        for (String k : map.keySet()) {
            Integer i = intKey(k);
            if (i == null || i < 0) {
                list = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (list && max < 2 * map.size()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i <= max; i++) out.add(toJava(map.get(String.valueOf(i))));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toJava(e.getValue()));
        return out;
    }

    static Object fromPlain(Object v, Type type) {
        if (v == null) return null;
        Class<?> c = raw(type);
        if (c == Object.class) return toJava(v);
        if (c == String.class) {
            if (v instanceof Map) throw fail(v, c);
            // A stored number or boolean becomes its text here; the SDK's mapper fails on any
            // value that is not already a String.
            return String.valueOf(v);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (v instanceof Boolean) return v;
            throw fail(v, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) return number(v, c);
        if (c.isEnum()) return enumValue(c, String.valueOf(v));
        if (Map.class.isAssignableFrom(c)) {
            if (!(v instanceof Map)) throw fail(v, c);
            Type valueType = typeArg(type, 1);
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : asMap(v).entrySet()) out.put(e.getKey(), fromPlain(e.getValue(), valueType));
            return out;
        }
        if (Collection.class.isAssignableFrom(c)) {
            if (!(v instanceof Map)) throw fail(v, c);
            Type itemType = typeArg(type, 0);
            List<Object> out = new ArrayList<>(); // stored lists are maps keyed "0", "1", ... in key order
            // Any stored map becomes a list of its values in key order; the SDK's mapper expects a
            // value that reads back as a list and fails otherwise.
            for (Object item : asMap(v).values()) out.add(fromPlain(item, itemType));
            return out;
        }
        if (!(v instanceof Map)) throw fail(v, c);
        return bean(asMap(v), c);
    }

    private static Object bean(Map<String, Object> map, Class<?> c) {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object o = ctor.newInstance();
            for (Field f : fields(c)) {
                if (!map.containsKey(f.getName())) continue;
                Object value = fromPlain(map.get(f.getName()), f.getGenericType());
                if (value != null || !f.getType().isPrimitive()) f.set(o, value);
            }
            return o;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Class " + c.getName() + " has no no-arg constructor, so it cannot be read from the database", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + c.getName(), e);
        }
    }

    private static Object number(Object v, Class<?> c) {
        Number n;
        if (v instanceof Number) n = (Number) v;
        else if (v instanceof String) {
            try {
                // Numeric text is parsed here, whereas the SDK's mapper fails when a String is
                // read into a number type.
                n = new BigDecimal((String) v);
            } catch (NumberFormatException e) {
                throw fail(v, c);
            }
        } else throw fail(v, c);
        // An out-of-range value wraps through intValue here, where the SDK's mapper throws for
        // values outside the 32-bit range.
        if (c == int.class || c == Integer.class) return n.intValue();
        if (c == long.class || c == Long.class) return n.longValue();
        if (c == double.class || c == Double.class) return n.doubleValue();
        if (c == float.class || c == Float.class) return n.floatValue();
        if (c == short.class || c == Short.class) return n.shortValue();
        if (c == byte.class || c == Byte.class) return n.byteValue();
        if (c == Number.class) return v instanceof Number ? v : n.doubleValue();
        throw fail(v, c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return raw(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return raw(((WildcardType) t).getUpperBounds()[0]);
        return Object.class; // type variables
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (i < args.length) return args[i];
        }
        return Object.class;
    }

    private static RuntimeException fail(Object v, Class<?> c) {
        return new IllegalStateException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }
}
