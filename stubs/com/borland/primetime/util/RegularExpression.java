/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.util;

import java.util.regex.Pattern;

public class RegularExpression {
  private final Pattern pattern;

  public RegularExpression(String pattern) {
    this.pattern = Pattern.compile(pattern);
  }

  /** Whether the whole of text matches. */
  public boolean exactMatch(String text) {
    return pattern.matcher(text).matches();
  }
}
