/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.vfs.ui;

import com.borland.primetime.util.RegularExpression;
import com.borland.primetime.vfs.Url;

/** A file type of the chooser: accepts the URLs whose name matches a pattern. */
public class UrlFilter {
  private final String description;
  private final RegularExpression pattern;

  public UrlFilter(String description, String pattern) {
    this.description = description;
    this.pattern = new RegularExpression(pattern);
  }

  public boolean accept(Url url) {
    return pattern.exactMatch(url.getName());
  }

  public String getDescription() {
    return description;
  }
}
