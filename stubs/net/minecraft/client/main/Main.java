// Stand-in for the game's entry class, which no registry serves. It prints its arguments and asks
// the renderer for the mouse-over with a partial tick other than 1.0, as the game does each frame.
package net.minecraft.client.main;

import java.util.Arrays;

public class Main {

  /**
   * Unlike the game's real entry, it starts no game, only prints and makes one call.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("Game started with " + Arrays.toString(args));

    // The renderer lives in the default package, so it is reached by name.
    Class<?> rendererClass = Class.forName("bfk");
    rendererClass.getMethod("a", float.class).invoke(rendererClass.newInstance(), 0.25F);
  }

}
