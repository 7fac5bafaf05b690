package obnotia.administration.editors.extensions;

/**
 * Interface used to plug a custom browser for images and links into the property dialogs.
 * When set, it is used instead of the file chooser and the remote file dialog.
 */
public interface BrowsableComponent
{
  /**
   * Shows the browser; must block until the user has chosen or cancelled.
   */
  public void show();
  /**
   * True when the user cancelled; the dialog field is then left unchanged.
   */
  public boolean isActionCancelled();
  /**
   * The chosen URL, inserted as it is.
   */
  public String getResultingURL() throws Exception;
}
