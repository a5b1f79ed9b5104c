/*
 * Builds a Swing page for the IDE's URL chooser that browses the remote HTTP virtual filesystem. A
 * directory tree is filled from the filesystem's directory listings, and a file list shows the
 * files of the selected directory, narrowed by the chosen filter. Selecting in the tree refills
 * the list, and selecting in the list fills the name field. okPressed turns the selected directory
 * plus the name text, or the selected files, into URLs for closeChooser. The new and delete
 * buttons change the remote filesystem, then rebuild the whole tree through initialise or only the
 * file list. Mode 1 hides the list and filter so that only a directory is chosen.
 */
package wood.keith.opentools.vfs.http;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.ui.SearchTree;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.vfs.VFS;
import com.borland.primetime.vfs.ui.UrlChooserPage;
import com.borland.primetime.vfs.ui.UrlExplorerIcons;
import com.borland.primetime.vfs.ui.UrlFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class HttpFSChooserPage extends UrlChooserPage { //NOPMD
  /**
   * Loaded through the system class loader when the class loads. UrlRenderer gives it only to the
   * node whose Url is the very object held in _rootUrl.
   */
  public static final Icon ROOT_ICON =
      new ImageIcon(ClassLoader.getSystemResource("wood/keith/opentools/vfs/http/HttpFilesystemS.gif"));

  /**
   * Only the value 1 is ever tested: it means directory-only choosing. Any other value, including
   * the default 0 left by the no-argument constructor, shows files.
   */
  private int _mode;
  private GridBagLayout _gridBagLayout = new GridBagLayout();
  private JPanel _buttonPanel = new JPanel();
  private FlowLayout _flowLayout = new FlowLayout();
  private JButton _upButton = new JButton();
  private JButton _newButton = new JButton();
  private JButton _deleteButton = new JButton();
  private JScrollPane _dirScroll = new JScrollPane();
  /**
   * Replaced with a fresh model on each initialise call.
   */
  private DefaultTreeModel _dirModel = null;
  private SearchTree _dirTree = new SearchTree();
  private JScrollPane _fileScroll = new JScrollPane();
  private DefaultListModel<Object> _fileModel = new DefaultListModel<>();
  private JList<Object> _fileList = new JList<>(_fileModel); //NOPMD
  private JLabel _nameLabel = new JLabel();
  private JTextField _nameText = new JTextField();
  private JLabel _typeLabel = new JLabel();
  private JComboBox<Object> _typeCombo = new JComboBox<>();
  /**
   * Recreated on each initialise. Because UrlRenderer compares with ==, only the current tree's
   * root gets ROOT_ICON.
   */
  private Url _rootUrl = null;

  /**
   * The widgets must exist and _mode must be set before initialise runs, because initialise reads
   * _mode and attaches the tree model.
   */
  public HttpFSChooserPage(int mode) {
    this();
    _mode = mode;
    initialise();
  }

  /**
   * Only builds and lays out the widgets; it never calls initialise, so no filesystem tree is
   * attached. An exception from jbInit is printed and swallowed, which can leave a partly built
   * page.
   */
  public HttpFSChooserPage() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Grid layout: row 0 holds the buttons across the full width. Row 1 holds the tree (columns 0-1)
   * and the file list (column 2), both with weight 1 so they share spare space. Rows 2 and 3 put a
   * label in column 0 and its field across columns 1-2.
   */
  private void jbInit() throws Exception {
    setLayout(_gridBagLayout);

    _nameLabel.setDisplayedMnemonic('N');
    _nameLabel.setLabelFor(_nameText);
    _nameLabel.setText("File name");

    _nameText.setMinimumSize(new Dimension(4, 21));
    _nameText.setPreferredSize(new Dimension(63, 21));
    _nameText.setText("");

    _typeLabel.setDisplayedMnemonic('T');
    _typeLabel.setLabelFor(_typeCombo);
    _typeLabel.setText("File type");

    // Shows each UrlFilter by its description rather than by toString.
    _typeCombo.setRenderer(new UrlFilterListRenderer(this));
    // Picking another filter re-lists the files of the selected directory.
    _typeCombo.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _typeCombo_actionPerformed(e);
      }
    });

    _buttonPanel.setLayout(_flowLayout);
    _buttonPanel.setMinimumSize(new Dimension(83, 25));
    _buttonPanel.setPreferredSize(new Dimension(83, 25));
    _flowLayout.setAlignment(FlowLayout.RIGHT);
    _upButton.setBorder(null);
    _upButton.setMaximumSize(new Dimension(21, 21));
    _upButton.setMinimumSize(new Dimension(21, 21));
    _upButton.setPreferredSize(new Dimension(21, 21));
    _upButton.setToolTipText("Move up a folder");
    _upButton.setMargin(new Insets(0, 0, 0, 0));
    _upButton.setText("");
    _upButton.setIcon(UrlExplorerIcons.ICON_UP_FOLDER);
    _upButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _upButton_actionPerformed(e);
      }
    });
    _newButton.setBorder(null);
    _newButton.setMaximumSize(new Dimension(21, 21));
    _newButton.setMinimumSize(new Dimension(21, 21));
    _newButton.setPreferredSize(new Dimension(21, 21));
    _newButton.setToolTipText("Create a new directory");
    _newButton.setMargin(new Insets(0, 0, 0, 0));
    _newButton.setText("");
    _newButton.setIcon(UrlExplorerIcons.ICON_NEW_FOLDER);
    _newButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _newButton_actionPerformed(e);
      }
    });

    _deleteButton.setBorder(null);
    _deleteButton.setMaximumSize(new Dimension(21, 21));
    _deleteButton.setMinimumSize(new Dimension(21, 21));
    _deleteButton.setPreferredSize(new Dimension(21, 21));
    _deleteButton.setToolTipText("Delete directory or file");
    _deleteButton.setMargin(new Insets(0, 0, 0, 0));
    _deleteButton.setText("");
    _deleteButton.setIcon(UrlExplorerIcons.ICON_DELETE);
    _deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _deleteButton_actionPerformed(e);
      }
    });

    _dirTree.setShowsRootHandles(true);
    _dirTree.setRootVisible(true);
    _dirTree.setCellRenderer(new UrlRenderer(this));
    // Tree selection drives the file list; a double-click in directory mode confirms the choice.
    _dirTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        _dirTree_valueChanged(e);
      }
    });
    _dirTree.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        _dirTree_mouseClicked(e);
      }
    });

    _fileList.setCellRenderer(new UrlListRenderer(this));
    _fileList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        _fileList_valueChanged(e);
      }
    });
    _fileList.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        _fileList_mouseClicked(e);
      }
    });

    _dirScroll.setPreferredSize(new Dimension(76, 76));
    _fileScroll.setPreferredSize(new Dimension(76, 76));

    super.add(_buttonPanel,
        new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    super.add(_dirScroll,
        new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(2, 4, 2, 2), 0, 0));
    super.add(_fileScroll,
        new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(2, 2, 2, 2), 0, 0));
    super.add(_nameLabel,
        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 4, 2, 2), 0, 0));
    super.add(_nameText,
        new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(2, 2, 2, 2), 0, 0));
    super.add(_typeLabel,
        new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 4, 2, 2), 0, 0));
    super.add(_typeCombo,
        new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(2, 2, 2, 2), 0, 0));
    _dirScroll.getViewport().add(_dirTree, null);
    _fileScroll.getViewport().add(_fileList, null);
    _buttonPanel.add(_upButton, null);
    _buttonPanel.add(_newButton, null);
    _buttonPanel.add(_deleteButton, null);
  }

  /**
   * Besides first set-up, this is called after a create or delete to refresh, which resets the
   * selection to the root row. The UrlTreeNode constructor recurses through every subdirectory, so
   * the whole remote hierarchy is fetched before the tree appears.
   */
  private void initialise() { //NOPMD
    if (_mode == 1) {
      _nameLabel.setDisplayedMnemonic('D');
      _nameLabel.setText("Directory");

      _typeLabel.setVisible(false);
      _typeCombo.setVisible(false);
      _fileScroll.setVisible(false);
    }

    // Root URL: host VFS_HOST and path VFS_HOST + "/" under the HTTP filesystem protocol.
    _rootUrl = new Url(HttpFilesystem.PROTOCOL, HttpFilesystem.VFS_HOST, HttpFilesystem.VFS_HOST + "/");
    UrlTreeNode rootNode = new UrlTreeNode(this, _rootUrl);

    _dirModel = new DefaultTreeModel(rootNode);
    _dirTree.setModel(_dirModel);
    // Selecting row 0, the root, fires the tree selection listener, which in file mode fills the
    // list with the root's files.
    _dirTree.setSelectionPath(_dirTree.getPathForRow(0));
  }

  /**
   * Moves the selection to the parent directory; does nothing at the root or when nothing is
   * selected.
   */
  private void _upButton_actionPerformed(ActionEvent e) {
    TreePath path = _dirTree.getSelectionPath();
    if (path != null && path.getParentPath() != null) {
      _dirTree.setSelectionPath(path.getParentPath());
    }
  }

  /**
   * A cancelled dialog returns null and an empty name is ignored. Otherwise the directory is
   * created inside the selected tree directory, and the tree is rebuilt so it shows up.
   */
  private void _newButton_actionPerformed(ActionEvent e) {
    String dirName = JOptionPane.showInputDialog(this, "Directory name", "Remote (HTTP)", JOptionPane.QUESTION_MESSAGE);
    if (dirName != null && dirName.length() > 0) {
      TreePath path = _dirTree.getSelectionPath();
      UrlTreeNode node = (UrlTreeNode) path.getLastPathComponent();
      Url url = (Url) node.getUserObject();

      try {
        HttpFilesystem.FILESYSTEM.createDirectory(url.getRelativeUrl(dirName));
        initialise();
      } catch (IOException ioe) {
        JOptionPane.showMessageDialog(this, "Error during directory create\n" + ioe.getClass().getName() + "\n"
            + ioe.getMessage(), "Remote (HTTP)", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * A file selected in the list wins; getSelectedValue gives the first one if several are
   * selected. With no file selected, the selected tree directory is the target.
   */
  private void _deleteButton_actionPerformed(ActionEvent e) {
    Url url = (Url) _fileList.getSelectedValue();
    boolean isDirectory = false;
    if (url == null) {
      url = (Url) ((UrlTreeNode) _dirTree.getSelectionPath().getLastPathComponent()).getUserObject();
      isDirectory = true;
    }

    try {
      if (JOptionPane.showConfirmDialog(this, "Delete " + url.getFullName() + "?", "Remote (HTTP)",
          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        HttpFilesystem.FILESYSTEM.delete(url);
        // Deleting a directory changes the tree, so the whole tree is rebuilt; deleting a file
        // only needs the list refilled.
        if (isDirectory) {
          initialise();
        } else {
          updateFileList();
        }
      }
    } catch (IOException ioe) {
      JOptionPane.showMessageDialog(this, "Error during deletion\n" + ioe.getClass().getName() + "\n" + ioe.getMessage(),
          "Remote (HTTP)", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void _dirTree_valueChanged(TreeSelectionEvent e) {
    // In directory mode the file list is hidden, so it is not filled.
    if (_mode != 1) {
      updateFileList();
    }
  }

  final void _dirTree_mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2 && _mode == 1) {
      okPressed();
    }
  }

  private void _fileList_valueChanged(ListSelectionEvent e) {
    Url url = (Url) _fileList.getSelectedValue();
    // The name field gets the file's name only when exactly one file is selected, and is cleared
    // for none or several. With none selected url is null, but the length test keeps it from being
    // dereferenced.
    _nameText.setText(_fileList.getSelectedIndices().length == 1 ? url.getName() : "");
  }

  final void _fileList_mouseClicked(MouseEvent e) {
    // A double-click on a file confirms immediately, using the selection just made.
    if (e.getClickCount() == 2) {
      okPressed();
    }
  }

  private void _typeCombo_actionPerformed(ActionEvent e) {
    updateFileList();
  }

  /**
   * Clearing first means the list is left empty when no directory is selected.
   */
  private void updateFileList() {
    _fileModel.removeAllElements();

    if (_dirTree.getSelectionPath() == null) {
      return;
    }

    UrlTreeNode node = (UrlTreeNode) _dirTree.getSelectionPath().getLastPathComponent();
    Url parentUrl = (Url) node.getUserObject();
    // Asks the filesystem for plain files only (TYPE_FILE) under the selected directory.
    Url[] urls = HttpFilesystem.FILESYSTEM.getChildren(parentUrl, null, HttpFSServlet.TYPE_FILE);
    UrlFilter filter = (UrlFilter) _typeCombo.getSelectedItem();
    for (int index = 0; index < urls.length; index++) {
      // A null filter, as when the combo is empty, accepts every file.
      if (filter == null || filter.accept(urls[index])) {
        _fileModel.addElement(urls[index]);
      }
    }
  }

  /**
   * A non-empty name field wins in both modes: the result is one URL resolved from that text
   * relative to the selected tree directory. Otherwise mode 1 returns the directory itself, and
   * file mode returns the selected files in list order. If that leaves no URL, the chooser stays
   * open.
   */
  @Override
  public void okPressed() {
    TreePath path = _dirTree.getSelectionPath();
    UrlTreeNode node = (UrlTreeNode) path.getLastPathComponent();
    Url dirUrl = (Url) node.getUserObject();
    ArrayList<Url> urls = new ArrayList<>();

    if (_mode == 1) {
      // we're just choosing a directory, include in urls
      if (_nameText.getText().length() > 0) {
        urls.add(dirUrl.getRelativeUrl(_nameText.getText()));
      } else {
        urls.add(dirUrl);
      }
    } else {
      if (_nameText.getText().length() > 0) {
        urls.add(dirUrl.getRelativeUrl(_nameText.getText()));
      } else {
        Object[] selectedObjects = _fileList.getSelectedValues();
        for (int index = 0; index < selectedObjects.length; index++) {
          urls.add((Url) selectedObjects[index]);
        }
      }
    }

    if (urls.size() > 0) {
      closeChooser(urls.toArray(new Url[urls.size()]));
    }
  }

  @Override
  public void setMultiSelectionEnabled(boolean multiEnabled) {
    // Multiple-interval selection lets okPressed return several files at once.
    _fileList.getSelectionModel().setSelectionMode(multiEnabled ? DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        : DefaultListSelectionModel.SINGLE_SELECTION);
  }

  @Override
  public void setUrl(Url url) {
    // URLs of any other protocol are ignored and leave the page unchanged.
    if (!url.getProtocol().equals(HttpFilesystem.PROTOCOL)) {
      return;
    }

    Url dirUrl = url;
    // For a file, its parent directory is the one to select in the tree.
    if (!VFS.isDirectory(url)) {
      dirUrl = url.getParent();
    }

    TreePath path = null;
    // Only visible rows are searched, since getRowCount counts expanded rows. Nodes are matched
    // with equals, and a directory hidden inside a collapsed branch is not found, leaving the
    // selection as it was.
    for (int index = 0; index < _dirTree.getRowCount(); index++) {
      UrlTreeNode node = (UrlTreeNode) _dirTree.getPathForRow(index).getLastPathComponent();
      if (node.getUserObject().equals(dirUrl)) {
        path = _dirTree.getPathForRow(index);
        break;
      }
    }

    if (path != null) {
      _dirTree.setSelectionPath(path);

      // Selecting the tree path has already refilled the list through the selection listener, so
      // the file can be found there and scrolled into view.
      if (_mode != 1 && !VFS.isDirectory(url)) {
        _fileList.setSelectedValue(url, true);
      }
    }
  }

  @Override
  public void setUrlFilters(UrlFilter[] urlFilters) {
    // Filters are appended after any already present.
    for (int index = 0; index < urlFilters.length; index++) {
      _typeCombo.addItem(urlFilters[index]);
    }

    // Selecting the first entry fires the combo's action listener, which re-lists the files under
    // that filter.
    _typeCombo.setSelectedIndex(0);
  }

  @Override
  public HelpTopic getHelpTopic() {
    return null;
  }

  /**
   * Holds a Url as its user object. The constructor fetches child directories at once and builds a
   * node for each, recursively, so building a node issues one getChildren call for every directory
   * beneath it. The page reference is only passed on to child nodes.
   */
  private static class UrlTreeNode extends DefaultMutableTreeNode {
    private final HttpFSChooserPage page;

    public UrlTreeNode(final HttpFSChooserPage page, Url url) {
      super(url);
      this.page = page;

      addChildren();
    }

    public void addChildren() {
      Url parentUrl = (Url) getUserObject();
      // Asks for directories only (TYPE_DIRECTORY); files belong to the list, not the tree.
      Url[] urls = HttpFilesystem.FILESYSTEM.getChildren(parentUrl, null, HttpFSServlet.TYPE_DIRECTORY);

      for (int index = 0; index < urls.length; index++) {
        add(new UrlTreeNode(page, urls[index]));
      }
    }

    @Override
    public String toString() {
      Url url = (Url) getUserObject();
      // Gives the URL's name rather than its full form as the node's text.
      return url.getName();
    }
  }

  private static class UrlRenderer extends DefaultTreeCellRenderer {
    private final HttpFSChooserPage page;

    private UrlRenderer(final HttpFSChooserPage page) {
      this.page = page;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
        int row, boolean hasFocus) {
      // A value that is not a UrlTreeNode is drawn with empty text and the default icon.
      if (!(value instanceof UrlTreeNode)) {
        super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
      } else {
        Url url = (Url) ((UrlTreeNode) value).getUserObject();
        super.getTreeCellRendererComponent(tree, url.getName(), sel, expanded, leaf, row, hasFocus);
        // Identity comparison: only the root node of the current tree shows ROOT_ICON; every other
        // node shows a folder icon.
        setIcon(url == page._rootUrl ? ROOT_ICON : UrlExplorerIcons.ICON_FOLDER);
      }

      return this;
    }
  }

  private static class UrlListRenderer extends DefaultListCellRenderer {
    private final HttpFSChooserPage page;

    private UrlListRenderer(final HttpFSChooserPage page) {
      this.page = page;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
      Url url = (Url) value;

      super.getListCellRendererComponent(list, url.getName(), index, isSelected, cellHasFocus);

      // The icon comes from a file node that the active project builds from the file's extension,
      // so each file shows the IDE's icon for its type. This needs an active browser and project
      // at paint time.
      FileNode node = Browser.getActiveBrowser().getActiveProject().createFileNode(url.getFileExtension());
      setIcon(node.getDisplayIcon());

      return this;
    }
  }

  private static class UrlFilterListRenderer extends DefaultListCellRenderer {
    private final HttpFSChooserPage page;

    private UrlFilterListRenderer(final HttpFSChooserPage page) {
      this.page = page;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
      UrlFilter filter = (UrlFilter) value;
      // Shows the filter's description as the entry's text.
      return super.getListCellRendererComponent(list, filter.getDescription(), index, isSelected, cellHasFocus);
    }
  }
}
