/*
 * Tests HTMLEditor's editing commands by driving a real editor inside a visible frame, with a text
 * field placed above it. Every change to the editor runs on the event dispatch thread through
 * onEDT. The helpers edit, pick, press and insertTable each set up content or input and then read
 * the written body back, and the tests compare that body with expected markup. Many helpers take a
 * null body or -1 selection, so one call can continue on the document and undo history left by the
 * call before it. A fresh frame is built before each test and disposed after it.
 */
package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.WrappedPlainView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editing commands through HTMLEditor.actionPerformed on an editor shown in a window, the
 * paste operations, and the Enter and Shift+Tab options.
 */
public class EditingCommandsTest {

    /**
     * The sample has class styles in a style block, three level-1 list paragraphs whose marker
     * spans sit inside conditional sections, a level-1 paragraph without a marker followed by two
     * level-2 paragraphs, and a centred closing paragraph. pasteOperationsOnWordHTML expects the
     * cleaned paste to move the class styles inline and to build nested lists from these
     * paragraphs.
     */
    static final String WORD_HTML = "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:w=\"urn:schemas-microsoft-com:office:word\">\n"
        + "<head><meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">\n<style>\n<!--\n"
        + "p.MsoNormal\n\t{margin:0cm;\n\tfont-size:12.0pt;\n\tfont-family:\"Times New Roman\";}\n"
        + "p.MsoListParagraphCxSpFirst\n\t{margin-left:36.0pt;}\np.MsoListParagraphCxSpMiddle\n\t{margin-left:36.0pt;}\n"
        + "p.MsoListParagraphCxSpLast\n\t{margin-left:36.0pt;}\n@list l0:level1\n\t{mso-level-number-format:bullet;}\n-->\n</style>\n</head>\n"
        + "<body lang=EN-US>\n<p class=MsoNormal><b>Budget</b> notes<o:p></o:p></p>\n"
        + "<p class=MsoListParagraphCxSpFirst style='mso-list:l0 level1 lfo1'><![if !supportLists]><span style='mso-list:Ignore'>o </span><![endif]>Rent<o:p></o:p></p>\n"
        + "<p class=MsoListParagraphCxSpMiddle style='mso-list:l0 level1 lfo1'><![if !supportLists]><span style='mso-list:Ignore'>o </span><![endif]>Power<o:p></o:p></p>\n"
        + "<p class=MsoListParagraphCxSpLast style='mso-list:l0 level1 lfo1'><![if !supportLists]><span style='mso-list:Ignore'>o </span><![endif]>Water<o:p></o:p></p>\n"
        + "<p class=MsoListParagraphCxSpFirst style='mso-list:l0 level1 lfo1'>Tax<o:p></o:p></p>\n"
        + "<p class=MsoListParagraphCxSpMiddle style='mso-list:l0 level2 lfo1'>Gas<o:p></o:p></p>\n"
        + "<p class=MsoListParagraphCxSpLast style='mso-list:l0 level2 lfo1'>Oil<o:p></o:p></p>\n"
        + "<p class=MsoNormal style='text-align:center'>Costs<o:p></o:p></p>\n"
        + "</body>\n</html>\n";

    /**
     * These three fields are created anew by show for each test. field sits before the editor so
     * that Shift+Tab has a component to move focus to.
     */
    JFrame frame;
    JTextField field;
    HTMLEditor editor;

