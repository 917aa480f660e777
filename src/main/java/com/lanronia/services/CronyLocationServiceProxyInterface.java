package com.lanronia.services;

import android.util.Log;

import com.lanronia.rtl.NativeDispatchHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Java-to-native proxy: every call made on the created proxy instance is routed to native code via
 * {@link #dispatchToNative}, passing this proxy's native {@code pointer}. Dispatch failures are
 * logged and yield {@code null}; the native side is always cleaned up afterwards.
 */
public class CronyLocationServiceProxyInterface implements InvocationHandler {

  long pointer;

  /**
   * Stores the pointer on this handler, so a second call retargets every proxy already created by
   * this instance.
   */
  public Object CreateProxyClass(Class intface, long Pointer) throws ClassNotFoundException {
    pointer = Pointer;
    return Proxy.newProxyInstance(intface.getClassLoader(), new Class[] {intface}, this);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] parameter) throws Throwable {
    Object result = null;
    try {
      result =
          dispatchToNative(
              method.getName(),
              NativeDispatchHelper.getMethodSignature(
                  method.getReturnType(), method.getParameterTypes()),
              parameter,
              pointer);
    } catch (Throwable e) {
      // Null is returned after a failed dispatch; if the interface method returns a primitive, the
      // proxy then throws NullPointerException to the caller.
      Log.e("CronyLocationService", "Native callback dispatch failed: " + method.getName(), e);
    } finally {
      try {
        // Runs on success and failure alike.
        cleanNative(pointer);
      } catch (Throwable cleanupError) {
        // Cleanup failures are ignored.
      }
    }
    return result;
  }

  public native Object dispatchToNative(
      String name, String signature, Object[] parameter, long Pointer);

  public native void cleanNative(long Pointer);
}
