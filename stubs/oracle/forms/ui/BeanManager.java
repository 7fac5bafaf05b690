/*
 * Stand-in for the Oracle Forms class of the same name. Oracle Forms can't be had here; this plain
 * replacement has only the members HTMLEditorOracleBean calls: it hands each custom event to its
 * listeners, or prints it when it has none.
 */
package oracle.forms.ui;

import java.util.Vector;

public class BeanManager
{
    private Object handler;
    private Vector listeners = new Vector();

    public BeanManager() {
    }

    public void setHandler(Object handler) {
        this.handler = handler;
    }

    public void addCustomListener(CustomListener listener) {
        listeners.addElement(listener);
    }

    public void removeCustomListener(CustomListener listener) {
        listeners.removeElement(listener);
    }

    public void dispatchCustomEvent(CustomEvent event) {
        if (listeners.isEmpty()) {
            System.out.println("Forms event: " + event.getName());
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((CustomListener)listeners.elementAt(i)).customActionPerformed(event);
        }
    }
}
