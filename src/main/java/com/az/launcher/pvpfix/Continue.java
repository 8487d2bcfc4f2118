/*
 * Entry point that re-enters the patch flow at the CONTINUE step.
 */
package com.az.launcher.pvpfix;

public class Continue {

  public static void main(String[] args) {
    System.out.println("Continue...");

    Main.run(args, PvPFix.Step.CONTINUE);
  }

}
