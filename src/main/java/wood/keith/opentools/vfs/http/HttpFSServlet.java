package wood.keith.opentools.vfs.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for actions made from an {@link wood.keith.opentools.vfs.http.HttpFilesystem}.
 */
public class HttpFSServlet extends HttpServlet
{
	/** <p>Parameter used to supply the base directory for the filesystem to
	 * {@link wood.keith.opentools.vfs.http.HttpFSServlet}.  Use as follows:
<pre>
&lt;servlet&gt;
	&lt;servlet-name&gt;httpvfs handler&lt;/servlet-name&gt;
	&lt;servlet-class&gt;wood.keith.opentools.vfs.http.HttpFSServlet&lt;/servlet-class&gt;
	&lt;init-param&gt;
		&lt;param-name&gt;wood.keith.httpvfs.basedir&lt;/param-name&gt;
		&lt;param-value&gt;H:\WebRoot&lt;/param-value&gt;
	&lt;/init-param&gt;
&lt;/servlet&gt;
</pre>
	 * <p>By default this is the directory from which the servlet runs.</p> */
	public static final String				BASE_DIR = "wood.keith.httpvfs.basedir";
	/** Parameter used to specify the required action.<br>
		Always provided. */
	public static final String				PARAM_ACT = "action";
	/** Parameter used to specify a new modification time.<br>
		Provided for 'newMod' action. */
	public static final String				PARAM_MOD = "modified";
	/** Parameter used to specify what type of children to list.<br>
		Provided for 'children' action. */
	public static final String				PARAM_TYPE = "type";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		The children of this directory are listed, one per line, to the output stream.</p> */
	public static final String				ACT_CHILDREN = "children";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file is put to the output stream.</p> */
	public static final String				ACT_GET = "get";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file/directory is deleted from the filesystem and a confirmation response put to the output stream.</p> */
	public static final String				ACT_DELETE = "delete";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file/directory is tested for whether it represents a directory and a confirmation response put to the output stream.</p> */
	public static final String				ACT_DIRECTORY = "isDirectory";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file/directory's existence is tested and a confirmation response put to the output stream.</p> */
	public static final String				ACT_EXISTS = "exists";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file/directory's last modification time is obtained and returned to the output stream.</p> */
	public static final String				ACT_LASTMOD = "lastMod";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file/directory is created and a confirmation response put to the output stream.</p> */
	public static final String				ACT_MKDIR = "createDirectory";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file/directory's last modification time is updated and a confirmation response put to the output stream.</p> */
	public static final String				ACT_NEWMOD = "newMod";
	/** <p>Parameter value for {@link #PARAM_ACT}.<br>
		This file/directory's "readonly" status is tested and a confirmation response put to the output stream.</p> */
	public static final String				ACT_READONLY = "isReadOnly";
	/** <p>Byte value for backup action.<br>
		The original file is simply overwritten.</p> */
	public static final byte				BACKUP_NONE = 0;
	/** <p>Byte value for backup action.<br>
		A single level of backup is provided by renaming the original file with a "~" suffix.</p> */
	public static final byte				BACKUP_SINGLE = 1;
	/** Possible values for request's {@link #PARAM_TYPE} parameter.<br>
		Files & directories returned. */
	public static final int					TYPE_BOTH = 3;
	/** Possible values for request's {@link #PARAM_TYPE} parameter.<br>
		Only files returned. */
	public static final int					TYPE_FILE = 2;
	/** Possible values for request's {@link #PARAM_TYPE} parameter.<br>
		Only directories returned. */
	public static final int					TYPE_DIRECTORY = 1;
	/** Last modification time returned for a non-existent file. */
	public static final long				MODIFIED_NEVER = Long.MIN_VALUE;
	private String							baseDirectory;

	/**
	 * Initialisation for this servlet, setting base directory, current directory by default.
	 *
	 * @param config ServletConfig
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		baseDirectory = config.getInitParameter(BASE_DIR);
		if (baseDirectory == null)
		{
			baseDirectory = new File(System.getProperty("user.dir")).getAbsolutePath();
		}
	}

	/*
	 * GET processing.
	 */
	/**
	 * Handles GETs, processing the supplied ACTION.
	 *
	 * @param req HttpServletRequest - must supply the filename, action and any action-specific parameters
	 * @param resp HttpServletResponse - result of processing
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		String action = req.getParameter(PARAM_ACT);
		if (action == null || action.equals(ACT_GET))
		{
			handleGet(req, resp);
		}
		else if (action.equals(ACT_CHILDREN))
		{
			handleChildren(req, resp);
		}
		else if (action.equals(ACT_DELETE))
		{
			handleDelete(req, resp);
		}
		else if (action.equals(ACT_DIRECTORY))
		{
			handleIsDirectory(req, resp);
		}
		else if (action.equals(ACT_EXISTS))
		{
			handleExists(req, resp);
		}
		else if (action.equals(ACT_LASTMOD))
		{
			handleLastModified(req, resp);
		}
		else if (action.equals(ACT_MKDIR))
		{
			handleCreateDirectory(req, resp);
		}
		else if (action.equals(ACT_NEWMOD))
		{
			handleNewModified(req, resp);
		}
		else if (action.equals(ACT_READONLY))
		{
			handleIsReadOnly(req, resp);
		}
		else
		{
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Handles POSTs, processing the supplied action: a PUT.
	 *
	 * @param req HttpServletRequest - must supply the filename and backup mechanism
	 * @param resp HttpServletResponse - result of processing
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		handlePut(req, resp);
	}

	/*
	 * Operation handlers.
	 */

