import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Directory size info
 */
public class Dir {
    /**
     * The comparator keeps no state, so one shared instance serves every Dir.
     */
    private static DirOrderBySumDesc dirOrderBySumDesc = new DirOrderBySumDesc();
    private static final long KL = 1024;
    private static final long ML = 1024 * 1024;
    /**
     * 1024^3 is 1,073,741,824, which still fits in an int.
     */
    private static final long GL = 1024 * 1024 * 1024;
    /**
     * 1024^4 overflows int, so the long suffix is needed here.
     */
    private static final long TL = 1024L * 1024L * 1024L * 1024L;
    private static final double KD = 1024;
    private static final double MD = 1024.0 * 1024.0;
    private static final double GD = 1024.0 * 1024.0 * 1024.0;
    private static final double TD = 1024.0 * 1024.0 * 1024.0 * 1024.0;

    /**
     * Null only for the root of the tree.
     */
    Dir parent;
    ArrayList<Dir> children = new ArrayList<Dir>();
    File file;
    /** sum of size of all files in this dir and in all children dirs */
    long sum;
    int count;

    /**
     * Leaves file null, which toString() shows as the search results root.
     */
    public Dir() {
    }

    /**
     * The new node registers itself with its parent at construction.
     */
    public Dir(Dir parent, File file) {
        this.parent = parent;
        this.file = file;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /**
     * Adds to this node and every ancestor, so a 10-byte file in a grandchild adds 10 to it, its
     * parent and the root.
     */
    public void addLength(long len) {
        sum += len;
        //
        // Parents have a sum (size) that is greater then all children.
        // With the sum and the percent of each child relative to the parent can be determined.
        //
        for (Dir p = parent; p != null; p = p.parent) {
            p.sum += len;
        }
    }

    public File[] listFiles() {
        // File.listFiles() returns null when the path is not a directory or cannot be read.
        return file.listFiles();
    }

    public void sortChildren() {
        // Sorts only the direct children, not deeper levels.
        Collections.sort(children, dirOrderBySumDesc);
    }

    public double percent() {
        if (parent == null) {
            return 100.0;
        } else {
            //
            // Percentage of this directory's sum relative to the sum of the
            // root of the tree.
            //
            long rootSum = 0;
            //
            // Finds the root node in the tree ...
            //
            for (Dir p = this.parent; p != null; p = p.parent) {
                // When the loop ends, rootSum holds the topmost ancestor's sum.
                rootSum = p.sum;
            }
            // A sum of 25 under a root of 200 gives 12.5; a root sum of zero gives NaN, not an
            // exception.
            return ((sum * 100.0) / rootSum);
        }
    }

    private static String sizeString(long size) {
        //
        // Pick the largest unit the size reaches and show the size in that
        // unit with one digit to the right of the decimal point.
        //
        if (size >= TL) {
            // 1536 bytes shows as "1.5K" below; sizes under 1024 are shown as a plain byte count.
            return String.format("%.1fT", size / TD);
        }
        if (size >= GL) {
            return String.format("%.1fG", size / GD);
        }
        if (size >= ML) {
            return String.format("%.1fM", size / MD);
        }
        if (size >= KL) {
            return String.format("%.1fK", size / KD);
        }

        return String.format("%d", size);
    }

    @Override
    public String toString() {
        //
        // This root is a node of the directories in the search results
        //
        if (file == null) {
            return String.format("%s %5.1f%% (search results)", sizeString(sum), percent());
        }
        String name = file.getName();
        // File.getName() is empty for a filesystem root, so the canonical path is shown instead;
        // on failure the name stays empty.
        if (name.length() == 0) {
            try {
                name = file.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (name.equals("(free)")) {
            // An entry named "(free)" is shown by its full path.
            name = file.getPath();
        }
        return String.format("%s %5.1f%% %s", sizeString(sum), percent(), name);
    }
}
