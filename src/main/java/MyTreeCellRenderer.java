import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders directory nodes of the tree.
 */
class MyTreeCellRenderer extends DefaultTreeCellRenderer {
	public MyTreeCellRenderer() {
		// Every node is a directory, so one without children shows the closed-folder icon, not
		// the file (leaf) icon.
		setLeafIcon(getClosedIcon());
	}
}
