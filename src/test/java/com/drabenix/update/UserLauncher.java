package com.drabenix.update;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Starts the updater through ClassLoaderManager, as the program does, with a user beside it who prints what each
 * window shows: its title and each change of it, and each text of its text area. The user answers each dialog with
 * Yes, printing its message, and closes the window whose title holds the launcher.close property once the file
 * named by launcher.closeWhen is there (at once when that property is not set).
 */
public class UserLauncher
{
    public static void main(String[] args)
    {
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if(event.getID() == WindowEvent.WINDOW_OPENED)
            {
                opened(((WindowEvent)event).getWindow());
            }
            if(event.getID() == WindowEvent.WINDOW_CLOSED && event.getSource() instanceof Dialog)
            {
                System.out.println("closed: " + ((Dialog)event.getSource()).getTitle());
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        ClassLoaderManager.main(args);
    }

    private static void opened(final Window window)
    {
        final JOptionPane pane = find(window, JOptionPane.class);
        if(pane != null)
        {
            System.out.println("dialog: " + pane.getMessage());
            // The dialog resets its value once it is shown, which may come after this answer: answer again then
            pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
                if(e.getNewValue() == JOptionPane.UNINITIALIZED_VALUE)
                {
                    EventQueue.invokeLater(() -> pane.setValue(Integer.valueOf(JOptionPane.YES_OPTION)));
                }
            });
            EventQueue.invokeLater(() -> pane.setValue(Integer.valueOf(JOptionPane.YES_OPTION)));
            return;
        }
        String title = ((Dialog)window).getTitle();
        System.out.println("window: " + title);
        window.addPropertyChangeListener("title", e -> System.out.println("window: " + e.getNewValue()));
        final JTextArea area = find(window, JTextArea.class);
        area.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                System.out.println("window text: " + area.getText());
            }

            public void removeUpdate(DocumentEvent e)
            {
            }

            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        final String close = System.getProperty("launcher.close");
        final String closeWhen = System.getProperty("launcher.closeWhen");
        if(close != null && title.contains(close))
        {
            new Thread(() -> {
                while(closeWhen != null && !new File(closeWhen).exists())
                {
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch(InterruptedException e)
                    {
                        return;
                    }
                }
                EventQueue.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            }).start();
        }
    }

    private static <T> T find(Container container, Class<T> type)
    {
        for(Component component : container.getComponents())
        {
            if(type.isInstance(component))
            {
                return type.cast(component);
            }
            T found = component instanceof Container ? find((Container)component, type) : null;
            if(found != null)
            {
                return found;
            }
        }
        return null;
    }
}
