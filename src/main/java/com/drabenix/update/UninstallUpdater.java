package com.drabenix.update;

import java.io.File;
import java.util.logging.Level;

/**
 * <p>
 * <code>Updater</code> that reverts the updating operations 
 * on the local machine, restoring the files from the backups.
 * </p>
 */
public class UninstallUpdater extends InstallUpdater {

  /**
   * Starting an uninstall performs the install stop step.
   */
  @Override
  public void start (String line, String[] tokens) throws Exception {

    super.stop(line, tokens);
  }
  
  /**
   * Stopping an uninstall performs the install start step.
   */
  @Override
  public void stop (String line, String[] tokens) throws Exception {

    super.start(line, tokens);
  }
  
  /**
   * Runs the given program with the -stop argument, optionally waiting
   * for it to finish.
   */
  @Override
  protected void execute (String strLine, String[] tokens) {

    if (tokens.length != 2 && tokens.length != 3) {

      log(Level.SEVERE, "Invalid parameter(s) in the line: " + strLine);      
    }

    boolean waitToFinish;

    if (tokens.length == 3) {
      waitToFinish = Boolean.valueOf(tokens[2]).booleanValue();
    }
    else {
      waitToFinish = false;
    }
    executeProgram("\"" + m_installationPath + tokens[1] + "\" -stop", strLine, waitToFinish);
  }

  /**
   * Execute in reverse an action which hasn't got a backup file.
   */
  @Override
  protected void action(String strLine, String[] tokens) throws Exception {

    com.drabenix.update.actions.UpdateAction action = null;

    try {
      action = loadAndRetrieveUpdateAction(strLine, tokens);
    }
    catch (Exception e) {
      checkException(e);
      log(Level.WARNING, "Uninstall for EXECUTE not fully supported.\n" + strLine, e);
    }
    
    if (action != null) {          
      try {           
        action.rollback();
      }
      catch (Exception e) {
        checkException(e);
        log(Level.SEVERE, "Error executing " + strLine);  
      }     
    }
  }

  /**
   * Reverts a COPY by moving the backup file back to the original location.
   * If no backup file exists, the copied file is only removed.
   */
  @Override
  protected void copy(String strLine, String[] tokens) {

    if ((tokens.length != 2) && (tokens.length != 3)) {

      log(Level.SEVERE, "Invalid parameter(s) in the line: " + strLine);      
    }

    String filename = tokens[1];
    String path = tokens.length == 3 ? tokens[2] : "";
    File filePath = new File (checkSlashes(m_installationPath, path));
    File originalFile = new File (checkSlashes(m_installationPath, path, filename));
    
    if (originalFile.lastModified() < m_startTime) {

      File replacementFile = retrieveBackupFile(originalFile.getAbsolutePath());

      if (replacementFile != null) {

        replacementFile.setLastModified(System.currentTimeMillis());
      }

      if (originalFile.exists()) {

        originalFile.delete();
      }
        
      if (replacementFile != null) {
        if (!filePath.exists()) {

          if (!filePath.mkdirs()) {

            log(Level.SEVERE, "Could not create class path " + filePath.getPath());
          }
        }
        moveFile(replacementFile, originalFile);      
      }
    }
  }

  /**
   * Reverts a HOTCOPY.
   * If the temporal file exists, it is deleted together with the backup.
   * Otherwise the file is replaced by its backup.
   */
  @Override
  protected void hotcopy(String strLine, String[] tokens) {    

    if ((tokens.length != 3) && (tokens.length != 4)) {

      log(Level.SEVERE, "Invalid parameter(s) in the line: " + strLine);      
    }

    String filename = tokens[1];
    String path = tokens[2];    
    File originalFile = new File(checkSlashes(m_installationPath, path, filename));
    File backupFile = retrieveBackupFile(originalFile.getAbsolutePath());

    if (tokens.length == 4) {

      String rdtaTempName = tokens[3];
      File rdtaFile = new File (checkSlashes(m_installationPath, path, rdtaTempName));

      if (rdtaFile.exists()) {

        if (!rdtaFile.delete()) {

          log(Level.WARNING, "Could not delete hotcopy temp file: " + rdtaTempName);      
        }
        if (backupFile != null && backupFile.exists()) {

          backupFile.delete();
        }
      }
      else {

        if (originalFile.lastModified() < m_startTime) {

          if (!originalFile.delete()) {

            log(Level.WARNING, "Could not delete file: " + originalFile.getPath());      
          }
          if (backupFile != null) {

            backupFile.setLastModified(System.currentTimeMillis());
            moveFile(backupFile, originalFile);          
          }
        }
      }
    }
    else {

      if (originalFile.lastModified() < m_startTime) {

        if (!originalFile.delete()) {

          log(Level.WARNING, "Could not delete file: " + originalFile.getPath());      
        }

        if (backupFile != null) { 

          backupFile.setLastModified(System.currentTimeMillis());
          moveFile(backupFile, originalFile);          
        }
      }
    }
  }

