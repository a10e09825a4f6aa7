package com.drabenix.update;

import com.drabenix.update.actions.AbstractUpdateAction;

import java.io.File;

/**
 * An update action that a test's patch carries: it creates action.txt in the installation, and fails when the file
 * is there already. Its rollback deletes the file.
 */
public class TouchAction extends AbstractUpdateAction
{
    public void execute() throws Exception
    {
        if(!new File(m_installationDirectory, "action.txt").createNewFile())
        {
            throw new Exception("action.txt is there already");
        }
    }

    public void rollback()
    {
        new File(m_installationDirectory, "action.txt").delete();
    }

    public String describe()
    {
        return "Touch action";
    }

    public int progress()
    {
        return 100;
    }

    public String progressDescription()
    {
        return describe();
    }
}
