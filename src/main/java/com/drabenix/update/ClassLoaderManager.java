package com.drabenix.update;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;

/**
 * This class is in charge of initializing the software update process. It loads the updater class in a new
 * ClassLoader built from the system class path. Whenever the updater requests a restart, a fresh ClassLoader is
 * created so that replaced classes take effect while the current JVM is kept alive.
 */
public class ClassLoaderManager
{
    public static void main(String[] args)
    {
        // The system class loader is no URLClassLoader on Java 9 and later: the URLs come from the class path.
        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[classPath.length];
        Class[] ptypes = {args.getClass(), Integer.class};
        Integer updateResult = null;
        try
        {
            for(int i = 0; i < classPath.length; i++)
            {
                urls[i] = new File(classPath[i]).toURI().toURL();
            }
            // Resources are read afresh from the jars, not from a cache: a patch may replace a jar
            URLConnection.setDefaultUseCaches("jar", false);
            Integer updateIndex = new Integer(0);
            do
            {
                if(m_currentClassLoader != null)
                {
                    // The jars of the updater that asked for the restart are let go
                    m_currentClassLoader.close();
                }
                m_currentClassLoader = new URLClassLoader(urls, null);
                Class updaterClass = m_currentClassLoader.loadClass(UPDATER_CLASS);
                Method mainMethod = updaterClass.getDeclaredMethod(ENTRY_METHOD, ptypes);
                Integer[] result = (Integer[])mainMethod.invoke(null, new Object[] {args, updateIndex});
                updateResult = result[0];
                updateIndex = result[1];
            }
            while(updateResult.intValue() == RESTART_CODE.intValue());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            updateResult = null;
        }
        finally
        {
            // No result when the updater could not be loaded or run
            System.exit(updateResult != null ? updateResult.intValue() : ERROR_CODE.intValue());
        }
    }

    private static URLClassLoader m_currentClassLoader;

    private static String UPDATER_CLASS = "com.drabenix.update.Updater";
    private static String ENTRY_METHOD = "update";

    public static Integer CANCELLED_CODE = new Integer(-2);
    public static Integer ERROR_CODE = new Integer(-1);
    public static Integer SUCCESS_CODE = new Integer(0);
    public static Integer RESTART_CODE = new Integer(1);
}
