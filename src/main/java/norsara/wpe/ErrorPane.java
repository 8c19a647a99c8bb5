/*
 * Shows errors as modal error dialogs over WpeFrame.topLevelFrame. For a Throwable that has a
 * cause, the cause's message is added on a second line.
 */
package norsara.wpe;

import javax.swing.JOptionPane;

// This class is created to show errors to the user.

public class ErrorPane extends JOptionPane
{

  public void show (String message)
  {
    showConfirmDialog (WpeFrame.topLevelFrame, 
                       message, 
                       "Believe it or not", 
                       DEFAULT_OPTION, 
                       ERROR_MESSAGE);
  }

  public void show (Throwable x)
  {
    Throwable cause = x.getCause ();
    if (cause == null)
    {
      show (x.getMessage ());
    }
    else
   {
    show (x.getMessage () + "\n" + cause.getMessage ());
   }
  }
}
