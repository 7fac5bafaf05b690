/*
 * Panel of three labelled colour swatches for the left, top and bottom border sides, each with its
 * own listener holding this panel. The release handlers open a colour chooser that starts from the
 * swatch's current colour.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Border design panel: one colour swatch per border side; releasing the mouse on a swatch
 * lets the user pick that side's colour, which the swatch then shows.
 */
public class BorderDesignPanel extends JPanel {

    JLabel leftBorderColor;
    JLabel topBorderColor;
    JLabel bottomBorderColor;

    public BorderDesignPanel() {
        // Three rows of label and swatch, filled in the order addSwatch is called: left, top,
        // bottom.
        setLayout(new GridLayout(3, 2, 4, 4));
        setBorder(BorderFactory.createTitledBorder("Border color"));
        leftBorderColor = addSwatch("Left:");
        leftBorderColor.addMouseListener(new LeftBorderColorMouseListener(this));
        topBorderColor = addSwatch("Top:");
        topBorderColor.addMouseListener(new TopBorderColorMouseListener(this));
        bottomBorderColor = addSwatch("Bottom:");
        bottomBorderColor.addMouseListener(new BottomBorderColorMouseListener(this));
    }

    private JLabel addSwatch(String text) {
        add(new JLabel(text));
        JLabel swatch = new JLabel();
        // A JLabel paints no background unless opaque, so without this the colour would not show;
        // black is the starting colour.
        swatch.setOpaque(true);
        swatch.setBackground(Color.black);
        swatch.setBorder(BorderFactory.createLineBorder(Color.gray));
        swatch.setPreferredSize(new Dimension(40, 16));
        add(swatch);
        return swatch;
    }

    private void chooseColor(JLabel swatch) {
        // showDialog returns null on cancel, and the swatch then keeps its old colour.
        Color color = JColorChooser.showDialog(this, "Choose Border Color", swatch.getBackground());
        if (color != null) {
            swatch.setBackground(color);
        }
    }

    /**
     * The event is unused; each handler only selects which swatch to recolour.
     */
    void leftBorderColorMouseReleased(MouseEvent evt) {
        chooseColor(leftBorderColor);
    }

    void topBorderColorMouseReleased(MouseEvent evt) {
        chooseColor(topBorderColor);
    }

    void bottomBorderColorMouseReleased(MouseEvent evt) {
        chooseColor(bottomBorderColor);
    }
}
