/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.vfs.ui;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.vfs.Url;

import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** A page of the host's file chooser. */
public abstract class UrlChooserPage extends JPanel {
  private Url[] chosenUrls;

  public abstract void okPressed();

  public abstract void setMultiSelectionEnabled(boolean multiEnabled);

  public abstract void setUrl(Url url);

  public abstract void setUrlFilters(UrlFilter[] urlFilters);

  public abstract HelpTopic getHelpTopic();

  /** Keeps the chosen URLs for the host and closes the window that holds the page. */
  protected void closeChooser(Url[] urls) {
    chosenUrls = urls;
    Window window = SwingUtilities.getWindowAncestor(this);
    if (window != null) {
      window.dispose();
    }
  }

  public Url[] getChosenUrls() {
    return chosenUrls;
  }
}
