package norsara.wpe;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

//                                        
//     This class holds the display panel: a scrollable display area.
//                                        

public class DisplayPanel extends JPanel 
{
  
  /**
   * Shows jPanel1 inside a scroll pane that fills the whole panel through BorderLayout's centre.
   */
  public DisplayPanel ()
  {
    initComponents ();
                                                   
  }
                                                 
  private void initComponents()
  {//GEN-BEGIN:initComponents
    jScrollPane1 = new JScrollPane();
    jPanel1 = new JPanel();

    setLayout(new BorderLayout());

    // Nothing is added to jPanel1 here.
    jScrollPane1.setViewportView(jPanel1);

    add(jScrollPane1, BorderLayout.CENTER);

  }//GEN-END:initComponents
                                                 
                                                 
                                                 
                                                 
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JScrollPane jScrollPane1;
  private JPanel jPanel1;
  // End of variables declaration//GEN-END:variables
}
