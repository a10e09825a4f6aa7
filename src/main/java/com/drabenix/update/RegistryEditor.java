package com.drabenix.update;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *     This class allows to read and write registry values.
 * <p>
 *     It issues commands to "reg" or "regedit", depending on the Windows version.
 */

public class RegistryEditor {

    private static String m_osName;

    /** Size of the buffer used to read from the registry. */
    private final static int DEFAULT_BUFFER_SIZE = 1024;
    /** Command prefix to read the registry with REG.EXE. */
    private static final String REG_QUERY_PREFIX = "reg query \"";
    /** Command prefix to export the registry with regedit on older Windows versions. */
    private static final String REG_NT_QUERY_PREFIX = "regedit /E ";
    /** Value part of the REG.EXE query command. */
    private static final String REG_QUERY_VALUE = "\" /v ";
    /** Code used by REG.EXE when the value is a string. */
    private static final String STRING_RESULT_CODE = "REG_SZ";
    /** Code used by REG.EXE when the value is binary data. */
    private static final String BINARY_RESULT_CODE = "REG_BINARY";
    /** Code used by REG.EXE when the value is a DWORD. */
    private static final String DWORD_RESULT_CODE = "REG_DWORD";
    /** Code used by REG.EXE when the value is a multivalue string. */
    private static final String MULTIVALUE_STRING_RESULT_CODE = "REG_MULTI_SZ";
    /** Code used by REG.EXE when the value is an expandable string. */
    private static final String EXPANDABLE_STRING_RESULT_CODE = "REG_EXPAND_SZ";
    /** Code returned when the value does not exist. */
    private static final String NULL_TYPE_CODE = "NULL";
    /** Type code for strings. */
    private static final String STRING = "STRING";
    /** Type code for binary data */
    private static final String BINARY = "BINARY";
    /** Type code for DWORD data */
    private static final String DWORD = "DWORD";
    /** Type code for multivalue strings. */
    private static final String MULTIVALUE_STRING = "MULTI_STRING";
    /** Type code for expandable strings. */
    private static final String EXPANDABLE_STRING = "EXPANDABLE_STRING";
    /** Prefix for DWORD values in .REG files */
    private static final String DWORD_PREFIX = "dword:";
    /** Prefix for MULTI_SZ values in .REG files */
    private static final String MVSTRING_PREFIX = "hex(7):";
    /** Prefix for binary values in .REG files */
    private static final String BINARY_PREFIX = "hex:";
    /** Prefix for expandable values in .REG files */
    private static final String ESTRING_PREFIX = "hex(2):";
    /** Prefix for REG files */
    private static final String REGISTRY_FILE_PREFIX = "Windows Registry Editor Version 5.00\r\n\r\n[";
    /** Body for REG files, part 1 */
    private static final String REGISTRY_FILE_BODY_1 = "]\r\n\"";
    /** Body for REG files, part 2 */
    private static final String REGISTRY_FILE_BODY_2 = "\"=";
    /** Suffix for REG files */
    private static final String REGISTRY_FILE_SUFFIX = "\r\n\r\n";
    /** Regedit command String **/
    private static final String REGEDIT_COMMAND = "regedit /s \"";
    private static final int TIMEOUT = 30000;

    /**
     * Reads a registry value. On Windows NT 3.51/4.0, 95, 98, Me and 2000 the
     * key is exported with regedit into a temporary file in the given directory;
     * on other systems "reg query" is used.
     *
     * <p> The returned array contains at [0] the type of the information and
     * in [1] the information itself.</p>
     *
     * @param key The registry key in the standard notation.
     * @param value The registry value to read
     * @param tempPath the path for a temporal file for the .REG generation
     *
     * @return String array with the type and data of the read value, or
     * <code>null</code> if the regedit export failed.
     */

    public static String[] readRegistryValue(String key, String value, String tempPath)
                                        throws IOException, InterruptedException {
        String[] returnValue;
        String osName = getOSName();

        if (osName.equalsIgnoreCase("Windows NT 3.51") || osName.equalsIgnoreCase("Windows NT 4.0")
            || osName.equalsIgnoreCase("Windows 95") || osName.equalsIgnoreCase("Windows 98 Second Edition")
            || osName.equalsIgnoreCase("Windows 98") || osName.equalsIgnoreCase("Windows Me")
            || osName.equalsIgnoreCase("Windows 2000")) {

            returnValue = readValueNT(key, value, new File(tempPath));
        }
        else {

            returnValue = readValue(key, value);
        }
        return returnValue;
    }

