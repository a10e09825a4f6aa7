package com.drabenix.update;

import com.drabenix.update.actions.UpdateAction;
import com.drabenix.update.actions.UpdateClassLoader;
import com.drabenix.update.locale.ResourceBundleFacade;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/**
 * Base of the updaters. It reads a patch, hands each line of its command list to the method named by the line's
 * keyword, keeps the uninstall log and the backups of the patch, and rolls back an install that fails or is
 * cancelled. <code>update</code> is the entry point that ClassLoaderManager calls.
 */
public abstract class Updater
{
    /**
     * Runs the patches named in the arguments, from the given index on.
     *
     * @param args <code>install|uninstall|describe &lt;installation folder&gt; &lt;patch&gt; [&lt;patch&gt;...]</code>
     * @param updateIndex index of the first patch to run
     * @return the result code and the index of the next patch
     */
    public static Integer[] update(String[] args, Integer updateIndex)
    {
        int index = updateIndex.intValue();
        Integer result = ClassLoaderManager.SUCCESS_CODE;
        LoggingWindowHandler handler = null;
        try
        {
            if(args.length < 3)
            {
                log(Level.SEVERE, "Usage: install|uninstall|describe <installation folder> <patch> [<patch>...]");
            }
            String mode = args[0].toLowerCase();
            if(!mode.equals(DESCRIBE) && index < args.length - 2)
            {
                handler = LoggingWindowHandler.getInstance(PRODUCT_NAME, PRODUCT_NAME);
                m_logger.addHandler(handler);
                m_window = handler.getWindow();
                // The window is on screen before the first line runs
                invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                    }
                });
            }
            try
            {
                for(; index < args.length - 2; index++)
                {
                    Updater updater = mode.equals(INSTALL) ? new InstallUpdater() : mode.equals(UNINSTALL)
                            ? new UninstallUpdater() : mode.equals(DESCRIBE) ? new DescribeUpdater() : null;
                    if(updater == null)
                    {
                        log(Level.SEVERE, "Unknown mode " + args[0]);
                    }
                    updater.m_currentUpdateIndex = index;
                    updater.m_patchCount = args.length - 2;
                    updater.run(args[1], args[index + 2], mode.equals(UNINSTALL));
                    if(updater.m_restartUpdater)
                    {
                        index++;
                        result = ClassLoaderManager.RESTART_CODE;
                        break;
                    }
                }
            }
            catch(AbortException e)
            {
                result = m_canceled ? ClassLoaderManager.CANCELLED_CODE : ClassLoaderManager.ERROR_CODE;
            }
            finish(args[1]);
        }
        catch(AbortException e)
        {
            result = ClassLoaderManager.ERROR_CODE;
        }
        finally
        {
            if(handler != null)
            {
                m_logger.removeHandler(handler);
                dispose(m_window);
            }
        }
        return new Integer[] {result, Integer.valueOf(index)};
    }

    /**
     * Runs one patch: its command list when installing or describing, its uninstall log when uninstalling.
     */
    private void run(String installation, String patch, boolean uninstall)
    {
        setInstallationPath(installation);
        try
        {
            List<String> lines = loadPatch(patch);
            if(uninstall)
            {
                uninstall();
            }
            else
            {
                runLines(lines, this instanceof InstallUpdater);
            }
        }
        finally
        {
            for(Closeable closeable : m_closeables)
            {
                try
                {
                    closeable.close();
                }
                catch(IOException e)
                {
                    log(Level.WARNING, "Could not close a stream.", e);
                }
            }
        }
    }

    /**
     * Sets the installation folder and the paths that lie in it.
     */
    private void setInstallationPath(String installation)
    {
        m_installationPath = new File(installation).getAbsolutePath() + FILE_SEPARATOR;
        m_patchPath = m_installationPath + "patch";
        m_patchClassesPath = checkSlashes(m_patchPath, "classes");
        m_killTrayCommandPath = "\"" + checkSlashes(m_installationPath, "bin", "tray") + "\" -stop";
        m_killServerCommandPath = "\"" + checkSlashes(m_installationPath, "bin", "server") + "\" -stop";
    }

    /**
     * Runs the given lines. When installing, a SEVERE error or a cancel rolls back what was done.
     */
    private void runLines(List<String> lines, boolean rollbackOnError)
    {
        try
        {
            for(int index = 0; index < lines.size(); index++)
            {
                isCanceled();
                String line = lines.get(index).trim();
                if(line.length() > 0)
                {
                    String[] tokens = tokenize(line);
                    try
                    {
                        Updater.class.getDeclaredMethod(tokens[0].toLowerCase(), String.class, String[].class)
                                .invoke(this, line, tokens);
                    }
                    catch(InvocationTargetException e)
                    {
                        if(e.getCause() instanceof AbortException)
                        {
                            throw (AbortException)e.getCause();
                        }
                        log(Level.SEVERE, "Error executing " + line, e.getCause());
                    }
                    catch(ReflectiveOperationException e)
                    {
                        log(Level.SEVERE, "Unknown command in the line: " + line);
                    }
                }
                if(m_window != null)
                {
                    m_window.setProgress((index + 1) * 100 / lines.size());
                }
            }
        }
        catch(AbortException e)
        {
            if(rollbackOnError)
            {
                boolean canceled = m_canceled;
                m_canceled = false;
                if(canceled)
                {
                    m_window.setCancellingTitle();
                }
                m_window.disableExitButton();
                Updater uninstaller = new UninstallUpdater();
                uninstaller.setInstallationPath(m_installationPath);
                uninstaller.m_patchName = m_patchName;
                uninstaller.m_tempFiles = m_tempFiles;
                uninstaller.uninstall();
                m_canceled = canceled;
            }
            throw e;
        }
    }

    /**
     * Replays the uninstall log of the patch, last line first, then removes the log and the backups.
     */
    private void uninstall()
    {
        List<String> lines = new ArrayList<String>();
        File uninstallLog = new File(checkSlashes(m_patchPath, m_patchName, UNINSTALL_LOG));
        try
        {
            if(uninstallLog.exists())
            {
                lines.addAll(Files.readAllLines(uninstallLog.toPath(), StandardCharsets.UTF_8));
            }
        }
        catch(IOException e)
        {
            log(Level.SEVERE, "Could not read " + uninstallLog.getPath(), e);
        }
        Collections.reverse(lines);
        runLines(lines, false);
        deleteAll(uninstallLog.getParentFile());
    }

    /**
     * Reads the patch, downloading it first when it is a URL. Its files are kept in <code>m_tempFiles</code>.
     *
     * @return the lines of its command list
     */
    private List<String> loadPatch(String patch)
    {
        List<String> lines = null;
        try
        {
            InputStream in;
            if(patch.matches("(?i)(https?|file):.*"))
            {
                URL url = new URL(patch);
                m_patchName = new File(url.getPath()).getName();
                in = download(url);
            }
            else
            {
                m_patchName = new File(patch).getName();
                in = new FileInputStream(patch);
            }
            ZipInputStream zin = new ZipInputStream(in);
            m_closeables.add(zin);
            for(ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry())
            {
                byte[] bytes = zin.readAllBytes();
                if(entry.getName().equals(PATCH_LIST))
                {
                    lines = Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\r?\n"));
                }
                else if(!entry.isDirectory())
                {
                    m_tempFiles.put(entry.getName(), bytes);
                }
            }
        }
        catch(IOException e)
        {
            log(Level.SEVERE, "Could not read the patch " + patch + ": " + e);
        }
        if(lines == null)
        {
            log(Level.SEVERE, "The patch " + patch + " has no " + PATCH_LIST);
        }
        return lines;
    }

    /**
     * Downloads the patch while a DownloadProgressDialog shows how much has come.
     */
    private InputStream download(URL url) throws IOException
    {
        DownloadProgressDialog dialog = new DownloadProgressDialog(PRODUCT_NAME,
                m_resourceBundleFacade.getValue("updater_download_msg"));
        try
        {
            URLConnection connection = url.openConnection();
            long length = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            m_closeables.add(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for(int count = in.read(buffer); count != -1; count = in.read(buffer))
            {
                isCanceled();
                out.write(buffer, 0, count);
                if(length > 0)
                {
                    dialog.setProgress((int)(out.size() * 100 / length));
                }
            }
            return new ByteArrayInputStream(out.toByteArray());
        }
        finally
        {
            dispose(dialog);
        }
    }

    /**
     * Carries out what the patches left for the end of the run: starting the tray and the server, the
     * post-execute command and the request to restart the computer.
     */
    private static void finish(String installation)
    {
        String binPath = checkSlashes(new File(installation).getAbsolutePath(), "bin");
        if(m_trayRestartRequired)
        {
            executeProgram("\"" + checkSlashes(binPath, "tray") + "\" -start"
                    + (m_trayStartArg != null ? " \"" + m_trayStartArg + "\"" : ""), "START TRAY", false);
        }
        if(m_serverRestartRequired)
        {
            executeProgram("\"" + checkSlashes(binPath, "server") + "\" -start", "START SERVER", false);
        }
        if(m_postExecuteCommand != null)
        {
            executeProgram(m_postExecuteCommand, "POSTEXECUTE " + m_postExecuteCommand, false, true);
        }
        if(m_systemRestartRequired)
        {
            JOptionPane.showMessageDialog(null, m_resourceBundleFacade.getValue("updater_reboot_msg"),
                    PRODUCT_NAME + " " + m_resourceBundleFacade.getValue("updater_title"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Disposes of a window on the event thread, after what was already queued for it.
     */
    private static void dispose(final java.awt.Window window)
    {
        invokeAndWait(new Runnable()
        {
            public void run()
            {
                window.dispose();
            }
        });
    }

    /**
     * Runs the task on the event thread, after what was already queued there, and waits for it.
     */
    private static void invokeAndWait(Runnable task)
    {
        try
        {
            EventQueue.invokeAndWait(task);
        }
        catch(Exception e)
        {
            log(Level.WARNING, "The event thread failed.", e);
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    private static void deleteAll(File file)
    {
        File[] children = file.listFiles();
        for(int i = 0; children != null && i < children.length; i++)
        {
            deleteAll(children[i]);
        }
        file.delete();
    }

    /**
     * Splits a line into its tokens: they are separated by blanks, and double quotes group a token that holds
     * blanks.
     */
    private static String[] tokenize(String line)
    {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = null;
        boolean quoted = false;
        for(char c : line.toCharArray())
        {
            if(!quoted && Character.isWhitespace(c))
            {
                if(token != null)
                {
                    tokens.add(token.toString());
                    token = null;
                }
                continue;
            }
            if(token == null)
            {
                token = new StringBuilder();
            }
            if(c == '"')
            {
                quoted = !quoted;
            }
            else
            {
                token.append(c);
            }
        }
        if(token != null)
        {
            tokens.add(token.toString());
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Logs a message. A SEVERE message also ends the patch.
     */
    public static void log(Level level, String message)
    {
        log(level, message, null);
    }

    /**
     * Logs a message with the exception that caused it. A SEVERE message also ends the patch.
     */
    public static void log(Level level, String message, Throwable throwable)
    {
        m_logger.log(level, message, throwable);
        if(level == Level.SEVERE)
        {
            throw new AbortException(message);
        }
    }

    /**
     * Asks the running patch to stop: it is rolled back before the next line.
     */
    public static void setCanceled()
    {
        m_canceled = true;
    }

    /**
     * Ends the patch when the user has cancelled it.
     */
    protected static void isCanceled()
    {
        if(m_canceled)
        {
            throw new AbortException("Cancelled by the user.");
        }
    }

    /**
     * Rethrows the exception when it ends the patch: a SEVERE error or a cancel.
     */
    protected static void checkException(Exception e)
    {
        if(e instanceof AbortException)
        {
            throw (AbortException)e;
        }
    }

    /**
     * Joins a folder and a relative path with one separator, the slashes of both turned into this system's.
     */
    protected static String checkSlashes(String path, String name)
    {
        return (path + "/" + name).replace('\\', '/').replaceAll("/+", "/").replace('/', File.separatorChar);
    }

    protected static String checkSlashes(String path, String folder, String name)
    {
        return checkSlashes(checkSlashes(path, folder), name);
    }

    /**
     * Gives the folder of a package: <code>a.b.c</code> is <code>a/b/c</code> with this system's separator.
     */
    protected static String getPathFromPackage(String packageName)
    {
        return packageName.replace('.', File.separatorChar);
    }

    /**
     * Gives the folder of a package inside a zip file: <code>a.b.c</code> is <code>a/b/c</code>.
     */
    protected static String getZipPathFromPackage(String packageName)
    {
        return packageName.replace('.', '/');
    }

    /**
     * Runs a program. The command is a quoted program path and its arguments.
     *
     * @param command the command to run
     * @param commandLine the patch line that asked for it
     * @param wait whether to wait for the program to end
     */
    protected static void executeProgram(String command, String commandLine, boolean wait)
    {
        executeProgram(command, commandLine, wait, false);
    }

    /**
     * Runs a program. With <code>shell</code>, the whole command, its outer quotes removed, goes to the system
     * shell, since its own quotes hold the program and its arguments.
     */
    protected static void executeProgram(String command, String commandLine, boolean wait, boolean shell)
    {
        String whole = command.substring(1, command.length() - 1);
        String[] commandArray = !shell ? tokenize(command) : System.getProperty("os.name").startsWith("Windows")
                ? new String[] {"cmd", "/c", whole} : new String[] {"sh", "-c", whole};
        try
        {
            Process process = new ProcessBuilder(commandArray).inheritIO().start();
            if(wait)
            {
                process.waitFor();
            }
        }
        catch(IOException e)
        {
            log(Level.SEVERE, "Could not execute " + commandLine);
        }
        catch(InterruptedException e)
        {
            log(Level.SEVERE, "Interrupted while executing " + commandLine);
        }
    }

    /**
     * Asks the user to close the Office applications, and goes on once answered.
     */
    protected void requestOfficeShutdown()
    {
        JOptionPane.showMessageDialog(null, m_resourceBundleFacade.getValue("updater_office_shutdown_msg"),
                PRODUCT_NAME + " " + m_resourceBundleFacade.getValue("updater_title"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Appends a line to the uninstall log of the patch. Nothing is written while uninstalling.
     */
    protected void logActionForUninstall(String line)
    {
        if(this instanceof UninstallUpdater)
        {
            return;
        }
        File uninstallLog = new File(checkSlashes(m_patchPath, m_patchName, UNINSTALL_LOG));
        try
        {
            uninstallLog.getParentFile().mkdirs();
            Files.write(uninstallLog.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch(IOException e)
        {
            log(Level.SEVERE, "Could not write " + uninstallLog.getPath(), e);
        }
    }

    /**
     * Writes a file of the patch out.
     *
     * @param name the file's entry name in the patch
     * @param file where to write it
     */
    protected void copyFileFromMemory(String name, File file)
    {
        byte[] bytes = m_tempFiles.get(name);
        if(bytes == null)
        {
            log(Level.SEVERE, "Could not find the file " + name + " in the patch.");
        }
        try
        {
            Files.write(file.toPath(), bytes);
        }
        catch(IOException e)
        {
            log(Level.SEVERE, "Could not write the file " + file.getPath(), e);
        }
    }

    /**
     * Copies a file into the backup folder of the patch, unless the patch has backed it up already.
     */
    protected void backupFile(File file)
    {
        File backup = getBackupFile(file.getAbsolutePath());
        if(!backup.exists())
        {
            try
            {
                backup.getParentFile().mkdirs();
                Files.copy(file.toPath(), backup.toPath());
            }
            catch(IOException e)
            {
                log(Level.SEVERE, "Could not back up the file " + file.getPath(), e);
            }
        }
    }

    protected void backupFileHot(File file)
    {
        backupFile(file);
    }

    protected void backupClassFile(String packageName, File file)
    {
        backupFile(file);
    }

    /**
     * Gives the backup of a file, or null when there is none.
     */
    protected File retrieveBackupFile(String absolutePath)
    {
        File backup = getBackupFile(absolutePath);
        return backup.exists() ? backup : null;
    }

    protected File retrieveBackupClassFile(String packageName, String fileName)
    {
        return retrieveBackupFile(checkSlashes(m_patchClassesPath, getPathFromPackage(packageName), fileName));
    }

    private File getBackupFile(String absolutePath)
    {
        return new File(checkSlashes(checkSlashes(m_patchPath, m_patchName, BACKUP_FOLDER),
                absolutePath.substring(m_installationPath.length())));
    }

    /**
     * Moves a file, replacing the target.
     */
    protected void moveFile(File from, File to)
    {
        try
        {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(IOException e)
        {
            log(Level.SEVERE, "Could not move " + from.getPath() + " to " + to.getPath(), e);
        }
    }

    /**
     * Deletes the empty folders from the given one up, short of the stop folder.
     */
    protected void prune(File folder, String stopPath)
    {
        File stop = new File(stopPath).getAbsoluteFile();
        File current = folder.getAbsoluteFile();
        while(current != null && !current.equals(stop) && current.delete())
        {
            current = current.getParentFile();
        }
    }

    /**
     * Gives a name beside the file that no file has yet.
     */
    protected String getUniqueFileName(File file)
    {
        File unique;
        int index = 0;
        do
        {
            unique = new File(file.getParentFile(), "rdta" + index++ + file.getName());
        }
        while(unique.exists());
        return unique.getPath();
    }

    /**
     * Defines the action class that the line names from the patch, and creates it.
     *
     * @return the action, or null when the patch does not hold its class
     */
    protected UpdateAction loadAndRetrieveUpdateAction(String commandLine, String[] values) throws Exception
    {
        if(values.length != 2)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        String className = values[1];
        byte[] bytes = m_tempFiles.get(className.substring(className.lastIndexOf('.') + 1) + ".class");
        if(bytes == null)
        {
            return null;
        }
        UpdateClassLoader loader = new UpdateClassLoader();
        loader.defineClass(className, bytes);
        UpdateAction action = (UpdateAction)loader.loadClass(className).getDeclaredConstructor().newInstance();
        action.setInstallationDirectory(m_installationPath);
        return action;
    }

    /**
     * Loads every class of the updater's jar before it is replaced, so that the running updater keeps working.
     */
    protected void loadUpdaterIntoMemory(File jar)
    {
        if(m_updaterClassesLoaded)
        {
            return;
        }
        try
        {
            ZipFile zip = new ZipFile(jar);
            m_closeables.add(zip);
            for(Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
            {
                String name = entries.nextElement().getName();
                if(name.endsWith(".class"))
                {
                    getClass().getClassLoader().loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        }
        catch(Exception e)
        {
            log(Level.SEVERE, "Error updating the updater jar.", e);
        }
        m_updaterClassesLoaded = true;
    }

    protected abstract void version(String commandLine, String[] values) throws Exception;

    protected abstract void description(String commandLine, String[] values) throws Exception;

    protected abstract void start(String commandLine, String[] values) throws Exception;

    protected abstract void stop(String commandLine, String[] values) throws Exception;

    protected abstract void execute(String commandLine, String[] values) throws Exception;

    protected abstract void action(String commandLine, String[] values) throws Exception;

    protected abstract void copy(String commandLine, String[] values) throws Exception;

    protected abstract void hotcopy(String commandLine, String[] values) throws Exception;

    protected abstract void delete(String commandLine, String[] values) throws Exception;

    protected abstract void classcopy(String commandLine, String[] values) throws Exception;

    protected abstract void classmerge(String commandLine, String[] values) throws Exception;

    protected abstract void regedit(String commandLine, String[] values) throws Exception;

    protected abstract void restart(String commandLine, String[] values) throws Exception;

    protected abstract void reboot(String commandLine, String[] values) throws Exception;

    protected abstract void xexecute(String commandLine, String[] values) throws Exception;

    protected abstract void postexecute(String commandLine, String[] values) throws Exception;

    /**
     * Ends the patch: thrown by a SEVERE log and by a cancel.
     */
    private static class AbortException extends RuntimeException
    {
        AbortException(String message)
        {
            super(message);
        }
    }

    protected static final String FILE_SEPARATOR = File.separator;

    /** The installation folder, absolute, ending with the file separator. */
    protected String m_installationPath;
    /** The updater's working folder, inside the installation. */
    protected String m_patchPath;
    /** The folder that CLASSCOPY copies classes into. */
    protected String m_patchClassesPath;
    protected String m_killTrayCommandPath;
    protected String m_killServerCommandPath;
    /** The file name of the patch: it names the patch's uninstall log and backups. */
    private String m_patchName;
    /** The files of the patch, entry name to bytes. */
    protected Map<String, byte[]> m_tempFiles = new HashMap<String, byte[]>();
    /** Streams that are open: those left open are closed when the patch ends. */
    protected List<Closeable> m_closeables = new ArrayList<Closeable>();
    /** When this updater started. */
    protected long m_startTime = System.currentTimeMillis();
    protected int m_patchCount;
    protected int m_currentUpdateIndex;
    protected boolean m_restartUpdater;

    protected static boolean m_updaterClassesLoaded;
    protected static boolean m_trayRestartRequired;
    protected static boolean m_serverRestartRequired;
    protected static String m_trayStartArg;
    protected static String m_postExecuteCommand;
    protected static boolean m_systemRestartRequired;

    private static volatile boolean m_canceled;
    private static LoggingWindow m_window;
    private static final Logger m_logger = Logger.getLogger("com.drabenix.update");
    private static ResourceBundleFacade m_resourceBundleFacade = ResourceBundleFacade.getInstance();

    private static final String PRODUCT_NAME = "Drabenix";
    private static final String INSTALL = "install";
    private static final String UNINSTALL = "uninstall";
    private static final String DESCRIBE = "describe";
    private static final String PATCH_LIST = "patch.lst";
    private static final String UNINSTALL_LOG = "uninstall.log";
    private static final String BACKUP_FOLDER = "backup";
}
