/*
 * Runs the updater's install mode end to end against a temporary installation: each test packs a
 * command list into a patch zip, runs it, and checks the exit code, the printed log, files in the
 * installation, or calls recorded by stub programs. Because the updater hands each line to the
 * method named by its first token, each keyword here (ACTION, REGEDIT, START, STOP, EXECUTE,
 * XEXECUTE, POSTEXECUTE, REBOOT) lands on the method of the same name.
 */
package com.drabenix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Installing a patch that runs actions, writes the registry, starts and stops programs and asks the user.
 */
public class InstallCommandsTest extends UpdaterTestCase
{
    /**
     * A failing action is only logged as WARNING, and a WARNING, unlike a SEVERE log, neither
     * aborts the patch nor starts the rollback, so the exit code stays 0 and the touched file
     * remains.
     */
    @Test
    public void runsTheActionAndOnlyWarnsWhenItFails() throws Exception
    {
        File patch = patch("update1.zip", "ACTION com.drabenix.update.TouchAction\n"
                + "ACTION com.drabenix.update.TouchAction\n", "TouchAction.class", testClass("TouchAction"));

        Run run = run("install", m_installation.getPath(), patch.getPath());

        assertEquals(0, run.m_exitCode);
        assertTrue(new File(m_installation, "action.txt").exists());
        assertTrue(run.m_output.contains("WARNING: Error executing action. Action description: Touch action"));
    }

    @Test
    public void regeditWritesTheRegistryAndRefusesOtherTypes() throws Exception
    {
        // Seeds the Version and Old values, so the REGEDIT lines have earlier values to write into
        // the uninstall log.
        Files.write(m_registry.toPath(), ("HKLM\\Software\\Drabenix\tVersion\tREG_SZ\t1.0\n"
                + "HKLM\\Software\\Drabenix\tOld\tREG_SZ\tgone soon\n").getBytes());
        // The quotes keep "2.0 beta" as one token, while the DWORD line is the one that fails.
        File patch = patch("update1.zip", "REGEDIT HKLM\\Software\\Drabenix Version \"2.0 beta\"\n"
                + "REGEDIT HKLM\\Software\\Drabenix Count 3 DWORD\n");

        Run run = run("install", m_installation.getPath(), patch.getPath());

        // The refused line logs SEVERE, which aborts the install and replays the uninstall log,
        // undoing the first line.
        assertEquals(255, run.m_exitCode);
        assertTrue(run.m_output.contains("SEVERE: Error updating registry value [HKLM\\Software\\Drabenix/Count]"));
        Run query = start(Arrays.asList("stubs/reg", "query", "HKLM\\Software\\Drabenix", "/v", "Version"));
        // The rollback restored the seeded 1.0, though the first line had already written 2.0
        // beta.
        assertTrue(query.m_output.contains("REG_SZ    1.0"));

        // A data path, a removal, and the .reg file in a temporary folder whose name holds a blank
        patch = patch("update2.zip", "REGEDIT HKLM\\Software\\Drabenix Version \"2.0 beta\"\n"
                + "REGEDIT HKLM\\Software\\Drabenix Path \"C:\\Program Files\\Drabenix\"\n"
                + "REGEDIT HKLM\\Software\\Drabenix Old - NULL\n");
        assertEquals(0, run(Arrays.asList("-Djava.io.tmpdir=" + m_temp.newFolder("temp folder")), "install",
                m_installation.getPath(), patch.getPath()).m_exitCode);
        query = start(Arrays.asList("stubs/reg", "query", "HKLM\\Software\\Drabenix", "/v", "Version"));
        assertTrue(query.m_output.contains("REG_SZ    2.0 beta"));
        query = start(Arrays.asList("stubs/reg", "query", "HKLM\\Software\\Drabenix", "/v", "Path"));
        assertTrue(query.m_output.contains("REG_SZ    C:\\Program Files\\Drabenix"));
        assertEquals(1, start(Arrays.asList("stubs/reg", "query", "HKLM\\Software\\Drabenix", "/v", "Old")).m_exitCode);
        // The log lies at installation/patch/update2.zip/uninstall.log, named after the patch
        // file, and uninstalling replays it in reverse, so the Old value is restored first.
        assertEquals(Arrays.asList("REGEDIT \"HKLM\\Software\\Drabenix\" \"Version\" \"1.0\" REG_SZ",
                "REGEDIT \"HKLM\\Software\\Drabenix\" \"Path\" \"null\" NULL",
                "REGEDIT \"HKLM\\Software\\Drabenix\" \"Old\" \"gone soon\" REG_SZ"),
                Files.readAllLines(new File(m_installation, "patch/update2.zip/uninstall.log").toPath()));
    }

    @Test
    public void startsAndStopsPrograms() throws Exception
    {
        installProgram("bin/tray");
        installProgram("bin/server");
        installProgram("bin/prog");
        // START TRAY, START SERVER and POSTEXECUTE run only at the end of the run, after the
        // patch's last line.
        File patch = patch("update1.zip", "STOP ALL\n"
                + "STOP bin/prog true\n"
                + "START TRAY \"/minimized window\"\n"
                + "START SERVER\n"
                + "START bin/prog true\n"
                + "EXECUTE bin/prog true\n"
                + "XEXECUTE true \"bin/prog\" one \"two three\"\n"
                + "POSTEXECUTE bin/prog after\n");

        Run run = run("install", m_installation.getPath(), patch.getPath());

        assertEquals(0, run.m_exitCode);
        // The first six calls follow the order of the lines.
        List<String> calls = programCalls(9);
        assertEquals(Arrays.asList("tray -stop", "server -stop", "prog -stop", "prog -start", "prog -start",
                "prog one two three"), calls.subList(0, 6));
        // Sorted because the end-of-run programs are started without waiting, so they may record
        // their calls in any order.
        assertEquals(Arrays.asList("prog after", "server -start", "tray -start /minimized window"),
                Arrays.asList(calls.subList(6, 9).stream().sorted().toArray()));
    }

    @Test
    public void asksToCloseOfficeAndToRestartTheComputer() throws Exception
    {
        // STOP OFFICE asks the user to close Office during the patch, while REBOOT defers its
        // request to the end of the run.
        File patch = patch("update1.zip", "STOP OFFICE\nREBOOT\n");

        Run run = run("install", m_installation.getPath(), patch.getPath());

        assertEquals(0, run.m_exitCode);
        assertTrue(run.m_output.contains("dialog: Please close all Office applications, then click OK to go on."));
        assertTrue(run.m_output.contains("dialog: The update is complete. Please restart your computer."));
    }
}