   /**
    * Writes a registry value to the specified key, value and type.  It returns
    * <code>true</code> if the operation succeeded or <code>false</code> if it
    * failed, it may throw an <code>IOException</code> or an
    * <code>InterruptedException</code> if the underlying process has problems
    * with execution.
    *
    * <p>
    * This method generates a .REG file and invokes regedit with its
    * silent switch (/s) to write the data into the registry.
    * <p>
    * It reads the written value back and verifies it against the given data,
    * or, for <code>NULL</code>, that the value is gone.
    * <p>
    * Only string types are supported; for <code>NULL</code> the value is removed.
    *
    * <i>There is a time-out mechanism implemented, after the time-out has elapsed
    * the <code>RegEdit</code> process is destroyed.</i>
    *
    * @param key The registry key location being written
    *
    * @param value The Registry Value to be written to
    *
    * @param data The Data to write
    *
    * @param type The registry type you write to (REG_SZ, etc.)
    *
    * @param tempPath Path where to put the .REG file used to read the value back
    *
    * @return boolean value of <code>true</code> if written successfully, else <code>false</code>
    */

    public static boolean writeRegistryValue(String key, String value, String data, String type, String tempPath)
                                                                            throws IOException, InterruptedException {
        String normalizedData = normalizeDataValue(type, data);
        boolean returnValue;

        if (normalizedData == null) {
            return false;
        }
        String fileData = REGISTRY_FILE_PREFIX + key + REGISTRY_FILE_BODY_1
                          + value + REGISTRY_FILE_BODY_2 +
                          normalizedData + REGISTRY_FILE_SUFFIX;
        byte[] bytes = fileData.getBytes("UTF-16LE");
        File regFile = File.createTempFile("rdta", ".reg");
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(regFile));

        // The registry file standard demands for the file to start with the
        // UNICODE byte ordering marks:
        dos.writeByte(0xFF);
        dos.writeByte(0xFE);
        /* followed by the text in UTF-16LE */
        dos.write(bytes);
        dos.flush();
        dos.close();
        Process proc = null;

        if (getOSName().equalsIgnoreCase("Windows Vista")) {
           proc = Runtime.getRuntime().exec(
              new String[] {"cmd.exe", "/c", REGEDIT_COMMAND + regFile.getPath() + "\""});
        }
        else {
            proc = Runtime.getRuntime().exec(new String[] {"regedit", "/s", regFile.getPath()});
        }

        timeoutProcess(proc);
        returnValue = (proc.waitFor() == 0);
        regFile.delete();

