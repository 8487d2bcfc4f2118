// Stand-in for Forge's remapper, which no registry serves: only its map from obfuscated to
// deobfuscated class names, in slash form, empty until something fills it.
package net.minecraftforge.fml.common.asm.transformers.deobf;

import java.util.HashMap;
import java.util.Map;

public class FMLDeobfuscatingRemapper {

  public static final FMLDeobfuscatingRemapper INSTANCE = new FMLDeobfuscatingRemapper();

  /**
   * A public HashMap here, while Forge's is a private Guava BiMap.
   */
  public final Map<String, String> classNameBiMap = new HashMap<>();

}
