/*
 * Reflection helpers that find fields, methods and constructors by name, type or argument list,
 * walking up the superclass chain, and make them accessible before use. The setters, getters and
 * invokers call findField or findMethod on the target's runtime class. They return false or null
 * when nothing matches or any exception is thrown, after printing the stack trace. Static variants
 * pass the Class object as the target, which reflection ignores for static members.
 */
package com.galnotra.sdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

  /**
   * 给对象的属性赋值
   */
  public static boolean setFieldValue(Object thiz, String name, Object value) {
    // A null target or name returns false without a lookup; true is returned only after set
    // succeeds.
    if (null == thiz || null == name) {
      return false;
    }
    try {
      Field field = findField(thiz.getClass(), name);
      if (field != null) {
        field.setAccessible(true);
        field.set(thiz, value);
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 获取对象某个属性的值
   */
  public static <T> T getFieldValue(Object obj, String name) {
    T value = null;
    if (null == obj || null == name) {
      return value;
    }
    try {
      Field field = findField(obj.getClass(), name);
      if (field != null) {
        field.setAccessible(true);
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller,
        // outside this try.
        value = (T) field.get(obj);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * 根据属性类型获取对象的属性值
   */
  public static <T> T getFieldByType(Object obj, Class<?> type) {
    T value = null;
    if (null == obj || null == type) {
      return value;
    }
    try {
      // Returns the first field whose declared type equals type exactly; a field of a subtype or
      // supertype does not match.
      Field field = findFieldByType(obj.getClass(), type);
      if (field != null) {
        field.setAccessible(true);
        value = (T) field.get(obj);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * 调用对象的无参数方法
   */
  public static <T> T invokeNoArgMethod(Object obj, String name) {
    return invokeMethod(obj, name, new Class[0], new Object[0]);
  }

  /**
   * 调用对象的方法，只有方法参数类型和实参个数一样时才会调用
   */
  public static <T> T invokeMethod(Object thiz, String name, Class[] parameterTypes,
      Object[] args) {
    // Any null argument or a length mismatch returns null without a lookup, as do a void method
    // and one returning null, so null alone does not mean failure. Parameter types must match
    // exactly, so int.class and Integer.class differ.
    if (null != thiz
        && null != name
        && null != parameterTypes
        && null != args
        && parameterTypes.length == args.length) {
      try {
        Method method = findMethod(thiz.getClass(), name, parameterTypes);
        if (method != null) {
          method.setAccessible(true);
          return (T) method.invoke(thiz, args);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * 调用静态方法
   */
  public static <T> T invokeStaticMethod(Class<?> clazz, String name, Class[] parameterTypes,
      Object[] args) {
    if (null != clazz
        && null != name
        && null != parameterTypes
        && null != args
        && parameterTypes.length == args.length) {
      try {
        Method method = findMethod(clazz, name, parameterTypes);
        if (method != null) {
          method.setAccessible(true);
          // 静态方法只需要传递 类，不用类实例
          return (T) method.invoke(clazz, args);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * 根据类名和实际参数列表创建对象
   */
  public static <T> T newInstanceByName(String name, Object ... args) {
    try {
      // Only ClassNotFoundException is caught here; constructor failures are swallowed inside
      // newInstance, which then returns null.
      Class<?> clazz = Class.forName(name);
      return (T) newInstance(clazz, args);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * 根据参数列表和实际参数列表创建对象
   */
  public static <T> T newInstance(Class<?> clazz, Object ... args) {
    T instance = null;
    // Constructors are tried in the order returned, and a null argument matches any parameter
    // type. A primitive parameter rejects a boxed argument under isAssignableFrom, e.g. an Integer
    // for an int, so such a constructor is skipped.
    Constructor<?>[] constructors = clazz.getDeclaredConstructors();
    for (Constructor<?> constructor : constructors) {
      Class<?>[] parameterTypes = constructor.getParameterTypes();
      if (parameterTypes.length == args.length) {
        boolean allTypeMatched = true;
        for (int i = 0; i < parameterTypes.length; i++) {
          Class<?> parameterType = parameterTypes[i];
          if (args[i] != null && !parameterType.isAssignableFrom(args[i].getClass())) {
            allTypeMatched = false;
            break;
          }
        }
        if (allTypeMatched) {
          try {
            constructor.setAccessible(true);
            instance = (T) constructor.newInstance(args);
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Only the first matching constructor is tried; if it throws, no other is attempted and
          // null is returned.
          break;
        }
      }
    }
    return instance;
  }

  /**
   * 根据类型查找属性
   */
  public static Field findFieldByType(Class<?> clazz, Class<?> type) {
    // Superclasses are searched when this class declares no field of the type.
    Field[] fields = clazz.getDeclaredFields();

    if (fields.length <= 0) {
      Class<?> superClass = clazz.getSuperclass();
      return superClass == null ? null : findFieldByType(superClass, type);
    }

    // This class is checked before any superclass, so a match here hides one of the same type
    // higher up.
    for (Field field : fields) {
      if (field.getType() == type) {
        return field;
      }
    }

    Class<?> parentClass = clazz.getSuperclass();
    return parentClass == null ? null : findFieldByType(parentClass, type);
  }

  /**
   * 根据名字查找属性
   */
  public static Field findField(Class<?> clazz, String name) {
    try {
      // getDeclaredField sees fields of any visibility in this class only, so the catch walks to
      // the superclass. The search ends with null above Object.
      Field field = clazz.getDeclaredField(name);
      return field;
    } catch (NoSuchFieldException e) {
      Class<?> superClass = clazz.getSuperclass();
      return superClass == null ? null : findField(superClass, name);
    }
  }

  /**
   * 根据名字和参数列表查找方法
   */
  public static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
    try {
      // Only the superclass chain is searched, not interfaces.
      Method method = clazz.getDeclaredMethod(name, parameterTypes);
      return method;
    } catch (NoSuchMethodException e) {
      Class<?> superClass = clazz.getSuperclass();
      return superClass == null ? null : findMethod(superClass, name, parameterTypes);
    }
  }

  public static <T> T invokeStaticNoArgMethod(Class<?> clazz, String name) {
    return invokeStaticMethod(clazz, name, new Class[0], new Object[0]);
  }

  public static boolean setStaticField(Class<?> clazz, String name, Object value) {
    if (null == clazz || null == name) {
      return false;
    }
    try {
      Field field = findField(clazz, name);
      if (field != null) {
        field.setAccessible(true);
        // Field.set ignores its object argument for a static field, so passing the Class works; a
        // static final field makes set throw, and false is returned.
        field.set(clazz, value);
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static <T> T getStaticFieldValue(Class<?> clazz, String name) {
    T value = null;
    if (null == clazz || null == name) {
      return value;
    }
    try {
      Field field = findField(clazz, name);
      if (field != null) {
        field.setAccessible(true);
        value = (T) field.get(clazz);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
}
