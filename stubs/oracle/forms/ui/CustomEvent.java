/*
 * Stand-in for the Oracle Forms class of the same name. Oracle Forms can't be had here; this plain
 * replacement holds the event's source and its name, the text HTMLEditorOracleBean sends to the host.
 */
package oracle.forms.ui;

import java.util.EventObject;

public class CustomEvent extends EventObject
{
    private String name;

    public CustomEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
