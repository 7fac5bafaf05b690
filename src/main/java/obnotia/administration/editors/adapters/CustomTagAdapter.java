package obnotia.administration.editors.adapters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.html.HTML;

import obnotia.administration.editors.HTMLEditor;

/**
 * Adapter of MathML equations: shows the text of the formula in a framed italic label inside the
 * holder. When enabled, a double click opens the markup for editing.
 */
public class CustomTagAdapter extends GenericTagAdapter {

	JLabel label;

	public void setVisualRepresentationComponent(Component holder) {
		// Each call builds a new label, so the one added to an earlier holder is no longer updated
		// by editMarkup.
		label = new JLabel(getFormulaText(customTagString));
		label.setFont(new Font("Serif", Font.ITALIC, 14));
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray),
				BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (enabled && e.getClickCount() == 2)
					editMarkup();
			}
		});
		setReusedVisualRepresentationComponent(holder);
	}

	public void setReusedVisualRepresentationComponent(Component holder) {
		// The first call goes through setVisualRepresentationComponent, which creates the label
		// before calling back here, so this recursion runs only once.
		if (label == null) {
			setVisualRepresentationComponent(holder);
			return;
		}
		((Container) holder).add(label);
		// The base class stores the holder and gives it the enabled state and the markup as tool
		// tip.
		super.setVisualRepresentationComponent(holder);
		label.setToolTipText(customTagString);
	}

	/**
	 * Lets the user change the markup; the new markup replaces the old one under the placeholder's
	 * VALUE, which is what the editor writes back for the tag.
	 */
	void editMarkup() {
		JTextArea area = new JTextArea(customTagString, 8, 40);
		if (JOptionPane.showConfirmDialog(label, new JScrollPane(area), "MathML", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		customTagString = area.getText();
		// Without an element or a VALUE attribute, the edited markup stays only in this adapter.
		Object key = element != null ? element.getAttributes().getAttribute(HTML.Attribute.VALUE) : null;
		if (key != null)
			HTMLEditor.statementsDecoding.put(key, customTagString);
		label.setText(getFormulaText(customTagString));
		label.setToolTipText(customTagString);
		label.revalidate();
	}

	/**
	 * The character data of the markup with its tags dropped and white space collapsed.
	 */
	static String getFormulaText(String markup) {
		if (markup == null)
			return "?";
		StringBuffer sb = new StringBuffer();
		boolean inTag = false;
		// Tags are dropped and each run of white space becomes one space, e.g. "<mi>x</mi>
		// <mo>=</mo>\n<mn>2</mn>" gives "x = 2".
		for (int i = 0; i < markup.length(); i++) {
			char c = markup.charAt(i);
			if (c == '<')
				inTag = true;
			else if (c == '>')
				inTag = false;
			else if (!inTag && !(Character.isWhitespace(c) && (sb.length() == 0 || sb.charAt(sb.length() - 1) == ' ')))
				sb.append(Character.isWhitespace(c) ? ' ' : c);
		}
		String text = sb.toString().trim();
		// A null markup or one with no text shows "?", so the label never has empty text.
		return text.length() > 0 ? text : "?";
	}
}
