package wood.keith.opentools.vfs.http;

import com.borland.primetime.PrimeTime;
import com.borland.primetime.editor.EditorPropertyGroup;
import com.borland.primetime.util.RegularExpression;
import com.borland.primetime.vfs.AbstractFilesystem;
import com.borland.primetime.vfs.Url;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Self-contained example of an extensible filesystem
 * providing access to an HTTP-served filesystem.
 * Consists of the {@link wood.keith.opentools.vfs.http.HttpFilesystem} extension plus the
 * {@link wood.keith.opentools.vfs.http.HttpFSServlet} servlet handler.<br>
 * Use the "httpvfs://" protocol followed by the host name
 * (including port number if other than 80) name to access
 * a file through the servlet, e.g.
 * <code>httpvfs://localhost:8080/httpvfs/vfs/readme.txt</code>.<br>
 * By convention the servlet accepts requests from the context
 * path "/httpvfs/vfs/" in order to originate the action
 * file, named relative to the served base directory.</p>
 * Example web.xml file
 * <pre>
 *	&lt;web-app&gt;
 *		&lt;servlet&gt;
 *			&lt;servlet-name&gt;httpvfs handler&lt;/servlet-name&gt;
 *			&lt;servlet-class&gt;wood.keith.opentools.vfs.http.HttpFSServlet&lt;/servlet-class&gt;
 *			&lt;init-param&gt;
 *				&lt;param-name&gt;wood.keith.httpvfs.basedir&lt;/param-name&gt;
 *				&lt;param-value&gt;H:\WebRoot&lt;/param-value&gt;
 *			&lt;/init-param&gt;
 *		&lt;/servlet&gt;
 *
 *		&lt;servlet-mapping&gt;
 *			&lt;servlet-name&gt;httpvfs handler&lt;/servlet-name&gt;
 *			&lt;url-pattern&gt;/httpvfs/vfs/*&lt;/url-pattern&gt;
 *		&lt;/servlet-mapping&gt;
 *	&lt;/web-app&gt;
 * </pre>
 * With the above web.xml, the servlet is called over HTTP on the same host
 * with an "action" parameter and returns the file <code>readme.txt</code>
 * in the base directory "H:\WebRoot" as the data for the stream.<br>
 * Use the system property "wood.keith.httpvfs.host"
 * to provide a different host ("<i>host_name[:port]</i>"
 * - defaults to "localhost:8080").
 *
 * @see wood.keith.opentools.vfs.http.HttpFSServlet
 */
public class HttpFilesystem extends AbstractFilesystem
{
	/** Version of this OpenTool. */
	public static final String				VERSION = "1.1";
	/** The protocol (URL prefix) of this filesystem. */
	public static final String				PROTOCOL = "httpvfs";
	private static final String				IS_TRUE = String.valueOf(true);
	private static final String				VFS_PROTOCOL = "http://";

	// Called by the OpenTools installer.
	/**
	 * Initialisation for this OpenTool, registering this filesystem.
	 *
	 * @param majorVersion byte must be 4 for this OpenTool to be registered.
	 * @param minorVersion byte ignored.
	 */
	public static void initOpenTool(byte majorVersion, byte minorVersion)
	{
		if (majorVersion != 4)
		{
			return;
		}
		Url.registerFilesystem(FILESYSTEM);
		if (PrimeTime.isVerbose())
		{
			System.out.println("Loaded HTTP File System v" + VERSION);
			System.out.println("Written by Alex Sample (alex.sample@mail.example");
		}
	}

	static String					VFS_HOST = "localhost:8080";
	private static final String		VFS_ROOT = "/httpvfs/vfs/";
	private static final String		VFS_PROP = "wood.keith.httpvfs.host";
	/** The actual instance of this filesystem. */
	public static final HttpFilesystem FILESYSTEM = new HttpFilesystem();

	/**
	 * Initialise the filesystem, setting the host location.
	 */
	private HttpFilesystem()
	{
		VFS_HOST = System.getProperty(VFS_PROP, VFS_HOST);
	}

	/*
	 * Shared processing.
	 */

