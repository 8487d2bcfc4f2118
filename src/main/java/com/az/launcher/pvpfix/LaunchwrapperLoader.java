/*
 * Fetches class bytes through the context LaunchClassLoader's own methods, runs its transformers
 * over them and adds the result to a Javassist ClassPool. The pool then sees classes as that
 * loader would define them. init resolves the three reflective methods and must return true before
 * loadClass is called. loadClass caches each name, so repeated requests add nothing more to the
 * pool.
 */
package com.az.launcher.pvpfix;

import com.az.launcher.pvpfix.lib.javassist.ByteArrayClassPath;
import com.az.launcher.pvpfix.lib.javassist.ClassPool;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LaunchwrapperLoader {

  private final ClassPool cp;

  /**
   * Maps each requested class name to the transformed name it was registered under. It also stops
   * the same bytes from being appended twice.
   */
  private Map<String, String> loadedClasses = new HashMap<>();

  private Method getClassBytesMethod;
  private Method runTransformersMethod;
  private Method transformNameMethod;

  public LaunchwrapperLoader(ClassPool cp) {
    this.cp = cp;
  }

  public boolean init() {
    try {
      Class launchWrapperLoaderClass = Class.forName("net.minecraft.launchwrapper.LaunchClassLoader");
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

      // Returns false when the context loader is some other loader; the caller then falls back to
      // a plain class-path lookup.
      if (!launchWrapperLoaderClass.isInstance(classLoader)) {
        return false;
      }

      getClassBytesMethod = launchWrapperLoaderClass.getMethod("getClassBytes", String.class);
      getClassBytesMethod.setAccessible(true);

      runTransformersMethod =
          launchWrapperLoaderClass.getDeclaredMethod("runTransformers", String.class, String.class, byte[].class);
      runTransformersMethod.setAccessible(true);

      transformNameMethod = launchWrapperLoaderClass.getDeclaredMethod("transformName", String.class);
      transformNameMethod.setAccessible(true);

      return true;
    } catch (ClassNotFoundException e) {
      // Nothing to do;
      return false;
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  public String loadClass(String className) {
    String transformedClassName = loadedClasses.get(className);
    if (transformedClassName != null) {
      return transformedClassName;
    }

    try {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

      // The transformed name is computed first because runTransformers needs both names along with
      // the raw bytes.
      transformedClassName = (String) transformNameMethod.invoke(classLoader, className);

      byte[] originalClass = (byte[]) getClassBytesMethod.invoke(classLoader, className);
      byte[] transformedClass =
          (byte[]) runTransformersMethod.invoke(classLoader, className, transformedClassName, originalClass);

      // The pool entry is keyed by the transformed name, so a later cp.get must use the returned
      // name, not the input.
      cp.appendClassPath(new ByteArrayClassPath(transformedClassName, transformedClass));

      loadedClasses.put(className, transformedClassName);

      return transformedClassName;
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

}
