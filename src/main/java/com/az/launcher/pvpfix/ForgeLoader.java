/*
 * Reads a remapper's class-name map through reflection and passes each entry whose value names one
 * of the given classes to the launchwrapper loader. That loader then registers transformed bytes
 * for the class in the shared class pool. init must return true before loadClasses is called,
 * because loadClasses uses the two fields that init resolves.
 */
package com.az.launcher.pvpfix;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ForgeLoader {

  private final LaunchwrapperLoader loader;

  private Class fmlDeobfuscatingRemapperClass;

  private Field instanceField;
  private Field classNameBiMapField;

  public ForgeLoader(LaunchwrapperLoader loader) {
    this.loader = loader;
  }

  /**
   * Returns false only when the remapper class is absent; any other lookup failure is rethrown
   * unchecked.
   */
  public boolean init() {
    try {
      fmlDeobfuscatingRemapperClass =
          Class.forName("net.minecraftforge.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper");

      instanceField = fmlDeobfuscatingRemapperClass.getDeclaredField("INSTANCE");
      instanceField.setAccessible(true);

      classNameBiMapField = fmlDeobfuscatingRemapperClass.getDeclaredField("classNameBiMap");
      classNameBiMapField.setAccessible(true);

      return true;
    } catch (ClassNotFoundException e) {
      // Nothing to do;
      return false;
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  public void loadClasses(Collection classes) {
    try {
      Set<String> classesSet = new HashSet(classes);

      System.out.println(classesSet);

      // INSTANCE is read as a static field, so the receiver is null. Map values use slashes, so
      // they are turned into dots before matching: for example, a/b/C matches a.b.C.
      Map<String, String> classMap = (Map<String, String>) classNameBiMapField.get(instanceField.get(null));
      for (Map.Entry<String, String> e : classMap.entrySet()) {
        if (classesSet.contains(e.getValue().replace('/', '.'))) {
          // The key of the matching entry is what gets loaded, not the value that matched.
          loader.loadClass(e.getKey());
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

}
