/* Stand-in for the IDE host's OpenTools API: only what this project calls. */
package com.borland.primetime.editor;

public class EditorPropertyGroup {
  /** The editor's backup level: one backup by default. */
  public static final IntegerSetting BACKUP_LEVEL = new IntegerSetting(1);

  public static class IntegerSetting {
    private final int value;

    IntegerSetting(int value) {
      this.value = value;
    }

    public int getInteger() {
      return value;
    }
  }
}
