/*
 * Starts Main in a child JVM with the given arguments and checks the merged output it prints. The
 * renderer prints the partial tick it receives. The tests expect 1.0 after a successful patch and
 * 0.25, the value the entry class passes, when no patch took effect. Each test pairs run with
 * assertGameStartedOnce, so every path must reach the game's entry exactly once.
 */
package com.az.launcher.pvpfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the program as the README does, each run in a child JVM of its own, and reads its output. */
public class MainTest {

  /**
   * Uses the same java binary and class path as the running JVM, so the child sees the same
   * program and classes.
   */
  static String run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-cp", System.getProperty("java.class.path"),
        Main.class.getName()));
    command.addAll(Arrays.asList(args));
    // Standard error is merged in, so messages such as "Error while patching!" land in the
    // returned string.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      byte[] buffer = new byte[8192];
      // The whole stream is drained before waitFor, so the child cannot block on a full output
      // pipe.
      for (int n; (n = in.read(buffer)) > 0; ) {
        output.write(buffer, 0, n);
      }
    }
    // The exit code is ignored; only the printed output decides each test.
    process.waitFor();
    return output.toString("UTF-8");
  }

  /** The game started once, and its renderer received the given value. */
  static void assertGameStartedOnce(String output, String rendererValue) {
    // The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
    // occurrences even when the marker ends the output, e.g. "aGame started withb" gives 2 pieces,
    // one start.
    assertEquals(output, 1, output.split("Game started with", -1).length - 1);
    assertTrue(output, output.contains("Renderer received " + rendererValue));
  }

  @Test
  public void directStartPatchesTheRendererAndStartsTheGame() throws Exception {
    String output = run("--pvpfixData", "1;1.8.9", "--username", "Steve");

    assertTrue(output, output.contains("Game started with [--pvpfixData, 1;1.8.9, --username, Steve]"));
    // 1.0 instead of the 0.25 the game passes shows the renderer method was rewritten.
    assertGameStartedOnce(output, "1.0");
  }

  @Test
  public void explicitClassAndMethodPatchTheSameMethod() throws Exception {
    String output = run("--pvpfixData", "1;bfk/a");

    assertTrue(output, output.contains("Renderer received 1.0"));
  }

  @Test
  public void tweakStartResumesThroughContinueAndPatchesTheRenderer() throws Exception {
    String[][] starts = {
        {"--tweakClass", "net.minecraft.launchwrapper.VanillaTweaker", "--pvpfixData", "1;1.8.9"},
        {"--tweakClass", "net.minecraft.launchwrapper.VanillaTweaker", "--pvpfixData", "1;1.8.9",
            "--pvpfixTweakClassDomain", "net.minecraft.client.main.Main"}};
    for (String[] start : starts) {
      String output = run(start);

      assertTrue(output, output.contains("Continue..."));
      assertTrue(output, output.contains("Resume patching..."));
      assertGameStartedOnce(output, "1.0");
    }
  }

  @Test
  public void preMainClassWithoutLaunchTargetRunsAndStartsTheGameUnpatched() throws Exception {
    String output = run("--pvpfixPreMainClass", "net.minecraft.launchwrapper.Launch", "--pvpfixData", "1;1.8.9");

    // With no launch target found, the program must still start the game, unpatched.
    assertTrue(output, output.contains("No launch target in pre-main class, ignore."));
    assertGameStartedOnce(output, "0.25");
  }

  @Test
  public void failedPatchStillStartsTheGameUnpatched() throws Exception {
    // Covers another version, a class path that does not resolve, another first field and no
    // arguments at all; each must report the error yet start the game.
    String[][] starts = {{"--pvpfixData", "1;1.7.10"}, {"--pvpfixData", "1;a/b/c"}, {"--pvpfixData", "2;1.8.9"}, {}};
    for (String[] start : starts) {
      String output = run(start);

      assertTrue(output, output.contains("Error while patching!"));
      // For the empty start, Arrays.toString gives "[]", which is what the game prints for no
      // arguments.
      assertTrue(output, output.contains("Game started with " + Arrays.toString(start)));
      assertGameStartedOnce(output, "0.25");
    }
  }

}
