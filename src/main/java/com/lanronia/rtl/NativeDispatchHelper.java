package com.lanronia.rtl;

/**
 * Builds the JNI method descriptor by which the native side looks up the handler for a proxied
 * interface method, e.g. {@code (ILjava/lang/String;[B)Z} for {@code boolean m(int, String,
 * byte[])}.
 */
public final class NativeDispatchHelper {

  private NativeDispatchHelper() {}

  public static String getMethodSignature(Class<?> returnType, Class<?>[] parameterTypes) {
    StringBuilder signature = new StringBuilder("(");
    for (Class<?> parameterType : parameterTypes) {
      appendType(signature, parameterType);
    }
    signature.append(')');
    appendType(signature, returnType);
    return signature.toString();
  }

  private static void appendType(StringBuilder signature, Class<?> type) {
    while (type.isArray()) {
      signature.append('[');
      type = type.getComponentType();
    }
    if (type == void.class) {
      signature.append('V');
    } else if (type == boolean.class) {
      signature.append('Z');
    } else if (type == byte.class) {
      signature.append('B');
    } else if (type == char.class) {
      signature.append('C');
    } else if (type == short.class) {
      signature.append('S');
    } else if (type == int.class) {
      signature.append('I');
    } else if (type == long.class) {
      signature.append('J');
    } else if (type == float.class) {
      signature.append('F');
    } else if (type == double.class) {
      signature.append('D');
    } else {
      signature.append('L').append(type.getName().replace('.', '/')).append(';');
    }
  }
}
