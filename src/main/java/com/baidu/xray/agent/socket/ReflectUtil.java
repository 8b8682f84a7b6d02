package com.baidu.xray.agent.socket;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers for the socket and SSL hooks. Access failures (IllegalAccessException, and
 * the RuntimeException setAccessible throws on a closed module, InaccessibleObjectException on JDK
 * 9+) come back as HookException.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * First field declared with exactly the given type, searching the class and then its
     * superclasses, made accessible.
     */
    public static Field findField(Class<?> owner, Class<?> type) throws HookException {
        // Walks up to Object. The first match wins, so a field in a subclass hides a same-typed
        // field higher up.
        for (Class<?> cls = owner; cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                // Only an exact type matches; a field declared as a subtype or supertype of type
                // is passed over.
                if (field.getType() == type) {
                    try {
                        field.setAccessible(true);
                    } catch (RuntimeException e) {
                        throw new HookException("cannot access " + field, e);
                    }
                    return field;
                }
            }
        }
        throw new HookException("no field of type " + type.getName() + " in " + owner.getName());
    }

    /**
     * Value of the field on the object (null for a static field).
     */
    public static Object getFieldValue(Field field, Object object) throws HookException {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new HookException(e);
        } catch (RuntimeException e) {
            throw new HookException(e);
        }
    }

    /**
     * Makes each non-null entry accessible; a null array does nothing.
     */
    public static void makeAccessible(AccessibleObject[] objects) {
        if (objects == null) {
            return;
        }
        for (AccessibleObject object : objects) {
            if (object != null) {
                // If one entry throws, the entries before it stay accessible.
                object.setAccessible(true);
            }
        }
    }

    /**
     * Copies every non-static field declared by cls from src to dst.
     */
    public static void copyFields(Class<?> cls, Object src, Object dst) throws Exception {
        // Only fields declared by cls itself are copied; inherited fields need a call for each
        // superclass. Failures propagate as they are.
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            // References are copied, not the objects they point to.
            field.set(dst, field.get(src));
        }
    }
}
