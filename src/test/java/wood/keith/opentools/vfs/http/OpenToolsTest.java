/*
 * Checks registration by what the host sees afterwards: VFS.isDirectory can answer true only once
 * a filesystem for the protocol is registered, and the chooser's factory list must stay empty
 * until version 4 is loaded.
 */
package wood.keith.opentools.vfs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wood.keith.opentools.vfs.http.TestServer.url;

import com.borland.primetime.vfs.VFS;
import com.borland.primetime.vfs.ui.UrlChooser;
import com.borland.primetime.vfs.ui.UrlChooserPageFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;

/** The host's loader: only major version 4 registers anything. */
public class OpenToolsTest {
  @Rule
  public TestServer server = new TestServer();

  @Test
  public void filesystemRegistersWithUrlForVersion4() {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Verbose mode makes the version 4 load print its banner; System.out is swapped for a buffer
    // and restored in finally, even when an assertion fails.
    System.setProperty("primetime.verbose", "true");
    System.setOut(new PrintStream(printed, true));
    try {
      HttpFilesystem.initOpenTool((byte) 3, (byte) 0);
      // No filesystem is registered for the protocol yet, so VFS answers false without asking the
      // server.
      assertFalse(VFS.isDirectory(url("sub")));
      assertEquals("", printed.toString());
      HttpFilesystem.initOpenTool((byte) 4, (byte) 0);
      assertTrue(VFS.isDirectory(url("sub")));
      assertTrue(printed.toString().startsWith("Loaded HTTP File System v" + HttpFilesystem.VERSION));
    } finally {
      System.setOut(out);
    }
  }

  @Test
  public void pageFactoryRegistersWithUrlChooserForVersion4() {
    HttpFSChooserPageFactory.initOpenTool((byte) 3, (byte) 0);
    // Expects the host's factory list to start empty in this JVM.
    assertTrue(UrlChooser.getUrlChooserPageFactories().isEmpty());
    HttpFSChooserPageFactory.initOpenTool((byte) 4, (byte) 0);
    UrlChooserPageFactory factory = UrlChooser.getUrlChooserPageFactories().get(0);
    assertEquals(HttpFSChooserPageFactory.PAGE_NAME, factory.getName());
    // Mode 0 is passed here, and the factory's page is an HttpFSChooserPage.
    assertTrue(factory.createUrlChooserPage(0) instanceof HttpFSChooserPage);
  }
}
