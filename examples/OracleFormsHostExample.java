import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import obnotia.administration.editors.HTMLEditorOracleBean;
import oracle.forms.ui.VBean;

/**
 * Does the Oracle Forms host's part: a window holding the stand-in VBean, which holds the bean
 * and prints every custom event the bean dispatches to it.
 */
public class OracleFormsHostExample {
    public static void main(String[] args) {
        // Components are built and shown on the event dispatch thread, not on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Frame frame = new Frame("HTMLEditorOracleBean in a Forms VBean");
                VBean vbean = new VBean();
                HTMLEditorOracleBean bean = new HTMLEditorOracleBean();
                vbean.add(bean, BorderLayout.CENTER);
                frame.add(vbean, BorderLayout.CENTER);
                // Dispatching is switched on so that the events the bean sends reach the VBean
                // holding it.
                bean.setEnableCustomEventDispatching(true);
                bean.setContent("<html><body><h1>Forms host</h1><p>Type here; each event is printed by the host.</p></body></html>");
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Closing the window ends the process; an AWT frame otherwise keeps the
                        // JVM running.
                        System.exit(0);
                    }
                });
                frame.setSize(1000, 700);
                frame.setVisible(true);
            }
        });
    }
}
