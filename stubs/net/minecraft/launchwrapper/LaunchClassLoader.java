// Stand-in for launchwrapper's class loader, which no registry serves. It defines the classes it
// finds on its own class path itself, and leaves its own package and the excluded packages to its
// parent. No transformer is registered here, so runTransformers and transformName change nothing.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader {

  private final List<String> exclusions = new ArrayList<>();

  public LaunchClassLoader(URL[] sources) {
    super(sources, LaunchClassLoader.class.getClassLoader());
    // Launchwrapper's loader also excludes packages such as java., sun. and org.lwjgl. here; this
    // one excludes only its own package.
    addClassLoaderExclusion("net.minecraft.launchwrapper.");
  }

  public void addClassLoaderExclusion(String prefix) {
    exclusions.add(prefix);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> loaded = findLoadedClass(name);
      if (loaded != null) {
        return loaded;
      }
      for (String exclusion : exclusions) {
        if (name.startsWith(exclusion)) {
          return super.loadClass(name, resolve);
        }
      }
      try {
        byte[] bytes = getClassBytes(name);
        if (bytes == null) {
          return super.loadClass(name, resolve);
        }
        String transformedName = transformName(name);
        byte[] transformed = runTransformers(name, transformedName, bytes);
        return defineClass(transformedName, transformed, 0, transformed.length);
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }

  /** The class file as it stands on this loader's class path, or null when it is not there. */
  public byte[] getClassBytes(String name) throws IOException {
    URL resource = findResource(name.replace('.', '/') + ".class");
    if (resource == null) {
      return null;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = resource.openStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
    }
    return bytes.toByteArray();
  }

  private byte[] runTransformers(String name, String transformedName, byte[] basicClass) {
    return basicClass;
  }

  private String transformName(String name) {
    return name;
  }

}
