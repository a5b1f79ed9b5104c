/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.node;

public class Project {
  public FileNode createFileNode(String extension) {
    return new FileNode();
  }
}
