/*
 * These tests cover describing patches, installing one fetched over HTTP, and cancelling a slow
 * download. They also cover a RESTART that hands the next patch to a fresh updater process, an
 * updater that replaces its own jar, and the choice of language from a culture file or else from
 * the system. Most runs go through run(), whose UserLauncher prints each window, its title changes
 * and its text, and answers dialogs with Yes. The self-update test starts the jar directly with
 * start() instead. Checks compare printed output, exit codes, file contents and listing()
 * snapshots.
 */
package com.drabenix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Describing patches, downloading a patch, restarting the updater and speaking the user's language.
 */
public class RunTest extends UpdaterTestCase
{
    @Test
    public void describePrintsVersionsAndChangesNothing() throws Exception
    {
        // The snapshot comes first, but the patches are written to the temporary root outside the
        // installation, so they cannot change it.
        Map<String, String> before = listing();
        File first = patch("update1.zip", "VERSION 1.1\nDESCRIPTION \"First fix\"\nCOPY readme.txt\n",
                "readme.txt", "new readme");
        File second = patch("update2.zip", "VERSION 1.2\nDESCRIPTION \"Second fix\"\nDELETE remove.txt\n");

        Run run = run("describe", m_installation.getPath(), first.getPath(), second.getPath());

        assertEquals(0, run.m_exitCode);
        assertTrue(run.m_output.contains("INFO: VERSION 1.1"));
        assertTrue(run.m_output.contains("INFO: DESCRIPTION \"First fix\""));
        assertTrue(run.m_output.contains("INFO: VERSION 1.2"));
        assertTrue(run.m_output.contains("INFO: DESCRIPTION \"Second fix\""));
        // UserLauncher prints "window:" for each window that opens, so describe opens none.
        assertFalse(run.m_output.contains("window:"));
        assertEquals(before, listing());
        assertFalse(new File(m_installation, "patch").exists());
    }

    @Test
    public void installsADownloadedPatchAndCancelsASlowDownload() throws Exception
    {
        // Seed 1 gives the same filler every run, and random bytes hardly compress, so the slow
        // patch stays near 40000 bytes: about 40 chunks of 1000 at 200 ms each, some 8 seconds to
        // send.
        byte[] filler = new byte[40000];
        new Random(1).nextBytes(filler);
        final byte[] patch = Files.readAllBytes(patch("update1.zip", "COPY readme.txt\n",
                "readme.txt", "new readme").toPath());
        final byte[] slowPatch = Files.readAllBytes(patch("slow.zip", "COPY readme.txt\n",
                "readme.txt", "slow readme", "filler", filler).toPath());
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Requests come for /patches/update1.zip or /patches/slow.zip; any path not ending in
            // slow.zip gets the quick patch.
            boolean slow = exchange.getRequestURI().getPath().endsWith("slow.zip");
            byte[] body = slow ? slowPatch : patch;
            // The length is sent up front, so the body goes out with a fixed length rather than in
            // chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                for(int sent = 0; sent < body.length; sent += 1000)
                {
                    out.write(body, sent, Math.min(1000, body.length - sent));
                    out.flush();
                    // The quick patch sleeps 0 ms, so only the slow one is held back.
                    Thread.sleep(slow ? 200 : 0);
                }
            }
            catch(Exception e)
            {
                // the updater has gone
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/patches/";
        try
        {
            // A URL instead of a file path makes the updater download the patch, shown by the
            // Download window.
            Run run = run("install", m_installation.getPath(), address + "update1.zip");

            assertEquals(0, run.m_exitCode);
            assertTrue(run.m_output.contains("window: Drabenix Download"));
            assertEquals("new readme", read("readme.txt"));
            assertTrue(new File(m_installation, "patch/update1.zip/uninstall.log").exists());

            // With no closeWhen set, UserLauncher closes the Download window as soon as it opens
            // and then answers Yes to the cancel dialog.
            run = run(Arrays.asList("-Dlauncher.close=Download"), "install", m_installation.getPath(),
                    address + "slow.zip");

            // 254 marks a cancelled run; readme.txt still holds the first patch's text, so the
            // slow patch's COPY left no trace.
            assertEquals(254, run.m_exitCode);
            assertTrue(run.m_output.contains("dialog: Do you want to cancel the update?"));
            assertEquals("new readme", read("readme.txt"));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void restartInstallsTheNextPatchInAFreshUpdater() throws Exception
    {
        File first = patch("update1.zip", "VERSION 1.1\nCOPY first.txt\nRESTART\n", "first.txt", "first");
        File second = patch("update2.zip", "VERSION 1.2\nCOPY second.txt\n", "second.txt", "second");

        Run run = run("install", m_installation.getPath(), first.getPath(), second.getPath());

        assertEquals(0, run.m_exitCode);
        assertEquals("first", read("first.txt"));
        assertEquals("second", read("second.txt"));
        // Splitting on the window title gives the text before the first window and one part per
        // window; 3 parts means exactly two windows, one per updater.
        String[] windows = run.m_output.split("window: Drabenix Update");
        assertEquals(3, windows.length);
        assertTrue(windows[1].contains("window text: Installing update 1 of 2: 1.1"));
        // The first updater's window closes before the second updater opens its own.
        assertTrue(windows[1].contains("closed: Drabenix Update"));
        assertTrue(windows[2].contains("window text: Installing update 2 of 2: 1.2"));
    }

    @Test
    public void selfUpdateRunsTheNewUpdaterAfterRestart() throws Exception
    {
        // The built jar is copied into the installation, so that the patch's COPY chunksup.jar
        // overwrites the very jar this run starts from.
        File jar = new File(m_installation, "chunksup.jar");
        Files.copy(new File("target/chunksup.jar").toPath(), jar.toPath());
        File newJar = new File(m_temp.getRoot(), "chunksup.jar");
        // Each entry is copied unchanged except the en_US resource, whose welcome text changes, so
        // the printed welcome shows which jar is running.
        try(ZipFile old = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newJar)))
        {
            for(ZipEntry entry : Collections.list((Enumeration<ZipEntry>)old.entries()))
            {
                byte[] bytes = old.getInputStream(entry).readAllBytes();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().endsWith("tigerlogicRes_en_US.properties")
                        ? new String(bytes, StandardCharsets.UTF_8).replace("welcome=Updater", "welcome=New updater")
                                .getBytes(StandardCharsets.UTF_8) : bytes);
            }
        }
        File first = patch("update1.zip", "COPY chunksup.jar\nRESTART\n", "chunksup.jar",
                Files.readAllBytes(newJar.toPath()));
        File second = patch("update2.zip", "VERSION 1.2\n");

