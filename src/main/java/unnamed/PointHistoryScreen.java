/*
 * Scene that lists point history under a "Point History" title with a Back command. setHistory
 * swaps the model's items and notifies, refresh reloads the list view, and update releases the row
 * renderer's icon.
 */
package unnamed;

public class PointHistoryScreen extends Scene
{

    public PointHistoryScreen()
    {
        ItemLayoutPanel itemLayoutPanel = ScreenBuilder.buildScreen(this);
        historyRenderer = new PointRowRenderer();
        historyModel = new ItemList();
        // Rows get two heights, two and three font lines plus 4 pixels; PointRowRenderer draws a
        // third line only for the selected row.
        historyList = new ListViewLayout(historyModel, historyRenderer, (FontCache.fontHeight << 1) + 4, FontCache.fontHeight * 3 + 4);
        historyList.listener = this;
        titleItem = new LabelItem("Point History", 0, 0xffffff);
        titleItem.setDividers(false, true);
        titleItem.backgroundImage = ImageCache.load("/label.png").image;
        ScrollList scrollList = new ScrollList(historyList);
        rootForm = new Container(new StackLayout());
        rootForm.insertChild(itemLayoutPanel, "", 0);
        HttpTransfer.loadPlugins(rootForm);
        rootForm.insertChild(titleItem, "", 0);
        rootForm.insertChild(scrollList, "", 1);
        rootForm.focus(scrollList);
        rootForm.background = 0xffffff;
        // 0x192 is 402, the Back code that DataSyncScreen and PointsMenuScreen handle.
        rootForm.root = new RecordData(1, this, 2, "", 0, "", 0, "Back", 0x192, null, 1);
    }

    public final Component getView()
    {
        return rootForm;
    }

    public final void setHistory(ModCountVector records)
    {
        historyModel.items = records;
        historyModel.notifySelection();
    }

    public final void refresh()
    {
        historyList.reload();
    }

    public final void update()
    {
        historyRenderer.release();
    }

    private ItemList historyModel;
    private LabelItem titleItem;
    private Container rootForm;
    private PointRowRenderer historyRenderer;
    private ListViewLayout historyList;
}
