package com.lanronia.services;

import com.lanronia.rtl.NativeDispatchHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Java-to-native proxy: every interface method routes to native code via
 * {@link #dispatchToNative}, passing this proxy's native {@code pointer}.
 */
public class MyCronyForegroundServiceProxyInterface implements InvocationHandler {
  long pointer;

  /**
   * The pointer lives on this handler, so a second call retargets every proxy already created by
   * this instance.
   */
  public Object CreateProxyClass(Class intface, long Pointer) throws ClassNotFoundException {
    pointer = Pointer;
    return Proxy.newProxyInstance(intface.getClassLoader(), new Class[] {intface}, this);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] parameter) throws Throwable {
    Object result =
        dispatchToNative(
            method.getName(),
            NativeDispatchHelper.getMethodSignature(
                method.getReturnType(), method.getParameterTypes()),
            parameter,
            pointer);
    // Reached only when dispatch returns normally; an exception from dispatchToNative goes
    // straight to the proxy caller and skips this call.
    cleanNative(pointer);
    return result;
  }

  public native Object dispatchToNative(
      String name, String signature, Object[] parameter, long Pointer);

  public native void cleanNative(long Pointer);
}
