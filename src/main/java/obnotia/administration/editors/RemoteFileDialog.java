package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog asking for the URL of a file on the server. setVisible(true) blocks until
 * the user closes it; getSelectedFile then gives the URL, or null after a cancel.
 */
public class RemoteFileDialog extends JDialog implements ActionListener {

    JTextField urlTextField = new JTextField(30);
    JButton okButton = new JButton("Ok");
    JButton cancelButton = new JButton("Cancel");
    String selectedFile;

    public RemoteFileDialog(Frame parent, String location) {
        super(parent, true);
        initComponents(location);
    }

    public RemoteFileDialog(Dialog parent, String location) {
        super(parent, true);
        initComponents(location);
    }

    private void initComponents(String location) {
        setTitle("Remote File");
        // The location is the server folder the user starts from.
        urlTextField.setText(location == null ? "" : location);
        JPanel fieldPanel = new JPanel(new FlowLayout());
        fieldPanel.add(new JLabel("URL:"));
        fieldPanel.add(urlTextField);
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        urlTextField.addActionListener(this);
        getContentPane().add(fieldPanel, BorderLayout.CENTER);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getParent());
    }

    public void actionPerformed(ActionEvent e) {
        // Cleared first so that Cancel, or a blank entry, leaves null rather than an earlier URL.
        selectedFile = null;
        // Enter in the text field comes here too, with the field as source, and acts as Ok. Text
        // that is only spaces counts as a cancel.
        if (e.getSource() != cancelButton && urlTextField.getText().trim().length() > 0) {
            selectedFile = urlTextField.getText().trim();
        }
        setVisible(false);
    }

    public void setVisible(boolean b) {
        if (b) {
            // Reset on each opening, because closing by the window frame never reaches
            // actionPerformed and must still give null.
            selectedFile = null;
        }
        super.setVisible(b);
    }

    /**
     * The URL entered, or null when the dialog was cancelled or closed.
     */
    public String getSelectedFile() {
        return selectedFile;
    }
}
