import java.util.Comparator;

/**
 * Compare Dir (sizes) so that sorts in order by decreasing "sum" so that
 * Directory sorts by descending order.
 */

public class DirOrderBySumDesc implements Comparator<Dir> {

    @Override
    public int compare(Dir dir1, Dir dir2) {
        // Compares rather than subtracts, so large long sums cannot overflow into the wrong sign.
        if (dir1.sum < dir2.sum) {
            return 1;
        } else if (dir1.sum > dir2.sum) {
            return -1;
        } else {
            // Equal sums keep their listing order, because Collections.sort is stable.
            return 0;
        }
    }

}
