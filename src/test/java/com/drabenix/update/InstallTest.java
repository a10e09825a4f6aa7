/*
 * These tests check that an install run applies each command in a patch's list to a fresh
 * installation. They also check that it keeps the replaced or deleted files and an uninstall log
 * under patch/<patch name>, and that an unknown command fails the run. Each test builds a patch
 * zip with patch() and runs the updater in a process of its own with run(). It then checks that
 * process's exit code and printed output, and the files left in the installation.
 */
package com.drabenix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Installing a patch's files and classes.
 */
public class InstallTest extends UpdaterTestCase
{
    @Test
    public void installsFilesAndClasses() throws Exception
    {
        // The jar starts with one entry of its own, so the final check can tell a merge (old entry
        // kept, class added) from an overwrite.
        File jar = new File(m_installation, "lib/app.jar");
        try(ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(jar)))
        {
            zip.putNextEntry(new ZipEntry("x/old.txt"));
            zip.write("kept".getBytes());
        }
        // The list mixes the case of command words, quotes a name holding a space, gives COPY and
        // HOTCOPY target folders, and deletes missing.txt, which makeInstallation never wrote;
        // after the list come name and content pairs.
        File patch = patch("update1.zip", "VERSION 2.0\n"
                + "DESCRIPTION \"A patch with a description\"\n"
                + "\n"
                + "copy readme.txt\n"
                + "COPY \"new file.txt\"\n"
                + "COPY docs/guide.txt manual\n"
                + "HOTCOPY hot.dat lib\n"
                + "DELETE remove.txt\n"
                + "DELETE missing.txt\n"
                + "CLASSCOPY com.drabenix.update TouchAction.class UserLauncher.class\n"
                + "CLASSMERGE lib/app.jar com.drabenix.update TouchAction.class\n",
                "readme.txt", "new readme", "new file.txt", "new file", "docs/guide.txt", "guide",
                "hot.dat", "new hot", "TouchAction.class", testClass("TouchAction"),
                "UserLauncher.class", testClass("UserLauncher"));

        Run run = run("install", m_installation.getPath(), patch.getPath());

        assertEquals(0, run.m_exitCode);
        assertTrue(run.m_output.contains("window: Drabenix Update"));
        assertTrue(run.m_output.contains("window text: Installing update 1 of 1: 2.0"));
        // Deleting an absent file only prints a notice, since the run still exits with 0.
        assertTrue(run.m_output.contains("missing.txt does not exist"));
        assertEquals("new readme", read("readme.txt"));
        assertEquals("new file", read("new file.txt"));
        // With a target folder, COPY keeps the entry's own path under it: docs/guide.txt into
        // manual gives manual/docs/guide.txt.
        assertEquals("guide", read("manual/docs/guide.txt"));
        assertEquals("new hot", read("lib/hot.dat"));
        assertFalse(new File(m_installation, "remove.txt").exists());
        // CLASSCOPY places each class under patch/classes by its package, com.drabenix.update
        // becoming com/drabenix/update.
        assertTrue(Arrays.equals(testClass("TouchAction"),
                Files.readAllBytes(new File(m_installation, "patch/classes/com/drabenix/update/TouchAction.class").toPath())));
        assertTrue(new File(m_installation, "patch/classes/com/drabenix/update/UserLauncher.class").exists());
        try(ZipFile merged = new ZipFile(jar))
        {
            assertTrue(merged.getEntry("x/old.txt") != null);
            assertTrue(merged.getEntry("com/drabenix/update/TouchAction.class") != null);
        }
        // Backups hold the makeInstallation contents of each file that was overwritten or deleted.
        assertEquals("old readme", read("patch/update1.zip/backup/readme.txt"));
        assertEquals("old hot", read("patch/update1.zip/backup/lib/hot.dat"));
        assertEquals("to be deleted", read("patch/update1.zip/backup/remove.txt"));
        List<String> uninstallLog = Files.readAllLines(new File(m_installation, "patch/update1.zip/uninstall.log").toPath());
        // The log repeats the patch lines as written, case and quotes included; lines after the
        // sixth are unchecked except the last, which must be the CLASSMERGE line.
        assertEquals(Arrays.asList("copy readme.txt", "COPY \"new file.txt\"", "COPY docs/guide.txt manual",
                "HOTCOPY hot.dat lib", "DELETE remove.txt", "DELETE missing.txt"), uninstallLog.subList(0, 6));
        assertEquals("CLASSMERGE lib/app.jar com.drabenix.update TouchAction.class", uninstallLog.get(uninstallLog.size() - 1));
    }

    @Test
    public void unknownCommandEndsThePatch() throws Exception
    {
        File patch = patch("update1.zip", "JARMERGE lib/app.jar x A.class\n");

        Run run = run("install", m_installation.getPath(), patch.getPath());

        // 255 is the exit code these tests expect for a failed run.
        assertEquals(255, run.m_exitCode);
        assertTrue(run.m_output.contains("SEVERE: Unknown command in the line: JARMERGE lib/app.jar x A.class"));
    }
}
