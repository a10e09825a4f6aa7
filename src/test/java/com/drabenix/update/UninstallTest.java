/*
 * These tests check that uninstalling a patch, failing an install and cancelling one all return
 * the installation to what makeInstallation wrote. Files are compared through listing(), and the
 * registry file is compared on its own. The first test installs a patch of many command kinds,
 * including a registry edit and an action class, then uninstalls it. The others stop an install
 * halfway through, either by an error or by the user closing the window.
 */
package com.drabenix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * Uninstalling a patch, and rolling back an install that fails or is cancelled.
 */
public class UninstallTest extends UpdaterTestCase
{
    /**
     * One registry line: key, value name, type and data separated by tabs; the comparisons drop
     * the trailing newline with trim().
     */
    private static final String REGISTRY = "HKLM\\Software\\Drabenix\tVersion\tREG_SZ\t1.0\n";

    @Test
    public void uninstallRestoresTheInstallation() throws Exception
    {
        // The registry file lies outside the installation, so listing() misses it and it is
        // checked separately.
        Files.write(m_registry.toPath(), REGISTRY.getBytes());
        Map<String, String> before = listing();
        // REGEDIT changes one value and adds another; ACTION runs TouchAction, loaded from the
        // class that CLASSCOPY places.
        File patch = patch("update1.zip", "STOP OFFICE\n"
                + "COPY readme.txt\n"
                + "COPY added.txt lib\n"
                + "DELETE remove.txt\n"
                + "HOTCOPY hot.dat lib\n"
                + "CLASSCOPY com.drabenix.update TouchAction.class\n"
                + "REGEDIT HKLM\\Software\\Drabenix Version 2.0\n"
                + "REGEDIT HKLM\\Software\\Drabenix Added yes\n"
                + "ACTION com.drabenix.update.TouchAction\n",
                "readme.txt", "new readme", "added.txt", "added", "hot.dat", "new hot",
                "TouchAction.class", testClass("TouchAction"));
        assertEquals(0, run("install", m_installation.getPath(), patch.getPath()).m_exitCode);
        // action.txt shows that TouchAction's execute ran.
        assertTrue(new File(m_installation, "action.txt").exists());

        Run run = run("uninstall", m_installation.getPath(), patch.getPath());

        assertEquals(0, run.m_exitCode);
        assertEquals(before, listing());
        assertEquals(Arrays.asList(REGISTRY.trim()), Files.readAllLines(m_registry.toPath()));
        assertFalse(new File(m_installation, "patch/update1.zip").exists());
        assertFalse(new File(m_installation, "patch/classes").exists());
    }

    @Test
    public void failedInstallIsRolledBack() throws Exception
    {
        Files.write(m_registry.toPath(), REGISTRY.getBytes());
        Map<String, String> before = listing();
        // lacking.txt has no entry in the zip, so the install fails after changing readme and the
        // registry, before DELETE.
        File patch = patch("update1.zip", "COPY readme.txt\n"
                + "REGEDIT HKLM\\Software\\Drabenix Version 2.0\n"
                + "COPY lacking.txt\n"
                + "DELETE remove.txt\n", "readme.txt", "new readme");

        Run run = run("install", m_installation.getPath(), patch.getPath());

        assertEquals(255, run.m_exitCode);
        assertTrue(run.m_output.contains("SEVERE: Could not find the file lacking.txt in the patch."));
        // A line holding a tab and "at " would be a stack trace; the run must report only the
        // message.
        assertFalse(run.m_output.contains("\tat "));
        assertEquals(before, listing());
        assertEquals(Arrays.asList(REGISTRY.trim()), Files.readAllLines(m_registry.toPath()));
    }

    @Test
    public void cancelledInstallIsRolledBack() throws Exception
    {
        File started = new File(m_temp.getRoot(), "started");
        // The script marks its start in the temporary root, outside the listing, then sleeps 2 s,
        // so the cancel falls while EXECUTE runs.
        write("bin/slow", "#!/bin/sh\ntouch '" + started + "'\nsleep 2\n").setExecutable(true);
        Map<String, String> before = listing();
        File patch = patch("update1.zip", "COPY readme.txt\n"
                + "EXECUTE bin/slow true\n"
                + "DELETE remove.txt\n", "readme.txt", "new readme");

        // closeWhen holds back the close until the marker exists, so the window closes during the
        // script, not before it.
        Run run = run(Arrays.asList("-Dlauncher.close=Update", "-Dlauncher.closeWhen=" + started),
                "install", m_installation.getPath(), patch.getPath());

        assertEquals(254, run.m_exitCode);
        assertTrue(run.m_output.contains("dialog: Do you want to cancel the update?"));
        // The title changes to show canceling; UserLauncher prints each title change.
        assertTrue(run.m_output.contains("window: Drabenix (canceling)"));
        assertEquals(before, listing());
    }
}
