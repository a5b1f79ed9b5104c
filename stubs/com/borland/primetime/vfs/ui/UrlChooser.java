/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.vfs.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host's list of chooser pages. */
public class UrlChooser {
  private static final List<UrlChooserPageFactory> FACTORIES = new ArrayList<>();

  public static void registerUrlChooserPageFactory(UrlChooserPageFactory factory) {
    FACTORIES.add(factory);
  }

  public static List<UrlChooserPageFactory> getUrlChooserPageFactories() {
    return Collections.unmodifiableList(FACTORIES);
  }
}
