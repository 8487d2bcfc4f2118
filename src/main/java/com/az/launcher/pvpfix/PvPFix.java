/*
 * Parses launcher options, optionally rewrites a tweak or pre-main class so its launch target
 * names Continue, then patches one method of a game class with Javassist and returns the main
 * class to start. There are two passes. At START, a pre-main class, if present, is run directly
 * and execute returns null; Continue's main later re-enters with CONTINUE, which goes straight to
 * patching. toClass defines each edited class in a loader, so it must run before that class is
 * loaded there. Patch failures are logged, and the main class is still returned, unpatched.
 */
package com.az.launcher.pvpfix;

import com.az.launcher.pvpfix.lib.javassist.ClassPool;
import com.az.launcher.pvpfix.lib.javassist.CtClass;
import com.az.launcher.pvpfix.lib.javassist.CtMethod;
import com.az.launcher.pvpfix.lib.javassist.CtPrimitiveType;
import com.az.launcher.pvpfix.lib.javassist.LoaderClassPath;
import com.az.launcher.pvpfix.lib.javassist.NotFoundException;
import com.az.launcher.pvpfix.lib.joptsimple.OptionParser;
import com.az.launcher.pvpfix.lib.joptsimple.OptionSet;
import com.az.launcher.pvpfix.lib.joptsimple.OptionSpec;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.Map;

public class PvPFix {

