/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime;

public class PrimeTime {
  /** Verbose when the starter sets the system property "primetime.verbose" to true. */
  public static boolean isVerbose() {
    return Boolean.getBoolean("primetime.verbose");
  }
}