        // Started with java -jar instead of UserLauncher, the output holds only what the updater
        // itself prints, no window lines.
        Run run = start(new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.language=en", "-Duser.country=US", "-jar", jar.getPath(),
                "install", m_installation.getPath(), first.getPath(), second.getPath())));

        assertEquals(0, run.m_exitCode);
        // The old welcome comes first and the new one appears after RESTART, so the second patch
        // is installed by the new jar.
        assertTrue(run.m_output.startsWith("Updater\n"));
        assertTrue(run.m_output.contains("New updater\n"));
        assertTrue(run.m_output.contains("Installing update 2 of 2: 1.2"));
        assertTrue(Arrays.equals(Files.readAllBytes(newJar.toPath()), Files.readAllBytes(jar.toPath())));
    }

    @Test
    public void speaksTheLanguageOfCultureInfoElseTheSystem() throws Exception
    {
        // The culture file sits in the parent of the folder that tigerlogic.home names.
        File home = new File(m_temp.getRoot(), "home");
        File cultureInfo = new File(m_temp.getRoot(), "cultureinfo.xml");
        String homeOption = "-Dtigerlogic.home=" + home;
        File patch = patch("update1.zip", "VERSION 1.1\n");
        Files.write(cultureInfo.toPath(), "<culture-info language=\"fr\" country=\"FR\"/>".getBytes());

        // Where the platform's charset is not UTF-8 (the launcher still prints in UTF-8)
        Run run = run(Arrays.asList(homeOption, "-Dfile.encoding=ISO-8859-1", "-Dsun.stdout.encoding=UTF-8"),
                "install", m_installation.getPath(), patch.getPath());

        assertTrue(run.m_output.contains("window: Drabenix Mise à jour"));
        assertTrue(run.m_output.contains("window text: Installation de la mise à jour 1 sur 1\u00a0: 1.1"));

        // An Italian culture file with a German system gives the English title, not the German
        // one.
        Files.write(cultureInfo.toPath(), "<culture-info language=\"it\" country=\"IT\"/>".getBytes());
        run = run(Arrays.asList(homeOption, "-Duser.language=de", "-Duser.country=DE"), "install",
                m_installation.getPath(), patch.getPath());
        assertTrue(run.m_output.contains("window: Drabenix Update"));

        // With no culture file, the system's German decides.
        cultureInfo.delete();
        run = run(Arrays.asList(homeOption, "-Duser.language=de", "-Duser.country=DE"), "install",
                m_installation.getPath(), patch.getPath());
        assertTrue(run.m_output.contains("window: Drabenix Aktualisierung"));
    }
}
