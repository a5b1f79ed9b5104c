/*
 * Tests the HTTP chooser page by building it through the first registered page factory, finding
 * its Swing parts by type and order, and using them as a person would against a fresh served
 * folder. A global AWT listener answers the page's option dialogs from a queue that each test
 * fills beforehand, and it records each dialog's message. A test that presses the new folder or
 * delete button must therefore queue exactly one answer for each dialog the press raises. Each
 * call to open() replaces the page, tree and list that the helpers work on.
 */
package wood.keith.opentools.vfs.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static wood.keith.opentools.vfs.http.TestServer.url;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.vfs.ui.UrlChooser;
import com.borland.primetime.vfs.ui.UrlChooserPage;
import com.borland.primetime.vfs.ui.UrlExplorerIcons;
import com.borland.primetime.vfs.ui.UrlFilter;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Drives the page as the host makes it and as a person uses it. */
public class HttpFSChooserPageTest {
  /**
   * Kept as single instances so the tests can check by identity which filter the file type box
   * holds and renders.
   */
  private static final UrlFilter ALL = new UrlFilter("All files", ".*");
  private static final UrlFilter TEXT = new UrlFilter("Text files", ".*\\.txt");

  /**
   * Each dialog is added once; a later show event for the same dialog finds it here and takes no
   * second answer from the queue.
   */
  private static final Set<Object> SHOWN = new HashSet<>();
  /**
   * Filled by the test thread and emptied on the event thread, hence the concurrent queue.
   */
  private static final Queue<Object> ANSWERS = new ConcurrentLinkedQueue<>();
  /**
   * Written on the event thread and read by the test thread; a copy-on-write list lets the test
   * read it without locking.
   */
  private static final List<Object> MESSAGES = new CopyOnWriteArrayList<>();

  /**
   * A new server and folder for each test, so every test starts from the same five entries
   * whatever earlier tests deleted or created.
   */
  @Rule
  public TestServer server = new TestServer();

  /** A dialog left unanswered fails its test instead of stopping the build. */
  @Rule
  public Timeout timeout = Timeout.seconds(60);

  /**
   * Replaced by each open(); tree and list are the first JTree and JList found in the page, in the
   * order collect visits them.
   */
  private UrlChooserPage page;
  private JTree tree;
  private JList<Object> list;

  @BeforeClass
  public static void loadOpenTools() {
    // The listener sees component events of every window in the JVM, including the option panes'
    // dialogs; it is added once for the class, which is why its state is static.
    Toolkit.getDefaultToolkit().addAWTEventListener(HttpFSChooserPageTest::answer, AWTEvent.COMPONENT_EVENT_MASK);
    HttpFilesystem.initOpenTool((byte) 4, (byte) 0);
    HttpFSChooserPageFactory.initOpenTool((byte) 4, (byte) 0);
  }

  private void open(int mode) {
    // Index 0 is the first factory registered with the host.
    page = UrlChooser.getUrlChooserPageFactories().get(0).createUrlChooserPage(mode);
    page.setUrlFilters(new UrlFilter[] {ALL, TEXT});
    page.setMultiSelectionEnabled(true);
    tree = find(page, JTree.class, 0);
    list = find(page, JList.class, 0);
  }

  /**
   * Depth-first, with each component counted before its children, so index counts in that order;
   * an index past the last match throws IndexOutOfBoundsException.
   */
  private static <T> T find(Container container, Class<T> type, int index) {
    List<T> found = new ArrayList<>();
    collect(container, type, found);
    return found.get(index);
  }

