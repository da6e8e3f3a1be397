// Stand-in for com.google.firebase.database.DataSnapshot (Realtime Database, not served here): the value read
// at one path of the in-memory tree, with getValue(Class) filling a plain class's public fields or setters by
// key.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || type.isInstance(value) && !(value instanceof Map)) {
            return (T) value;
        }
        if (type == String.class) {
            if (value instanceof String) {
                return (T) value;
            }
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to String");
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return (T) value;
            }
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to boolean");
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (value instanceof Map && Map.class.isAssignableFrom(type)) {
            return (T) value;
        }
        if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return toBean((Map<String, Object>) value, type);
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + type.getName());
    }

    private static <T> T toBean(Map<String, Object> values, Class<T> type) {
        T bean;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (Exception e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String name = e.getKey();
            try {
                Method setter = findSetter(type, name);
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = type.getField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    Object v = convert(e.getValue(), field.getType());
                    if (v != null || !field.getType().isPrimitive()) {
                        field.set(bean, v);
                    }
                }
            } catch (NoSuchFieldException ignored) {
                // A key with no matching property is skipped.
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new DatabaseException("Could not set " + name + " on " + type.getName() + ": " + ex);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterTypes().length == 1) {
                return m;
            }
        }
        return null;
    }
}
