/* Stand-in for the IDE host's OpenTools API: only the type. */
package com.borland.primetime.help;

public interface HelpTopic {
}
