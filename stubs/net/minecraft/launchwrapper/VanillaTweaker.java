// Stand-in for launchwrapper's tweak class of the plain game, which no registry serves.
package net.minecraft.launchwrapper;

/**
 * Unlike launchwrapper's, it implements no ITweaker and has only getLaunchTarget.
 */
public class VanillaTweaker {

  public String getLaunchTarget() {
    return "net.minecraft.client.main.Main";
  }

}
