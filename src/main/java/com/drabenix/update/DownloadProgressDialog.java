/*
 * Shows a download progress window with a bold message above a progress bar from 0 to 100 that
 * prints its percentage. All Swing work is queued onto the event dispatch thread with
 * EventQueue.invokeLater, so the constructor returns before the window is built and setProgress
 * may be called from the downloading thread. Closing the window does not close it: the user is
 * asked to confirm, and a yes marks the whole update as cancelled through Updater.setCanceled and
 * sets the flag that isCanceled reports.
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

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class DownloadProgressDialog extends JDialog
{
    public DownloadProgressDialog(final String productName, final String message)
    {
        // The window is built later on the event dispatch thread; because setProgress queues its
        // work on the same queue afterwards, the progress bar already exists when its first update
        // runs.
        EventQueue.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        addWindowListener(new WindowAdapter()
                        {
                            public void windowClosing(WindowEvent e)
                            {
                                // A separate confirmation box with no parent; a "no" or closing
                                // this box leaves the download running and the dialog open.
                                int result = JOptionPane.showConfirmDialog(null,
                                        m_resourceBundleFacade.getValue("updater_cancel_msg"),
                                        productName + " " +
                                                m_resourceBundleFacade.getValue("updater_title"),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.PLAIN_MESSAGE,
                                        null);
                                if(result == JOptionPane.YES_OPTION)
                                {
                                    Updater.log(Level.WARNING, "Download cancelled by user.");
                                    // Sets the update-wide cancel state first, then this dialog's
                                    // own flag, so callers polling either source see the
                                    // cancellation.
                                    Updater.setCanceled();
                                    m_isCancelled = true;
                                }
                            }
                        });
                        // Needed so the close button only triggers the confirmation listener
                        // above; the dialog is never disposed here.
                        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                        setTitle(productName + " " +  m_resourceBundleFacade.getValue("updater_download_progress_dlg_title"));
                        setResizable(false);
                        setSize(250, 85);
                        setLocation(390, 390);
                        // Text font and background are taken from the JOptionPane look so the
                        // window matches the confirmation box.
                        Font jOptionPaneFont = UIManager.getFont("OptionPane.font");
                        Color jOptionPaneColor = UIManager.getColor("OptionPane.background");
                        m_textArea = new JTextArea(1, 200);
                        m_textArea.setMargin(new Insets(2, 10, 2, 2));
                        m_textArea.setEditable(false);
                        m_textArea.setBackground(jOptionPaneColor);
                        m_textArea.setFont(new Font(jOptionPaneFont.getName(), Font.BOLD, jOptionPaneFont.getSize()));
                        m_textArea.setText(message);
                        // The bar runs from 0 to 100, so callers pass a percentage; JProgressBar
                        // keeps values in range, for example 150 is shown as 100 and -5 as 0.
                        m_progressBar = new JProgressBar(0, 100);
                        m_progressBar.setSize(200, 5);
                        m_progressBar.setValue(0);
                        m_progressBar.setStringPainted(true);
                        JPanel panel = new JPanel();
                        panel.setSize(2000, 2000);
                        panel.add(m_progressBar);
                        getContentPane().add(panel, BorderLayout.PAGE_END);
                        getContentPane().add(m_textArea, BorderLayout.CENTER);
                        setVisible(true);
                    }
                });

    }

    /**
     * Queued on the event dispatch thread, so it may be called from any thread and the bar changes
     * a moment later, not during the call.
     */
    public void setProgress(final int progress)
    {
        EventQueue.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        m_progressBar.setValue(progress);
                    }
                });
    }

    /**
     * Becomes true only after the user answers yes to the cancel prompt and never goes back to
     * false.
     */
    public boolean isCanceled()
    {
        return m_isCancelled;
    }

    private JProgressBar m_progressBar;

    private JTextArea m_textArea;

    private boolean m_isCancelled = false;

    private static ResourceBundleFacade m_resourceBundleFacade = ResourceBundleFacade.getInstance();
}
