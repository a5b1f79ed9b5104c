/*
 * Calls the servlet in the test server over plain HTTP without going through the filesystem, and
 * calls its list and map methods directly; each test gets a fresh served folder from the
 * TestServer rule.
 */
package wood.keith.opentools.vfs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/** What the filesystem never asks: direct requests and calls. */
public class HttpFSServletTest {
  @Rule
  public TestServer server = new TestServer();

  private static HttpURLConnection request(String path) throws IOException {
    // VFS_HOST holds host and port, so each path must begin with "/"; getInputStream throws for
    // error statuses, which is why refused requests are checked by status code.
    return (HttpURLConnection) new URL("http://" + HttpFilesystem.VFS_HOST + path).openConnection();
  }

  private static String body(String path) throws IOException {
    return TestServer.text(request(path).getInputStream());
  }

  @Test
  public void noActionGetsTheFileAndUnknownActionsAndPathsOutsideTheBaseAreRefused() throws IOException {
    // The servlet path followed by the host, which is the first segment of every file the
    // filesystem names.
    String file = "/httpvfs/vfs/" + HttpFilesystem.VFS_HOST;
    assertEquals("hello", body(file + "/a.txt"));
    assertEquals(400, request(file + "/a.txt?action=rename").getResponseCode());
    // %25 is an escaped percent sign, so this segment decodes to %2e%2e and then to a parent step;
    // the servlet answers false even though sub/../a.txt would be the existing a.txt.
    assertEquals("false", body(file + "/sub/%252e%252e/a.txt?action=exists"));
    // A link inside the base that points at the base's parent leads outside it, and asking about
    // it gets status 500.
    Files.createSymbolicLink(server.file("link").toPath(), server.file("..").toPath());
    assertEquals(500, request(file + "/link?action=exists").getResponseCode());
  }

  @Test
  public void newModWithABadNumberAnswersFalse() throws IOException {
    long before = server.file("a.txt").lastModified();
    assertEquals("false", body("/httpvfs/vfs/" + HttpFilesystem.VFS_HOST + "/a.txt?action=newMod&modified=soon"));
    assertEquals(before, server.file("a.txt").lastModified());
  }

  @Test
  public void withoutTheInitParamServesTheStartDirectory() throws IOException {
    // /default/ has no base directory parameter, so it lists the working directory; each file name
    // follows a "/" and ends its line.
    String listing = body("/default/host/?action=children&type=2");
    for (File file : new File(System.getProperty("user.dir")).listFiles(File::isFile)) {
      assertTrue(listing.contains("/" + file.getName() + "\n"));
    }
  }

  @Test
  public void listAndMapCallsActAsWritten() {
    // Built directly, without a container, so only its list and map behaviour is exercised.
    HttpFSServlet servlet = new HttpFSServlet();
    assertTrue(servlet.add("a"));
    assertTrue(servlet.addAll(Arrays.asList("b", "c")));
    assertEquals(Arrays.asList("a", "b", "c"), servlet._list);
    servlet._hashMap.put("k", "v");
    assertTrue(servlet.containsKey("k"));
    servlet.clear();
    assertFalse(servlet.containsKey("k"));
  }
}