  private static <T> void collect(Container container, Class<T> type, List<T> found) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        collect((Container) component, type, found);
      }
    }
  }

  /**
   * Clicks a button (up, new folder, delete) on the event thread, as a person does, and returns
   * once the click is handled. A modal dialog shown from another thread may miss an early answer.
   */
  private void click(int index) throws Exception {
    SwingUtilities.invokeAndWait(find(page, JButton.class, index)::doClick);
  }

  /** The names of the tree's rows, every row expanded. */
  private List<String> rows() {
    List<String> rows = new ArrayList<>();
    // getRowCount is read again on each pass, so rows that an expansion adds are visited in the
    // same loop: the root expands to show sub and other, then expanding sub puts deep right after
    // it.
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
      rows.add(tree.getPathForRow(row).getLastPathComponent().toString());
    }
    return rows;
  }

  /**
   * Renders the row as expanded, not a leaf, unselected and without focus, then reads the icon off
   * the label the renderer returns.
   */
  private Icon rowIcon(int row) {
    return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
        tree.getPathForRow(row).getLastPathComponent(), false, true, false, row, false)).getIcon();
  }

  /**
   * rows() expands everything first so nested names such as deep can be found; the first row with
   * the name is selected, so names must be unique across the tree.
   */
  private void selectDirectory(String name) {
    tree.setSelectionRow(rows().indexOf(name));
  }

  /**
   * Throws NullPointerException when nothing is selected.
   */
  private String selectedDirectory() {
    return tree.getSelectionPath().getLastPathComponent().toString();
  }

  /**
   * A set of names, so order and repeats in the list are ignored; every element must be a Url.
   */
  private HashSet<String> listed() {
    HashSet<String> names = new HashSet<>();
    for (int index = 0; index < list.getModel().getSize(); index++) {
      names.add(((Url) list.getModel().getElementAt(index)).getName());
    }
    return names;
  }

  private static HashSet<String> names(String... names) {
    return new HashSet<>(Arrays.asList(names));
  }

  private static void doubleClick(Component component) {
    // The event is dispatched on the calling thread with a click count of 2 at (0,0); the tests
    // expect the choice to follow the current selection, not that point.
    component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
  }

  /**
   * Answers each option pane with the next of ANSWERS (a String is typed in and confirmed, an
   * Integer is the option chosen) and keeps its message. The pane resets its value each time its
   * dialog is shown, and the window system may show it once more later, so that reset goes first.
   */
  private static void answer(AWTEvent event) {
    // Only the first shown event of each dialog is handled; SHOWN.add returns false for a dialog
    // already answered.
    if (event.getSource() instanceof JDialog && event.getID() == ComponentEvent.COMPONENT_SHOWN
        && SHOWN.add(event.getSource())) {
      JDialog dialog = (JDialog) event.getSource();
      // Drops the dialog's own listeners, including the one that resets the pane's value on show,
      // before any value is set below.
      for (ComponentListener listener : dialog.getComponentListeners()) {
        dialog.removeComponentListener(listener);
      }
      JOptionPane pane = find(dialog, JOptionPane.class, 0);
      // Taken in the order queued; remove() throws when the queue is empty, so a dialog the test
      // did not expect gets no answer.
      Object answer = ANSWERS.remove();
      MESSAGES.add(pane.getMessage());
      // Deferred to a later event-thread task, so the values are set after this show event has
      // been handled.
      SwingUtilities.invokeLater(() -> {
        if (answer instanceof String) {
          pane.setInputValue(answer);
        }
        // Setting the value is what closes the pane's dialog; a typed String counts as confirmed
        // with OK, and an Integer is passed through as the option chosen.
        pane.setValue(answer instanceof String ? JOptionPane.OK_OPTION : answer);
      });
    }
  }

  @Test
  public void treeShowsTheHostAndEveryDirectory() {
    open(0);
    assertEquals(names(HttpFilesystem.VFS_HOST, "sub", "deep", "other"), new HashSet<>(rows()));
    assertEquals(HttpFilesystem.VFS_HOST, selectedDirectory());
    assertSame(HttpFSChooserPage.ROOT_ICON, rowIcon(0));
    assertSame(UrlExplorerIcons.ICON_FOLDER, rowIcon(1));
    selectDirectory("sub");
    assertEquals(names("c.txt"), listed());

    // Mode 1 chooses directories: the list drops files, and the list area and the file type box
    // are hidden.
    open(1);
    selectDirectory("sub");
    assertFalse(listed().contains("c.txt"));
    // The list's parent is its viewport, and the viewport's parent holds the whole list area.
    assertFalse(list.getParent().getParent().isVisible() || find(page, JComboBox.class, 0).isVisible());
  }

  @Test
  public void fileTypeFiltersTheList() {
    open(0);
    JComboBox<Object> combo = find(page, JComboBox.class, 0);
    // The box starts at the first filter given, and the root lists only its two files, not its
    // directories.
    assertSame(ALL, combo.getSelectedItem());
    assertEquals(names("a.txt", "b.java"), listed());
    combo.setSelectedItem(TEXT);
    assertEquals(names("a.txt"), listed());
    JLabel shown = (JLabel) combo.getRenderer().getListCellRendererComponent(list, TEXT, 1, false, false);
    assertEquals("Text files", shown.getText());
  }

  @Test
  public void okAndDoubleClickHandTheChosenUrlsToTheHost() {
    open(0);
    // With nothing selected, OK chooses nothing and getChosenUrls stays null; the page has no
    // window, so closeChooser has nothing to close.
    page.okPressed();
    assertNull(page.getChosenUrls());
    list.setSelectionInterval(0, 1);
    page.okPressed();
    assertEquals(new HashSet<>(Arrays.asList(url("a.txt"), url("b.java"))),
        new HashSet<>(Arrays.asList(page.getChosenUrls())));

    open(0);
    // With single selection the interval 0..1 keeps one row, so the double-click chooses exactly
    // one URL.
    page.setMultiSelectionEnabled(false);
    list.setSelectionInterval(0, 1);
    doubleClick(list);
    assertEquals(1, page.getChosenUrls().length);

    open(0);
    selectDirectory("sub");
    // A typed name is taken relative to the selected directory: sub plus new.txt gives
    // sub/new.txt, a file that does not exist yet.
    find(page, JTextField.class, 0).setText("new.txt");
    page.okPressed();
    assertArrayEquals(new Url[] {url("sub/new.txt")}, page.getChosenUrls());
  }

  @Test
  public void directoryModeChoosesTheDirectory() {
    open(1);
    selectDirectory("sub");
    // In directory mode a double-click on the tree chooses the selected directory itself.
    doubleClick(tree);
    assertArrayEquals(new Url[] {url("sub")}, page.getChosenUrls());
  }

  @Test
  public void upSelectsTheParentUntilTheRoot() throws Exception {
    open(0);
    selectDirectory("deep");
    // Three presses from deep: deep to sub, then sub to the root, and at the root the selection
    // stays put.
    click(0);
    assertEquals("sub", selectedDirectory());
    click(0);
    click(0);
    assertEquals(HttpFilesystem.VFS_HOST, selectedDirectory());
  }

  @Test
  public void newFolderIsCreatedOnTheServer() throws Exception {
    open(0);
    selectDirectory("sub");
    // One answer per press: the folder name made, then Cancel, then an empty name; neither of the
    // last two should create anything.
    ANSWERS.addAll(Arrays.asList("made", JOptionPane.CANCEL_OPTION, ""));
    click(1);
    assertTrue(server.file("sub/made").isDirectory());
    assertTrue(rows().contains("made"));
    click(1);
    click(1);
    // An empty queue shows that each of the three presses raised exactly one dialog; the root
    // still holds only its four starting entries.
    assertTrue(ANSWERS.isEmpty());
    assertEquals(names("a.txt", "b.java", "sub", "other"), names(server.file("").list()));
  }

  @Test
  public void deleteRemovesTheFileOrElseTheDirectory() throws Exception {
    open(0);
    list.setSelectedValue(url("a.txt"), false);
    // Five answers for five dialogs: No keeps a.txt, Yes deletes it, Yes deletes the empty other,
    // Yes tries sub, and OK closes the error that follows because sub is not empty.
    ANSWERS.addAll(Arrays.asList(JOptionPane.NO_OPTION, JOptionPane.YES_OPTION, JOptionPane.YES_OPTION,
        JOptionPane.YES_OPTION, JOptionPane.OK_OPTION));
    click(2);
    assertTrue(server.file("a.txt").exists());
    click(2);
    assertFalse(server.file("a.txt").exists());
    assertEquals(names("b.java"), listed());

    selectDirectory("other");
    // After other is selected, no file is selected in the list, so delete falls to the directory.
    click(2);
    assertFalse(server.file("other").exists());
    assertFalse(rows().contains("other"));

    selectDirectory("sub");
    // sub's list shows c.txt but nothing in it is selected, so delete targets sub itself, which
    // the server refuses while it holds files.
    click(2);
    assertTrue(server.file("sub").exists());
    assertTrue(MESSAGES.get(MESSAGES.size() - 1).toString().startsWith("Error during deletion"));
  }

  @Test
  public void setUrlSelectsTheDirectoryAndTheFile() {
    open(0);
    page.setUrl(url("sub/c.txt"));
    assertEquals("sub", selectedDirectory());
    assertEquals(url("sub/c.txt"), list.getSelectedValue());
    // A URL of another protocol is ignored, and the selection stays on sub.
    page.setUrl(new Url("file", "", "/tmp/other"));
    assertEquals("sub", selectedDirectory());
  }

  @Test
  public void fileCellsShowNameAndProjectIcon() {
    open(0);
    JLabel cell = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, url("a.txt"), 0,
        false, false);
    assertEquals("a.txt", cell.getText());
    // The cell icon is the one the active project's file node gives for the extension txt.
    assertSame(Browser.getActiveBrowser().getActiveProject().createFileNode("txt").getDisplayIcon(), cell.getIcon());
  }
}