  /**
   * Runs the static main of className reflectively. A checked reflection failure, including an
   * exception thrown by main itself, is rethrown unchecked.
   */
  public static void executeMain(String className, String[] args) {
    try {
      Class mainClass = Class.forName(className);
      mainClass.getDeclaredMethod("main", String[].class).invoke(null, (Object) args);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  public static void log(String line) {
    System.out.println("[az-pvpfix] " + line);
  }

  /**
   * START is the first pass from Main; CONTINUE is the pass re-entered through Continue.
   */
  enum Step {
    START,
    CONTINUE;
  }

  private final String[] args;
  private final Step step;

  public PvPFix(String[] args, Step step) {
    this.args = args;
    this.step = step;
  }

  /**
   * Returns the main class and args to run, unpatched when any step threw. Returns null when a
   * pre-main class already ran.
   */
  public Map.Entry<String, String[]> execute() {
    OptionParser parser = new OptionParser();
    // None of these options are removed from args, so the full array reaches both the pre-main
    // class and the main class.
    OptionSpec<String> optPreMainClass = parser.accepts("pvpfixPreMainClass").withRequiredArg();
    OptionSpec<String> optMainClass =
        parser.accepts("pvpfixMainClass").withRequiredArg().defaultsTo("net.minecraft.client.main.Main");
    OptionSpec<String> optTweakClass = parser.accepts("tweakClass").withRequiredArg();
    OptionSpec<String> optTweakClassDomain = parser.accepts("pvpfixTweakClassDomain").withRequiredArg();
    OptionSpec<String> optData = parser.accepts("pvpfixData").withRequiredArg();

    // Ignore all unknown options
    parser.allowsUnrecognizedOptions();

    OptionSet optionSet;

    String preMainClass;
    String mainClass;
    String tweakClass;
    String tweakClassDomain;
    String dataStr;

    log("Parsing arguments...");
    {
      optionSet = parser.parse(args);

      preMainClass = optionSet.valueOf(optPreMainClass);
      mainClass = optionSet.valueOf(optMainClass);
      tweakClass = optionSet.valueOf(optTweakClass);
      tweakClassDomain = optionSet.valueOf(optTweakClassDomain);
      dataStr = optionSet.valueOf(optData);
    }
    log("Arguments parsed!");
    log("- preMainClass: " + preMainClass);
    log("- mainClass: " + mainClass);
    log("- tweakClass: " + tweakClass);
    if (tweakClassDomain != null) {
      log("- tweakClassDomain: " + tweakClassDomain);
    }
    log("- data: " + dataStr);

    try {
      if (step == Step.CONTINUE) {
        log("Resume patching...");
      } else {
        // With a tweak class, launchwrapper's Launch is the default pre-main class and patching is
        // required. A pre-main class alone is patched only if it declares getLaunchTarget.
        if (tweakClass != null) {
          if (preMainClass == null) {
            log("Tweak class without pre-main class. Use default launchwrapper main class!");
            preMainClass = "net.minecraft.launchwrapper.Launch";
          }

          patchTweakClass("tweak", tweakClass, tweakClassDomain, true);
        } else if (preMainClass != null) {
          patchTweakClass("pre-main", preMainClass, tweakClassDomain, false);
        }

        if (preMainClass != null) {
          log("Executing pre-main: `" + preMainClass + "`...");

          // Returns null so that Main starts nothing; patching and starting the main class are
          // left to the CONTINUE pass.
          executeMain(preMainClass, args);
          return null;
        }
      }

      // With no pvpfixData option, dataStr is null and the split in patch throws; the catch below
      // turns that into an unpatched start.
      patch(mainClass, dataStr);

      log("Starting mainecraft...");

      return new AbstractMap.SimpleEntry<String, String[]>(mainClass, args);
    } catch (Throwable t) {
      log("Error while patching!");
      t.printStackTrace();
      log("Starting minecraft WITHOUT PATCH...");

      return new AbstractMap.SimpleEntry<String, String[]>(mainClass, args);
    }
  }

  private void patchTweakClass(String name, String tweakClass, String tweakClassDomain, boolean required) {
    log("Patching " + name + " class `" + tweakClass + "`...");
    try {
      // A fresh pool on the system class path; the tweak class must be found there.
      ClassPool cp = new ClassPool();
      cp.appendSystemPath();

      CtClass tweakerCtClass = cp.get(tweakClass);

      CtMethod getLaunchTargetCtMethod = tweakerCtClass.getDeclaredMethod("getLaunchTarget");
      // Replaces the whole body, so the launch target is always Continue's class name.
      getLaunchTargetCtMethod.setBody("{return \"com.az.launcher.pvpfix.Continue\";}");

      if (tweakClassDomain != null) {
        // When a domain class is given, the edited class is defined under that class's protection
        // domain; otherwise the default toClass is used.
        tweakerCtClass.toClass(null, Class.forName(tweakClassDomain).getProtectionDomain());
      } else {
        tweakerCtClass.toClass();
      }
    } catch (Throwable t) {
      // NotFoundException covers both a missing class and a missing method; only the optional
      // pre-main case swallows it.
      if (t instanceof NotFoundException && !required) {
        log("No launch target in " + name + " class, ignore.");

        return;
      }

      throw new RuntimeException(t);
    }
    log(name + " class patched!");
  }

  private void patch(String mainClass, String dataStr) {
    log("Patching Minecraft...");
    // Data has the form "version;payload" and is split at the first semicolon only. For example,
    // "1;1.8.9" gives version 1 and payload 1.8.9, while "1" alone gives an empty payload.
    String[] dataParts = dataStr.split(";", 2);

    String patchVersion = dataParts[0];
    String patchData = dataParts.length == 2 ? dataParts[1] : "";

    switch (patchVersion) {
      case "1":
        patchRenderMouseOver(mainClass, patchData);
        break;
      default:
        throw new UnsupportedOperationException("Unknown patch version: " + patchVersion);
    }

    log("Minecraft patched!");
  }

  private void patchRenderMouseOver(String mainClass, String dataStr) {
    String entityRendererClassName;
    String getMouseOverMethodName;

    // The payload is either a known version key or "class/method" naming both directly. For
    // example, "abc/xyz" splits into two parts and bypasses the table. An empty payload splits
    // into one empty part and hits the unknown-version error.
    String[] configParts = dataStr.split("/");
    if (configParts.length == 1) {
      switch (configParts[0]) {
        case "1.8.0":
          entityRendererClassName = "cji";
          getMouseOverMethodName = "a";

          break;
        case "1.8.8":
        case "1.8.9":
          entityRendererClassName = "bfk";
          getMouseOverMethodName = "a";

          break;
        case "1.9.0":
          entityRendererClassName = "bng";
          getMouseOverMethodName = "a";

          break;
        case "1.9.4":
          entityRendererClassName = "bnd";
          getMouseOverMethodName = "a";

          break;
        case "1.9.4-forge":
          entityRendererClassName = "bnd";
          getMouseOverMethodName = "func_78473_a";

          break;
        case "1.10.0":
          entityRendererClassName = "bnz";
          getMouseOverMethodName = "a";

          break;
        default:
          throw new IllegalArgumentException("Unknown Minecraft version: " + configParts[0]);
      }
    } else if (configParts.length == 2) {
      entityRendererClassName = configParts[0];
      getMouseOverMethodName = configParts[1];
    } else {
      throw new IllegalArgumentException("Invalid patch data: " + dataStr);
    }

    try {
      ClassPool cp = new ClassPool();

      // Without launchwrapper, the name is used as is, and the class is found only through the
      // context-loader path added below.
      String transformedEntityRendererClassName = entityRendererClassName;

      LaunchwrapperLoader launchwrapperLoader = new LaunchwrapperLoader(cp);
      if (launchwrapperLoader.init()) {
        transformedEntityRendererClassName = launchwrapperLoader.loadClass(entityRendererClassName);
      } else {
        launchwrapperLoader = null;
      }

      // This path is appended after any transformed bytes, so ByteArrayClassPath entries are
      // searched first and take precedence over the loader's own class.
      cp.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));

      CtClass entityRendererCtClass = cp.get(transformedEntityRendererClassName);

      // Load forge classes
      if (launchwrapperLoader != null) {
        ForgeLoader forgeLoader = new ForgeLoader(launchwrapperLoader);
        if (forgeLoader.init()) {
          // Registers transformed bytes for the classes the renderer class refers to, before its
          // method is edited.
          forgeLoader.loadClasses(entityRendererCtClass.getRefClasses());
        }
      }

      CtMethod getMouseOverCtMethod =
          entityRendererCtClass.getDeclaredMethod(getMouseOverMethodName, new CtClass[] {CtPrimitiveType.floatType});
      // Overwrites the first argument on entry, so the body always sees 1.0F whatever the caller
      // passed.
      getMouseOverCtMethod.insertBefore("$1 = 1.0F;");

      // The class is defined under the main class's protection domain; Class.forName loads the
      // main class here if it is not already loaded.
      entityRendererCtClass.toClass(null, Class.forName(mainClass).getProtectionDomain());
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

}
