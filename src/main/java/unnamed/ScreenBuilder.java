/*
 * buildScreen makes the header bar that screens reuse: a panel one font height plus 4 pixels tall,
 * holding skin image 400 in a 40 by 20 box and image 401 further right, with events sent to the
 * given listener. The instance fields and constructors only hold plain values.
 */
package unnamed;

public class ScreenBuilder
{
  public static ItemLayoutPanel buildScreen(EventHandler listener)
  {
    ItemLayoutPanel root = new ItemLayoutPanel();
    root.listener = listener;
    root.listener4 = listener;
    root.imageBundle = "user";
    root.setPreferredSize(0, FontCache.fontHeight + 4);
    LayoutItem title = new LayoutItem();
    title.margins.left = 0;
    title.margins.top = 0;
    title.margins.right = 0;
    title.margins.bottom = 0;
    title.content = new ImageSpec(400, new Rect(0, 0, 40, 20), 1);
    root.items.addElement(title);
    LayoutItem logo = new LayoutItem();
    logo.margins.left = 28;
    logo.margins.top = 2;
    // Vertically centres a 16-pixel item in the bar; fontHeight 16 gives (16 + 4 - 16) / 2 = 2.
    logo.margins.top = ((FontCache.fontHeight + 4 - 16) / 2);
    logo.content = new ImageSpec(401);
    root.items.addElement(logo);
    return root;
  }
  public int index;
  public boolean visible;
  public String name;
  public String description;
  public int type;
  public int level;

  public ScreenBuilder()
  {
  }

  public ScreenBuilder(int type, String name, int index, String description, int level)
  {
    this.name = name;
    this.type = type;
    this.index = -1;
    this.description = description;
    this.level = level;
  }

  public ScreenBuilder(int type, String name, int index, String description)
  {
    this.type = type;
    this.name = name;
    this.index = index;
    this.description = description;
  }
}
