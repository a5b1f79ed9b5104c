package wood.keith.opentools.vfs.http;

import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The servlet in an embedded Jetty, on the port that the system property wood.keith.httpvfs.host
 * names, serving a new temporary folder that holds a.txt, b.java, sub/c.txt, sub/deep/ and other/.
 * Under /default/ the same servlet runs without a base directory.
 */
class TestServer extends ExternalResource {
  private final TemporaryFolder base = new TemporaryFolder();
  private Server server;

  @Override
  protected void before() throws Throwable {
    base.create();
    write("a.txt", "hello");
    write("b.java", "class B {}");
    new File(base.getRoot(), "sub/deep").mkdirs();
    write("sub/c.txt", "c");
    new File(base.getRoot(), "other").mkdir();

    String host = System.getProperty("wood.keith.httpvfs.host");
    server = new Server(new InetSocketAddress("localhost", Integer.parseInt(host.substring(host.indexOf(':') + 1))));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(HttpFSServlet.class, "/httpvfs/vfs/*").setInitParameter(HttpFSServlet.BASE_DIR,
        base.getRoot().getPath());
    context.addServlet(HttpFSServlet.class, "/default/*");
    server.setHandler(context);
    server.start();
  }

  @Override
  protected void after() {
    try {
      server.stop();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    base.delete();
  }

  File file(String path) {
    return new File(base.getRoot(), path);
  }

  void write(String path, String content) throws IOException {
    Files.write(file(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  String read(String path) throws IOException {
    return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
  }

  /** All that a stream gives, as UTF-8 text; the stream is closed. */
  static String text(InputStream in) throws IOException {
    try (Scanner scanner = new Scanner(in, "UTF-8")) {
      return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
    }
  }

  /** The URL of a served path, as the filesystem names it ("" is the root). */
  static Url url(String path) {
    return new Url(HttpFilesystem.PROTOCOL, HttpFilesystem.VFS_HOST, HttpFilesystem.VFS_HOST + "/" + path);
  }
}
