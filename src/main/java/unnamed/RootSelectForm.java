/*
 * Shows a panel anchored to the bottom of the screen for choosing a file. With FileConnection
 * support it first lists two roots. Choosing the app root swaps in a DownloadListScreen
 * (fileList), and choosing the phone root swaps in a FileListForm (browser). Either view goes into
 * child slot 1, and Home or Back can restore the root list there. A chosen FileEntry or
 * RecordEntry is passed to listener as 100234 or 100235, and the panel then removes itself from
 * MainCanvas. Every view swap reruns the 30002 size handler with the canvas content size and
 * refreshes the canvas.
 */
package unnamed;

/**
 * Форма выбора файловой системы и файлов
 */
public final class RootSelectForm extends RootLayer {
    private ScrollList rootView;

    /**
     * Softkeys for the root list: Select sends command 4 and Back sends command 5.
     */
    private RecordData selectMenu;
    /**
     * Softkeys for a file view: Home sends 7, Open sends 101 and Back sends 102. Event 10024
     * relabels it between "Open" and "Select".
     */
    private RecordData homeMenu;
    private ListViewLayout rootList;

    private BaseListScreen browser;
    private DownloadListScreen fileList;

    public RootSelectForm(String aTitle) {
        super(new StackLayout());

        // заголовок формы
        LabelItem label = new LabelItem(aTitle, 0, 0x404040, 4, 0, 2, 0);
        label.setDividers(false, true);
        label.backgroundImage = ImageCache.load("/label.png").image;
        this.insertChild(label, "", 0);

        // Built in both branches because without FileConnection the app file list is the only
        // view.
        this.homeMenu = new RecordData(1, this, 7, "Home", 7, "Open", 101, "Back", 102, null, 1);

        // создать списокд доступных устройств / файловых систем
        if (Features.hasFileConnection) {
            ItemList data = new ItemList();
            data.items.addElement(new Tag(1, "App Filesystem"));
            data.items.addElement(new Tag(2, "Phone Filesystem"));

            // создать графическое представление
            RecordSource renderer = (RecordSource)RuntimeUtils.getAttribute("default.renderer.list");
            this.rootList = new ListViewLayout(data, renderer, FontCache.fontHeight + 4, FontCache.fontHeight + 4);
            this.rootList.listener = this;
            this.rootView = new ScrollList(this.rootList);

            this.insertChild(this.rootView, "", 1);

            this.selectMenu = new RecordData(1, this, 7, "", -1, "Select", 4, "Back", 5, null, 1);
            this.root = this.selectMenu;
        } else {
            this.root = this.homeMenu;
            this.showAppFiles();
        }
    }

