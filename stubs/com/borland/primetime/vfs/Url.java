/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.vfs;

import java.util.HashMap;
import java.util.Map;

/**
 * A file in a filesystem. The file's first segment is the host, so the root is just the host.
 * Repeated "/" are collapsed and a trailing "/" dropped, so one place always gives equal Urls.
 */
public class Url {
  private static final Map<String, AbstractFilesystem> FILESYSTEMS = new HashMap<>();

  private final String protocol;
  private final String host;
  private final String file;
  private Object filesystemObject;

  public Url(String protocol, String host, String file) {
    this.protocol = protocol;
    this.host = host;
    this.file = file.replaceAll("/+", "/").replaceAll("/$", "");
  }

  public static void registerFilesystem(AbstractFilesystem filesystem) {
    FILESYSTEMS.put(filesystem.getProtocol(), filesystem);
  }

  static AbstractFilesystem getFilesystem(String protocol) {
    return FILESYSTEMS.get(protocol);
  }

  public String getProtocol() {
    return protocol;
  }

  public String getHost() {
    return host;
  }

  public String getFile() {
    return file;
  }

  public String getName() {
    return file.substring(file.lastIndexOf('/') + 1);
  }

  public String getFileExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /** One segment up; null for the root. */
  public Url getParent() {
    int slash = file.lastIndexOf('/');
    return slash < 0 ? null : new Url(protocol, host, file.substring(0, slash));
  }

  public Url getRelativeUrl(String name) {
    return new Url(protocol, host, file + "/" + name);
  }

  public String getFullName() {
    return protocol + "://" + file;
  }

  public Object getFilesystemObject() {
    return filesystemObject;
  }

  public void setFilesystemObject(Object filesystemObject) {
    this.filesystemObject = filesystemObject;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Url && protocol.equals(((Url) other).protocol) && file.equals(((Url) other).file);
  }

  @Override
  public int hashCode() {
    return getFullName().hashCode();
  }

  @Override
  public String toString() {
    return getFullName();
  }
}
