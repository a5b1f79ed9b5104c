import com.borland.primetime.vfs.Url;
import com.borland.primetime.vfs.ui.UrlChooser;
import com.borland.primetime.vfs.ui.UrlChooserPage;
import com.borland.primetime.vfs.ui.UrlChooserPageFactory;
import com.borland.primetime.vfs.ui.UrlFilter;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;

import wood.keith.opentools.vfs.http.HttpFSChooserPageFactory;
import wood.keith.opentools.vfs.http.HttpFilesystem;

/**
 * Does the IDE host's part: loads both OpenTools, shows the registered chooser page in a dialog
 * and prints the URLs it chose. The argument is the chooser's mode (1 chooses a directory).
 */
public class HttpFSChooserExample {
  public static void main(String[] args) {
    HttpFilesystem.initOpenTool((byte) 4, (byte) 0);
    HttpFSChooserPageFactory.initOpenTool((byte) 4, (byte) 0);

    UrlChooserPageFactory factory = UrlChooser.getUrlChooserPageFactories().get(0);
    final UrlChooserPage page = factory.createUrlChooserPage(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    page.setUrlFilters(new UrlFilter[] {new UrlFilter("All files", ".*"), new UrlFilter("Text files", ".*\\.txt")});
    page.setMultiSelectionEnabled(true);

    JButton okButton = new JButton("OK");
    okButton.addActionListener(e -> page.okPressed());
    JDialog dialog = new JDialog((JDialog) null, factory.getName(), true);
    dialog.add(page, BorderLayout.CENTER);
    dialog.add(okButton, BorderLayout.SOUTH);
    dialog.setSize(500, 400);
    dialog.setVisible(true);

    if (page.getChosenUrls() != null) {
      for (Url url : page.getChosenUrls()) {
        System.out.println(url);
      }
    }
    System.exit(0);
  }
}