    /**
     * Диспетчеризовать событие, обработать выбор элемента списка.
     * @param type тип события
     * @param param параметр события
     * @param x координата X, либо числовой параметр 1st
     * @param y координата Y, либо числовой параметр 2st
     * @param t1 ссылочный параметр 1st
     * @param t2 ссылочный параметр 2st
     * @param t3 ссылочный параметр 3st
     * @return признак обработки
     */
    public final int handleEvent(int type, int param, int x, int y, Object t1, Object t2, Object t3) {
        switch(type) {
        // Here param is the content width and x the content height, as the internal calls pass
        // them. The list gets at least five rows, as many as the adapter reports for event 100,
        // and at most 9/10 of the height.
        case 30002 /* update size */:
            int lineHeight = FontCache.fontHeight + 4;
            int listHeight;
            if (this.browser != null) {
                // высота не менее пяти строк, не более 9/10 экрана
                int lines = Math.max(5, this.browser.getList().adapter.handleEvent(90006, 100, 0, 0, null, null, null));
                // With fontHeight 12 the line height is 16. An adapter reporting 3 rows still
                // yields 5 rows, giving 5 * 16 - 1 = 79. On a height of 320 the cap is 288, so 79
                // stands; 30 rows would give 479 and be cut to 288.
                listHeight = lines * lineHeight - 1;
                if (listHeight > x * 9 / 10) {
                    listHeight = x * 9 / 10;
                }
                this.browser.getListContainer().setPreferredSize(param, listHeight);
            } else if (this.fileList != null) {
                int lines = Math.max(5, this.fileList.list.adapter.handleEvent(90006, 100, 0, 0, null, null, null));
                listHeight = lines * lineHeight - 1;
                if (listHeight > x * 9 / 10) {
                    listHeight = x * 9 / 10;
                }
                this.fileList.container.setPreferredSize(param, listHeight);
            } else {
                // The root list always has two entries, so it is sized for two rows.
                listHeight = lineHeight * 2 - 1;
                if (listHeight > x * 9 / 10) {
                    listHeight = x * 9 / 10;
                }
                this.rootList.setPreferredSize(param, listHeight);
            }

            // разместить форму у нижнего края
            this.bounds.width = param;
            // The panel height is the list height plus fontHeight + 14. Continuing the example, 79
            // + 12 + 14 = 105.
            this.bounds.height = listHeight + FontCache.fontHeight + 14;
            this.layout.addListener(this);

            this.bounds.x = 0;
            // Puts the bottom edge at the bottom of the content area, for example 320 - 105 = 215.
            this.bounds.y = x - this.bounds.height;
            break;

        case 30003 /* background */:
            GraphicsWrapper g = (GraphicsWrapper)t1;
            // The superclass background is drawn first so the border lines stay on top of it.
            super.handleEvent(type, param, x, y, t1, t2, t3);

            // рисовать границу
            g.setColor(0x000000);
            g.drawLine(0, 0, this.bounds.width, 0);
            g.drawLine(0, this.bounds.height, this.bounds.width, this.bounds.height);
            break;

        case 90006:
            switch(param) {
            case 9102 /* выбор в списке корней */:
                // x is the chosen index: 0 opens app files and 1 opens phone files. Any other
                // value does nothing.
                switch(x) {
                case 0:
                    this.showAppFiles();
                    break;
                case 1:
                    this.showPhoneFiles();
                    break;
                }
                break;

            case 10023 /* выбран файл FileEntry */:
                FileEntry node = (FileEntry)t1;

                // вызвать обработчик выбора файла
                if (this.listener != null) {
                    this.listener.handleEvent(90006, 100234, 0, 0, node, null, null);
                }

                // закрыть панель выбора
                MainCanvas.getInstance().removeWidget(this);
                break;
            case 10024:
                node = (FileEntry)t1;
                // Sent by FileListForm for the focused item. The Open softkey reads "Open" on a
                // directory and "Select" on a file.
                if (node.isDirectory) {
                    this.homeMenu.name = "Open";
                } else {
                    this.homeMenu.name = "Select";
                }
                break;
            case 20023:
                // Sent by the app file list when one of its records is chosen.
                RecordEntry entry = (RecordEntry)t1;

                // вызвать обработчик выбора записи
                if (this.listener != null) {
                    this.listener.handleEvent(90006, 100235, 0, 0, entry, null, null);
                }

                // закрыть панель выбора
                MainCanvas.getInstance().removeWidget(this);
                break;
            }
            break;

        case 900000 /* commands */:
            switch(param) {
            case 4:
                // Mirrors 9102, using the focused row of rootList: row 1 opens phone files and any
                // other row opens app files.
                if (this.rootList.viewState.currentPage == 1) {
                    this.showPhoneFiles();
                } else {
                    this.showAppFiles();
                }
                break;
            case 5:
                MainCanvas.getInstance().removeWidget(this);
                break;
            case 7:
                // очистить все формы выбора
                this.removeChild(this.browser);
                this.browser = null;
                this.removeChild(this.fileList);
                this.fileList = null;
                this.insertChild(this.rootView, "", 1);
                this.focus(this.rootView);
                this.root = this.selectMenu;

                // обновить весь список
                this.handleEvent(30002 /* update size */, MainCanvas.getInstance().contentSize.width, MainCanvas.getInstance().contentSize.height, 0, null, null, null);
                MainCanvas.getInstance().refreshAll();
                break;
            case 101:
                try {
                    // Open goes to browser when it exists. Otherwise it goes to fileList.
                    if (this.browser != null) {
                        this.browser.sendSelection();
                    } else {
                        this.fileList.sendSelection();
                    }
                } catch(Exception le) {
                    le.printStackTrace();
                }
                break;
            case 102:
                // Without FileConnection there is no root list to go back to, so Back closes the
                // panel.
                if (!Features.hasFileConnection) {
                    MainCanvas.getInstance().removeWidget(this);
                } else {
                    try {
                        // browser.getSelectedItem() moves the phone view up one directory. It
                        // returns false only when the root list is already showing. Only then is
                        // the browser closed and the roots restored. With no browser, an open
                        // fileList is closed instead.
                        if (this.browser == null || this.browser.getSelectedItem()) {
                            if (this.fileList != null) {
                                // закрыть текущую форму
                                this.removeChild(this.fileList);
                                this.fileList = null;

                                // вернуть список корней
                                this.insertChild(this.rootView, "", 1);
                                this.focus(this.rootView);
                                this.root = this.selectMenu;

                                // обновить весь список
                                this.handleEvent(30002 /* update size */, MainCanvas.getInstance().contentSize.width, MainCanvas.getInstance().contentSize.height, 0, null, null, null);
                                MainCanvas.getInstance().refreshAll();
                            }
                        } else {
                            // закрыть текущую форму
                            this.removeChild(this.browser);
                            this.browser = null;

                            // вернуть список корней
                            this.insertChild(this.rootView, "", 1);
                            this.focus(this.rootView);
                            this.root = this.selectMenu;

                            // обновить весь список
                            this.handleEvent(30002 /* update size */, MainCanvas.getInstance().contentSize.width, MainCanvas.getInstance().contentSize.height, 0, null, null, null);
                            MainCanvas.getInstance().refreshAll();
                        }
                    } catch(Exception le2) {
                        le2.printStackTrace();
                    }
                }
            }
            break;
        default:
            return super.handleEvent(type, param, x, y, t1, t2, t3);
        }
        return 0;
    }

    /**
     * Shows the app's own files in slot 1 in place of the root list and switches the softkeys to
     * homeMenu.
     */
    private void showAppFiles() {
        if (Features.hasFileConnection) {
            this.removeChild(this.rootView);
        }

        // создать браузер файлов
        this.fileList = new DownloadListScreen();
        this.fileList.listener = this;

        // заменить главую форму
        this.insertChild(this.fileList, "", 1);
        this.focus(this.fileList);
        this.root = this.homeMenu;

        // обновить весь список
        this.handleEvent(30002 /* update size */, MainCanvas.getInstance().contentSize.width, MainCanvas.getInstance().contentSize.height, 0, null, null, null);
        MainCanvas.getInstance().refreshAll();
    }

    private void showPhoneFiles() {
        this.removeChild(this.rootView);
        this.browser = new FileListForm();
        // In mode 1, FileListForm lists plain files as well as directories. In other modes, names
        // not ending in "/" are skipped.
        this.browser.mode = 1;
        this.browser.listener = this;

        // заменить главую форму
        this.insertChild(this.browser, "", 1);
        this.focus(this.browser);
        this.root = this.homeMenu;

        // обновить весь список
        this.handleEvent(30002 /* update size */, MainCanvas.getInstance().contentSize.width, MainCanvas.getInstance().contentSize.height, 0, null, null, null);
        MainCanvas.getInstance().refreshAll();
    }
}
