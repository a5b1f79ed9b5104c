/*
 * Registers the "Remote (HTTP)" page with the IDE's URL chooser and builds a new HttpFSChooserPage
 * for each request, passing the file mode on.
 */
package wood.keith.opentools.vfs.http;

import com.borland.primetime.vfs.ui.UrlChooser;
import com.borland.primetime.vfs.ui.UrlChooserPage;
import com.borland.primetime.vfs.ui.UrlChooserPageFactory;

public class HttpFSChooserPageFactory extends UrlChooserPageFactory { //NOPMD
  public static final String PAGE_NAME = "Remote (HTTP)";

  public static void initOpenTool(byte majorVersion, byte minorVersion) {
    // Registration happens only for major version 4.
    if (majorVersion != 4) {
      return; // abort!
    }

    UrlChooser.registerUrlChooserPageFactory(new HttpFSChooserPageFactory(PAGE_NAME));
  }

  public HttpFSChooserPageFactory(String name) {
    super(name);
  }

  @Override
  public UrlChooserPage createUrlChooserPage(int fileMode) {
    // Each call builds a new page, which refetches the remote directory tree.
    return new HttpFSChooserPage(fileMode);
  }
}
