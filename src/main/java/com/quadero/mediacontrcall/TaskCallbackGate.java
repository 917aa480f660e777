/*
 * Wraps a success delegate and a failure delegate in dynamic proxies that forward calls until
 * close, after which calls are dropped and logged. Callers hand out getSuccess and getFailure in
 * place of the delegates. Forwarding, dropping and close share one lock, so after close returns no
 * call reaches a delegate. The active count logged by close is nonzero only when close runs inside
 * a forwarded call.
 */
package com.quadero.mediacontrcall;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class TaskCallbackGate {
    private final long id = NativeLifetimeTrace.create("TaskGate");
    private Object successTarget;
    private Object failureTarget;
    private int active;
    private final Object success;
    private final Object failure;

    public TaskCallbackGate(Object success, Object failure) {
        if (success == null || failure == null) {
            throw new IllegalArgumentException("Task delegates are required");
        }
        successTarget = success;
        failureTarget = failure;
        this.success = wrap(success, true);
        this.failure = wrap(failure, false);
    }
    private Object wrap(Object delegate, boolean success) {
        // Only interfaces declared directly on the delegate's class are proxied; those of its
        // superclasses are not. A class with none is rejected.
        Class<?>[] interfaces = delegate.getClass().getInterfaces();
        if (interfaces.length == 0) {
            throw new IllegalArgumentException("Task delegate has no Java interface");
        }
        InvocationHandler handler = (proxy, method, arguments) ->
            invoke(proxy, method, arguments, success);
        return Proxy.newProxyInstance(delegate.getClass().getClassLoader(),
                interfaces, handler);
    }
    private synchronized Object invoke(Object proxy, Method method, Object[] arguments,
            boolean success) throws Throwable {
        // The proxy answers Object methods itself: identity hash, identity equality, and a fixed
        // label for toString. None of these reach the delegate.
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == arguments[0];
            return "Crony task gate " + id;
        }
        Object delegate = success ? successTarget : failureTarget;
        // Closed gate: the call is recorded and returns null.
        if (delegate == null) {
            NativeLifetimeTrace.event(id, "TaskGate.drop " + method.getName());
            return null;
        }
        active++;
        try {
            return method.invoke(delegate, arguments);
        } catch (InvocationTargetException exception) {
            // Unwraps, so the caller sees the delegate's own exception instead of the reflection
            // wrapper.
            throw exception.getCause();
        } finally {
            active--;
        }
    }
    public Object getSuccess() { return success; }
    public Object getFailure() { return failure; }
    public void setContext(String context) {
        NativeLifetimeTrace.event(id, "TaskGate.context " + context);
    }
    public synchronized void close() {
        successTarget = null;
        failureTarget = null;
        NativeLifetimeTrace.event(id, "TaskGate.close active=" + active);
    }
}
