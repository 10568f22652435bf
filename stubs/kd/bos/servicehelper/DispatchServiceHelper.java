// Stand-in for the host platform's service dispatcher: calls a named method of an app's service, found as kd.<cloud>.<app>.mservice.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName;
        Class<?> service;
        try {
            service = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service " + className, e);
        }
        Object[] args = params == null ? new Object[0] : params;
        Method method = find(service, methodName, args);
        try {
            // The stub calls the service in this process by reflection, creating a new instance on
            // each call when the method is not static, whereas the platform dispatches the call
            // through its microservice layer.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : service.getDeclaredConstructor().newInstance();
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + className + "." + methodName, e);
        }
    }

    private static Method find(Class<?> service, String methodName, Object[] args) {
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " taking " + args.length + " arguments in " + service.getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return Object.class;
    }
}
