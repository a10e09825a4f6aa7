/*
 * Carries out the commands of an update script against the installed product: each handler
 * receives the raw command line and its split values, with the arguments starting at values[1].
 * Files come from memory through copyFileFromMemory and go under the installation path or, for
 * single classes, under m_patchClassesPath, and an existing target is backed up before it is
 * replaced or deleted. Most handlers then pass a line to logActionForUninstall, usually the
 * command itself, but REGEDIT logs a line that restores the old value and HOTCOPY may add the name
 * it wrote to; VERSION, DESCRIPTION, EXECUTE, XEXECUTE, POSTEXECUTE, REBOOT and STOP OFFICE log
 * nothing. Restarts and reboots are only recorded in flags here, and the progress counters, paths
 * and buffers used are inherited from the superclass.
 */
package com.drabenix.update;

import com.drabenix.update.actions.UpdateAction;
import com.drabenix.update.locale.ResourceBundleFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class InstallUpdater extends Updater
{
    /**
     * Logs a localized progress line built from the inherited counters: with m_currentUpdateIndex
     * 0 and m_patchCount 3 it reads the messages around "1" and "3", followed by the version given
     * in values[1].
     */
    protected void version(String commandLine, String[] values)
    {
        if(values.length != 2)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        log(Level.INFO, m_resourceBundleFacade.getValue("updater_logging_installing_msg1") + " " +
                (m_currentUpdateIndex + 1) + " " + m_resourceBundleFacade.getValue("updater_logging_installing_msg2")
                + " " + m_patchCount + m_resourceBundleFacade.getValue("updater_logging_installing_msg3") + " " +
                values[1]);
    }

    protected void description(String commandLine, String[] values)
    {
    }

    /**
     * ALL, TRAY and SERVER (any case) only set restart flags to act on later, and TRAY can carry a
     * start argument in values[2]; any other value is a program path under the installation
     * directory, run with a "-start" argument.
     */
    protected void start(String commandLine, String[] values) throws Exception
    {
        if(values.length != 2 && values.length != 3)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        if(values[1].equalsIgnoreCase("ALL"))
        {
            m_trayRestartRequired = true;
            m_serverRestartRequired = true;
        }
        else if(values[1].equalsIgnoreCase("TRAY"))
        {
            m_trayRestartRequired = true;
            if(values.length == 3)
            {
                m_trayStartArg = values[2];
            }
        }
        else if(values[1].equalsIgnoreCase("SERVER"))
        {
            m_serverRestartRequired = true;
        }
        else
        {
            boolean wait;
            if(values.length == 3)
            {
                // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" means
                // the program runs without waiting.
                wait = Boolean.valueOf(values[2]).booleanValue();
            }
            else
            {
                wait = false;
            }
            // The path is quoted so spaces survive, for example "C:\App\bin\svc.exe" -start.
            executeProgram("\"" + checkSlashes(m_installationPath, values[1]) + "\" -start", commandLine, wait);
        }
        logActionForUninstall(commandLine);
    }

    /**
     * Unlike start, ALL, TRAY and SERVER act at once: each runs the matching stored kill command
     * and waits for it, tray before server for ALL.
     */
    protected void stop(String commandLine, String[] values) throws Exception
    {
        if(values.length != 2 && values.length != 3)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }

        if(values[1].equalsIgnoreCase("ALL"))
        {
            executeProgram(m_killTrayCommandPath, commandLine, true);
            executeProgram(m_killServerCommandPath, commandLine, true);
        }
        else if(values[1].equalsIgnoreCase("TRAY"))
        {
            executeProgram(m_killTrayCommandPath, commandLine, true);
        }
        else if(values[1].equalsIgnoreCase("SERVER"))
        {
            executeProgram(m_killServerCommandPath, commandLine, true);
        }
        else if(values[1].equalsIgnoreCase("OFFICE"))
        {
            requestOfficeShutdown();
            // Not logged: an uninstall cannot start the Office applications again
            return;
        }
        else
        {
            boolean wait;
            if(values.length == 3)
            {
                wait = Boolean.valueOf(values[2]).booleanValue();
            }
            else
            {
                wait = false;
            }
            executeProgram("\"" + checkSlashes(m_installationPath, values[1]) + "\" -stop", commandLine, wait);
        }
        logActionForUninstall(commandLine);
    }

    /**
     * Same as the program branch of start, but not written to the uninstall log, so an uninstall
     * does not run the program again.
     */
    protected void execute(String commandLine, String[] values)
    {
        if(values.length != 2 && values.length != 3)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        boolean wait;
        if(values.length == 3)
        {
            wait = Boolean.valueOf(values[2]).booleanValue();
        }
        else
        {
            wait = false;
        }
        executeProgram("\"" + checkSlashes(m_installationPath, values[1]) + "\" -start", commandLine, wait);
    }

    /**
     * The action is logged for uninstall before it runs and whether or not it could be loaded, so
     * a failed action still appears in the uninstall log.
     */
    protected void action(String commandLine, String[] values) throws Exception
    {
        UpdateAction action = loadAndRetrieveUpdateAction(commandLine, values);
        logActionForUninstall(commandLine);
        if(action != null)
        {
            try
            {
                action.execute();
            }
            catch(Exception e)
            {
                // checkException looks at the error first; if it returns, the failure is only
                // logged as a warning and the remaining commands go on.
                checkException(e);
                log(Level.WARNING, "Error executing action. Action description: " + action.describe() + "\nErroneous action command line was: " + commandLine, e);
            }
        }
        else
        {
            log(Level.SEVERE, "Error executing " + commandLine);
        }
    }

	/**
	 * values[1] is the file name and the optional values[2] a directory relative to the
	 * installation path; the content comes from the in-memory files.
	 */
	protected void copy(String commandLine, String[] values)
    {
        if(values.length != 2 && values.length != 3)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        String newFileName = values[1];
        String newFilePath = (values.length == 3 ? values[2] : "");
        File destPath = new File(checkSlashes(m_installationPath, newFilePath));
        File destFile = new File(checkSlashes(m_installationPath, newFilePath, newFileName));
        if(destFile.exists())
        {
            // When the file being replaced is chunksup.jar, loadUpdaterIntoMemory runs before the
            // backup and before the new content is written over it.
            if(destFile.getName().equalsIgnoreCase("chunksup.jar"))
            {
                loadUpdaterIntoMemory(destFile);
            }
            backupFile(destFile);
        }
        else
        {
            if(!destPath.exists() && !destPath.mkdirs())
            {
                log(Level.SEVERE, "Could not create class path " + destPath.getPath());
            }
        }
        // A name with a slash needs its own parent folders: name "lib/ext/a.jar" with no directory
        // gives a target under <installation>/lib/ext, which the mkdirs above did not cover.
        if(newFileName != null && newFileName.length() > 0 && newFileName.indexOf("/") != -1)
        {
            String destFilePathStr = destFile.getParent();
            if(destFilePathStr !=null && destFilePathStr.length() > 0)
            {
                File destFilePath = new File(destFilePathStr);
                if(!destFilePath.exists() && !destFilePath.mkdirs())
                {
                    log(Level.SEVERE, "Could not create file path " + destFilePathStr);
                }
            }
        }
        copyFileFromMemory(newFileName, destFile);
        logActionForUninstall(commandLine);
    }

	/**
	 * Needs exactly three values: file name and directory. When the existing file cannot be
	 * deleted, the new content goes to a different name returned by getUniqueFileName instead of
	 * failing.
	 */
	protected void hotcopy(String commandLine, String[] values)
	{
	    if(values.length != 3)
		{
			log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
		}
		boolean tempFileReq = false;
		String newFileName = values[1];
		String newFilePath = values[2];
		File destPath = new File(checkSlashes(m_installationPath, newFilePath));
		File destFile = new File(checkSlashes(m_installationPath, newFilePath, newFileName));

		if(destFile.exists())
		{
			backupFileHot(destFile);
			if(!destFile.delete())
			{
				String originalPath = destFile.getPath();
				destFile = new File(getUniqueFileName(destFile));
				tempFileReq = true;
				// The [LOCKED][ORIG]...[NEW]... warning records both paths, so the substitute file
				// can be found later.
				log(Level.WARNING, "[LOCKED][ORIG]" + originalPath + "[NEW]" + destFile.getPath());
			}
		}
		else
		{
			if(!destPath.exists())
			{
				if(!destPath.mkdirs())
				{
					log(Level.SEVERE, "Could not create class path " + destPath.getPath());
				}
			}
		}

	    copyFileFromMemory(newFileName, destFile);
		// If a substitute name was used, it is added to the logged command in quotes, for example
		// HOTCOPY "a.dll" "bin" becomes HOTCOPY "a.dll" "bin" "<substitute name>".
		logActionForUninstall(commandLine + (tempFileReq ? " \"" + destFile.getName() + "\"" : ""));
	}

    /**
     * A target that is already missing is only reported at INFO, and the command is logged for
     * uninstall in both cases.
     */
    protected void delete(String commandLine, String[] values)
    {
        if(values.length != 2 && values.length != 3)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        String targetFileName = values[1];
        String targetFilePath = (values.length == 3 ? values[2] : "");
        File targetFile = new File(checkSlashes(m_installationPath, targetFilePath, targetFileName));
        if(targetFile.exists())
        {
            backupFile(targetFile);
            if(targetFile.delete() == false)
            {
                log(Level.SEVERE, "Could not delete file " + targetFile.getPath());
            }
        }
        else
        {
            log(Level.INFO, m_resourceBundleFacade.getValue("updater_logging_delete_msg1") + " " +
                    targetFile.getPath() + " " + m_resourceBundleFacade.getValue("updater_logging_delete_msg2"));
        }
        logActionForUninstall(commandLine);
    }

    /**
     * values[1] is the jar relative to the installation path, values[2] the package and values[3]
     * onward the class files: for [CLASSMERGE, lib/x.jar, com.a, B.class, C.class] the classes
     * array is [B.class, C.class]. No count check is made, so fewer than three values make the
     * array index or size fail.
     */
    protected void classmerge(String commandLine, String[] values) throws Exception
    {
        String jarPath = values[1];
        String packagePath = getZipPathFromPackage(values[2]);
        String[] classes = new String[values.length - 3];
        File destJar = new File(checkSlashes(m_installationPath, jarPath));
        for(int nextClassIndex = 3; nextClassIndex < values.length; nextClassIndex++)
        {
            classes[nextClassIndex - 3] = values[nextClassIndex];
        }
        try
        {
            addClassesToExistingJar(destJar, packagePath, classes);
        }
        catch(Exception e)
        {
            checkException(e);
            log(Level.SEVERE, "Error performing command: " + commandLine, e);
        }
        logActionForUninstall(commandLine);
    }

    /**
     * Copies loose class files into the package folder under m_patchClassesPath, one per value
     * from values[2]; each existing file is backed up along with its package name first.
     */
    protected void classcopy(String commandLine, String[] values)
    {
        String path = getPathFromPackage(values[1]);
        for(int index = 2; index < values.length; index++)
        {
            // Called once per file before it is copied; its return value is not used here.
            isCanceled();
            String srcFileName = values[index];
            File destPath = new File(checkSlashes(m_patchClassesPath, path));
            File destFile = new File(checkSlashes(destPath.getPath(), srcFileName));
            if(destFile.exists())
            {
                backupClassFile(values[1], destFile);
            }
            else
            {
                if(!destPath.exists())
                {
                    if(!destPath.mkdirs())
                    {
                        log(Level.SEVERE, "Could not create class path " + destPath.getPath());
                    }
                }
            }
            // Runs inside the loop, so a command with three class files writes the same line to
            // the uninstall log three times.
            logActionForUninstall(commandLine);
            copyFileFromMemory(srcFileName, destFile);
        }
    }

    /**
     * Only records that a system reboot is needed; nothing is logged for uninstall.
     */
    protected void reboot(String commandLine, String[] values)
    {
        m_systemRestartRequired = true;
    }

    /**
     * values are key, value name and new data, with an optional type in values[4]. The old type
     * and data are read first so the uninstall log receives a REGEDIT line that writes the old
     * data back, not the command as given.
     */
    protected void regedit(String commandLine, String[] values)
    {
        if(values.length != 4 && values.length != 5)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        String key   = values[1];
        String value = values[2];
        String data  = values[3];
        String type  = (values.length == 5) ? values[4] : null;
        StringBuffer buffer = new StringBuffer();
        try
        {
            String[] previousDataTypeAndValue = RegistryEditor.readRegistryValue(key, value, m_patchPath);
            if(previousDataTypeAndValue == null)
            {
                log(Level.SEVERE, "Error reading registry value [" + key + FILE_SEPARATOR + value + "]");
            }
            buffer.append("REGEDIT");
            buffer.append(" \"");
            buffer.append(key);
            buffer.append("\" \"");
            buffer.append(value);
            buffer.append("\" \"");
            // Element 1 is written as the quoted data and element 0 as the unquoted type, giving
            // REGEDIT "key" "value" "old data" oldType.
            buffer.append(previousDataTypeAndValue[1]);
            buffer.append("\" ");
            buffer.append(previousDataTypeAndValue[0]);
            if(!RegistryEditor.writeRegistryValue(key, value, data, type, m_patchPath))
            {
                log(Level.SEVERE, "Error updating registry value [" + key + FILE_SEPARATOR + value + "]");
            }
        }
        catch(Exception e)
        {
            log(Level.SEVERE, "Error updating registry value [" + key + FILE_SEPARATOR + value + "]", e);
        }
        logActionForUninstall(buffer.toString());
    }

    protected void restart(String commandLine, String[] values)
    {
        m_restartUpdater = true;
        logActionForUninstall(commandLine);
    }

    /**
     * values[1] may be true or false (any case) to set waiting; anything else means wait, and the
     * whole rest of the raw line is then the command.
     */
    protected void xexecute(String commandLine, String[] values)
    {
        if(values.length < 2)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        String optionalBooleanValue = values[1];
        String command;
        boolean wait;
        if(optionalBooleanValue.equalsIgnoreCase(TRUE))
        {
            // Takes the raw text after the flag and one separator character: for XEXECUTE true
            // bin/tool.exe -x the index of "true" plus 4 plus 1 leaves "bin/tool.exe -x".
            command = commandLine.substring(commandLine.indexOf(optionalBooleanValue) + optionalBooleanValue.length() + 1);
            wait = true;
        }
        else if(optionalBooleanValue.equalsIgnoreCase(FALSE))
        {
            command = commandLine.substring(commandLine.indexOf(optionalBooleanValue) + optionalBooleanValue.length() + 1);
            wait = false;
        }
        else
        {
            command = commandLine.substring(commandLine.indexOf(XEXECUTE) + XEXECUTE.length() + 1);
            wait = true;
        }
        // The entire remainder, arguments included, is put inside one pair of quotes after the
        // installation path is prefixed.
        executeProgram("\"" + checkSlashes(m_installationPath, command) + "\"", commandLine, wait, true);
    }

    /**
     * Only stores the quoted command in m_postExecuteCommand; nothing runs here and nothing is
     * logged for uninstall.
     */
    protected void postexecute(String commandLine, String[] values)
    {
        if(values.length < 2)
        {
            log(Level.SEVERE, "Invalid parameter(s) in the line: " + commandLine);
        }
        // Everything after the POSTEXECUTE keyword and one separator character is the command, for
        // example POSTEXECUTE bin/done.exe gives "bin/done.exe".
        String command = commandLine.substring(commandLine.indexOf(POSTEXECUTE) + POSTEXECUTE.length() + 1);
        m_postExecuteCommand = "\"" + checkSlashes(m_installationPath, command) + "\"";
    }

    /**
     * Rebuilds the jar in memory: every existing entry except those being replaced is copied, the
     * new class files from m_tempFiles are appended, and the file on disk is then deleted and
     * written again from the buffer. Each stream is added to m_closeables while open and removed
     * once closed.
     */
    private void addClassesToExistingJar(File jar, String packagePath, String[] files) throws IOException
    {
        ByteArrayOutputStream tempJar = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        ZipInputStream zin = new ZipInputStream(new FileInputStream(jar));
        ZipOutputStream zout = new ZipOutputStream(tempJar);
        // For chunksup.jar, the first merge of the run loads each of its classes through this
        // class's loader before the jar is rewritten; m_updaterClassesLoaded keeps later merges
        // from doing it again.
        boolean loadUpdaterClasses = jar.getName().equalsIgnoreCase("chunksup.jar") && m_updaterClassesLoaded == false;
        m_closeables.add(zin);
        m_closeables.add(zout);
        ZipEntry entry = zin.getNextEntry();
        while(entry != null)
        {
            String name = entry.getName();
            boolean notInFiles = true;
            if(loadUpdaterClasses && !entry.isDirectory() && name.endsWith(".class"))
            {
                // Strips ".class" (6 characters) and turns slashes into dots: "com/a/B.class"
                // becomes "com.a.B".
                String className = entry.getName().substring(0, name.length() - 6).replace('/', '.');
                try
                {
                	getClass().getClassLoader().loadClass(className);
                }
                catch(ClassNotFoundException cnfe)
                {
                    log(Level.SEVERE, "Error updating the updater jar.", cnfe);
                }
            }
            for(int i = 0; i < files.length; i++)
            {
                // Entries are matched by their full path, packagePath + '/' + file name, for
                // example "com/a" and "B.class" match "com/a/B.class"; a matched entry is not
                // copied, so the new version replaces it.
                if((packagePath + '/' + files[i]).equals(name))
                {
                    notInFiles = false;
                    break;
                }
            }
            if(notInFiles)
            {
                // Only the entry name is carried over into the new jar; the data is copied in
                // 1024-byte blocks until read returns -1 at the end of the entry.
                zout.putNextEntry(new ZipEntry(name));
                int count;
                count = zin.read(buf);
                while(count > 0)
                {
                    zout.write(buf, 0, count);
                    count = zin.read(buf);
                }
            }
            entry = zin.getNextEntry();
        }
        if(loadUpdaterClasses)
        {
            m_updaterClassesLoaded = true;
        }
        zin.close();
        m_closeables.remove(zin);
        for(int i = 0; i < files.length; i++)
        {
            String nextFileName = files[i];
            byte[] classFileBytes = m_tempFiles.get(nextFileName);
            if(classFileBytes == null)
            {
                log(Level.SEVERE, "Could not access file " + nextFileName + " for merge.");
            }
            InputStream in = new ByteArrayInputStream(classFileBytes);
            m_closeables.add(in);
            // Each new class goes in under the same package path that was used to drop the old
            // entry.
            zout.putNextEntry(new ZipEntry(packagePath + '/' + nextFileName));
            int count;
            count = in.read(buf);
            while(count > 0)
            {
                zout.write(buf, 0, count);
                count = in.read(buf);
            }
            zout.closeEntry();
            in.close();
            m_closeables.remove(in);
        }
        zout.close();
        m_closeables.remove(zout);
        // The new jar content exists only in tempJar at this point, so a failure while writing
        // leaves the jar incomplete on disk.
        jar.delete();
        FileOutputStream fos = new FileOutputStream(jar);
        m_closeables.add(fos);
        fos.write(tempJar.toByteArray());
        fos.flush();
        fos.close();
        m_closeables.remove(fos);
    }

    /**
     * Shared across instances; supplies the localized texts used in the progress and delete
     * messages.
     */
    private static ResourceBundleFacade m_resourceBundleFacade = ResourceBundleFacade.getInstance();

    /**
     * The keyword searched for in the raw command line, so that the command text after it can be
     * cut out.
     */
    private final String XEXECUTE = "XEXECUTE";

    private final String POSTEXECUTE = "POSTEXECUTE";

    /**
     * Compared ignoring case with the first XEXECUTE argument to decide whether to wait.
     */
    private final String TRUE = "true";

    private final String FALSE = "false";
}
