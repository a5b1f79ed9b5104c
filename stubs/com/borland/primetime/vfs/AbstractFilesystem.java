/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.vfs;

public abstract class AbstractFilesystem {
  public abstract String getProtocol();

  public abstract boolean isDirectory(Url url);
}
