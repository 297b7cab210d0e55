/*
 * Shows a screen made of the shared header, a status label and a scrolling HTML view; submit
 * replaces the status text and the document, and SubmitHandler calls it before showing getView().
 * An exception while building or setting the document is printed, not passed on.
 */
package unnamed;

public class ConnectScreen extends Scene
{
  private Container panel;
  private LabelItem statusLabel;
  private HtmlView form;

  public ConnectScreen()
  {
    ItemLayoutPanel header = ScreenBuilder.buildScreen(this);
    this.statusLabel = new LabelItem("", 0, 16777215);
    this.statusLabel.setDividers(false, true);
    this.statusLabel.backgroundImage = ImageCache.load("/label.png").image;
    this.form = new HtmlView();
    this.form.margins.setMargin(4);
    this.form.listener = this;
    ScrollList list = new ScrollList(this.form);
    this.panel = new Container(new StackLayout());
    this.panel.insertChild(header, "", 0);
    this.panel.insertChild(this.statusLabel, "", 0);
    this.panel.insertChild(list, "", 1);
    this.panel.focus(list);
    // The Back entry carries command 20020, which SubmitHandler answers by leaving this screen.
    this.panel.root = new RecordData(1, this, 2, "", -1, "", -1, "Back", 20020, null, 1);
  }

  public final void submit(String statusText, String document)
  {
    this.statusLabel.setText(statusText);
    try
    {
      this.form.setDocument(new HtmlDocument(document));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final Component getView() {
    return this.panel;
  }
}
