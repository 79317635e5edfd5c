/*
 * Swing window that adds up the file sizes under a list of chosen directories and shows the totals
 * as a tree. The Setup tab edits the directory list held by the AppModel singleton, which also
 * supplies the list's selection model and stores the window bounds saved on close. Search walks
 * each listed directory recursively into a new Dir hierarchy, wraps it in a DirTreeModel filtered
 * by the percent slider, and switches to the Tree tab. The percent slider rebuilds the tree from
 * the kept rootDir, while the depth slider only expands or collapses the nodes of the current
 * tree.
 */
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventListModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DirSizeGui extends JFrame {
	private static final String RESOURCE_MAGNIFYINGGLASSIMAGE = "/images/magnifyingglassicon.png";

	/**
	 * Matches a whole canonical path that is only a drive root, such as C:\ (each backslash is
	 * doubled twice in the Java literal), so only such roots get a free-space entry.
	 */
	private static final Pattern DRIVE_PATTERN = Pattern.compile("[a-zA-Z]:\\\\");

	private String[] args;
	
	private JTabbedPane tabbedPane;
	private JScrollPane treeScrollPane;
	
	private JPanel treeControlPanel;
	private JPanel setupPanel;
	private JSlider depthSlider;
	private JLabel currentDepthLabel;
	private JLabel depthLabel;
	/**
	 * Number of tree levels expanded; starts at 2 and follows the depth slider, whose range is 1
	 * to 20.
	 */
	private int currentDepth = 2;
	private JLabel currentPercentLabel;
	private JLabel percentLabel;
	/**
	 * Threshold passed to DirTreeModel, which keeps only nodes whose percent() is at least this
	 * value; follows the percent slider, whose range is 0 to 30.
	 */
	private int currentPercent = 4;
	private JScrollPane directoryListScrollPane;
	private JButton searchButton;
	private JButton chooseDirectoryButton;
	private JTextField addDirectoryTextField;
	private JPanel addDirectoryPanel;
	private JList directoryList;
	private JButton removeDirectoryButton;
	private JButton addDirectoryButton;
	private JLabel directoriesToSearchLabel;
	private JSlider percentSlider;
	private JTree tree;
	private JPanel treeTabPanel;
	/**
	 * Root of the last search's Dir hierarchy; it stays null until the first search, and the
	 * percent listener checks for that.
	 */
	private Dir rootDir;
	private MyTreeCellRenderer myTreeCellRenderer;
	private ImageIcon magnifyingGlassIcon;
	
	/**
	 * Main method to display this JFrame
	 */
	public static void main(final String[] args) {
		// The frame is built and shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DirSizeGui inst = new DirSizeGui(args);
				// The window takes the bounds it had when last closed, else it is centred.
				Rectangle bounds = AppModel.getInstance().getBounds();
				if (bounds == null) {
					inst.setLocationRelativeTo(null);
				} else {
					inst.setBounds(bounds);
				}
				inst.setVisible(true);
			}
		});
	}

	public DirSizeGui(String[] args) {
		super();
		this.args = args;
		// Directories named on the command line replace the saved list, and paths that are not
		// existing directories are skipped; with no arguments the saved list is kept.
		if (args.length > 0) {
			AppModel.getInstance().clearDirectoryList();
			for (String arg : args) {
				File f = new File(arg);
				if (f.exists() && f.isDirectory()) {
					try {
						AppModel.getInstance().addDirectory(f.getCanonicalPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		initGUI();
	}

	/**
	 * When true, Search adds a "(free)" entry holding the usable space of each listed drive root.
	 */
	private boolean showFree = true;
	/**
	 * Lets the inner action classes reach the frame, which ChooseDirectoryAction uses as the
	 * dialog parent.
	 */
	public DirSizeGui getFrame() { return this; }
	
	private void initGUI() {
		try {
			URL iconUrl = getClass().getResource(RESOURCE_MAGNIFYINGGLASSIMAGE);
			// A missing icon throws here and is caught at the end of this method, so in that case
			// none of the components below are created.
			if (iconUrl != null) {
				magnifyingGlassIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(iconUrl));
			} else {
				throw new Exception("ERR cannot find resource: " + RESOURCE_MAGNIFYINGGLASSIMAGE);
			}
			
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			addWindowListener(new SaveOnCloseListener());
			this.setTitle("DirSize");
			{
				tabbedPane = new JTabbedPane();
				getContentPane().add(tabbedPane, BorderLayout.CENTER);
				{
					setupPanel = new JPanel();
					GridBagLayout setupPanelLayout = new GridBagLayout();
					tabbedPane.addTab("Setup", null, setupPanel, null);
					// Even rows and columns are 7-pixel spacers, and components sit in columns 1
					// or 3 and rows 1, 3, 5 and 7; the weights give the spare space to row 5,
					// which holds the directory list, and to column 1.
					setupPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.0, 0.0, 0.0};
					setupPanelLayout.rowHeights = new int[] {7, 7, 7, 7, 7, 7, 7, 20, 7};
					setupPanelLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.0, 0.0};
					setupPanelLayout.columnWidths = new int[] {7, 7, 7, 7, 7};
					setupPanel.setLayout(setupPanelLayout);
					{
						directoriesToSearchLabel = new JLabel();
						setupPanel.add(directoriesToSearchLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						directoriesToSearchLabel.setText("Directories to search:");
					}
					{
						addDirectoryButton = new JButton();
						setupPanel.add(addDirectoryButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						addDirectoryButton.setText("Add Directory");
						// setAction replaces the text set above with the action's name, which here
						// is the same.
						addDirectoryButton.setAction(new AddDirectoryAction());
					}
					{
						removeDirectoryButton = new JButton();
						setupPanel.add(removeDirectoryButton, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						removeDirectoryButton.setText("Remove Directory");
						removeDirectoryButton.setAction(new RemoveDirectoryAction());
					}
					{
						addDirectoryPanel = new JPanel();
						BorderLayout addDirectoryPanelLayout = new BorderLayout();
						addDirectoryPanel.setLayout(addDirectoryPanelLayout);
						setupPanel.add(addDirectoryPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						{
							addDirectoryTextField = new JTextField();
							addDirectoryPanel.add(addDirectoryTextField, BorderLayout.CENTER);
						}
						{
							chooseDirectoryButton = new JButton(magnifyingGlassIcon);
							chooseDirectoryButton.setMargin(new Insets(0, 0, 0, 0));
							chooseDirectoryButton.setFocusable(false);
							addDirectoryPanel.add(chooseDirectoryButton, BorderLayout.EAST);
							// The action's empty name and its icon leave the button showing only
							// the magnifying glass.
							chooseDirectoryButton.setAction(new ChooseDirectoryAction());
						}
					}
					{
						searchButton = new JButton();
						setupPanel.add(searchButton, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						searchButton.setText("Search");
						searchButton.setAction(new SearchAction());
					}
					{
						directoryListScrollPane = new JScrollPane();
						setupPanel.add(directoryListScrollPane, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						{
							directoryList = new JList();
							directoryListScrollPane.setViewportView(directoryList);
							// The view follows the AppModel's event list, so adds and removals
							// show up without a manual refresh. It also shares the AppModel's
							// selection model, which RemoveDirectoryAction reads.
							directoryList.setModel(new EventListModel(AppModel.getInstance().getDirectoryEventList()));
							directoryList.setSelectionModel(AppModel.getInstance().getSelectionsInDirectoryList());
							directoryList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
						}
					}
				}
				{
					treeTabPanel = new JPanel();
					BorderLayout treePanelLayout = new BorderLayout();
					tabbedPane.addTab("Tree", null, treeTabPanel, null);
					treeTabPanel.setLayout(treePanelLayout);
					{
						treeScrollPane = new JScrollPane();
						treeTabPanel.add(treeScrollPane, BorderLayout.CENTER);
						{
							// The cast chooses the TreeModel constructor. Until the first search
							// the tree stays empty and the depth listener ignores changes.
							tree = new JTree((TreeModel)null);
							treeScrollPane.setViewportView(tree);
							tree.setBorder(new EmptyBorder(5, 5, 5, 5));
							treeScrollPane.setPreferredSize(new Dimension(136, 271));
							myTreeCellRenderer = new MyTreeCellRenderer();
							tree.setCellRenderer(myTreeCellRenderer);
						}
					}
					{
						treeControlPanel = new JPanel();
						GridBagLayout treeControlPanelLayout = new GridBagLayout();
						treeTabPanel.add(treeControlPanel, BorderLayout.SOUTH);
						treeControlPanelLayout.rowWeights = new double[] {0.1};
						treeControlPanelLayout.rowHeights = new int[] {7};
						// Columns alternate between a 7-pixel spacer and a component: labels in
						// columns 1, 3, 7 and 9, and the two sliders in columns 5 and 11, which
						// take the spare width.
						treeControlPanelLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.0};
						treeControlPanelLayout.columnWidths = new int[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 20, 7, 20, 7};
						treeControlPanel.setLayout(treeControlPanelLayout);
						{
							ChangeListener percentSliderChangeListener = new PercentSliderChangeListener();
							percentSlider = new JSlider(0, 30, currentPercent);
							treeControlPanel.add(percentSlider, new GridBagConstraints(5, -1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
							percentSlider.setMajorTickSpacing(10);
							percentSlider.addChangeListener(percentSliderChangeListener);
						}
						{
							percentLabel = new JLabel();
							treeControlPanel.add(percentLabel, new GridBagConstraints(1, -1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							percentLabel.setText("Percent:");
						}
						{
							currentPercentLabel = new JLabel();
							treeControlPanel.add(currentPercentLabel, new GridBagConstraints(3, -1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							currentPercentLabel.setText(Integer.toString(currentPercent));
						}
						{
							depthLabel = new JLabel();
							treeControlPanel.add(depthLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							depthLabel.setText("Depth:");
						}
						{
							currentDepthLabel = new JLabel();
							treeControlPanel.add(currentDepthLabel, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							currentDepthLabel.setText(Integer.toString(currentDepth));
						}
						{
							depthSlider = new JSlider(1, 20, currentDepth);
							treeControlPanel.add(depthSlider, new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							ChangeListener depthSliderChangeListener = new DepthSliderChangeListener();
							depthSlider.addChangeListener(depthSliderChangeListener);
						}
					}
				}
			}
			pack();
			// The fixed size overrides the packed size, and main may then replace it with the
			// saved bounds.
			this.setSize(600, 500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Action for displaying a file chooser.
	 */
	private class ChooseDirectoryAction extends AbstractAction {
		public ChooseDirectoryAction() {
			super("", magnifyingGlassIcon);
		}
		
		public void actionPerformed(ActionEvent evt) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Choosing a directory only fills the text field; the path is added when Add Directory
			// is pressed.
			int returnVal = chooser.showOpenDialog(getFrame().getRootPane());
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				String dir = chooser.getSelectedFile().getPath();
				addDirectoryTextField.setText(dir);
			}
		}
	}

	private class AddDirectoryAction extends AbstractAction {
		public AddDirectoryAction() {
			super( "Add Directory" );
		}
		
		public void actionPerformed(ActionEvent evt) {
			String dir = addDirectoryTextField.getText();
			// Blank text, missing paths and non-directories are ignored and left in the field; the
			// field is cleared only once a path is added.
			if (dir != null && dir.length() > 0) {
				File f = new File(dir);
				if (f.exists() && f.isDirectory()) {
					try {
						AppModel.getInstance().addDirectory(f.getCanonicalPath());
						addDirectoryTextField.setText("");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private class RemoveDirectoryAction extends AbstractAction {
		public RemoveDirectoryAction() {
			super( "Remove Directory" );
		}

		public void actionPerformed(ActionEvent evt) {
			EventList<String> selected = AppModel.getInstance().getSelectionsInDirectoryList().getSelected();
			// Removes every entry equal to a selected path, following the List.removeAll contract.
			AppModel.getInstance().getDirectoryEventList().removeAll(selected);
		}
	}

	private class SearchAction extends AbstractAction {
		public SearchAction() {
			super( "Search" );
		}

		public void actionPerformed(ActionEvent evt) {
			EventList<String> list = AppModel.getInstance().getDirectoryEventList();
			// With no directories listed, the previous tree and rootDir stay as they were.
			if (list.size() == 0) return;
			// Each search starts a fresh hierarchy, and every listed directory is built under this
			// new root.
			rootDir = new Dir();
			for (String s : list) {
				File f = new File(s);
				if (showFree) {
					try {
						String canonicalPath = f.getCanonicalPath();
						if (DRIVE_PATTERN.matcher(canonicalPath).matches()) {
							// For a drive root such as C:\, this entry is named C:\(free) and
							// carries the drive's usable space.
							Dir freeDir = new Dir(rootDir, new File(canonicalPath + "(free)"));
							freeDir.addLength(f.getUsableSpace());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				Dir d = new Dir(rootDir, f);
				process(d);
			}
			// Children are sorted before the model is made, because DirTreeNode adds them in list
			// order.
			rootDir.sortChildren();
			// Nodes whose percent is below the slider value are left out of the new tree.
			DirTreeModel treeModel = new DirTreeModel(rootDir, percentSlider.getValue());
			tree.setModel(treeModel);
			// Expansion is reapplied to the new model's nodes, and then the Tree tab at index 1 is
			// shown.
			showDepth((DirTreeNode)treeModel.getRoot(), currentDepth);
			tabbedPane.setSelectedIndex(1);
		}
	}
	
	/**
	 * A node k levels below the start gets depth minus k and is expanded only if that is above
	 * zero. With depth 2, the root and its children are expanded and the grandchildren are
	 * collapsed, so three levels show. Children are handled before their parent. Depth keeps
	 * falling below zero in deep branches, which leaves those branches collapsed.
	 */
	private void showDepth(DirTreeNode node, int depth) {
		int cnt = node.getChildCount();
		for (int i = 0; i < cnt; ++i) {
			showDepth((DirTreeNode)node.getChildAt(i), depth - 1);
		}
		TreePath path = new TreePath(node.getPath());
		if (depth > 0) {
			tree.expandPath(path);
		} else {
			tree.collapsePath(path);
		}
	}
	
	/**
	 * Recursively adds the length of each plain file to dir and creates a Dir, with dir as parent,
	 * for each subdirectory. When listFiles returns null, as for an unreadable directory, nothing
	 * is added.
	 */
	private static void process(Dir dir) {
		File[] fileAry = dir.listFiles();
		if (fileAry != null) {
			for (File f : fileAry) {
				// Entries that are neither plain files nor directories add nothing.
				// Links to directories are not followed, as they may lead back up the tree.
				if (f.isFile()) {
					dir.addLength(f.length());
				} else if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
					process(new Dir(dir, f));
				}
			}
		}
		// Each level sorts its own children once all of its subdirectories are done.
		dir.sortChildren();
	}
	
	class PercentSliderChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent evt) {
			// The tree must be rebuilt, because DirTreeNode applies the percent filter only when
			// the nodes are created.
			currentPercent = percentSlider.getValue();
			currentPercentLabel.setText(Integer.toString(currentPercent));
			// nothing to rebuild before the first search
			if (rootDir == null) return;
			DirTreeModel treeModel = new DirTreeModel(rootDir, currentPercent);
			// A new JTree replaces the old one in the scroll pane and in the tree field, so the
			// renderer and the expansion must be set again. Later depth changes act on this tree.
			tree = new JTree(treeModel);
			showDepth((DirTreeNode)treeModel.getRoot(), currentDepth);
			tree.setCellRenderer(myTreeCellRenderer);
			treeScrollPane.setViewportView(tree);
		}
	}
	
	class DepthSliderChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent evt) {
			currentDepth = depthSlider.getValue();
			currentDepthLabel.setText(Integer.toString(currentDepth));
			// tree has no model before the first search
			if (tree.getModel() == null) return;
			// Only the expansion changes here; the nodes and their percent filter stay the same.
			DirTreeNode root = (DirTreeNode)tree.getModel().getRoot();
			showDepth(root, currentDepth);
		}
	}

	class SaveOnCloseListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent evt) {
			// The list and the window's bounds are kept for the next start.
			AppModel.getInstance().setBounds(getBounds());
			AppModel.save();
		}
	}
}
