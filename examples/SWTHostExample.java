/*
 * Builds an AWT frame inside an embedded SWT composite, puts the bean in it on the AWT event
 * thread, then keeps the SWT event loop running on the main thread until the shell is closed.
 */
import java.awt.EventQueue;
import java.awt.Frame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import obnotia.administration.editors.HTMLEditorSWTBean;

/**
 * Does an SWT application's part: a shell with an embedded composite, bridged to AWT by SWT_AWT,
 * holding the bean.
 */
public class SWTHostExample {
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("HTMLEditorSWTBean in an SWT shell");
        shell.setLayout(new FillLayout());
        Composite composite = new Composite(shell, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        final Frame frame = SWT_AWT.new_Frame(composite);
        // Work on AWT components goes to the AWT event thread, which is separate from the SWT
        // thread that runs the loop below.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                HTMLEditorSWTBean bean = new HTMLEditorSWTBean();
                frame.add(bean);
                bean.setContent("<html><body><h1>SWT host</h1><p>Type here.</p></body></html>");
                frame.validate();
            }
        });
        shell.setSize(1000, 700);
        shell.open();
        // readAndDispatch returns false when no event is pending, and sleep then waits for the
        // next one.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
        // exit also ends the AWT threads the embedded frame started.
        System.exit(0);
    }
}
