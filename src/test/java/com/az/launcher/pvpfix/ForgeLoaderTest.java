package com.az.launcher.pvpfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.az.launcher.pvpfix.lib.javassist.ClassPool;
import com.az.launcher.pvpfix.lib.javassist.NotFoundException;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraftforge.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;
import org.junit.Test;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

public class ForgeLoaderTest {

  @Test
  public void loadsOnlyTheClassesWhoseDeobfuscatedNameIsGiven() throws Exception {
    // The map is held by a static singleton, so entries put here stay visible to later tests until
    // the clear in finally.
    Map<String, String> classMap = FMLDeobfuscatingRemapper.INSTANCE.classNameBiMap;
    classMap.put("bfk", "net/minecraft/client/renderer/EntityRenderer");
    // This entry maps to a name that is never requested, so its class must stay out of the pool.
    classMap.put("net.minecraft.client.main.Main", "net/minecraft/client/Minecraft");
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    // The class path of the installed loader is the location these test classes came from.
    URL stubs = ForgeLoaderTest.class.getProtectionDomain().getCodeSource().getLocation();
    Thread.currentThread().setContextClassLoader(new LaunchClassLoader(new URL[] {stubs}));
    try {
      ClassPool cp = new ClassPool();
      LaunchwrapperLoader launchwrapperLoader = new LaunchwrapperLoader(cp);
      assertTrue(launchwrapperLoader.init());
      ForgeLoader forgeLoader = new ForgeLoader(launchwrapperLoader);
      assertTrue(forgeLoader.init());

      forgeLoader.loadClasses(Collections.singletonList("net.minecraft.client.renderer.EntityRenderer"));

      assertEquals("bfk", cp.get("bfk").getName());
      try {
        cp.get("net.minecraft.client.main.Main");
        fail("a class whose deobfuscated name was not given was loaded");
      } catch (NotFoundException expected) {
      }
    } finally {
      Thread.currentThread().setContextClassLoader(previous);
      classMap.clear();
    }
  }

}
