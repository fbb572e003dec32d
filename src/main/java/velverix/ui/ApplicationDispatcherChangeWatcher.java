package velverix.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This object is a helper thread that can be attached to an {@link ApplicationDispatcher}
 * to provide a dynamic lookup for a local (web) application collection.
 * The watcher thread periodically checks the given directory entries and
 * if a change of file modification time is detected, the {@link Application}
 * is reinstantiated using the {@link ApplicationDispatcher}.
 * <p>
 * The thread usually runs in background, but can be stopped by {@link Thread#interrupt() interrupting} it.
 * See the {@link #run()} method for details.
 * 
 */
public class ApplicationDispatcherChangeWatcher extends Thread {
    //****************** Attributes ******************//

    /** The value of base directory which is checked for changes */
    private final File dir;

    /** The name-filtering regular expression */
    private final String fileRegex;

    /** The time in milliseconds after which the directory is checked for changes */
    private final long watchTime;

    /** Sorted list of application file descriptors presented in the watched directory */
    private final List<ApplicationFileDescriptor> applicationFileDescriptors;

    /** The application dispatcher this object is checking for changes */
    private final ApplicationDispatcher applicationDispatcher;


    //****************** Constructor ******************//

    /**
     * Creates new application dispatcher change watcher.
     * It is a helper thread providing dynamic lookup for local (web) applications
     * in a specified directory.
     * 
     * @param applicationDispatcher the application dispatcher this object is checking for changes
     * @param dir the directory to check for changes for application files
     * @param fileRegex the name-filtering regular expression of files to check for changes
     * @param watchTime the time in milliseconds between successive checks of the directory
     * @throws NullPointerException if the given {@code dir} is <code>null</code>
     * @throws IllegalArgumentException if the given {@code dir} is not a valid directory
     * @see #run() 
     */
    public ApplicationDispatcherChangeWatcher(ApplicationDispatcher applicationDispatcher, File dir, String fileRegex, long watchTime) throws NullPointerException, IllegalArgumentException {
        // The thread name is built before the directory check, so a null dir fails here with a
        // NullPointerException rather than the IllegalArgumentException below.
        super("ApplicationDispatcherChangeWatcher in " + dir.getAbsolutePath() + File.separatorChar + fileRegex + " every " + watchTime + "ms");

        // File.listFiles returns null when the path is not a readable directory; that is the only
        // validity test made.
        if (dir.listFiles() == null)
            throw new IllegalArgumentException("Invalid directory specified: " + dir.getAbsolutePath());

        this.applicationDispatcher = applicationDispatcher;
        this.dir = dir;
        this.fileRegex = fileRegex;
        this.watchTime = watchTime;
        // The list starts empty, so on the first pass every matching file gets a new descriptor
        // and is loaded.
        this.applicationFileDescriptors = new ArrayList<>();
    }

    /**
     * Returns the directory being watched
     * @return the directory being watched
     */
    public File getDir() {
        return dir;
    }


    //****************** Run method ******************//

    /**
     * Checks individual files stored in the watched directory.
     * It compares their modification time with the recorded modification time
     * from the previous check and, if they disagree, reinstantiates the
     * {@link Application}.
     * The interval between the checks is specified by {@link #watchTime}.
     * <p>
     * The run method finishes on {@link Thread#interrupt() interrupt()}.
     */
    @Override
    public void run() {
        // Compile the regex
        Pattern pattern = Pattern.compile(fileRegex);

        // The flag is tested once per pass; an interrupt arriving during sleep is caught below
        // instead.
        while (!isInterrupted()) {
            // Get files in the directory
            File[] files = dir.listFiles();
            // A directory that cannot be listed (removed or unreadable) holds no configs
            if (files == null)
                files = new File[0];
            // Sorting by File.compareTo keeps the files in the same order as the descriptor list,
            // which getDescriptor relies on to merge the two lists in one walk.
            Arrays.sort(files);

            // Test each file for change
            int j = 0;
            // j counts only the files matching the pattern, so descriptors before position j
            // always correspond to matching files of this pass, in sorted order.
            for (int i = 0; i < files.length; i++)
                if (pattern.matcher(files[i].getName()).matches())
                    getDescriptor(j++, files[i]).check();

            // All apps after j are considered removed - remove them
            while (j < applicationFileDescriptors.size())
                applicationFileDescriptors.remove(j).remove();

            // Wait for the given watchTime
            try {
                // sleep clears the interrupted flag when it throws, so breaking here is what ends
                // the loop on an interrupt during the wait.
                sleep(watchTime);
            } catch (InterruptedException ignore) {
                break;
            }
        }
    }


    //****************** Descriptor retrieval ******************//

    /**
     * Returns the descriptor for the specified application file.
     * Also, removes any descriptors of files that are no longer present in the watched directory.
     * This is determined by comparing file names (ordered using {@link File#compareTo(java.io.File)}.
     *
     * @param i position of the wanted descriptor
     * @param file the file to walk to
     * @return the desired descriptor
     */
    private ApplicationFileDescriptor getDescriptor(int i, File file) {
        // This is a merge step: descriptors that sort before the file belong to files no longer
        // present and are dropped with their applications; the first one that sorts after it marks
        // where the new descriptor goes.
        while (i < applicationFileDescriptors.size()) {
            ApplicationFileDescriptor descriptor = applicationFileDescriptors.get(i);
            int cmp = descriptor.compareTo(file);
            if (cmp == 0)
                return descriptor;
            else if (cmp > 0)
                break;
            else applicationFileDescriptors.remove(i).remove();
        }

        // Create new descriptor
        ApplicationFileDescriptor descriptor = new ApplicationFileDescriptor(file);
        // Inserting at position i keeps the list sorted, e.g. descriptors for a, c and the file b
        // give a, b, c.
        applicationFileDescriptors.add(i, descriptor);
        return descriptor;
    }


    //****************** File descriptor helper class ******************//

    /**
     * Helper class for inner storage of the application file.
     * It stores the object of the file itself, its last modification time
     * and a reference to the application name.
     */
    private class ApplicationFileDescriptor implements Comparable<File> {
        /** The last modification time of the file */
        private long modificationTime;
        /** The file that this object is tracking */
        private final File file;
        /** The name of the application loaded from the file */
        private String name;

        /**
         * Creates new application file descriptor.
         * It stores the file's last modification time and a reference
         * to the application instantiated from the given file.
         * @param file the file to store
         */
        ApplicationFileDescriptor(File file) {
            this.file = file;
            // -1 differs from any time lastModified reports, including 0, so the first check
            // always counts as a change.
            this.modificationTime = -1;
        }

        /**
         * Checks if the {@link #file file} has changed.
         * If a change is detected, it calls
         * {@link #remove() remove()} and
         * {@link ApplicationDispatcher#loadApplication(java.io.File) load()}
         * according to the type of modification detected.
         */
        public void check() {
            // File.lastModified returns 0 when the file is missing or unreadable, which the branch
            // below treats as removal.
            long lastModified = file.lastModified();

            // Is there any change?
            if (lastModified == modificationTime)
                return;
            // The new time is recorded before loading, so a file that fails to load is not retried
            // until its time changes again.
            modificationTime = lastModified;

            // If modification time is 0, remove the file on change
            if (modificationTime == 0) {
                // The name is kept, so remove may be called again later for the same application.
                remove();
                return;
            }

            // Try to load the file
            String newName = applicationDispatcher.loadApplication(file);
            // On a failed load the previous application and name stay as they were.
            if (newName == null)
                return;

            // Check if the same application was already loaded from this file before
            if (name != null) {
                // When the name is unchanged the reload is left to loadApplication itself; only a
                // renamed application has its old entry removed.
                if (!newName.equals(name)) { // Remove the old application first
                    remove();
                }
            }
            name = newName;
        }

        /**
         * Removes the application loaded from this file from the dispatcher, if any.
         * @see ApplicationDispatcher#removeApplication(java.lang.String)
         */
        public void remove() {
            // A descriptor whose file never loaded has a null name and so removes nothing.
            if (name != null)
                applicationDispatcher.removeApplication(name);
        }


        //************ Inherited methods ************//

        @Override
        public int compareTo(File file) {
            // Comparing descriptors with Files lets getDescriptor match entries against the sorted
            // listing directly.
            return this.file.compareTo(file);
        }

        @Override
        public String toString() {
            // name is null until a load succeeds and then prints as "null".
            return "Application '" + name + "' from " + file.getAbsolutePath();
        }

    }

}
