/*
 * Stand-in for the Oracle Forms interface of the same name. Oracle Forms can't be had here; the host's
 * listener receives each custom event that HTMLEditorOracleBean dispatches.
 */
package oracle.forms.ui;

public interface CustomListener
{
    public void customActionPerformed(CustomEvent event);
}
