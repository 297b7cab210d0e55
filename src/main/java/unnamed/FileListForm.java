package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Форма списка файлов и каталогов
 */
public final class FileListForm extends BaseListScreen {
    /**
     * Определить доступные файловые системы
     */
    public FileListForm() {
        super(new StackLayout());
        // создать модель данных
        Enumeration roots = FileSystemRegistry.listRoots();
        // Each root returned by the registry becomes one entry with an empty parent path, so the
        // first screen lists file systems rather than files.
        while(roots.hasMoreElements()) {
            String filesystem = (String)roots.nextElement();
            // элемент списка - содержимое корня на уствройстве
            this.items.addElement(FileEntry.create("", filesystem));
        }

        // создать графическое представление
        RecordSource renderer = (RecordSource)RuntimeUtils.getAttribute("default.renderer.list");
        this.model = new ItemList();
        this.model.items = this.items;
        this.list = new ListViewLayout(this.model, renderer, FontCache.fontHeight + 4, FontCache.fontHeight + 4);
        this.getList().listener = this;
        // The list is wrapped in a scroll container, and it is that container, not the bare list,
        // that is inserted as child slot 1.
        this.container = new ScrollList(this.list);
        this.insertChild(this.container, "", 1);
    }

    private FileConnection connection;

    /**
     * Открыть выбранный файл либо зайти в выбранный каталог
     */
    public final void sendSelection() {
        try {
            // The entry is looked up by the view's selected index, so the model and the view must
            // hold the same items in the same order.
            FileEntry dest = (FileEntry)this.model.items.elementAt(this.getList().viewState.currentPage);
            Log.logInfoArgs3("fs", "open path {0}, [target={1}, dir={2}]", dest.path, String.valueOf(dest.inUserStorage), String.valueOf(dest.isDirectory));

            // An ordinary directory is entered in place; a file, or the synthetic "current
            // directory" entry, is returned to the listener.
            if (!dest.inUserStorage && dest.isDirectory) {
                // вызвать перечисление файлов файлов
                this.listDirectory(dest);
            } else {
                // возвращать выбранный файл
                if (this.listener == null) {
                    // With no listener, a chosen file is dropped silently and nothing is opened.
                    return;
                }
                // The "current directory" entry is rebuilt from its path and the form title before
                // it is opened, so it is not passed on as it stands.
                if (dest.inUserStorage) {
                    String filePath = dest.path;
                    String filename = this.title;
                    dest = FileEntry.create(filePath, filename);
                }
                dest.open(this.mode);
                // Reports the opened entry to the listener as event 90006/10023, which
                // RootSelectForm handles as "file chosen".
                this.listener.handleEvent(90006, 10023, 0, 0, dest, null, null);
            }
        } catch (Exception e) {
            // Any failure while opening, including a bad index or a failed open, is logged and
            // shown in an error panel instead of being thrown.
            Log.logInfoArgs2("fs", "exception during open {0}, {1}", e.getClass().toString(), e.getMessage());
            
            // отобразить информацию об ошибке
            ListPanel panel = new ListPanel("Error");
            panel.setText("Cannot Open File\n" + e.getMessage());
            // The error panel has a single "Ok" command, and it dispatches back to this form.
            panel.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
            MainCanvas.getInstance().pushWidget(panel);
        }
    }
    
    /**
     * Зайти в родительский каталог
     * @return <b>false</b>, если текущий узел - список корней
     */
    public final boolean getSelectedItem() {
        // An empty store path means the root list is showing, so there is no parent to go up to.
        if ("".equals(this.store.path)) {
            return false;
        }

        try {
            // вызвать обработчик выбора каталога
            FileEntry parent = FileEntry.create("", this.store.rootPath);
            this.listDirectory(parent);
        } catch(Exception e) {
            Log.logInfoArgs2("fs", "exception during open {0}, {1}", e.getClass().toString(), e.getMessage());

            // отобразить информацию об ошибке
            ListPanel panel = new ListPanel("Error");
            panel.setText("Cannot Open File\n" + e.getMessage());
            panel.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
            MainCanvas.getInstance().pushWidget(panel);
        }

        // Returns true even when listing the parent failed, because the error panel has already
        // been shown.
        return true;
    }
    
    /**
     * Перейти в каталог, задать режим отбора
     * @param parent представление каталога
     */
    private void listDirectory(FileEntry parent) throws IOException {
        // соединение с узлом файловой системы
        Enumeration enumeration;
        // An empty path stands for the device level, so the file system roots are listed again
        // instead of opening a connection.
        if (parent.path.equals("")) {
            enumeration = FileSystemRegistry.listRoots();
        } else {
            String url = parent.path;
            // закрыть существующее соединение
            if (this.connection != null) {
                this.connection.close();
            }

            // The connection is read-only and stays open in the field after this method returns,
            // so the next call can reuse or replace it.
            this.connection = (FileConnection)Connector.open("file:///" + url, Connector.READ);
            enumeration = this.connection.list();
        }

        // заполнить данные модели
        this.items.removeAllElements();
        while(enumeration.hasMoreElements()) {
            String fileName = (String)enumeration.nextElement();

            // Unless the mode is 1, names without a trailing "/" (files) are skipped, leaving only
            // directories.
            if (!fileName.endsWith("/") && this.mode != 1) {
                continue;
            }
            FileEntry node = FileEntry.create(parent.path, fileName);
            // Mode 2 also drops any entry whose isDirectory flag is false.
            if (this.mode == 2 && !node.isDirectory) {
                continue;
            }
            this.items.addElement(node);
        }
        // добавить элемент выбора текущего каталога
        if (this.mode == 2 && !"".equals(parent.path)) {
            String filename = parent.path;
            FileEntry node = FileEntry.create("", filename);
            node.inUserStorage = true;
            this.items.addElement(node);
        }

        // отсортировать список
        this.items.sortSimple();

        // выбрать текущий каталог, если он присутствует в списке
        int currentIndex = this.items.indexOf(this.store);
        this.store = parent;
        this.model.notifySelection();

        if (currentIndex != -1) {
            this.getList().setSelectedIndex(currentIndex);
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
        case 90006:
            switch(param) {
            case 9102 /* Select */:
                try {
                    this.sendSelection();
                } catch(Exception le) {
                    le.printStackTrace();
                }
                return 0;
            case 9103:
                if (this.listener != null) {
                    this.listener.handleEvent(90006, 10024, 0, 0, this.getList().adapter.getItem(this.getList().viewState.currentPage), null, null);
                }
                return 0;
            default:
                return super.handleEvent(type, param, x, y, t1, t2, t3);
            }
        default:
            return super.handleEvent(type, param, x, y, t1, t2, t3);
        }
    }
}
