/*
 * Exercises the HTTP filesystem object against the test server: reads, saves with backups,
 * listings, creating, deleting and status queries, each checked against the served folder on disk.
 * loadOpenTool runs the OpenTool start-up for major version 4 once for the class, and the
 * TestServer rule gives each test the same fresh contents.
 */
package wood.keith.opentools.vfs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wood.keith.opentools.vfs.http.HttpFilesystem.FILESYSTEM;
import static wood.keith.opentools.vfs.http.TestServer.url;

import com.borland.primetime.util.RegularExpression;
import com.borland.primetime.vfs.Url;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class HttpFilesystemTest {
  @Rule
  public TestServer server = new TestServer();

  @BeforeClass
  public static void loadOpenTool() {
    HttpFilesystem.initOpenTool((byte) 4, (byte) 0);
  }

  /**
   * Closes the stream before returning, so the server's copy is read only after the whole save has
   * been handed over; a refused save may surface from either write or close.
   */
  private static void save(OutputStream out, String content) throws IOException {
    out.write(content.getBytes("UTF-8"));
    out.close();
  }

  private static Set<Url> children(String patterns, int type) {
    // A null pattern passes null expressions, which the listings below treat as no name filter;
    // the root URL is url("").
    RegularExpression[] expressions = patterns == null ? null : new RegularExpression[] {new RegularExpression(patterns)};
    return new HashSet<>(Arrays.asList(FILESYSTEM.getChildren(url(""), expressions, type)));
  }

  @Test
  public void hostComesFromTheSystemProperty() {
    assertEquals(System.getProperty("wood.keith.httpvfs.host"), HttpFilesystem.VFS_HOST);
  }

  @Test
  public void readsARemoteFile() throws IOException {
    assertEquals("hello", TestServer.text(FILESYSTEM.getInputStream(url("a.txt"))));
    // The name holds a space, #, &, + and %, each of which has a meaning in a URL, so it must
    // reach the server escaped.
    server.write("a b#&+%.txt", "odd");
    assertEquals("odd", TestServer.text(FILESYSTEM.getInputStream(url("a b#&+%.txt"))));
  }

  @Test
  public void savesWithTheBackupOfEachMode() throws IOException {
    // The one-argument save keeps a backup, with the old content going to a.txt~; true does the
    // same for the next save, and false leaves no b.java~.
    save(FILESYSTEM.getOutputStream(url("a.txt")), "one");
    assertEquals("one", server.read("a.txt"));
    assertEquals("hello", server.read("a.txt~"));
    save(FILESYSTEM.getOutputStream(url("a.txt"), true), "two");
    assertEquals("two", server.read("a.txt"));
    assertEquals("one", server.read("a.txt~"));
    save(FILESYSTEM.getOutputStream(url("b.java"), false), "three");
    assertEquals("three", server.read("b.java"));
    assertFalse(server.file("b.java~").exists());
  }

  @Test
  public void refusedSaveThrows() throws IOException {
    try {
      // The parent directory missing does not exist, so the save throws IOException and nothing is
      // created.
      save(FILESYSTEM.getOutputStream(url("missing/x.txt")), "lost");
      fail("saved into a missing directory");
    } catch (IOException expected) {
      assertFalse(server.file("missing").exists());
    }
  }

  @Test
  public void listsChildrenByPatternAndType() {
    // The pattern filters only files: the directories sub and other come back with a.txt although
    // their names do not match.
    assertEquals(new HashSet<>(Arrays.asList(url("a.txt"), url("sub"), url("other"))),
        children(".*\\.txt", HttpFSServlet.TYPE_BOTH));
    assertEquals(new HashSet<>(Arrays.asList(url("sub"), url("other"))), children(null, HttpFSServlet.TYPE_DIRECTORY));
    assertEquals(new HashSet<>(Arrays.asList(url("a.txt"), url("b.java"))), children(null, HttpFSServlet.TYPE_FILE));
    // Each child's filesystem object is a Boolean telling whether it is a directory, compared here
    // with the disk.
    for (Url child : children(null, HttpFSServlet.TYPE_BOTH)) {
      assertEquals(server.file(child.getName()).isDirectory(), child.getFilesystemObject());
    }
  }

  @Test
  public void createsAndDeletesRemotely() throws IOException {
    assertTrue(FILESYSTEM.createDirectory(url("made")));
    assertTrue(server.file("made").isDirectory());
    FILESYSTEM.delete(url("made"));
    FILESYSTEM.delete(url("a.txt"));
    assertFalse(server.file("made").exists() || server.file("a.txt").exists());
    try {
      // A directory that holds files is not deleted, and the filesystem reports this by throwing
      // IOException.
      FILESYSTEM.delete(url("sub"));
      fail("deleted a directory that isn't empty");
    } catch (IOException expected) {
      assertTrue(server.file("sub").exists());
    }
  }

  @Test
  public void answersStatus() {
    assertTrue(FILESYSTEM.exists(url("a.txt")));
    assertFalse(FILESYSTEM.exists(url("nothing")));
    assertTrue(FILESYSTEM.isDirectory(url("sub")));
    assertFalse(FILESYSTEM.isDirectory(url("a.txt")));
    Url cached = url("a.txt");
    // With a Boolean already set on the Url, isDirectory uses it and answers true even for the
    // file a.txt.
    cached.setFilesystemObject(Boolean.TRUE);
    assertTrue(FILESYSTEM.isDirectory(cached));
    server.file("b.java").setWritable(false);
    // Compared with canWrite rather than with true, since setWritable can fail to take effect, for
    // instance when the tests run with full rights.
    assertEquals(!server.file("b.java").canWrite(), FILESYSTEM.isReadOnly(url("b.java")));
    // The value is a whole number of seconds in milliseconds, so a disk that stores only seconds
    // still returns it unchanged.
    assertTrue(FILESYSTEM.setLastModified(url("a.txt"), 1000000000000L));
    assertEquals(1000000000000L, server.file("a.txt").lastModified());
    assertEquals(1000000000000L, FILESYSTEM.getLastModified(url("a.txt")));
    // A missing file gives MODIFIED_NEVER, not an exception.
    assertEquals(HttpFSServlet.MODIFIED_NEVER, FILESYSTEM.getLastModified(url("nothing")));
    assertEquals("httpvfs", FILESYSTEM.getProtocol());
  }
}
