package com.az.launcher.pvpfix;

import java.util.Map;

public class Main {

  /**
   * Call with pvpfix program parameters
   * 
   * @param args pvpfix program parameters
   */
  public static void main(String[] args) {
    run(args, PvPFix.Step.START);
  }

  /**
   * Any failure in execute is only printed. A null result, from a pre-main run, means nothing is
   * started here.
   */
  public static void run(String[] args, PvPFix.Step step) {
    Map.Entry<String, String[]> result = null;
    try {
      result = new PvPFix(args, step).execute();
    } catch (Throwable t) {
      t.printStackTrace();
    }

    if (result != null) {
      PvPFix.executeMain(result.getKey(), result.getValue());
    }
  }

}
