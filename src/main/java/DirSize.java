import java.io.File;
import java.nio.file.Files;

/** Directory size analyzer */
public class DirSize {
    /**
     * spaces(n) takes n*2 characters from this string, repeated as often as n needs.
     */
    private static final String SPACES =
            ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . ";

    public static void main(String[] args) {
        // process the specified directory, cmd line param
        try {
            // A missing argument throws here and is printed by the catch below.
            File f = new File(args[0]);
            // d is directory
            Dir d = new Dir(null, f);
            // All sums must be complete before printing, since each one depends on every file
            // below it.
            process(d);
            //
            // Hard-coded size at which to stop drilling down into sub-directories.
            //
            long limit = 30 * 1024 * 1024;
            // 30 MB = 30*1024*1024

            print(d, limit, d.sum, 0);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String spaces(int n) {
        return SPACES.repeat(n*2 / SPACES.length() + 1).substring(0, n*2);
    }

    /**
     * Simple recursive print of directory.
     * @param dir directory to print
     * @param limit minimum size of directory to print and descend into
     * @param rootSum total size of the root directory
     * @param indent indentation level
     */

    private static void print(Dir dir, long limit, long rootSum, int indent) {
        // A parent's sum includes all of its children, so when a directory is under the limit
        // every descendant is too.
        if (dir.sum < limit) {
            return;
        }
        // The root always shows 100; other directories show their percentage of rootSum.
        System.out.format("%,16d %5.1f %s%s\r\n",
                dir.sum, (dir.parent == null) ? 100.0 : (dir.sum * 100.0) / rootSum,
                spaces(indent), dir.file.getName());
        // Children are already sorted largest first by process().
        for (Dir d : dir.children) {
            print(d, limit, rootSum, indent + 1);
        }
    }

    /**
     * recursively discover all the directories and update summary info
     * as it is provided.
     * @param dir directory to process
     */
    private static void process(Dir dir) {
        // process each file
        File[] children = dir.listFiles();
        // A null listing (an unreadable directory) is treated as empty.
        if (children != null) {
            for (File f : children) {
                // Entries that are neither files nor directories are skipped.
                // Links to directories are not followed, as they may lead back up the tree.
                if (f.isFile()) {
                    // add sum
                    dir.addLength(f.length());
                } else if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                    // recursively process
                    process(new Dir(dir, f));
                }
            }
        }
        // sort directories before printing
        dir.sortChildren();
    }
}