  /**
   * Reverts a DELETE by moving the backup file back to the original location.
   *
   * @param strLine The line that has been read from the lstPatch file.
   * @param tokens A token array, in which the 
   *        first position is the key word (in this case DELETE), followed by the
   *        rest of the data to be used to be parsed.
   */
  @Override
  protected void delete(String strLine, String[] tokens) {
    
    if ((tokens.length != 2) && (tokens.length != 3)) {

      log(Level.SEVERE, "Invalid parameter(s) in the line: " + strLine);      
    }
    
    String filename = tokens[1];
    String path = tokens.length == 3 ? tokens[2] : ""; // Empty when the file is in the installation root.
    File filePath = new File (checkSlashes(m_installationPath, path));
    File originalFile = new File (checkSlashes(m_installationPath, path, filename));      
    
    if (originalFile.lastModified() < m_startTime) {
      
      File replacementFile = retrieveBackupFile(originalFile.getAbsolutePath());

      if (replacementFile != null) {

        replacementFile.setLastModified(System.currentTimeMillis());
      }

      if (originalFile.exists()) {

        originalFile.delete();
      }
        
      if (replacementFile != null) {
        if (!filePath.exists()) {

          if (!filePath.mkdirs()) {

            log(Level.SEVERE, "Could not create class path " + filePath.getPath());
          }
        }
        moveFile(replacementFile, originalFile);
      }
    }
  }

  /**
   * CLASSMERGE is not reverted on uninstall.
   */
  @Override
  protected void classmerge (String strLine, String[] tokens) {
  }

  /**
   * Reverts a CLASSCOPY by moving the backup class files back to the
   * patch classes folder.
   *
   * @param strLine The line that has been read from the lstPatch file.
   * @param tokens A token array, in which the 
   *        first position is the key word (in this case CLASSCOPY), followed by the
   *        rest of the data to be used to be parsed.
   */
  @Override
  protected void classcopy(String strLine, String[] tokens) {

    String path = getPathFromPackage(tokens[1]);        
    File destPath = new File(checkSlashes(m_patchClassesPath, path));
  
    for (int i = 2; i < tokens.length; i++) {

      File replacementFile;        
      File originalFile = new File (checkSlashes(destPath.getPath(), tokens[i]));      
    
      if (originalFile.lastModified() < m_startTime) {

        replacementFile = retrieveBackupClassFile(tokens[1], tokens[i]);

        if (replacementFile != null) {

          replacementFile.setLastModified(System.currentTimeMillis());
        }

        if (originalFile.exists()) {

          if (!originalFile.delete()) {

            log(Level.WARNING, "Could not delete file: " + originalFile.getPath());      
          }
        }
        
        if (replacementFile != null) {

          if (!destPath.exists()) {

            if (!destPath.mkdirs()) {

              log(Level.SEVERE, "Could not create class path " + destPath.getPath());
            }
          }

          moveFile(replacementFile, originalFile);      
        }
      }
    }
    // Remove the empty directories,
    // starting from the destpath.
    prune(destPath, m_patchPath);                    
  }

  /**
   * Executes a REGEDIT line, to write to the MS-Windows registry.
   *
   * @param strLine The line that has been read from the lstPatch file.
   * @param tokens A token array, in which the first position is the key word
   *        REGEDIT, followed by the key, value, data and type.
   */
  @Override
  protected void regedit(String strLine, String[] tokens) {

    if (tokens.length != 5) {

      log(Level.SEVERE, "Invalid parameter(s) in the line: " + strLine);
    }
    
    String key = tokens[1];
    String value = tokens[2];
    String data = tokens[3];
    String type = tokens[4];    
    
    try {      
      
      if (!RegistryEditor.writeRegistryValue(key, value, data, type, m_patchPath)){
        
        log(Level.SEVERE, "Error updating registry value [" + key + "\\" + value + "]");                
      }
    }
    catch (Exception e) {
      log(Level.SEVERE, "Error updating registry value [" + key + "\\" + value + "]");                      
    }
  }

  /**
   * RESTART is not reverted on uninstall.
   */
  @Override
  protected void restart(String strLine, String[] tokens) {
  }

  /**
   * XEXECUTE is not reverted on uninstall.
   */
  @Override
  protected void xexecute(String strLine, String[] tokens) {
  }

  /**
   * POSTEXECUTE is not reverted on uninstall.
   */
  @Override
  protected void postexecute(String strLine, String[] tokens) {
  }
}
