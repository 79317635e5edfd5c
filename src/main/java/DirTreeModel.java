import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model built from a Dir hierarchy.
 */
class DirTreeModel extends DefaultTreeModel {
	
	public DirTreeModel() {
		super(null);
	}
	
	/**
	 * Nodes whose percent is below the threshold are left out.
	 */
	public DirTreeModel(Dir dir, double percent) {
		super(new DirTreeNode(dir, percent));
	}
}
