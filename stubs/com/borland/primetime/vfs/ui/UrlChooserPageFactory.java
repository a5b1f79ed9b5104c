/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.vfs.ui;

public abstract class UrlChooserPageFactory {
  private final String name;

  public UrlChooserPageFactory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract UrlChooserPage createUrlChooserPage(int fileMode);
}
