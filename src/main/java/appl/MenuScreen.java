/*
 * Builds and drives the reader's menu screens: the main menu, the book list, the settings list and
 * the exclusive choice lists for font, encoding, rotation, storage folder and language, all
 * sharing this one listener. commandAction first picks a branch by the list that raised the
 * command, then by the command. Choice lists store their selection through the Appl setters as
 * index plus one, and only when their back command fires. Opening or continuing a book shows a
 * shared ProgressForm, handing it the canvas and an action code. continueReading and
 * openSelectedBook hold the loading steps: saved position, length check, one chunk, canvas.
 */
package appl;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MenuScreen implements CommandListener {

    private Command exitCommand;
    private Command backCommand;
    /**
     * Main menu, and the screen that back on the book list and the settings list returns to.
     */
    public List menuScreen;
    public List storageList;
    public List fontSizeList;
    public List encodingList;
    public List languageList;
    public List settingsList;
    public List rotationList;
    public List bookFileList;
    /**
     * Real book names in the same order as the rows of bookFileList, so a row index picks its file
     * name here; null until buildBookList runs.
     */
    String[] filePaths = null;
    /**
     * One progress screen, created once, reused for continuing a book, opening a chosen book and
     * changing the storage folder.
     */
    private ProgressForm progressForm;

    private Appl app;
    private Display display;
    /**
     * Row of bookFileList that updateCurrentItem rewrites; set when a book is picked from the list
     * or continued from the main menu, 0 until then.
     */
    private int currentIndex = 0;

    /**
     * Creates a new instance of MenuScreen
     */
    public MenuScreen() {
    }

    /**
     * Creates every list with its commands and this listener, builds the book list, calls
     * deleteTempFile on the temp folder, the internal root and the card root, and only then shows
     * the main menu.
     */
    public MenuScreen(Appl a) {
        app = a;
        // Set before buildBookList, whose file warnings return to menuScreen.
        app.menus = this;

        display = Display.getDisplay(app);
        // Built with an indefinite gauge; each caller switches it to continuous running before
        // showing the form.
        progressForm = new ProgressForm(app, display, Gauge.INCREMENTAL_UPDATING, Gauge.INDEFINITE);

        exitCommand = new Command(app.strings.exitLabel, Command.EXIT, 1);
        backCommand = new Command(app.strings.backLabel, Command.BACK, 1);

        String[] strMenu = {
            app.strings.continueLabel, app.strings.selectBookLabel, app.strings.optionsLabel, app.strings.helpLabel, app.strings.aboutLabel, app.strings.exitMenuLabel};

        // the icons are only used when all of them could be loaded
        Image images[] = null;
        try {

            Image OpenBook = Image.createImage("/appl/images/openbook.png");
            Image Book = Image.createImage("/appl/images/book.png");

            //options
            Image Settings = Image.createImage("/appl/images/iconSettings.png");

            Image Help = Image.createImage("/appl/images/iconHelp.png");

            //about
            Image About = Image.createImage("/appl/images/iconAbout.png");

            Image Quite = Image.createImage("/appl/images/iconQuit.png");

            images = new Image[]{OpenBook, Book, Settings, Help, About, Quite};
        } catch (IOException ex) {
        }
        // The six labels match by position the cases of the main menu switch: 0 continue, 1 select
        // book, 2 options, 3 help, 4 about, 5 exit.
        menuScreen = new List(app.appTitle, List.IMPLICIT, strMenu, images);
        menuScreen.addCommand(exitCommand);
        menuScreen.setCommandListener(this);

        buildBookList();

        String[] strMenuOptions = {
            app.strings.fontsLabel, app.strings.encodingLabel, app.strings.rotateLabel, app.strings.folderLabel};

        Image images2[] = null;
        try {
            Image fontIcon = Image.createImage("/appl/images/iconsetfont.png");

            Image encodingIcon = Image.createImage("/appl/images/iconsetkod.png");

            Image rotateIcon = Image.createImage("/appl/images/iconsetrotate.png");

            Image folderIcon = Image.createImage("/appl/images/iconsetFolder.png");

            images2 = new Image[]{fontIcon, encodingIcon, rotateIcon, folderIcon};
        } catch (IOException abc) {
        }

        // As with the main menu, one failed icon load leaves images2 null and the list text-only;
        // its four rows match cases 0 to 3 of the settings switch.
        settingsList = new List(app.strings.optionsLabel, List.IMPLICIT, strMenuOptions, images2);
        settingsList.addCommand(backCommand);
        settingsList.setCommandListener(this);

        String[] fontSize = {
            "fix10", "lucida08", "lucida08b", "lucida09", "lucida09b", "lucida10", "lucida10b", "lucida11", "lucida11b"};

        // Nine entries, stored through setFontSize as index plus one, so lucida08 is stored as 2;
        // getFontSize minus one selects the row when the list opens.
        fontSizeList = new List(app.strings.fontsLabel, List.EXCLUSIVE, fontSize, null);
        fontSizeList.addCommand(backCommand);
        fontSizeList.setCommandListener(this);

        // The selection is stored through setEncoding as index plus one: 1 is win, 2 is dos.
        String[] encoding = {
            "win", "dos"};
        encodingList = new List(app.strings.encodingLabel, List.EXCLUSIVE, encoding, null);
        encodingList.addCommand(backCommand);
        encodingList.setCommandListener(this);

        // The selection is stored through setRotation as index plus one: 2 is 90°.
        String[] rotate = {
            "0\u00B0", "90\u00B0", "180\u00B0", "270\u00B0"};

        rotationList = new List(app.strings.rotateLabel, List.EXCLUSIVE, rotate, null);
        rotationList.addCommand(backCommand);
        rotationList.setCommandListener(this);

        // The selection is stored through setFolder as index plus one and then used to set the
        // root folder.
        String[] folder = {
            app.strings.defaultFolder, "MMC:\\text"};
        storageList = new List(app.strings.folderLabel, List.EXCLUSIVE, folder, null);
        storageList.addCommand(backCommand);
        storageList.setCommandListener(this);

        String[] language = {
            "Russian", "English"};
        // None of the four settings rows shows this list; when its back command fires, index plus
        // one goes to setLanguage, so English is stored as 2.
        languageList = new List(app.strings.languageLabel, List.EXCLUSIVE, language, null);
        languageList.addCommand(backCommand);
        languageList.setCommandListener(this);
        app.fileStore.deleteTempFile(app.tempFolder);
        app.fileStore.deleteTempFile(app.internalRoot);
        app.fileStore.deleteTempFile(app.cardRoot);

        display.setCurrent(menuScreen);
    }

    /**
     * Rewrites row currentIndex as the current file name followed by its stored progress, e.g.
     * book.txt at 42 becomes "book.txt (42%)", with the book icon. If the icon fails to load, the
     * row gets no image. currentIndex must already point at that book's row.
     */
    public void updateCurrentItem() {
        Image bkm = null;

        String dfileName = app.getFileName().concat(" (").concat(Integer.toString(app.fileStore.getProgress(app.getFileName()))).concat("%)");

        try {
            bkm = Image.createImage("/appl/images/extxt.png");

        } catch (IOException cvb) {
        }
        bookFileList.set(currentIndex, dfileName, bkm);
    }

    /**
     * Lists the text files under internalRoot twice: one array becomes the display labels, the
     * other is kept as filePaths for the real names. Each label other than the noFilesText entry
     * gets its progress appended, so a.txt at 30 becomes "a.txt (30%)". A new List replaces
     * bookFileList each time.
     */
    public void buildBookList() {
        String[] dirContent = app.fileStore.listTextFiles(app.internalRoot);
        filePaths = app.fileStore.listTextFiles(app.internalRoot);


        //convert names for bookFileList

        int size = dirContent.length;
        for (int i = 0; i < size; i++) {

            if (dirContent[i] != app.strings.noFilesText) {
                dirContent[i] = dirContent[i].concat(" (").concat(Integer.toString(app.fileStore.getProgress(filePaths[i]))).concat("%)");
            }

        }

        Image[] images = null;
        Image bkm = null;
        images = new Image[size];
        // Every row shares one icon object; if it fails to load, the array stays full of nulls and
        // the rows show no icons.
        try {
            bkm = Image.createImage("/appl/images/extxt.png");
            for (int i = 0; i < size; i++) {

                images[i] = bkm;
            }
        } catch (IOException cvb) {
        }
        bookFileList = new List(app.strings.selectBookLabel, List.IMPLICIT, dirContent, images);
        bookFileList.addCommand(backCommand);
        bookFileList.setCommandListener(this);
    }

    /**
     * Choice lists write their value only on back, so moving the selection alone stores nothing.
     * storageList and languageList are tested after the else-if chain rather than inside it; each
     * screen is a distinct object, so only one branch matches.
     */
    public void commandAction(Command c, Displayable d) {

        if (d.equals(menuScreen)) {

            if (c == List.SELECT_COMMAND) {

                switch (((List) d).getSelectedIndex()) {

                    case 0:

                        // Continue acts only when the last opened file still exists under
                        // internalRoot; otherwise the menu stays on screen.
                        if (app.fileStore.fileExists(app.internalRoot.concat("/").concat(app.getFileName()))) {
                            // The book's own row is the one updateCurrentItem rewrites on the way back.
                            for (int i = 0; i < filePaths.length; i++) {
                                if (filePaths[i].equals(app.getFileName())) {
                                    currentIndex = i;
                                }
                            }
                            // Action code 3 is passed for continuing, 2 for a book chosen from the
                            // list and 1 for the folder change. The form is shown before
                            // requestAction so its gauge is visible while the action runs.
                            progressForm.setAction(app.bookCanvas, 3);
                            progressForm.setProgress(Gauge.CONTINUOUS_RUNNING);
                            display.setCurrent(progressForm);
                            progressForm.requestAction();
                        }
                        break;

                    case 1:
                        display.setCurrent(bookFileList);
                        break;

                    case 2:
                        display.setCurrent(settingsList);
                        break;

                    case 3:

                        InfoForm helpForm = new InfoForm(app, display, menuScreen, app.strings.helpLabel);
                        helpForm.setContent(app.strings.helpText);
                        display.setCurrent(helpForm);
                        break;

                    case 4:

                        // Collects garbage first so the free figure counts reclaimed space. Both
                        // figures are divided by 1024 and truncated, e.g. 262144 bytes shows as
                        // 256 kb.
                        Runtime runObru = Runtime.getRuntime();
                        runObru.gc();
                        long freeMemory = runObru.freeMemory();
                        long totalMemory = runObru.totalMemory();

                        final String about = app.appTitle.concat(app.strings.creditsText).concat("\nImei= ").concat(app.getSystemProperty("com.siemens.mp.imei"))
                                .concat("\nLang= ").concat(String.valueOf(app.getSystemProperty("microedition.locale")))
                                .concat("\nDevice= ").concat(app.getSystemProperty("microedition.platform"))
                                .concat("\nCPU speed= ").concat(app.getSystemProperty("com.siemens.mp.cpuclock"))
                                .concat("\nFirmware ver= ").concat(app.getSystemProperty("com.siemens.mp.osversion"))
                                .concat("\nfree mem= ").concat(Long.toString(freeMemory / 1024)).concat(" kb")
                                .concat("\ntotal mem= ").concat(Long.toString(totalMemory / 1024)).concat(" kb");
                        final InfoForm aboutForm = new InfoForm(app, display, menuScreen, app.strings.aboutLabel);

                        aboutForm.setContent(about);
                        display.setCurrent(aboutForm);
                        break;

                    case 5:
                        // Unlike the exit command below, this path also collects garbage and stops
                        // the progress form before saving and exiting.
                        Runtime runObru1 = Runtime.getRuntime();
                        runObru1.gc();

                        app.storage.saveOptions();
                        app.storage.saveFileName();
                        progressForm.stop();
                        app.exitApp();
                        break;
                }
            }
            if (c == backCommand) {
                display.setCurrent(menuScreen);
            }
            if (c == exitCommand) {
                app.storage.saveOptions();
                app.storage.saveFileName();
                app.exitApp();
            }
        } else if (d.equals(bookFileList)) {
            if (c == List.SELECT_COMMAND) {

                // The selected row picks the file name from filePaths, which shares its order with
                // the list rows.
                int selectedInd = ((List) d).getSelectedIndex();
                currentIndex = selectedInd;
                app.setFileName(filePaths[selectedInd]);
                // setFileName has already run, so a missing file still changes the stored name
                // although nothing is opened.
                if (app.fileStore.fileExists(app.internalRoot.concat("/").concat(app.getFileName()))) {
                    progressForm.setAction(app.bookCanvas, 2);
                    progressForm.setProgress(Gauge.CONTINUOUS_RUNNING);
                    display.setCurrent(progressForm);
                    progressForm.requestAction();
                }
            }
            if (c == backCommand) {
                display.setCurrent(menuScreen);
            }
        } else if (d.equals(settingsList)) {
            if (c == List.SELECT_COMMAND) {
                switch (((List) d).getSelectedIndex()) {
                    case 0:
                        // Stored settings count from 1, so subtracting 1 selects the matching row;
                        // e.g. a stored rotation of 2 selects 90°.
                        int fs = app.getFontSize();
                        fontSizeList.setSelectedIndex(fs - 1, true);

                        display.setCurrent(fontSizeList);
                        break;

                    case 1:
                        int encd = app.getEncoding();
                        encodingList.setSelectedIndex(encd - 1, true);

                        display.setCurrent(encodingList);
                        break;

                    case 2:
                        int rot = app.getRotation();
                        rotationList.setSelectedIndex(rot - 1, true);

                        display.setCurrent(rotationList);
                        break;

                    case 3:
                        int stor = app.getFolder();
                        storageList.setSelectedIndex(stor - 1, true);

                        display.setCurrent(storageList);
                        break;
                }
            }

            if (c == backCommand) {
                display.setCurrent(menuScreen);
            }
        } else if (d.equals(fontSizeList)) {
            if (c == backCommand) {
                // Adding 1 reverses the subtraction made when the list was opened, so the stored
                // value matches its row again.
                app.setFontSize(fontSizeList.getSelectedIndex() + 1);

                display.setCurrent(settingsList);
            }
        } else if (d.equals(encodingList)) {
            if (c == backCommand) {
                app.setEncoding(encodingList.getSelectedIndex() + 1);

                display.setCurrent(settingsList);
            }
        } else if (d.equals(rotationList)) {
            if (c == backCommand) {
                app.setRotation(rotationList.getSelectedIndex() + 1);

                display.setCurrent(settingsList);
            }
        }
        if (d.equals(storageList)) {
            if (c == backCommand) {
                // The progress form returns to settingsList with action code 1. It is shown before
                // the folder changes so the gauge covers that work.
                progressForm.setAction(settingsList, 1);
                progressForm.setProgress(Gauge.CONTINUOUS_RUNNING);
                display.setCurrent(progressForm);
                // setFolder must come first, because setRootFolder is given the value read back
                // through getFolder.
                app.setFolder(storageList.getSelectedIndex() + 1);
                app.setRootFolder(app.getFolder());
                progressForm.requestAction();
            }
        }

        if (d.equals(languageList)) {
            if (c == backCommand) {
                app.setLanguage(languageList.getSelectedIndex() + 1);

                display.setCurrent(settingsList);
            }
        }
    }

    /**
     * Restores the saved reading position. It reads an int from the file of the same name in the
     * temp folder and resets it to 0 when it exceeds the book's length, e.g. 5000 saved for a
     * length of 4000. It then reads one chunk of getChunkSize starting at that index and passes
     * the buffer to the canvas with false. Nothing happens if the book file is missing.
     */
    public void continueReading() {


        if (app.fileStore.fileExists(app.internalRoot.concat("/").concat(app.getFileName()))) {
            int progress = app.fileStore.readIntFile(app.tempFolder.concat("/").concat(app.getFileName()));
            if (progress > app.fileStore.fileLength(app.internalRoot.concat("/").concat(app.getFileName()))) {
                progress = 0;
            }

            // setBookIndex must run before readChunk, which starts at getBookIndex.
            app.setBookIndex(progress);
            String url = app.internalRoot.concat("/").concat(app.getFileName());

            app.setProgress(app.fileStore.getProgress(app.getFileName()));
            app.fileStore.readChunk(url, app.getBookIndex(), app.getChunkSize());
            // The chunk is taken from fileStore's buffer after readChunk, so these calls must keep
            // this order.
            byte[] buf = app.fileStore.getBuffer();
            app.bookCanvas.loadBook(buf, false);
        }
    }

    /**
     * Same steps as continueReading; the only difference is that loadBook receives true.
     */
    public void openSelectedBook() {


        if (app.fileStore.fileExists(app.internalRoot.concat("/").concat(app.getFileName()))) {
            int progress = app.fileStore.readIntFile(app.tempFolder.concat("/").concat(app.getFileName()));
            // A saved position equal to the length is kept; only a larger one restarts at 0.
            if (progress > app.fileStore.fileLength(app.internalRoot.concat("/").concat(app.getFileName()))) {
                progress = 0;

            }

            app.setBookIndex(progress);
            String url = app.internalRoot.concat("/").concat(app.getFileName());

            app.setProgress(app.fileStore.getProgress(app.getFileName()));
            app.fileStore.readChunk(url, app.getBookIndex(), app.getChunkSize());
            byte[] buf = app.fileStore.getBuffer();
            app.bookCanvas.loadBook(buf, true);
        }
    }
}
