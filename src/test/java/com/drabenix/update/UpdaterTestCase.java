package com.drabenix.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the updater as its users do, in a process of its own started through ClassLoaderManager, with stubs/ first
 * on PATH, on patches that the tests make.
 */
public abstract class UpdaterTestCase
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    protected File m_installation;
    protected File m_registry;
    protected File m_programCalls;

    /** The result of a run: its exit code and what it printed. */
    protected static class Run
    {
        int m_exitCode;
        String m_output;
    }

    @Before
    public void makeInstallation() throws IOException
    {
        m_installation = m_temp.newFolder("installation");
        m_registry = new File(m_temp.getRoot(), "registry");
        m_programCalls = new File(m_temp.getRoot(), "program-calls.log");
        write("readme.txt", "old readme");
        write("lib/hot.dat", "old hot");
        write("remove.txt", "to be deleted");
    }

    /** Writes a file of the installation. */
    protected File write(String path, String text) throws IOException
    {
        File file = new File(m_installation, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected String read(String path) throws IOException
    {
        return new String(Files.readAllBytes(new File(m_installation, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Puts the program stand-in into the installation under the given path. */
    protected void installProgram(String path) throws IOException
    {
        File program = new File(m_installation, path);
        program.getParentFile().mkdirs();
        Files.copy(new File("stubs/program").toPath(), program.toPath());
    }

    /**
     * Makes a patch: its patch.lst holds the lines, and the entries come as name and content pairs, a content
     * being a String or bytes.
     */
    protected File patch(String name, String lines, Object... entries) throws IOException
    {
        File patch = new File(m_temp.getRoot(), name);
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(patch)))
        {
            zip.putNextEntry(new ZipEntry("patch.lst"));
            zip.write(lines.getBytes(StandardCharsets.UTF_8));
            for(int i = 0; i < entries.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry((String)entries[i]));
                zip.write(entries[i + 1] instanceof String
                        ? ((String)entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[])entries[i + 1]);
            }
        }
        return patch;
    }

    /** The bytes of a compiled test class, to put into a patch. */
    protected static byte[] testClass(String simpleName) throws IOException
    {
        return Files.readAllBytes(new File("target/test-classes/com/drabenix/update/" + simpleName + ".class").toPath());
    }

    /** Runs the updater from target/chunksup.jar through the UserLauncher, with English as the system language. */
    protected Run run(String... args) throws Exception
    {
        return run(new ArrayList<String>(), args);
    }

    protected Run run(List<String> javaOptions, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=UTF-8", "-Duser.language=en", "-Duser.country=US"));
        command.addAll(javaOptions);
        command.addAll(Arrays.asList("-cp", "target/chunksup.jar" + File.pathSeparator + "target/test-classes",
                "com.drabenix.update.UserLauncher"));
        command.addAll(Arrays.asList(args));
        return start(command);
    }

    /** Runs a command with stubs/ first on PATH, the stand-ins' files in the test's folder. */
    protected Run start(List<String> command) throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator
                + System.getenv("PATH"));
        builder.environment().put("STUB_REGISTRY", m_registry.getPath());
        builder.environment().put("STUB_PROGRAM_LOG", m_programCalls.getPath());
        Process process = builder.start();
        Run run = new Run();
        run.m_output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run.m_exitCode = process.waitFor();
        System.out.println(run.m_output);
        return run;
    }

    /** The files of the installation, each with a checksum of its content. */
    protected Map<String, String> listing() throws Exception
    {
        Map<String, String> listing = new TreeMap<String, String>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try(Stream<Path> paths = Files.walk(m_installation.toPath()))
        {
            for(Path path : (Iterable<Path>)paths.filter(Files::isRegularFile)::iterator)
            {
                listing.put(m_installation.toPath().relativize(path).toString(),
                        Arrays.toString(digest.digest(Files.readAllBytes(path))));
            }
        }
        return listing;
    }

    /** Waits for the program stand-in to have recorded the given number of calls, and gives them. */
    protected List<String> programCalls(int count) throws Exception
    {
        for(int i = 0; i < 100 && (!m_programCalls.exists() || Files.readAllLines(m_programCalls.toPath()).size() < count); i++)
        {
            Thread.sleep(50);
        }
        return Files.readAllLines(m_programCalls.toPath());
    }
}
