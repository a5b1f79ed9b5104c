/* Stand-in for the IDE host's OpenTools API: one plain browser with one open project. */
package com.borland.primetime.ide;

import com.borland.primetime.node.Project;

public class Browser {
  private static final Browser ACTIVE = new Browser();
  private final Project project = new Project();

  public static Browser getActiveBrowser() {
    return ACTIVE;
  }

  public Project getActiveProject() {
    return project;
  }
}
