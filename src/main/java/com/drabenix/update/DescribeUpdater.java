/*
 * Logs the VERSION and DESCRIPTION lines of an update script at INFO, word for word, and turns
 * every other command handler shown here into a no-op, so a script can be read through to report
 * what it contains without installing anything. Each handler receives the raw command line and its
 * split values, but only the raw line is used.
 */
package com.drabenix.update;

import java.util.logging.Level;

public class DescribeUpdater extends Updater
{
    /**
     * The whole command line is logged, not values[1], so the keyword and any quoting appear in
     * the output as written in the script.
     */
    protected void version(String commandLine, String[] values)
    {
        log(Level.INFO, commandLine);
    }

    protected void description(String commandLine, String[] values)
    {
        log(Level.INFO, commandLine);
    }

    /**
     * Empty on purpose in this subclass: nothing is started, copied, deleted or written, and
     * nothing is added to the uninstall log.
     */
    protected void start(String commandLine, String[] values)
    {
    }

    protected void stop(String commandLine, String[] values)
    {
    }

    protected void execute(String commandLine, String[] values)
    {
    }

    protected void action(String commandLine, String[] values)
    {
    }

    protected void copy(String commandLine, String[] values)
    {
    }

	protected void hotcopy(String commandLine, String[] values)
	{
	}

	protected void delete(String commandLine, String[] values)
	{
	}

    protected void jarmerge(String commandLine, String[] values)
    {
    }

    protected void classmerge(String commandLine, String[] values)
    {
    }

    protected void classcopy(String commandLine, String[] values)
    {
    }

    protected void reboot(String commandLine, String[] values)
    {
    }

    protected void regedit(String commandLine, String[] values)
    {
    }

    protected void restart(String commandLine, String[] values)
    {
    }

    protected void xexecute(String commandLine, String[] values)
    {
    }

    protected void postexecute(String commandLine, String[] values)
    {
    }    
}
