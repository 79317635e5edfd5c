import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.swing.EventSelectionModel;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.list.ArrayListModel;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 *
 * Global Application Model.
 *
 */
public class AppModel extends Model implements Externalizable {

    /*
     * Serial id for version information
     */
    static final long serialVersionUID = 42L;
    /**
     * Debug switches; neither is read.
     */
    private static final boolean DEBUG_SET = false;
    private static final boolean DEBUG_GET = false;
    /*
     * Unique property names...
     */
    public static final String PROPERTYNAME_DIRECTORIES = "directories";
    public static final String PROPERTYNAME_STATUS = "status";
    /*
     * Serialization information ...
     */
    private static final int VERSION = 1;
    /**
     * Holds the format number read by readExternal(); VERSION is what writeExternal() always
     * writes.
     */
    private int version = VERSION;
    /*
     * Singleton design pattern. This ensures there is only one AppModel instance :-)
     */
    private static AppModel appModel;
    /*
     *  get directory list arraylist of strings for passing in glazedlist
     */
    private ArrayList<String> directoryList = new ArrayList<String>();
    /*
     * Event list backed by directoryList
     */
    private EventList<String> directoryEventList = GlazedLists.eventList(directoryList);
    /**
     * Selection indices refer to positions in directoryEventList, so the list and this model must
     * stay paired.
     */
    private EventSelectionModel<String> selectionsInDirectoryList = new EventSelectionModel<String>(directoryEventList);
    // status messages
    private String status = "Status:";
    /**
     * Bounds of the Application Window.
     */
    private Rectangle bounds = null;

    /**
     * Application's only access to Model information ...
     * @return reference to Singleton object.
     */

    public static AppModel getInstance() {
        //
        // Lazily load (or create) the single instance on first access.
        //
        if (appModel == null) {
            // load() assigns appModel itself and never leaves it null, so the return below always
            // has an instance.
            load();
        }
        return appModel;
    }

