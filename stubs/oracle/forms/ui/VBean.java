/*
 * Stand-in for the Oracle Forms class of the same name. Oracle Forms, the host program that loads
 * this bean, can't be had here; this plain replacement has only the members HTMLEditorOracleBean
 * calls, and does the host's part by printing each custom event it receives.
 */
package oracle.forms.ui;

import java.awt.BorderLayout;
import java.awt.Container;

public class VBean extends Container implements CustomListener
{
    public VBean() {
        setLayout(new BorderLayout());
    }

    public Object getHandler() {
        return this;
    }

    public void dispatchCustomEvent(CustomEvent event) {
        customActionPerformed(event);
    }

    public void customActionPerformed(CustomEvent event) {
        System.out.println("Forms event: " + event.getName());
    }
}
