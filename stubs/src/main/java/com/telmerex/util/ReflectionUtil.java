/* Stand-in for the maker's util library: only the members this project calls. */
package com.telmerex.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Loads and instantiates classes by name.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Creates an instance of the named class through its constructor taking one ctorParamType
     * argument.
     */
    public static <T> T loadClassInstanceWithType(String className, Class<T> expectedType, Class<?> ctorParamType,
            Object ctorArg) throws TelmerexReflectionException {
        Class<? extends T> type = loadClass(className, expectedType);
        return instantiate(type, new Class<?>[] {ctorParamType}, new Object[] {ctorArg});
    }

    /**
     * Creates an instance of the named class through the constructor matching the arguments' types;
     * null or empty arguments use the no-arg constructor.
     */
    public static <T> T loadClassInstance(String className, Class<T> expectedType, Object[] ctorArgs)
            throws TelmerexReflectionException {
        Class<? extends T> type = loadClass(className, expectedType);
        if (ctorArgs == null || ctorArgs.length == 0) {
            return instantiate(type, new Class<?>[0], new Object[0]);
        }
        for (Constructor<?> ctor : type.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == ctorArgs.length && accepts(params, ctorArgs)) {
                return instantiate(type, params, ctorArgs);
            }
        }
        throw new TelmerexReflectionException("No public constructor of " + className + " takes the given arguments");
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            if (args[i] != null && !wrap(params[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && params[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static <T> Class<? extends T> loadClass(String className, Class<T> expectedType)
            throws TelmerexReflectionException {
        if (className == null) {
            throw new TelmerexReflectionException("No class name given");
        }
        Class<?> type;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            type = Class.forName(className, true, loader != null ? loader : ReflectionUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new TelmerexReflectionException("Class not found: " + className, e);
        } catch (LinkageError e) {
            throw new TelmerexReflectionException("Class cannot be loaded: " + className, e);
        }
        if (!expectedType.isAssignableFrom(type)) {
            throw new TelmerexReflectionException("Class " + className + " is not a " + expectedType.getName());
        }
        return type.asSubclass(expectedType);
    }

    private static <T> T instantiate(Class<? extends T> type, Class<?>[] paramTypes, Object[] args)
            throws TelmerexReflectionException {
        try {
            Constructor<? extends T> ctor = type.getConstructor(paramTypes);
            return ctor.newInstance(args);
        } catch (NoSuchMethodException e) {
            throw new TelmerexReflectionException("No matching public constructor in " + type.getName(), e);
        } catch (InstantiationException e) {
            throw new TelmerexReflectionException("Cannot instantiate " + type.getName(), e);
        } catch (IllegalAccessException e) {
            throw new TelmerexReflectionException("Cannot access the constructor of " + type.getName(), e);
        } catch (InvocationTargetException e) {
            throw new TelmerexReflectionException("Constructor of " + type.getName() + " failed: "
                    + e.getCause(), e.getCause());
        } catch (RuntimeException e) {
            throw new TelmerexReflectionException("Cannot instantiate " + type.getName() + ": " + e, e);
        }
    }
}
