package com.drabenix.update.actions;

/**
 * Base for update actions. It holds the installation directory and offers a helper that kills a
 * process after a timeout.
 */
public abstract class AbstractUpdateAction
  implements UpdateAction
{
  /**
   *
   * Sets the installation directory of the product.
   *
   * @param dir directory where installer was ran
   */
  public void setInstallationDirectory(String dir) {
    m_installationDirectory = dir;
  }

  /**
   * Starts a thread that will kill the given process if it doesn't complete
   * before the specified timeout.
   *
   * @param process the process which is expected to complete in timeout
   *                milliseconds.  This method will timeout the process if
   *                it doesn't complete before timeout milliseconds.
   * @param timeout the time to wait before timing out the given process.  This
   *                value is expressed in milliseconds.
   */
  protected static void timeoutProcess(final Process process, final long timeout)
  {
    // This is a non-daemon thread, so it keeps the JVM running until the timeout has passed.
    Thread timeoutThread = new Thread() {
      public void run()
      {
        // The finally block also runs when the sleep is interrupted, so the process is destroyed
        // either way.
        try {
          sleep(timeout);
        }
        catch (InterruptedException ie) {
          // nothing to do, return
          return;
        }
        finally {
          // timed out process, kill it
          process.destroy();
        }
      }
    };
    timeoutThread.start();
  }


  /** The installation directory of the product */
  protected String m_installationDirectory;
}
