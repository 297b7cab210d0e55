package unnamed;

/**
 * Менеджер файлов
 */
public class FileBrowserForm extends Scene {
    private Container form;
    private DownloadListScreen fileList;

    public FileBrowserForm() {
        // создать заголовок
        ItemLayoutPanel header = ScreenBuilder.buildScreen(this);

        LabelItem label = new LabelItem("File Browser", 0, 0xffffff);
        label.setDividers(false, true);
        label.backgroundImage = ImageCache.load("/label.png").image;

        // создать список
        this.fileList = new DownloadListScreen();
        this.fileList.listener = this;

        // создать контейнер
        this.form = new Container(new StackLayout());
        // The header is inserted before any plugins and the label, all in the same slot 0, so
        // their order on screen follows the order of these calls.
        this.form.insertChild(header, "", 0);

        // добавить расширения
        HttpTransfer.loadPlugins(this.form);

        // установить компоновку
        this.form.insertChild(label, "", 0);
        this.form.insertChild(this.fileList, "", 1);

        // установить стандартные команды
        this.form.focus(this.fileList);
        // The "Open" and "Back" command codes, 812301 and 812302, are the ones the dispatcher
        // below looks for.
        this.form.root = new RecordData(1, this, 6, "", -1, "Open", 812301, "Back", 812302, null, 1);
    }
    
    /**
     * Диспетчеризация события
     * @param type - код события
     * @param param - код команды
     * @param x - первый параметр
     * @param y - второй параметр
     * @param t1 - первый параметр
     * @param t2 - второй параметр
     * @param t3 - третий параметр
     * @return рассмотрено ли событие
     */
    public final int handleEvent(int type, int param, int x, int y, Object t1, Object t2, Object t3) {
        switch (type) {
        case 90006:
            switch (param) {
            // Выбор файла из списка файлов
            case 20023:
                // A list selection (20023) is forwarded exactly like the Open command, carrying
                // the currently selected item.
                return this.next.handleEvent(900000, 812301, 0, 0, this.fileList.getSelectedItem(), null, null);
            default:
                return super.handleEvent(type, param, x, y, t1, t2, t3);
            }
        case 900000 /* commands */:
            switch (param) {
            // Click Open
            case 812301:
                // Relies on next being set; the selected item is passed on as t1.
                return this.next.handleEvent(900000, 812301, 0, 0, this.fileList.getSelectedItem(), null, null);
            default:
                return super.handleEvent(type, param, x, y, t1, t2, t3);
            }
        default:
            return super.handleEvent(type, param, x, y, t1, t2, t3);
        }
    }

    public final Component getView() {
        return this.form;
    }
}