        if (returnValue) {
            // Read it back to check the content.
            String[] result = readRegistryValue(key, value, tempPath);

            returnValue = result != null && (NULL_TYPE_CODE.equalsIgnoreCase(type)
                                             ? result[0].equals(NULL_TYPE_CODE) : result[1].equalsIgnoreCase(data));
        }
        return returnValue;
    }

   /**
    * Reads a registry value with "reg query". It returns a two String array where in the
    * first position will be a code that represents the registry type of the data,
    * and in the second one, the text that follows it in the command output.
    *
    * @param key The registry key location being read.
    *
    * @param value The name of the value to be read.
    *
    * @return String array with the format [TYPE, DATA] where type will be the
    * the registry type (one of REG_SZ, REG_BINARY, REG_DWORD, REG_MULTI_SZ,
    * REG_EXPAND_SZ or NULL)
    */
    private static String[] readValue(String key, String value) throws IOException {
        StringBuffer buffer = new StringBuffer();
        String[] result;
        Process proc = Runtime.getRuntime().exec(
            new String[] {"reg", "query", key, "/v", value});

        timeoutProcess(proc);

        InputStreamReader streamReader = new InputStreamReader(proc.getInputStream());
        char[] buf = new char[DEFAULT_BUFFER_SIZE];

        for (int charsRead = streamReader.read(buf);
             charsRead != -1;
             charsRead = streamReader.read(buf)) {
            buffer.append(buf, 0, charsRead);
        }
        streamReader.close();
        if (buffer.indexOf(STRING_RESULT_CODE) != -1) {
            int startIndex = buffer.indexOf(STRING_RESULT_CODE) +
                             STRING_RESULT_CODE.length();

            result = new String[] {STRING_RESULT_CODE,
                                   buffer.substring(startIndex, buffer.length()).trim()};
        }
        else if (buffer.indexOf(BINARY_RESULT_CODE) != -1) {
            int startIndex = buffer.indexOf(BINARY_RESULT_CODE) +
                             BINARY_RESULT_CODE.length();

            result = new String[] {BINARY_RESULT_CODE,
                                   buffer.substring(startIndex, buffer.length()).trim()};
        }
        else if (buffer.indexOf(DWORD_RESULT_CODE) != -1) {
            int startIndex = buffer.indexOf(DWORD_RESULT_CODE) +
                             DWORD_RESULT_CODE.length();

            result = new String[] {DWORD_RESULT_CODE,
                                   buffer.substring(startIndex, buffer.length()).trim()};

        }
        else if (buffer.indexOf(MULTIVALUE_STRING_RESULT_CODE) != -1) {
            int startIndex = buffer.indexOf(MULTIVALUE_STRING_RESULT_CODE) +
                             MULTIVALUE_STRING_RESULT_CODE.length();

            result = new String[] {MULTIVALUE_STRING_RESULT_CODE,
                                   buffer.substring(startIndex, buffer.length()).trim()};

        }
        else if (buffer.indexOf(EXPANDABLE_STRING_RESULT_CODE) != -1) {
            int startIndex = buffer.indexOf(EXPANDABLE_STRING_RESULT_CODE) +
                             EXPANDABLE_STRING_RESULT_CODE.length();

            result = new String[] {EXPANDABLE_STRING_RESULT_CODE,
                                   buffer.substring(startIndex, buffer.length()).trim()};
        }
        else {
            result = new String[] {NULL_TYPE_CODE, "null"};
        }
        return result;
    }

    /**
     * Read from the registry by running the regedit.exe program with the /E option. This
     * method creates a temporary file in the specified working directory which
     * is filled with the registry information by regedit.
     * <i>regedit exports a complete branch, the requested value is searched in it
     * and always returned as REG_SZ.</i>
     *
     * @param key The registry key in the standard notation.
     * @param value The registry value to read
     * @param tempDir The directory for the temporary export file
     *
     * @return String array with the type and data of the read value, or
     * <code>null</code> if regedit failed.
     */
    private static String[] readValueNT(String key, String value, File tempDir) throws IOException,
                                                                                       InterruptedException {

        StringBuffer buffer = new StringBuffer();
        String[] result;
        File tempFile = File.createTempFile("rdta", ".reg", tempDir);

        if (tempFile.exists()) {
            tempFile.delete();
        }
        Process proc = Runtime.getRuntime().exec(
            new String[] {"regedit", "/E", tempFile.getPath(), key});

        timeoutProcess(proc);
        if (proc.waitFor() != 0) {
            result = null;
        }
        else {
            if (!tempFile.exists()) {
                result = new String[] {NULL_TYPE_CODE, "null"};
            }
            else {

                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(tempFile), "UTF-16");
                char[] buf = new char[DEFAULT_BUFFER_SIZE];

                for (int charsRead = inputStreamReader.read(buf);
                     charsRead != -1;
                     charsRead = inputStreamReader.read(buf)) {
                    buffer.append(buf, 0, charsRead);
                }
                inputStreamReader.close();

                int index = buffer.indexOf('"' + value + '"');

                if (index != -1) {
                    // Deduct the next " to get the corresponding data.
                    int valueDataStartIndex = buffer.indexOf("\"", index + value.length() + 3);
                    int valueDataEndIndex = buffer.indexOf("\"",valueDataStartIndex + 1);

                    result = new String[] {STRING_RESULT_CODE,
                                           buffer.substring(valueDataStartIndex + 1,
                                           valueDataEndIndex)};
                }
                else {
                    result = new String[] {NULL_TYPE_CODE, "null"};
                }
                tempFile.delete();
            }
        }
        return result;
    }

    /**
     * Normalizes the given data according to the data type.
     *
     * <p>If the data is a String the normalization includes the addition of
     * the enclosing double-quotes, and a backslash before each backslash and
     * double-quote of the data; the NULL type gives "-". Other types are
     * not supported and give <code>null</code>.</p>
     */
    private static String normalizeDataValue (String type, String data) {

        StringBuffer normalizedData = new StringBuffer();
        String result;

        if (type == null || type.equalsIgnoreCase(STRING_RESULT_CODE) ||
            type.equalsIgnoreCase(STRING)) {
            normalizedData.append('"');
            normalizedData.append(data.replace("\\", "\\\\").replace("\"", "\\\""));
            normalizedData.append('"');
            result = normalizedData.toString();
        }
        else if (type.equalsIgnoreCase(BINARY_RESULT_CODE) ||
                 type.equalsIgnoreCase(BINARY)) {
            normalizedData.append(BINARY_PREFIX);
            if (data.startsWith("0x")) {
            }
            result = null;
        }
        else if (type.equalsIgnoreCase(DWORD_RESULT_CODE) ||
                 type.equalsIgnoreCase(DWORD)) {
            result = null;
        }
        else if (type.equalsIgnoreCase(MULTIVALUE_STRING_RESULT_CODE) ||
                 type.equalsIgnoreCase(MULTIVALUE_STRING)) {
            result = null;
        }
        else if (type.equalsIgnoreCase(EXPANDABLE_STRING_RESULT_CODE) ||
                 type.equalsIgnoreCase(EXPANDABLE_STRING)) {
            result = null;
        }
        else if (type.equalsIgnoreCase(NULL_TYPE_CODE)) {
            result = "-";
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Destroys the given process once the time-out has elapsed.
     */
    private static void timeoutProcess(final Process p) {

        Thread timeoutThread = new Thread() {
            
            @Override
            public void run() {
                try {
                    sleep(TIMEOUT);
                }
                catch (InterruptedException ie) {
                    // Nothing to do.
                }
                finally {
                    p.destroy();
                }
            }
        };
        timeoutThread.start();
    }

    /**
     * Returns the operating system name id.
     */
    private static String getOSName() {

        if (m_osName == null) {
            m_osName = System.getProperty("os.name");
        }
        return m_osName;
    }
}
