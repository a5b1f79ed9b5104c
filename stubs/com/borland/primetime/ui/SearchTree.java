/* Stand-in for the IDE host's OpenTools API: a plain JTree. */
package com.borland.primetime.ui;

import javax.swing.JTree;

public class SearchTree extends JTree {
}