    /**
     * Listeners always receive the event on the Swing event thread, whichever thread called the
     * setter.
     */
    private void safeFirePropertyChange(final String property, final Object oldValue, final Object newValue) {
        //
        // Set the value for property and cause update to observers ...
        //
        if (SwingUtilities.isEventDispatchThread()) {
            //
            // Set in AWT Event Thread ...
            //
            firePropertyChange(property, oldValue, newValue);
        } else {
            //
            // Ensure set happens in AWT Events Thread ...
            //
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    //
                    // Indirectly called by the EventDispatchThread.
                    //
                    firePropertyChange(property, oldValue, newValue);
                }
            };
            // invokeLater returns at once, so off the event thread the caller continues before
            // listeners run.
            EventQueue.invokeLater(task);
        }
    }

    private static ArrayListModel createListModel(String[] codes) {
        //
        // Create empty model
        //
        ArrayListModel model = new ArrayListModel();
        //
        // Add each string code to the list model ...
        //
        for (String code : codes) {
            model.add(code);
        }
        return model;
    }

    /**
     * Dump of current AppModel information
     * @param out stream to print to
     */
    public void dump(PrintStream out) {
        out.println("Directories..... " + getDirectoryEventList());
    }

    public EventList<String> getDirectoryEventList() {
        // This is the live list; changes made through it are what save() writes.
        return directoryEventList;
    }

    public EventSelectionModel<String> getSelectionsInDirectoryList() {
        return selectionsInDirectoryList;
    }

    public void setSelectionsInDirectoryList(EventSelectionModel<String> selectionsInDirectoryList) {
        this.selectionsInDirectoryList = selectionsInDirectoryList;
    }

    public void addDirectory(String newDirectory) {
        // Exact duplicates (by equals) are ignored, and no list event is raised for them.
        if (!directoryEventList.contains(newDirectory)) {
            directoryEventList.add(newDirectory);
        }
    }

    public void clearDirectoryList() {
        directoryEventList.clear();
    }

    //
    // Status message for GUI
    //
    /**
     * Current status message text
     * @return current status message
     */
    public String getStatus() {
        return status;
    }

    /**
     * Update current status message text
     * @param newStatus current status message
     */
    public void setStatus(String newStatus) {
        //
        // Update the current status text...
        //
        Object oldStatus = getStatus();
        // The field is set before notifying, so a listener calling getStatus() sees the new value.
        status = newStatus;
        //
        // Notify Observers that status has changed ...
        //
        safeFirePropertyChange(PROPERTYNAME_STATUS, oldStatus, newStatus);
    }
    
    /**
     * Bounds of the Application Window.
     * @return bounds of the application window
     */

    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Update the bounds of the Application Window.
     * @param newBounds new bounds of the application window
     */
    public void setBounds(Rectangle newBounds) {
        // No property change is fired for bounds; the value only travels through writeExternal()
        // and readExternal().
        bounds = newBounds;
    }

    /**
     * Save (serialize) application instance data ...
     */
    public static void save() {
        //
        // Serialize appModel Singleton information ...
        //
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            //
            // Prepare for serialization
            //

            String fname = System.getProperty("user.home") + File.separator + "dirsize.dat";
            // Must name the same file that load() reads.
            fos = new FileOutputStream(fname);
            out = new ObjectOutputStream(fos);
            //
            // Write object data to serial stream
            //
            out.writeObject(appModel);
            //
            // Release serialization stream resources
            //
            out.close();
        } catch (Exception ex) {
            // Failures are printed and not rethrown, so callers cannot tell whether the save
            // happened.
            System.err.println(ex);
            ex.printStackTrace();
        } finally {
            // Releases the file also when writing failed; after out.close() this does nothing.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }
    }

    /**
     * reload (deserialize application instance data) from previous version of
     * this application ...
     */
    public static AppModel load() {
        //
        // deserialize appModel Singleton information ...
        //
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            //
            // Prepare for deserialization
            //
            File file = new File(System.getProperty("user.home") + File.separator + "dirsize.dat");
            //
            // Restore prior state from file (if exists) ...
            //
            if (file.exists() && file.isFile()) {
                // Only an existing regular file is read; otherwise a fresh model is made below.
                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis);
                //
                // Read object data from the stream ... and update the appModel
                //
                appModel = (AppModel) in.readObject();
                //
                // Release serialization stream resources
                //
                in.close();
            }
        } catch (Exception ex) {
            // A bad file, unknown class or unsupported version is reported here and then replaced
            // by a fresh model.
            System.err.println(ex);
        } finally {
            // Releases the file also when reading failed; after in.close() this does nothing.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }
        //
        // If troubles or just no file to read ... create one from scratch
        //
        if (appModel == null) {
            // The fresh model has an empty directory list, the "Status:" text and null bounds.
            appModel = new AppModel();
        }
        return appModel;
    }

    /**
     * Save data for this Object to serial output stream (action of serialize
     * this Object). Add data items in same sequential order as readExternal().
     * @param out output stream of object data
     * @throws IOException if error writing object
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version goes first so readExternal() can reject other formats before reading
        // anything else.
        out.writeInt(VERSION);
        //
        // output list of directories (count, { directory } )
        //
        int n;
        // The count precedes the entries because readExternal() loops on it.
        out.writeInt(n = directoryEventList.size());

        for (int i = 0; i < n; i++) {
            // writeUTF throws UTFDataFormatException for a string whose encoded form exceeds 65535
            // bytes.
            out.writeUTF(directoryEventList.get(i));
        }
        //
        // Last position and size of window when it was closed.
        //
        out.writeObject(bounds);
    }

    /**
     * Read (deserialize) data for this object from serialization input stream.
     * Add data items in same sequential order as writeExternal().
     * @param in input stream of object data
     * @throws IOException if the version is not supported or reading fails
     * @throws ClassNotFoundException if error reading object
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Externalizable builds the object with the public no-arg constructor first, so
        // directoryEventList starts empty and entries are appended.
        version = in.readInt();
        //
        // Check for supported versions ...
        //
        if (version == VERSION) {
            //
            // Supported version ...read data ...
            //
            int i = in.readInt();
            // Runs exactly count times; a count of zero reads no entries.
            while (--i >= 0) {
                // Entries are added as stored, without the duplicate check of addDirectory().
                directoryEventList.add(in.readUTF());
            }
            //
            //  Last position & size of window when it was closed.
            //
            bounds = (Rectangle) in.readObject();
        } else {
            //
            // Report fatal error ... unsupported version
            //
            throw new IOException("AppModel.readExternal(): version "
                    + version + " is not supported.");
        }
    }
}
