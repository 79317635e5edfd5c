/*
 * Checks the command-line size listing, along with the Dir sums, percentages and labels, child
 * sorting, and the percentage filter of the tree model. Files are made with grow, which sets a
 * file's length directly, so sizes of many megabytes need no data written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirSizeTest {
    private static final long MB = 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates dir if needed and a file of exactly length bytes in it. The tests expect sums that
     * match these lengths.
     */
    static File grow(File dir, String name, long length) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
            file.setLength(length);
        }
        return f;
    }

    @Test
    public void printsDirectoriesOf30MbLargestFirst() throws Exception {
        File root = tmp.getRoot();
        grow(new File(root, "a"), "f", 10 * MB);
        grow(new File(root, "a/b"), "f", 35 * MB);
        grow(new File(root, "c"), "f", 31 * MB);
        grow(new File(root, "small"), "f", 5 * MB);
        grow(new File(root, "small/deep"), "f", 20 * MB);
        // a link back up the tree is not followed
        Files.createSymbolicLink(new File(root, "a/b/up").toPath(), root.toPath());
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DirSize.main(new String[] {root.getPath()});
        } finally {
            System.setOut(out);
        }
        // The root holds 10+35+31+5+20 = 101 MB = 105,906,176 bytes, and a holds 10+35 = 45 MB,
        // which is 44.6%. small, at 25 MB with deep, is left out below 30 MB, while c at 31 MB is
        // kept. Each line ends in \r\n, and each level adds ". ".
        assertEquals("     105,906,176 100.0 " + root.getName() + "\r\n"
                + "      47,185,920  44.6 . a\r\n"
                + "      36,700,160  34.7 . . b\r\n"
                + "      32,505,856  30.7 . c\r\n", buf.toString());
    }

    @Test
    public void dirSumsPercentsAndLabels() {
        Dir root = new Dir();
        Dir child = new Dir(root, new File("child"));
        Dir grandchild = new Dir(child, new File("grandchild"));
        // Each addLength also adds to every ancestor: child becomes 75+25 = 100, and root becomes
        // 100+100 = 200.
        grandchild.addLength(25);
        child.addLength(75);
        root.addLength(100);
        assertEquals(200, root.sum);
        assertEquals(100, child.sum);
        assertEquals(25, grandchild.sum);
        // relative to the root, not to the parent
        assertEquals(12.5, grandchild.percent(), 0.0);
        assertEquals("200 100.0% (search results)", root.toString());
        assertEquals("25  12.5% grandchild", grandchild.toString());
        // Units step by 1024: 1536 shows as 1.5K, and 1023 stays a plain number.
        long[] sizes = {1023, 1536, 1536 * 1024, 1536L << 20, 1536L << 30};
        String[] labels = {"1023", "1.5K", "1.5M", "1.5G", "1.5T"};
        for (int i = 0; i < sizes.length; i++) {
            Dir d = new Dir(null, new File("x"));
            d.addLength(sizes[i]);
            assertEquals(labels[i] + " 100.0% x", d.toString());
        }
        File free = new File(new File("drive"), "(free)");
        // A Dir with no length added shows 0 and 0.0%.
        assertEquals("0   0.0% " + free.getPath(), new Dir(root, free).toString());
    }

    @Test
    public void sortChildrenOrdersLargestFirst() {
        Dir root = new Dir();
        long[] sums = {1, 3, 2};
        for (long sum : sums) {
            new Dir(root, new File("d" + sum)).addLength(sum);
        }
        root.sortChildren();
        assertEquals(3, root.children.get(0).sum);
        assertEquals(2, root.children.get(1).sum);
        assertEquals(1, root.children.get(2).sum);
    }

    @Test
    public void treeModelLeavesOutChildrenUnderPercentWithTheirSubtree() {
        Dir root = new Dir();
        Dir big = new Dir(root, new File("big"));
        Dir small = new Dir(root, new File("small"));
        Dir underSmall = new Dir(small, new File("underSmall"));
        big.addLength(97);
        underSmall.addLength(3);
        // small holds 3 of 100 bytes, 3%, which is under 5%, so it is left out together with
        // underSmall. big, at 97%, stays.
        DirTreeModel model = new DirTreeModel(root, 5);
        DirTreeNode node = (DirTreeNode) model.getRoot();
        assertSame(root, node.getUserObject());
        assertEquals(1, node.getChildCount());
        assertSame(big, ((DirTreeNode) node.getChildAt(0)).getUserObject());
        // the root stays whatever the percentage
        assertSame(root, ((DirTreeNode) new DirTreeModel(root, 101).getRoot()).getUserObject());
    }
}
