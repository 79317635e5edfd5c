/*
 * Builds one Swing tree node per Dir, recursively keeping only the children whose percent()
 * reaches the threshold.
 */
import javax.swing.tree.DefaultMutableTreeNode;

class DirTreeNode extends DefaultMutableTreeNode {
	public DirTreeNode(Dir dir, double percent) {
		super(dir);
		for (Dir child : dir.children) {
			if (child.percent() >= percent) {
				this.add(new DirTreeNode(child, percent));
			}
		}
	}
}
