// Stand-in for the game's renderer at 1.8.9 (class bfk), which no registry serves. Its a(float) is
// the getMouseOver that PvPFix rewrites.
public class bfk {

  public void a(float partialTicks) {
    System.out.println("Renderer received " + partialTicks);
  }

}