    /**
     * invokeAndWait blocks until r has finished on the event thread, and an exception thrown
     * inside r comes back wrapped in an InvocationTargetException, so the test fails on its own
     * thread. It throws an Error if called from the event thread itself, so it is only called from
     * the test thread.
     */
    static void onEDT(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @BeforeEach
    public void show() throws Exception {
        onEDT(new Runnable() {
            public void run() {
                frame = new JFrame("editing");
                field = new JTextField("field before the editor");
                editor = new HTMLEditor();
                // The field is added first, to the north, and the editor fills the centre beneath
                // it.
                frame.getContentPane().add(field, BorderLayout.NORTH);
                frame.getContentPane().add(editor, BorderLayout.CENTER);
                frame.setSize(900, 700);
                // The frame is made visible so the editor has a displayed hierarchy for focus
                // changes and for the dialog that insertTable waits for.
                frame.setVisible(true);
            }
        });
    }

    @AfterEach
    public void close() throws Exception {
        onEDT(new Runnable() {
            public void run() {
                // forcedSpanGeneration is static, so a test that turns it on would otherwise
                // change the markup that later tests' editors write.
                HTMLEditor.forcedSpanGeneration = false;
                frame.dispose();
            }
        });
    }

    /** The body without the writer's line breaks and indentation. */
    static String flat(String html) {
        // Removes every newline together with the whitespace around it, so "<p>\n  Hi</p>\n"
        // becomes "<p>Hi</p>". Spaces next to a newline inside text are removed as well.
        return html.replaceAll("\\s*\n\\s*", "");
    }

    /**
     * On the event thread: sets the body (unless null), selects [start, end) (unless start is -1),
     * runs the commands (separated by spaces) and returns the body written.
     */
    String edit(final String body, final int start, final int end, final String commands) throws Exception {
        // A one-element array lets the anonymous Runnable hand back its result, because a captured
        // local must be final.
        final String[] result = new String[1];
        onEDT(new Runnable() {
            public void run() {
                // With a null body the current document and its undo history are kept, which lets
                // a call such as edit(null, -1, -1, "undo") act on the previous edit.
                if (body != null)
                    editor.setContent_("<html><body>" + body + "</body></html>");
                // Offsets are document positions; as the assertions show, in "<p>Hello world</p>"
                // offsets 2 to 5 cover "ell", so "H" begins at 1.
                if (start >= 0)
                    editor.getInternalJEditorPane().select(start, end);
                // An empty command string yields no tokens, so edit(body, s, e, "") only loads and
                // selects, then returns the body.
                StringTokenizer st = new StringTokenizer(commands, " ");
                while (st.hasMoreTokens())
                    editor.actionPerformed(new ActionEvent(editor, 1001, st.nextToken()));
                result[0] = editor.getBodyContent();
            }
        });
        // The written body is flattened on the test thread after the event-thread work has
        // finished.
        return flat(result[0]);
    }

    /**
     * Finds a toolbar item by its component name and casts it to JComboBox. It returns null when
     * no item has that name, and pick would then fail on the null.
     */
    JComboBox combo(String name) {
        for (int i = 0; i < editor.toolbarItems.size(); i++) {
            if (name.equals(((java.awt.Component)editor.toolbarItems.elementAt(i)).getName()))
                return (JComboBox)editor.toolbarItems.elementAt(i);
        }
        return null;
    }

    /** Selects [start, end) of the body and picks item in the named combo, which runs its command. */
    String pick(final String body, final int start, final int end, final String name, final String item) throws Exception {
        // Loads the body and sets the selection first, so the combo command acts on [start, end).
        edit(body, start, end, "");
        onEDT(new Runnable() {
            public void run() {
                combo(name).setSelectedItem(item);
            }
        });
        // Reads the body back without changing it. The null body keeps the document that the combo
        // has just edited.
        return edit(null, -1, -1, "");
    }

    /**
     * Puts on the system clipboard a transferable that offers an HTML string flavour and plain
     * text. getTransferData returns html for the HTML flavour and text for any other flavour. The
     * owner is null, so nothing is told when the contents are replaced.
     */
    void clipboard(final String html, final String text) {
        final DataFlavor htmlFlavor = new DataFlavor("text/html;class=java.lang.String", "HTML");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {htmlFlavor, DataFlavor.stringFlavor};
            }
            public boolean isDataFlavorSupported(DataFlavor f) {
                return f.equals(htmlFlavor) || f.equals(DataFlavor.stringFlavor);
            }
            public Object getTransferData(DataFlavor f) {
                return f.equals(htmlFlavor) ? html : text;
            }
        }, null);
    }

    void press(final int key, final int modifiers) throws Exception {
        onEDT(new Runnable() {
            public void run() {
                JEditorPane pane = editor.getInternalJEditorPane();
                // Only a KEY_PRESSED event with CHAR_UNDEFINED is sent, with no KEY_TYPED or
                // KEY_RELEASED, so only bindings on pressed keystrokes can react to it.
                pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    @Test
    public void undoRedoCutCopyPasteAndSelectAll() throws Exception {
        String p = "<p>Hello world</p>";
        assertEquals("<p>H<b>ell</b>o world</p>", edit(p, 2, 5, "bold"));
        assertEquals("<p>Hello world</p>", edit(null, -1, -1, "undo"));
        assertEquals("<p>H<b>ell</b>o world</p>", edit(null, -1, -1, "redo"));
        // After the cut, "Ho world" has "d" at offset 8, so offset 9 in the next call is the
        // paragraph's end, where the cut "ell" is pasted.
        assertEquals("<p>Ho world</p>", edit(p, 2, 5, "cut"));
        assertEquals("<p>Ho worldell</p>", edit(null, 9, 9, "paste"), "text of one paragraph goes into the paragraph");
        assertEquals(p, edit(p, 1, 6, "copy"), "copy leaves the text");
        // Copying [1, 6) took "Hello". In "Hello world" offset 12 is just past "d", so the paste
        // goes at the end.
        assertEquals("<p>Hello worldHello</p>", edit(null, 12, 12, "paste"));
        assertEquals("<p>Hello world</p>", edit(null, -1, -1, "undo"), "a paste is one undo step");
        edit(null, 1, 7, "copy");
        assertEquals("<p>Hello Hello world</p>", edit(null, 7, 7, "paste"), "the copied space stays");
        // In "one two" offset 5 falls before "t", so the rule splits the paragraph there and
        // leaves "one " with its space.
        assertEquals("<p>one </p><hr /><p>two</p>", edit("<p>one two</p>", 5, 5, "insertHorizontalRule"), "the rule splits the paragraph");
        edit(p, 3, 3, "selectAll");
        assertEquals("Hello world", editor.getInternalJEditorPane().getSelectedText().trim());
    }

    @Test
    public void characterStylesToggleAndFollowTheSpanSetting() throws Exception {
        String p = "<p>Hello world</p>";
        String[] commands = {"bold", "italic", "underline", "strikethrough", "subscript", "superscript"};
        String[] tags = {"b", "i", "u", "strike", "sub", "sup"};
        // commands[i] must produce tags[i]. Each style is applied to "ell", and then the same
        // command with no new selection is expected to remove it.
        for (int i = 0; i < commands.length; i++) {
            assertEquals("<p>H<" + tags[i] + ">ell</" + tags[i] + ">o world</p>", edit(p, 2, 5, commands[i]));
            assertEquals(p, edit(null, -1, -1, commands[i]), "a second " + commands[i] + " takes it off");
        }
        // Both styles apply to "ell", with underline written as the outer tag. Toggling underline
        // off afterwards leaves the strike.
        assertEquals("<p>H<u><strike>ell</strike></u>o world</p>", edit(p, 2, 5, "underline strikethrough"));
        assertEquals("<p>H<strike>ell</strike>o world</p>", edit(null, -1, -1, "underline"));
        assertEquals(p, edit("<p>He<span style=\"text-decoration: underline\">llo</span> world</p>", 3, 6, "underline"), "a parsed span loses its underline");
        assertEquals("<p>He<b>XYZ</b>llo world</p>", flat(typeAfterBold()), "bold with no selection holds for the text typed next");
        onEDT(new Runnable() {
            public void run() {
                // From here bold is expected as an inline style span instead of a tag. close
                // resets the static flag afterwards.
                editor.setForcedSpanGeneration(true);
            }
        });
        assertEquals("<p>H<span style=\"font-weight: bold;\">ell</span>o world</p>", edit(p, 2, 5, "bold"));
    }

    String typeAfterBold() throws Exception {
        final String[] result = new String[1];
        onEDT(new Runnable() {
            public void run() {
                editor.setContent_("<html><body><p>Hello world</p></body></html>");
                // Position 3 lies between "He" and "llo". Bold runs with an empty selection, and
                // replaceSelection then inserts "XYZ" there, where the test expects it in bold.
                editor.getInternalJEditorPane().setCaretPosition(3);
                editor.actionPerformed(new ActionEvent(editor, 1001, "bold"));
                editor.getInternalJEditorPane().replaceSelection("XYZ");
                result[0] = editor.getBodyContent();
            }
        });
        return result[0];
    }

    @Test
    public void alignmentIndentAndLists() throws Exception {
        String p = "<p>One</p><p>Two</p><p>Three</p>";
        String[] commands = {"alignLeft", "alignCenter", "alignRight", "alignJustify"};
        String[] values = {"left", "center", "right", "justify"};
        // Each alignment command uses only the caret at offset 2, so only the first paragraph gets
        // a style.
        for (int i = 0; i < commands.length; i++)
            assertEquals("<p style=\"text-align: " + values[i] + ";\">One</p><p>Two</p><p>Three</p>", edit(p, 2, 2, commands[i]));
        // Two indents give 80px, which is 40px a step, and the outdent below takes off one step to
        // leave 40px.
        assertEquals("<p style=\"margin-left: 80px;\">One</p><p>Two</p><p>Three</p>", edit(p, 2, 2, "indent indent"));
        assertEquals("<p style=\"margin-left: 40px;\">One</p><p>Two</p><p>Three</p>", edit(null, -1, -1, "outdent"));
        // In this list offset 3 is inside "b", and the indent is expected on that li rather than
        // on the ul.
        assertEquals("<ul><li>a</li><li style=\"margin-left: 40px;\">b</li></ul>", edit("<ul><li>a</li><li>b</li></ul>", 3, 3, "indent"),
            "a list item takes the indent itself");
        // In "One", "Two", "Three" offsets 1 to 3 cover "One" and 5 to 7 cover "Two", so [2, 6)
        // touches the first two paragraphs only.
        assertEquals("<ul><li>One</li><li>Two</li></ul><p>Three</p>", edit(p, 2, 6, "bulletList"));
        assertEquals("<ol><li>One</li><li>Two</li></ol><p>Three</p>", edit(null, -1, -1, "numberedList"), "the other button changes the list type");
        assertEquals(flat(p), edit(null, -1, -1, "numberedList"), "the same button turns the items back into paragraphs");
        // Offset 6 is inside "Two", so turning off the bullet list for that item alone splits the
        // list around it.
        assertEquals("<ul><li>One</li></ul><p>Two</p><ul><li>Three</li></ul>", edit("<ul><li>One</li><li>Two</li><li>Three</li></ul>", 6, 6, "bulletList"));
        assertEquals("<ul><li>One</li><li>Two</li><li>Three</li></ul>", edit(null, -1, -1, "undo"));
    }

    @Test
    public void paragraphFormatAndFontCombos() throws Exception {
        String p = "<p>Hello world</p>";
        String[] labels = {"Heading 1", "Heading 2", "Heading 3", "Heading 4", "Heading 5", "Heading 6", "Preformatted", "Normal"};
        String[] tags = {"h1", "h2", "h3", "h4", "h5", "h6", "pre", "p"};
        // labels[i] must produce tags[i]. Each label is picked with the caret inside the
        // paragraph, and "Normal" turns it back into p.
        for (int i = 0; i < labels.length; i++)
            assertEquals("<" + tags[i] + ">Hello world</" + tags[i] + ">", pick(p, 3, 3, "paragraphFormat", labels[i]));
        assertEquals("<p>H<span style=\"font-family: Monospaced;\">ell</span>o world</p>", pick(p, 2, 5, "fontFamily", "Monospaced"));
        // A null body keeps the span left by the previous pick, and "Default" is expected to
        // remove it.
        assertEquals(p, pick(null, 2, 5, "fontFamily", "Default"));
        assertEquals("<p>H<span style=\"font-size: 18pt;\">ell</span>o world</p>", pick(p, 2, 5, "fontSize", "18"));
        onEDT(new Runnable() {
            public void run() {
                editor.setUsePixelsForFontSizeListCombo(true);
                editor.setRestrictedFontList("Arial, Verdana");
                editor.setRestrictedFontSizesList("10;14;20");
                editor.setRestrictedHeadingList("p,h1,h2");
            }
        });
        // After the pixel setting, size 14 is written in px instead of pt.
        assertEquals("<p>H<span style=\"font-size: 14px;\">ell</span>o world</p>", pick(p, 2, 5, "fontSize", "14"));
        // The restricted lists replace the combo contents: two fonts from the comma-separated
        // list, three sizes from the semicolon-separated list and three headings.
        assertEquals(2, combo("fontFamily").getItemCount());
        assertEquals(3, combo("fontSize").getItemCount());
        assertEquals(3, combo("paragraphFormat").getItemCount());
        assertArrayEquals(new String[] {"Arial", "Verdana"}, editor.fontListArray);
        assertArrayEquals(new String[] {"10", "14", "20"}, editor.fontSizesListArray);
    }

    /** Puts the Word HTML on the clipboard and pastes it into a paragraph with the given operation. */
    String pasteWord(final int operation) throws Exception {
        // The plain text is what the plain-text paste operation inserts. It holds only the first
        // four lines of the sample.
        clipboard(WORD_HTML, "Budget notes\nRent\nPower\nWater");
        onEDT(new Runnable() {
            public void run() {
                editor.setPreferredPasteOperation(operation);
            }
        });
        // In "Start end" offset 7 falls before "end", so the pasted content goes between "Start "
        // and "end".
        return edit("<p>Start end</p>", 7, 7, "paste");
    }

    @Test
    public void pasteOperationsOnWordHTML() throws Exception {
        String asIs = pasteWord(HTMLEditor.PASTE_AS_IS);
        assertTrue(asIs.indexOf("class=\"MsoNormal\"") != -1, asIs);
        // The o:p element of the sample is written back as "<o p=" when pasted as is.
        assertTrue(asIs.indexOf("<o p=") != -1, asIs);

        String cleaned = pasteWord(HTMLEditor.PASTE_CLEANED);
        assertTrue(cleaned.indexOf("Mso") == -1 && cleaned.indexOf("<o") == -1, cleaned);
        assertTrue(cleaned.indexOf("font-family: Times New Roman") != -1, "class styles are written inline: " + cleaned);
        assertTrue(cleaned.indexOf("<ul><li style=\"margin-left: 36.0pt;\">Rent</li><li style=\"margin-left: 36.0pt;\">Power</li>") != -1, "Word's list paragraphs become a list: " + cleaned);
        // each list closes whole at its last item; a class style and the tag's own style both hold
        assertTrue(cleaned.indexOf("Power</li><li style=\"margin-left: 36.0pt;\">Water</li></ul>") != -1, cleaned);
        assertTrue(cleaned.indexOf("Oil</li></ul></li></ul><p style=") != -1, cleaned);
        assertTrue(cleaned.indexOf("Times New Roman; text-align: center;\">Costs") != -1, cleaned);
        // PASTE_DEFAULT must give exactly the same body as PASTE_CLEANED for this sample.
        assertEquals(cleaned, pasteWord(HTMLEditor.PASTE_DEFAULT), "by default Word HTML comes in cleaned");

        String filtered = pasteWord(HTMLEditor.PASTE_FILTERED);
        // Filtering is expected to drop spans, o:p elements and list building, yet it keeps the
        // class attribute on the first paragraph.
        assertTrue(filtered.indexOf("<span") == -1 && filtered.indexOf("<o") == -1 && filtered.indexOf("<ul>") == -1, filtered);
        assertTrue(filtered.indexOf("<p class=\"MsoNormal\"><b>Budget</b> notes</p>") != -1, filtered);

        assertEquals("<p>Start Budget notes</p><p>Rent</p><p>Power</p><p>Waterend</p>", pasteWord(HTMLEditor.PASTE_PLAIN_TEXT));

        // The flag is static, so it is turned back on in finally; otherwise a failure here would
        // leave list conversion off for later tests.
        HTMLEditor.convertAutomaticallyMSWordLists = false;
        try {
            String noLists = pasteWord(HTMLEditor.PASTE_CLEANED);
            assertTrue(noLists.indexOf("<ul>") == -1 && noLists.indexOf("Rent") != -1, noLists);
        } finally {
            HTMLEditor.convertAutomaticallyMSWordLists = true;
        }

        onEDT(new Runnable() {
            public void run() {
                editor.setGlobalReplacementFontFamilyOnPaste("Verdana");
            }
        });
        String replaced = pasteWord(HTMLEditor.PASTE_CLEANED);
        // With a replacement font set, pasted text is wrapped in a Verdana span, while "Start " is
        // expected to keep its paragraph unchanged.
        assertTrue(replaced.indexOf("<span style=\"font-family: Verdana;\">Rent</span>") != -1, replaced);
        assertTrue(replaced.indexOf("<p>Start </p>") != -1, "text around the paste keeps its font: " + replaced);
    }

    @Test
    public void tables() throws Exception {
        String table = insertTable(3, 3);
        // A new table is written with a non-breaking space in every cell, so 3 rows by 3 columns
        // give nine such cells.
        assertTrue(table.indexOf("<table border=\"1\" cellpadding=\"3\"><tr><td>&#160;</td><td>&#160;</td><td>&#160;</td></tr>") != -1, table);
        assertEquals(3, count(table, "<tr>"));
        assertEquals(4, count(edit(null, 2, 2, "insertRow"), "<tr>"));
        // Each step acts on the table left by the step before: 4 rows after insertRow, then 4 by 4
        // = 16 cells, 3 by 4 = 12, 3 by 3 = 9, and finally no table.
        assertEquals(16, count(edit(null, -1, -1, "insertColumn"), "<td"));
        assertEquals(12, count(edit(null, -1, -1, "deleteRow"), "<td"));
        assertEquals(9, count(edit(null, -1, -1, "deleteColumn"), "<td"));
        assertEquals(0, count(edit(null, -1, -1, "deleteTable"), "<table"));
        // the body's only table, its last row or column: the body stays
        String only = "<table border=\"1\"><tr><td>only</td></tr></table>";
        String[] deletes = {"deleteTable", "deleteRow", "deleteColumn"};
        // For each delete command, removing the only table, its last row or its last column must
        // leave a place where typed and inserted content ends up in a paragraph.
        for (int i = 0; i < deletes.length; i++) {
            edit(only, 2, 2, deletes[i]);
            onEDT(new Runnable() {
                public void run() {
                    editor.getInternalJEditorPane().replaceSelection("typed");
                    editor.insertContent_("<i>it</i>");
                }
            });
            assertEquals("<p>typed<i>it</i></p>", edit(null, -1, -1, ""), deletes[i]);
        }
        onEDT(new Runnable() {
            public void run() {
                editor.setMSWordStyleTables(true);
            }
        });
        String word = insertTable(2, 4);
        // With word-style tables turned on, the table gets cellspacing 0 and per-cell borders
        // instead of a border attribute, so 2 by 4 gives eight cells that carry the border style.
        assertTrue(word.indexOf("<table cellspacing=\"0\" cellpadding=\"3\">") != -1, word);
        assertEquals(2, count(word, "<tr>"));
        assertEquals(8, count(word, "border-top-width: 1px; border-right-color: black; border-right-style: solid; border-right-width: 1px"));
    }

    /** Runs insertTable on "<p>x</p>" and answers its prompt with the rows and columns. */
    String insertTable(final int rows, final int columns) throws Exception {
        edit("<p>x</p>", 1, 1, "");
        // invokeLater is used because the command opens a modal prompt and does not return until
        // it closes. invokeAndWait here would block the test thread, which has to answer the
        // prompt.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editor.actionPerformed(new ActionEvent(editor, 1001, "insertTable"));
            }
        });
        final java.util.Vector spinners = new java.util.Vector();
        // Polls up to 100 times every 100 ms, about ten seconds, until two spinners are found in a
        // showing dialog. The first is taken as rows and the second as columns, in component
        // order.
        for (int i = 0; i < 100 && spinners.size() < 2; i++) {
            Thread.sleep(100);
            java.awt.Window[] w = java.awt.Window.getWindows();
            for (int j = 0; j < w.length; j++) {
                if (w[j] instanceof javax.swing.JDialog && w[j].isShowing())
                    collect(w[j], spinners);
            }
        }
        // Setting the option pane's value to OK_OPTION closes a dialog built from it and confirms
        // the prompt with the spinner values.
        onEDT(new Runnable() {
            public void run() {
                ((javax.swing.JSpinner)spinners.elementAt(0)).setValue(Integer.valueOf(rows));
                ((javax.swing.JSpinner)spinners.elementAt(1)).setValue(Integer.valueOf(columns));
                ((javax.swing.JOptionPane)SwingUtilities.getAncestorOfClass(javax.swing.JOptionPane.class,
                    (java.awt.Component)spinners.elementAt(0))).setValue(Integer.valueOf(javax.swing.JOptionPane.OK_OPTION));
            }
        });
        String html = "";
        // Polls up to 50 times every 100 ms until the body contains a table, because the command
        // finishes on the event thread after the prompt has closed.
        for (int i = 0; i < 50 && html.indexOf("<table") == -1; i++) {
            Thread.sleep(100);
            html = edit(null, -1, -1, "");
        }
        return html;
    }

    /**
     * Searches depth first in component order. A JSpinner is collected without its own children
     * being searched.
     */
    static void collect(java.awt.Container c, java.util.Vector spinners) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof javax.swing.JSpinner)
                spinners.addElement(c.getComponent(i));
            else if (c.getComponent(i) instanceof java.awt.Container)
                collect((java.awt.Container)c.getComponent(i), spinners);
        }
    }

    static int count(String s, String part) {
        int n = 0;
        // The search resumes one character after each match, so overlapping matches are counted:
        // count("aaa", "aa") is 2.
        for (int i = s.indexOf(part); i != -1; i = s.indexOf(part, i + 1))
            n++;
        return n;
    }

    @Test
    public void enterShiftTabShowParagraphsAndSourceWrapping() throws Exception {
        edit("<p>Hello world</p>", 3, 3, "");
        // Offset 3 falls between "He" and "llo", so Enter splits the paragraph there.
        press(KeyEvent.VK_ENTER, 0);
        assertEquals("<p>He</p><p>llo world</p>", edit(null, -1, -1, ""));
        edit("<ul><li>one two</li></ul>", 4, 4, "");
        press(KeyEvent.VK_ENTER, 0);
        assertEquals("<ul><li>one</li><li>two</li></ul>", edit(null, -1, -1, ""), "Enter in a list item starts a new item");
        onEDT(new Runnable() {
            public void run() {
                // After this setting, Enter inserts a line break inside the paragraph rather than
                // a new paragraph.
                editor.wrapNewLineIntoBR(true);
            }
        });
        edit("<p>Hello world</p>", 3, 3, "");
        press(KeyEvent.VK_ENTER, 0);
        assertEquals("<p>He<br />llo world</p>", edit(null, -1, -1, ""));

        edit("<p style=\"margin-left: 40px\">Hello</p>", 3, 3, "");
        // Shift+Tab is expected to remove the 40px margin, leaving a 0px margin rather than no
        // style.
        press(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("<p style=\"margin-left: 0px;\">Hello</p>", edit(null, -1, -1, ""), "Shift+Tab outdents");
        onEDT(new Runnable() {
            public void run() {
                editor.setTransferFocusOnShiftTAB(true);
                // requestFocus works asynchronously, so the test sleeps before checking the focus
                // owner.
                editor.getInternalJEditorPane().requestFocus();
            }
        });
        Thread.sleep(500);
        assertSame(editor.getInternalJEditorPane(), KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        // With focus transfer on, the same key is expected to move focus backward to the field
        // above the editor.
        press(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
        Thread.sleep(500);
        assertSame(field, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), "Shift+Tab leaves the editor");

        // Each showParagraphs command flips the setting, so two calls return it to off.
        edit(null, -1, -1, "showParagraphs");
        assertTrue(editor.isShowParagraphsEnabled());
        edit(null, -1, -1, "showParagraphs");
        assertFalse(editor.isShowParagraphsEnabled());

        final HTMLEditorOracleBean bean = new HTMLEditorOracleBean();
        onEDT(new Runnable() {
            public void run() {
                // The bean creates its own editor, which is reached only through
                // getHTMLEditorInstance.
                bean.setWrapTextInHTMLSourcePane(true);
            }
        });
        HTMLEditor inner = bean.getHTMLEditorInstance();
        assertFalse(inner.isMSWordStyleTables());
        // The source pane's first root child is expected to be a WrappedPlainView while wrapping
        // is on, and some other view once it is turned off below.
        assertTrue(inner.sourcePane.getUI().getRootView(inner.sourcePane).getView(0) instanceof WrappedPlainView);
        onEDT(new Runnable() {
            public void run() {
                bean.setWrapTextInHTMLSourcePane(false);
            }
        });
        assertFalse(inner.sourcePane.getUI().getRootView(inner.sourcePane).getView(0) instanceof WrappedPlainView);
    }
}
