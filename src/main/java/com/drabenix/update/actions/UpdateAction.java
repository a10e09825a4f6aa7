package com.drabenix.update.actions;

/**
 * One step of an update. execute and rollback may throw any Exception, so callers must catch
 * Exception. describe and progressDescription return text in the current language.
 */
public interface UpdateAction
{
  /**
   *
   * Sets the installation directory of the product.
   * @param installDirectory installation directory
   *
   */

  public void setInstallationDirectory(String installDirectory);

  /**
   *
   * Executes the instructions for the action.
   *
   * @throws java.lang.Exception
   */

  public void execute()
    throws Exception;

  /**
   *
   * Rolls back the instructions for the action.
   * @throws java.lang.Exception
   */
  public void rollback()
    throws Exception;

  /**
   *
   * Returns the description of the action in a given language.
   * @return description of the action in a given language
   */
  public String describe();

  /**
   *
   * Returns the progress of the executed action as an integer.
   *
   * @return progress of the executed action
   */
  public int progress();

  /**
   *
   * Returns the progress description of the executed action in a given language.
   * @return progress description in a given language
   */

  public String progressDescription();
}
