// Stand-in for launchwrapper's entry class, which no registry serves. It starts the tweak class's
// launch target inside a LaunchClassLoader over the class path.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Launch {

  public static void main(String[] args) throws Exception {
    String tweakClass = "net.minecraft.launchwrapper.VanillaTweaker";
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--tweakClass")) {
        tweakClass = args[i + 1];
      }
    }

    List<URL> sources = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      sources.add(new File(entry).toURI().toURL());
    }
    LaunchClassLoader classLoader = new LaunchClassLoader(sources.toArray(new URL[0]));
    // The tweak class comes from the parent, where PvPFix may have defined a rewritten copy.
    classLoader.addClassLoaderExclusion(tweakClass.substring(0, tweakClass.lastIndexOf('.') + 1));
    Thread.currentThread().setContextClassLoader(classLoader);

    Object tweaker = Class.forName(tweakClass, true, classLoader).newInstance();
    String launchTarget = (String) tweaker.getClass().getMethod("getLaunchTarget").invoke(tweaker);
    // Passes the raw arguments, --tweakClass included, where launchwrapper passes arguments
    // rebuilt by the tweakers.
    Class.forName(launchTarget, false, classLoader).getMethod("main", String[].class).invoke(null, (Object) args);
  }

}
