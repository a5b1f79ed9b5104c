/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.vfs;

public class VFS {
  /** Asks the filesystem registered for the URL's protocol; false when there is none. */
  public static boolean isDirectory(Url url) {
    AbstractFilesystem filesystem = Url.getFilesystem(url.getProtocol());
    return filesystem != null && filesystem.isDirectory(url);
  }
}
