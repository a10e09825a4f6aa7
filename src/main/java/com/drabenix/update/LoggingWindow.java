/*
 * Shows a small, non-resizable dialog with one line of status text and a 0..100 progress bar,
 * built on the Swing event thread from the constructor. setProgress and addLogInfo queue their
 * updates to that same thread, so they run after the construction task that creates the
 * components. Closing the window asks for confirmation, and a yes marks the update cancelled both
 * in Updater and in the flag read by isCanceled, until disableExitButton removes that listener.
 */
package com.drabenix.update;

import com.drabenix.update.locale.ResourceBundleFacade;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 *  <code>LoggingWindow</code> represents a screen text area that displays log information.
 */
public class LoggingWindow extends JDialog {

    private JTextArea m_textArea;
    private JProgressBar m_progressBar;
    /**
     * Set only on the event thread when the user confirms cancelling, and never reset to false.
     */
    private boolean m_isCancelled = false;
    /**
     * Kept so disableExitButton can remove exactly this listener.
     */
    private WindowAdapter m_exitListener;
    private String m_productName;
    private static ResourceBundleFacade m_resourceBundleFacade = ResourceBundleFacade.getInstance();
    
    /** Creates new LoggingWindow */
    public LoggingWindow(final String fullProductName, final String shortProductName) {

        m_productName = fullProductName;
        // Every step that creates or changes components runs on the event thread, so callers may
        // build the window from any thread.
        EventQueue.invokeLater(new Runnable () {

            @Override
            public void run() {

                addWindowListener(m_exitListener = new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {                    			
                    	int result = 
                    		JOptionPane.showConfirmDialog(null, m_resourceBundleFacade.getValue("updater_cancel_msg"), 
                    									  shortProductName + " " + m_resourceBundleFacade.getValue("updater_title"), 
                    									  JOptionPane.YES_NO_OPTION, 
                    									  JOptionPane.PLAIN_MESSAGE, 
                    									  null);
                    				
                        // Any other answer, including closing the confirmation box, leaves the
                        // update running.
                        if (result == JOptionPane.YES_OPTION) {
                        	
                            Updater.log(Level.WARNING, "Application canceled by user.");
                            Updater.setCanceled();
                            m_isCancelled = true;
                        }
                    }
                });

                // The closing listener decides what happens; without this the dialog would hide
                // itself even when the user answers no.
                setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                setTitle(m_productName + " " + m_resourceBundleFacade.getValue("updater_logging_window_title"));
                setResizable(false);
                setSize(350, 100);
                setLocation(300, 300);

                Font jOptionPaneFont = UIManager.getFont("OptionPane.font");
                Color jOptionPaneColor = UIManager.getColor("OptionPane.background");

                m_textArea = new JTextArea(100, 100);
                m_textArea.setMargin(new Insets(5, 5, 5, 5));
                m_textArea.setEditable(false);
                m_textArea.setBackground(jOptionPaneColor);
                // Bold variant of the option pane font at the same size, so the text matches
                // standard message boxes.
                m_textArea.setFont(new Font(jOptionPaneFont.getName(), Font.BOLD, jOptionPaneFont.getSize()));
                m_textArea.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 0));

                m_progressBar = new JProgressBar(0, 100);
                m_progressBar.setSize(200, 5);
                m_progressBar.setValue(0);
                // Paints the percentage text, so a value of 40 in the 0..100 range shows as 40%.
                m_progressBar.setStringPainted(true);
                JPanel panel=new JPanel();
                panel.setSize(2000, 2000);
                panel.add(m_progressBar);
                getContentPane().add(panel, BorderLayout.PAGE_END);
                getContentPane().add(m_textArea, BorderLayout.CENTER);
                setVisible(true);
            }
        });
    }

    public void setProgress (final int progress) {

        EventQueue.invokeLater(
            new Runnable () {

                @Override
                public void run () {

                    // The progress bar model clamps values outside 0..100.
                    m_progressBar.setValue(progress);
                }
            }
        );
    }

    public void addLogInfo(final String data) {

        EventQueue.invokeLater(
            new Runnable () {

                @Override
                public void run() {

                    // Replaces the whole text, so the area shows only the latest message.
                    m_textArea.setText(data);
                }
            }
        );
    }

    public boolean isCanceled () {
    	return m_isCancelled;
    }
    
    public void setCancellingTitle () {
    	
    	setTitle(m_productName + " (canceling)");
    }
    
    public void setDefaultTitle () {
    	
    	setTitle(m_productName + " Update");
    }
    
    public void disableExitButton () {

        // After removal, closing the window does nothing, because the default close operation
        // ignores it.
        removeWindowListener(m_exitListener);
    }
}