	/**
	 * Create a URL connection to the specified file using the requested action.
	 *
	 * @param url Url - specifies the filesystem object to access
	 * @param action String - formatted as {@link wood.keith.opentools.vfs.http.HttpFSServlet}'s required action and parameters
	 * @return URL - link to remote location
	 */
	private URL makeURL(Url url, String action)
	{
		try
		{
			StringBuffer buffer = new StringBuffer(VFS_PROTOCOL).append(url.getHost()).
				append(new URI(null, null, VFS_ROOT + url.getFile(), null).toASCIIString());
			if (action != null)
			{
				buffer.append("?").append(HttpFSServlet.PARAM_ACT).append("=").append(action);
			}
			return new URL(buffer.toString());
		}
		catch (MalformedURLException | URISyntaxException ex)
		{
			throw new IllegalArgumentException(url.toString());
		}
	}

	/**
	 * Make a connection to a remote resource and return its response.
	 *
	 * @param url Url - specifies the filesystem object to access
	 * @param action String - formatted as {@link wood.keith.opentools.vfs.http.HttpFSServlet}'s required action and parameters
	 * @return String - the response from the request
	 */
	private String getResponse(Url url, String action)
	{
		StringWriter out = new StringWriter(80);
		try
		{
			char[] buffer = new char[80];
			InputStream ins = makeURL(url, action).openStream();
			if (ins == null)
			{
				return "";
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(ins));
			int count = 0;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			in.close();
			out.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return out.toString();
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#createDirectory(com.borland.primetime.vfs.Url)
	 * @return true if and only if the directory was created; false otherwise
	 */
	public boolean createDirectory(Url url) throws IOException
	{
		return getResponse(url, HttpFSServlet.ACT_MKDIR).equals(IS_TRUE);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#delete(com.borland.primetime.vfs.Url)
	 * @exception IOException delete failed
	 */
	public void delete(Url url) throws IOException
	{
		delete(url, false);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#delete(com.borland.primetime.vfs.Url,boolean)
	 * @exception IOException delete failed
	 */
	public void delete(Url url, boolean makeBackup) throws IOException
	{
		if (!getResponse(url, HttpFSServlet.ACT_DELETE).equals(IS_TRUE))
		{
			throw new IOException("Couldn't delete file " + url.getFile());
		}
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#exists(com.borland.primetime.vfs.Url)
	 */
	public boolean exists(Url url)
	{
		return getResponse(url, HttpFSServlet.ACT_EXISTS).equals(IS_TRUE);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#getChildren(com.borland.primetime.vfs.Url)
	 */
	public Url[] getChildren(Url url, RegularExpression[] patterns, int type)
	{
		StringTokenizer responses = new StringTokenizer(getResponse(url, HttpFSServlet.ACT_CHILDREN + "&" +
														   HttpFSServlet.PARAM_TYPE + "=" + type), "\n\r");
		ArrayList urls = new ArrayList();

		while (responses.hasMoreTokens())
		{
			String filename = responses.nextToken();
			if (filename == null)
			{
				continue;
			}
			boolean isDirectory = filename.charAt(filename.length()-1) == '/';
			boolean match = (patterns == null || isDirectory);
			if (!match)
			{
				for (int index = 0; index < patterns.length; index++)
				{
					if (patterns[index].exactMatch(filename))
					{
						match = true;
						break;
					}
				}
			}
			if (match)
			{
				Url child = new Url(getProtocol(), url.getHost(),
					url.getHost() + "/" + (isDirectory ? filename.substring(0, filename.length()-1) : filename));
				child.setFilesystemObject(Boolean.valueOf(isDirectory));
				urls.add(child);
			}
		}

		return (Url[]) urls.toArray(new Url[urls.size()]);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#getInputStream(com.borland.primetime.vfs.Url)
	 * @return an input stream on the URL's file
	 */
	public InputStream getInputStream(Url url) throws IOException
	{
		return makeURL(url, HttpFSServlet.ACT_GET).openStream();
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#getLastModified(com.borland.primetime.vfs.Url)
	 * @return Filesystem.MODIFIED_NEVER if the URL's file doesn't exist or can't be read
	 */
	public long getLastModified(Url url)
	{
		try
		{
			return Long.parseLong(getResponse(url, HttpFSServlet.ACT_LASTMOD));
		}
		catch (NumberFormatException ex)
		{
			return HttpFSServlet.MODIFIED_NEVER;
		}
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#getOutputStream(com.borland.primetime.vfs.Url)
	 * @return a new remote OutputStream which performs a single backup on close
	 */
	public OutputStream getOutputStream(Url url) throws IOException
	{
		return new RemoteOutputStream(this, url, HttpFSServlet.BACKUP_SINGLE);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#getOutputStream(com.borland.primetime.vfs.Url,boolean)
	 * @return a new remote OutputStream which uses the requested backup mechanism on close
	 */
	public OutputStream getOutputStream(Url url, boolean makeBackup) throws IOException
	{
		return new RemoteOutputStream(this, url,
									  makeBackup ? EditorPropertyGroup.BACKUP_LEVEL.getInteger() : HttpFSServlet.BACKUP_NONE);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#getProtocol()
	 * @return PROTOCOL
	 */
	public String getProtocol()
	{
		return PROTOCOL;
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#isDirectory(com.borland.primetime.vfs.Url)
	 */
	public boolean isDirectory(Url url)
	{
		if (url.getFilesystemObject() != null)	// cached result
		{
			return ((Boolean) url.getFilesystemObject()).booleanValue();
		}
		return getResponse(url, HttpFSServlet.ACT_DIRECTORY).equals(IS_TRUE);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#isReadOnly(com.borland.primetime.vfs.Url)
	 */
	public boolean isReadOnly(Url url)
	{
		return getResponse(url, HttpFSServlet.ACT_READONLY).equals(IS_TRUE);
	}

	/**
	 * @see com.borland.primetime.vfs.Filesystem#setLastModified(com.borland.primetime.vfs.Url,long)
	 * @return true if and only if the operation succeeded
	 */
	public boolean setLastModified(Url url, long lastModified)
	{
		return getResponse(url, HttpFSServlet.ACT_NEWMOD + "&" + HttpFSServlet.PARAM_MOD + "=" + lastModified).
			equals(IS_TRUE);
	}

	/**
	 * An OutputStream on the server being written to.
	 * @see com.borland.primetime.vfs.Filesystem#getOutputStream(com.borland.primetime.vfs.Url)
	 * @see com.borland.primetime.vfs.Filesystem#getOutputStream(com.borland.primetime.vfs.Url, boolean)
	 * @see wood.keith.opentools.vfs.http.HttpFilesystem
	 */
	private static class RemoteOutputStream extends OutputStream
	{
		private Url url;
		private ByteArrayOutputStream buffer;
		private final HttpFilesystem filesystem;

		/**
		 * Create the stream, setting the file location and backup mechanism.
		 * @param filesystem HttpFilesystem - the parent file system
		 * @param url Url - specifies the filesystem object to access
		 * @param backupLevel int - backup action required
		 */
		public RemoteOutputStream(final HttpFilesystem filesystem, Url url, int backupLevel)
		{
			this.filesystem = filesystem;
			buffer = new ByteArrayOutputStream();
			this.url = url;
			// Set backup action.
			buffer.write(backupLevel);
		}

		/**
		 * Really create the file when the stream is closed.
		 *
		 * @throws IOException if an I/O error occurs
		 */
		public void close() throws IOException
		{
			super.close();
			URLConnection conn = filesystem.makeURL(url, null).openConnection();
			conn.setAllowUserInteraction(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			OutputStream out = conn.getOutputStream();
			try
			{
				out.write(buffer.toByteArray(), 0, buffer.size());
			}
			finally
			{
				out.close();
			}
			InputStream in = conn.getInputStream();
			String response = new BufferedReader(new InputStreamReader(in)).readLine();
			in.close();
			if (!IS_TRUE.equals(response))
			{
				throw new IOException("Save failed " + response);
			}
		}

		/**
		 * Write the data into a local buffer.
		 *
		 * @param b int - character written to stream
		 * @throws IOException if an I/O error occurs
		 */
		public void write(int b) throws IOException
		{
			buffer.write(b);
		}
	}
}