	private File getFile(HttpServletRequest req) throws IOException
	{
		// Extract actual path
		String filename = req.getPathInfo();
		int pos = filename.indexOf("/", 1);
		if (pos == -1)
		{
			filename = "/";
		}
		else
		{
			filename = filename.substring(pos);
		}
		if (filename.indexOf("/..") != -1)
		{
			throw new IOException("Cannot step out of the served subdirectory");
		}
		File file = new File(baseDirectory + filename);
		if (!isWithinBase(file))
		{
			throw new IOException("Cannot step out of the served subdirectory");
		}
		return file;
	}

	private boolean isWithinBase(File file) throws IOException
	{
		String basePath = new File(baseDirectory).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	private void handleChildren(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		int baseLen = baseDirectory.length();
		int type = Integer.parseInt(req.getParameter(PARAM_TYPE));
		StringBuffer buffer = new StringBuffer("");
		File[] files = getFile(req).listFiles();
		if (files != null)
		{
			for (int index = 0; index < files.length; index++)
			{
				if (type == TYPE_BOTH ||
					(files[index].isDirectory() && type == TYPE_DIRECTORY) ||
					(!files[index].isDirectory() && type == TYPE_FILE))
				{
					buffer.append(files[index].getAbsolutePath().substring(baseLen).replace(File.separatorChar, '/'));
					buffer.append(files[index].isDirectory() ? "/" : "");
					buffer.append("\n");
				}
			}
		}
		setResponse(resp, buffer.toString());
	}

	private void handleCreateDirectory(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		setResponse(resp, String.valueOf(getFile(req).mkdir()));
	}

	private void handleDelete(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		setResponse(resp, String.valueOf(getFile(req).delete()));
	}

	private void handleExists(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		setResponse(resp, String.valueOf(getFile(req).exists()));
	}

	private void handleGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		File file = getFile(req);
		InputStream in = new FileInputStream(file);
		resp.setContentLengthLong(file.length());
		try
		{
			copyStream(in, resp.getOutputStream());
		}
		finally
		{
			in.close();
		}
	}

	private void handleIsDirectory(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		setResponse(resp, String.valueOf(getFile(req).isDirectory()));
	}

	private void handleIsReadOnly(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		File file = getFile(req);
		setResponse(resp, String.valueOf(file.exists() && !file.canWrite()));
	}

	private void handleLastModified(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		File file = getFile(req);
		setResponse(resp, String.valueOf(file.exists() ? file.lastModified() : MODIFIED_NEVER));
	}

	private void handleNewModified(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		try
		{
			long lastModified = Long.parseLong(req.getParameter(PARAM_MOD));
			setResponse(resp, String.valueOf(getFile(req).setLastModified(lastModified)));
		}
		catch (NumberFormatException ex)
		{
			setResponse(resp, String.valueOf(false));
		}
	}

	private void handlePut(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		byte backupLevel = (byte) req.getInputStream().read();
		try
		{
			File file = getFile(req);
			// Backup existing file
			if (backupLevel != BACKUP_NONE && file.exists())
			{
				File backup = new File(file.getAbsolutePath() + "~");
				backup.delete();
				if (!file.renameTo(backup))
				{
					throw new IOException("Couldn't back up " + file);
				}
			}
			// Create new file
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				copyStream(req.getInputStream(), fos);
			}
			finally
			{
				fos.close();
			}
			setResponse(resp, Boolean.TRUE.toString());
		}
		catch (Exception ex)
		{
			setResponse(resp, ex.getMessage() != null ? ex.getMessage() : ex.toString());
		}
	}

	private void setResponse(HttpServletResponse resp, String output) throws IOException
	{
		resp.setContentLength(output.length());
		resp.getOutputStream().print(output);
	}

	private void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[4096];
		int count = 0;
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Adds an object to the internal list.
	 * @param o Object
	 * @return boolean
	 */
	public boolean add(Object o)
	{
		return _list.add(o);
	}

	List _list = new ArrayList();

	/**
	 * Adds the elements of the specified Collection to the internal list.
	 *
	 * @param c The Collection containing elements to be added to the list.
	 */
	public boolean addAll(Collection c)
	{
		return _list.addAll(c);
	}

	HashMap _hashMap = new HashMap();

	/**
	 * Clears the internal map.
	 */
	public void clear()
	{
		_hashMap.clear();
	}

	/**
	 * Does the hash contain the key?
	 * @param key Object
	 * @return boolean
	 */
	public boolean containsKey(Object key)
	{
		return _hashMap.containsKey(key);
	}

}
