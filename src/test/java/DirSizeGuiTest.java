/*
 * Builds the directory-size window on the Swing event thread and drives it through its buttons,
 * sliders, list, tree and file chooser, checking the directory list, the search tree and what is
 * saved on closing. Every read and change of a component goes through edt. Components are found by
 * walking the frame's hierarchy and matching by type, button text or slider maximum. The user home
 * is pointed at a temporary folder once for the whole class. Each test starts from an empty stored
 * list and ends with every window disposed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the window under a display, as DirSizeGui.main builds it. */
public class DirSizeGuiTest {
    /**
     * Temporary folder that user.home points to for the whole class; the close test looks for
     * dirsize.dat in it.
     */
    private static File home;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Window of the current test, set by open or, in the close test, looked up after main starts a
     * new one.
     */
    private DirSizeGui frame;

    @BeforeClass
    public static void pointHomeAtTemporaryFolder() throws IOException {
        // Set once before any test runs, so anything stored under the user home lands in this
        // folder.
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @Before
    public void emptyList() throws Exception {
        // The model is a shared instance, so entries left by an earlier test would otherwise show
        // up in the next test's list.
        edt(() -> { AppModel.getInstance().clearDirectoryList(); return null; });
    }

    @After
    public void closeWindows() throws Exception {
        edt(() -> {
            // Disposes every window, including chooser dialogs and frames started by main, not
            // just the test's own frame.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    /**
     * Runs the task on the Swing event thread and waits for it to finish. get returns the task's
     * result, or throws whatever the task threw wrapped in an ExecutionException, so a failure
     * inside the task still fails the test.
     */
    static <T> T edt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    /**
     * Walks depth first and adds each match before its own descendants. A match that is itself a
     * container is searched too.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private DirSizeGui open(String... args) throws Exception {
        frame = edt(() -> new DirSizeGui(args));
        return frame;
    }

    /**
     * Returns the first button whose text equals the given text exactly, or fails the test.
     */
    private JButton button(String text) {
        for (JButton b : find(frame, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private void click(String text) throws Exception {
        JButton b = button(text);
        // doClick runs the button's listeners on the event thread before edt returns.
        edt(() -> { b.doClick(); return null; });
    }

    private List<Object> listed() throws Exception {
        return edt(() -> {
            // Reads the first list's model on the event thread, so items added by a click already
            // show.
            ListModel model = find(frame, JList.class).get(0).getModel();
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < model.getSize(); i++) {
                items.add(model.getElementAt(i));
            }
            return items;
        });
    }

    /**
     * The sliders are told apart by their maximum: 20 for the depth slider and 30 for the percent
     * slider, as the tests use them.
     */
    private JSlider slider(int max) {
        for (JSlider s : find(frame, JSlider.class)) {
            if (s.getMaximum() == max) {
                return s;
            }
        }
        throw new AssertionError("no slider up to " + max);
    }

    /**
     * Reads labels after the edt call that changed the slider has already returned.
     */
    private boolean labelShows(String text) {
        for (JLabel l : find(frame, JLabel.class)) {
            if (text.equals(l.getText())) {
                return true;
            }
        }
        return false;
    }

    private JTree tree() {
        return find(frame, JTree.class).get(0);
    }

    private File dir(String path) throws IOException {
        File d = new File(tmp.getRoot(), path);
        d.mkdirs();
        // Canonical, so the result matches the paths the window stores for a directory given with
        // extra parts such as a trailing "/.".
        return d.getCanonicalFile();
    }

    /**
     * The field's text after the click tells an accepted path, where the field is emptied, from a
     * refused one, where the text stays.
     */
    private String typeAndAdd(String text) throws Exception {
        JTextField field = find(frame, JTextField.class).get(0);
        return edt(() -> {
            field.setText(text);
            button("Add Directory").doClick();
            return field.getText();
        });
    }

    @Test
    public void argumentsReplaceStoredListWithCanonicalDirectories() throws Exception {
        // A stale entry in the shared model must not survive a start with arguments.
        edt(() -> { AppModel.getInstance().addDirectory("stale"); return null; });
        File a = dir("a");
        File b = dir("b");
        // a/. becomes a's canonical path and the missing path is dropped, so the list is exactly
        // [a, b].
        open(a.getPath() + "/.", b.getPath(), new File(tmp.getRoot(), "none").getPath());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), listed());
    }

    @Test
    public void addDirectoryAddsExistingDirectoriesOnce() throws Exception {
        File a = dir("a");
        open();
        // Adding a/. and then a leaves one entry, yet both clear the field. The missing path stays
        // in the field and is not added.
        assertEquals("", typeAndAdd(a.getPath() + "/."));
        assertEquals("", typeAndAdd(a.getPath()));
        String none = new File(tmp.getRoot(), "none").getPath();
        assertEquals(none, typeAndAdd(none));
        assertEquals("", typeAndAdd(""));
        assertEquals(Arrays.asList(a.getPath()), listed());
    }

    @Test
    public void approvedChooserFolderFillsTextField() throws Exception {
        File a = dir("a");
        open();
        // The chooser opens modally inside the click, and the timer keeps firing during its event
        // loop. It finds the showing chooser, stops itself, selects a and approves it.
        Timer approve = new Timer(100, null);
        approve.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                List<JFileChooser> choosers = find(w, JFileChooser.class);
                if (w.isShowing() && !choosers.isEmpty()) {
                    approve.stop();
                    choosers.get(0).setSelectedFile(a);
                    choosers.get(0).approveSelection();
                }
            }
        });
        approve.start();
        // The choose button is reached as the second component of the text field's parent, so this
        // test depends on that layout.
        JButton choose = (JButton) find(frame, JTextField.class).get(0).getParent().getComponent(1);
        edt(() -> { choose.doClick(); return null; });
        assertEquals(a.getPath(), find(frame, JTextField.class).get(0).getText());
    }

    @Test
    public void removeDirectoryRemovesSelectedEntries() throws Exception {
        open(dir("a").getPath(), dir("b").getPath(), dir("c").getPath());
        // Selecting entries 0 and 2 of a, b and c leaves only b after the removal.
        edt(() -> { find(frame, JList.class).get(0).setSelectedIndices(new int[] {0, 2}); return null; });
        click("Remove Directory");
        assertEquals(Arrays.asList(dir("b").getPath()), listed());
    }

    /** Lists big (900 bytes in big/sub/deep, and a link big/sub/up to big) and small (100 bytes), then searches. */
    private DirTreeNode search() throws Exception {
        DirSizeTest.grow(dir("big/sub/deep"), "f", 900);
        // If the link back to big were followed, big's sum would grow past 900 bytes.
        Files.createSymbolicLink(new File(dir("big/sub"), "up").toPath(), dir("big").toPath());
        DirSizeTest.grow(dir("small"), "f", 100);
        // small is listed first, so the order of the results shows the sort rather than the list
        // order.
        open(dir("small").getPath(), dir("big").getPath());
        click("Search");
        return (DirTreeNode) edt(() -> tree().getModel().getRoot());
    }

    @Test
    public void searchShowsListedDirectoriesLargestFirst() throws Exception {
        DirTreeNode root = search();
        // The search switches the window to its second tab.
        assertEquals(1, (int) edt(() -> find(frame, JTabbedPane.class).get(0).getSelectedIndex()));
        assertTrue(root.toString().endsWith("(search results)"));
        // 1000 = 900 in big + 100 in small; the link adds nothing.
        assertEquals(1000, ((Dir) root.getUserObject()).sum);
        assertEquals(2, root.getChildCount());
        Dir first = (Dir) ((DirTreeNode) root.getChildAt(0)).getUserObject();
        Dir second = (Dir) ((DirTreeNode) root.getChildAt(1)).getUserObject();
        assertEquals(dir("big"), first.file);
        assertEquals(900, first.sum);
        assertEquals(dir("small"), second.file);
        assertEquals(100, second.sum);
    }

    @Test
    public void searchedTreeGrowsSoTheLastRowCanBeScrolledTo() throws Exception {
        DirSizeTest.grow(dir("1/2/3/4/5/6/7/8/9/10/11/12/13/14/15/16/17/18/19/20"), "f", 1);
        open(dir("1").getPath());
        edt(() -> { slider(20).setValue(20); return null; });
        click("Search");
        // With the tree expanded 20 levels down, the last row must end within the tree's preferred
        // height, or a scroll pane could not reach it.
        assertTrue(edt(() -> tree().getRowBounds(tree().getRowCount() - 1).getMaxY() <= tree().getPreferredSize().height));
    }

    @Test
    public void searchWithEmptyListChangesNothing() throws Exception {
        open();
        click("Search");
        // When nothing is listed, no model is set at all and the first tab stays selected.
        assertNull(edt(() -> tree().getModel()));
        assertEquals(0, (int) edt(() -> find(frame, JTabbedPane.class).get(0).getSelectedIndex()));
    }

    @Test
    public void percentSliderRebuildsTreeWithoutSmallerDirectories() throws Exception {
        search();
        // small holds 100 of 1000 bytes, 10%, which is under the new 20% limit, so only big at 90%
        // remains.
        edt(() -> { slider(30).setValue(20); return null; });
        DirTreeNode root = (DirTreeNode) edt(() -> tree().getModel().getRoot());
        assertEquals(1, root.getChildCount());
        assertEquals(dir("big"), ((Dir) ((DirTreeNode) root.getChildAt(0)).getUserObject()).file);
        assertTrue(labelShows("20"));
    }

    @Test
    public void depthSliderExpandsTreeToDepth() throws Exception {
        open();
        // The first window only checks that the label follows the depth slider. It is disposed
        // before search opens a new one.
        edt(() -> { slider(20).setValue(5); return null; });
        assertTrue(labelShows("5"));
        frame.dispose();
        DirTreeNode root = search();
        TreePath rootPath = new TreePath(root.getPath());
        TreePath bigPath = rootPath.pathByAddingChild(root.getChildAt(0));
        // Depth 1 keeps the root open but big closed, and depth 3 opens big as well.
        edt(() -> { slider(20).setValue(1); return null; });
        assertTrue(edt(() -> tree().isExpanded(rootPath)));
        assertFalse(edt(() -> tree().isExpanded(bigPath)));
        edt(() -> { slider(20).setValue(3); return null; });
        assertTrue(edt(() -> tree().isExpanded(bigPath)));
    }

    @Test
    public void closingSavesListAndBoundsForNextStart() throws Exception {
        File a = dir("a");
        File b = dir("b");
        Rectangle bounds = new Rectangle(20, 30, 640, 480);
        open(a.getPath(), b.getPath());
        // Sizes alone are compared: with no window manager, X now and then moves a window to 0,0.
        edt(() -> {
            frame.setBounds(bounds);
            // Dispatching WINDOW_CLOSING runs the window's close handling, which writes
            // dirsize.dat under the temporary home.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertTrue(new File(home, "dirsize.dat").isFile());
        // Reads the saved file back on the event thread.
        AppModel loaded = edt(() -> AppModel.load());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), new ArrayList<String>(loaded.getDirectoryEventList()));
        assertEquals(bounds.getSize(), loaded.getBounds().getSize());
        // main returns no window, so the showing DirSizeGui is looked up afterwards. The lookup
        // gives null if none is showing.
        DirSizeGui.main(new String[0]);
        frame = edt(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof DirSizeGui && f.isShowing()) {
                    return (DirSizeGui) f;
                }
            }
            return null;
        });
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), listed());
        assertEquals(bounds.getSize(), edt(() -> frame.getSize()));
    }

    @Test(expected = IOException.class)
    public void readExternalRefusesOtherVersion() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Only a version number of 2 is written, and readExternal must throw IOException on
            // it.
            out.writeInt(2);
        }
        new AppModel().readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }
}
