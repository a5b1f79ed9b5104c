/* Stand-in for the IDE host's OpenTools API: every file shows the look and feel's file icon. */
package com.borland.primetime.node;

import javax.swing.Icon;
import javax.swing.UIManager;

public class FileNode {
  public Icon getDisplayIcon() {
    return UIManager.getIcon("FileView.fileIcon");
  }
}
