package com.drabenix.update;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * <code>Handler</code> that displays the last message instead of logging it
 * in the console or in a file.
 * 
 */
public class LoggingWindowHandler extends Handler {
    private LoggingWindow m_window;
    private static LoggingWindowHandler m_handler;

    private LoggingWindowHandler(String fullProductName, String shortProductName) {

        configure();
        m_window = new LoggingWindow(fullProductName, shortProductName);
    }

    /**
     * Returns the update handler.
     */
    public synchronized static LoggingWindowHandler getInstance(String fullProductName, String shortProductName) {

        if (m_handler == null) {
            m_handler = new LoggingWindowHandler(fullProductName, shortProductName);
        }
        return m_handler;
    }

    /**
     * Get the <code>LoggingWindow</code> displaying the log records.
     */
    public LoggingWindow getWindow() {
        return m_window;
    }

    /**
     * Configures this handler with the default properties.
     */
    private void configure() {
        setFormatter(new SimpleFormatter());
    }

    /**
     * Doesn't close anything.
     */
    @Override
    public void close() {}

    /**
     * Doesn't need to flush anything.
     */
    @Override
    public void flush() {}

    /**
     * Shows the message of INFO level records in the window text area.
     */
    @Override
    public void publish(LogRecord record) {

        if (record.getLevel().intValue() == Level.INFO.intValue()) {
            try {
                m_window.addLogInfo(record.getMessage());
            }
            catch (Exception e) {
                reportError(null, e, ErrorManager.WRITE_FAILURE);
            }
        }
    }
}
