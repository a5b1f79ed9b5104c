/* Stand-in for the IDE host's OpenTools API: the look and feel's icons, and a blank placeholder. */
package com.borland.primetime.vfs.ui;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class UrlExplorerIcons {
  public static final Icon ICON_UP_FOLDER = UIManager.getIcon("FileChooser.upFolderIcon");
  public static final Icon ICON_NEW_FOLDER = UIManager.getIcon("FileChooser.newFolderIcon");
  public static final Icon ICON_DELETE = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  public static final Icon ICON_FOLDER = UIManager.getIcon("FileView.directoryIcon");
}
