/*
 * Each test walks one user job from a cold start: a fresh Phone over the test's own temporary
 * folder starts the app, passes or skips registration, and then drives it by pressing commands,
 * picking list rows and sending key codes to the reading screen. Books are files under "0/text",
 * and the reading position of a book is kept as decimal text in "0/tmp/<name>", which the tests
 * read back. Calling start() again on the same Phone acts as a restart that finds the options
 * saved earlier. Screen changes arrive asynchronously, so checks on them go through Phone.waitFor,
 * which polls for up to five seconds.
 */
package appl;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test a job of shared/JOBS.md, each run from the program's own start. */
public class JobsTest {

    /**
     * A new root for every test keeps one test's books, positions and options out of the next. The
     * Phone constructor points phone.root at it and deletes the emulator folder in the user's
     * home.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The English text repeated 20 times in US-ASCII gives one byte per character, so a character
     * index such as indexOf("basket") is also the byte position the reader saves and reports.
     */
    private final byte[] english = Phone.bytes(Phone.ENGLISH, 20, "US-ASCII");

    private Phone phone() {
        return new Phone(folder.getRoot());
    }

    /**
     * Leaves the reading screen showing the book from byte 0, because no position file exists for
     * it yet.
     */
    private Phone reading(String book) {
        Phone phone = phone();
        phone.write("0/text/" + book, english);
        phone.trial().open(book);
        return phone;
    }

    @Test
    public void registrationFormShowsTheNumberAndGoesOnAsATrialOrQuits() {
        Phone phone = phone();
        Form form = (Form) phone.start();
        assertEquals("Registration", form.getTitle());
        assertEquals("Unregister copy.\nSend this number:\n123456789\non email:\nsupport@ebookapp.example\n"
                + "for reception of a code\nof activation\nEnter the received code:\n", ((StringItem) form.get(0)).getText());
        phone.app.pauseApp();
        phone.app.startApp();
        assertSame(form, phone.current());
        phone.press("Ok");
        Phone.waitFor(() -> phone.current() instanceof SplashCanvas);

        phone.start();
        phone.press("Exit");
        assertTrue(phone.quit());
    }

    @Test
    public void trialQuitsOnTheFifthPageTurn() {
        Phone phone = reading("book.txt");
        for (int turn = 1; turn <= 4; turn++)
            phone.key(-2);
        assertFalse(phone.quit());
        phone.key(-2);
        assertTrue(phone.quit());
    }

    @Test
    public void splashLoadsTheStoredOptionsFileNameAndFolderAfterThreeSeconds() {
        Phone phone = phone();
        phone.write("4/text/card.txt", english);
        phone.trial().select(2);
        phone.select(3);
        phone.select(1);
        phone.press("Back");
        Phone.waitFor(() -> phone.current() == phone.app.menus.settingsList);
        phone.press("Back");
        phone.open("card.txt");
        phone.key(Canvas.KEY_STAR);
        phone.key(-2);

        phone.start();
        phone.press("Ok");
        assertTrue(phone.current() instanceof SplashCanvas);
        Phone.waitFor(() -> phone.current() == phone.menu());
        assertEquals(2, phone.app.getFontSize());
        assertEquals("4:/text", phone.app.internalRoot);
        assertEquals("card.txt", phone.app.getFileName());
        assertEquals("Continue", phone.menu().getString(0));
    }

    @Test
    public void bookListShowsProgressAndOpensAtTheSavedPosition() {
        Phone phone = phone();
        phone.write("0/text/a.txt", new byte[6000]);
        phone.write("0/text/Story.TXT", english);
        phone.write("0/text/notes.doc", english);
        phone.write("0/tmp/a.txt", "1500".getBytes());
        phone.write("0/text/b.txt", english);
        phone.write("0/tmp/b.txt", "12ab".getBytes());
        int at = Phone.ENGLISH.indexOf("basket");
        phone.write("0/tmp/story.txt", Integer.toString(at).getBytes());
        phone.trial().select(1);
        List books = (List) phone.current();
        assertEquals(3, books.size());
        assertEquals("story.txt (" + at * 100 / english.length + "%)", books.getString(0));
        assertEquals("a.txt (25%)", books.getString(1));
        assertEquals("b.txt (0%)", books.getString(2));

        phone.open("story.txt");
        assertEquals(at, phone.app.getBookIndex());
        assertTrue(phone.page(), phone.page().startsWith("basket of warm\n"));
        assertEquals(at * 100 / english.length + "%story.txt", phone.status());
    }

    @Test
    public void pageDownMovesByTheBytesShownAndPageUpGoesBackAScreen() {
        Phone phone = reading("book.txt");
        String first = phone.page();
        phone.key(-2);
        int second = Phone.letterAfter(english, 0, Phone.letters(first));
        assertEquals(second, phone.app.getBookIndex());
        assertEquals(Integer.toString(second), phone.read("0/tmp/book.txt"));
        String secondPage = phone.page();
        phone.key(-14);
        int third = Phone.letterAfter(english, second, Phone.letters(secondPage));
        assertEquals(third, phone.app.getBookIndex());
        phone.key(-2);
        int fourth = phone.app.getBookIndex();

        phone.key(-1);
        int back = phone.app.getBookIndex();
        assertEquals(Phone.letters(new String(english, back, fourth - back)), Phone.letters(phone.page()));
        assertEquals(Integer.toString(back), phone.read("0/tmp/book.txt"));
        assertEquals(fourth, Phone.letterAfter(english, back, Phone.letters(phone.page())));
        phone.key(-13);
        phone.key(-1);
        assertEquals(0, phone.app.getBookIndex());
        assertEquals(first, phone.page());
        assertEquals("0", phone.read("0/tmp/book.txt"));
    }

    @Test
    public void readingKeysChangeFontRotationEncodingLightAndClockAlsoAfterReopening() {
        Phone phone = phone();
        phone.write("0/text/ru.txt", Phone.bytes(Phone.RUSSIAN, 20, "windows-1251"));
        phone.trial().open("ru.txt");
        assertTrue(phone.page(), phone.page().startsWith("\u0423\u0442\u0440\u043e\u043c \u043d\u0430\u0434 \u0440\u0435\u043a\u043e\u0439\n"));
        phone.key(Canvas.KEY_STAR);
        assertEquals(2, phone.app.getFontSize());
        assertEquals(176 / 6, phone.app.getChunkSize() / 2 / (220 / 10));
        for (int i = 0; i < 8; i++)
            phone.key(Canvas.KEY_STAR);
        assertEquals(1, phone.app.getFontSize());
        phone.key(Canvas.KEY_POUND);
        assertEquals(2, phone.app.getRotation());
        assertEquals("\u0423\u0442\u0440\u043e\u043c \u043d\u0430\u0434 \u0440\u0435\u043a\u043e\u0439 \u0441\u0442\u043e\u044f\u043b", phone.app.textSplitter.getLine(0));
        phone.key(Canvas.KEY_POUND);
        phone.key(Canvas.KEY_POUND);
        phone.key(Canvas.KEY_POUND);
        assertEquals(1, phone.app.getRotation());
        String win = phone.page();
        phone.key(Canvas.KEY_NUM0);
        assertEquals(2, phone.app.getEncoding());
        assertNotEquals(win, phone.page());
        phone.key(Canvas.KEY_NUM0);
        assertEquals(win, phone.page());
        phone.key(Canvas.KEY_NUM1);
        assertTrue(phone.app.light.on);
        phone.key(Canvas.KEY_NUM1);
        assertFalse(phone.app.light.on);

        // The clock is detected by a white bottom-right pixel. Two rounds show that key 5 still
        // brings up the clock after the book is closed and reopened.
        for (int opening = 0; opening < 2; opening++) {
            phone.key(Canvas.KEY_NUM5);
            Phone.waitFor(phone::clock);
            phone.key(-1);
            Phone.waitFor(() -> !phone.clock());
            phone.press("Exit");
            phone.open("ru.txt");
        }
    }

    @Test
    public void readingCommandsGoToTheBeginningShowHelpAndExitToWhereTheBookCameFrom() {
        Phone phone = reading("book.txt");
        phone.key(-2);
        phone.press("To begin");
        assertEquals(0, phone.app.getBookIndex());
        assertEquals("0", phone.read("0/tmp/book.txt"));
        phone.press("Help");
        Form help = (Form) phone.current();
        assertEquals("* -fonts\n# -rotate\n0 -encoding\n8,Vol- -page down\n5 -clock\n1 -light", ((StringItem) help.get(0)).getText());
        phone.press("Back");
        assertSame(phone.app.bookCanvas, phone.current());

        phone.key(-2);
        phone.key(-2);
        phone.press("Exit");
        assertSame(phone.app.menus.bookFileList, phone.current());
        assertEquals("book.txt (" + phone.app.getBookIndex() * 100 / english.length + "%)", ((List) phone.current()).getString(0));
        phone.press("Back");
        phone.select(0);
        Phone.waitFor(() -> phone.current() == phone.app.bookCanvas);
        phone.press("Exit");
        assertSame(phone.menu(), phone.current());
    }

    @Test
    public void continueReopensTheRememberedBookAfterARestartUnlessItIsGone() {
        Phone phone = phone();
        phone.write("0/text/a.txt", english);
        phone.write("0/text/b.txt", english);
        phone.trial().open("b.txt");
        phone.key(-2);
        int position = phone.app.getBookIndex();
        phone.press("Exit");

        phone.trial().select(0);
        Phone.waitFor(() -> phone.current() == phone.app.bookCanvas);
        assertEquals(position, phone.app.getBookIndex());
        phone.key(-2);
        phone.press("Exit");
        assertSame(phone.menu(), phone.current());
        List books = phone.app.menus.bookFileList;
        assertEquals("a.txt (0%)", books.getString(0));
        assertEquals("b.txt (" + phone.app.getBookIndex() * 100 / english.length + "%)", books.getString(1));
        assertTrue(phone.file("0/text/b.txt").delete());
        phone.select(0);
        Phone.waitFor(() -> phone.current() == phone.menu());
        assertSame(phone.menu(), phone.current());
    }

    @Test
    public void optionsListsShowAndTakeTheValueAndFolderSwitchRebuildsTheBookList() {
        Phone phone = phone();
        phone.write("0/text/dos.txt", Phone.bytes(Phone.RUSSIAN, 20, "IBM866"));
        phone.write("4/text/card.txt", english);
        phone.trial().select(2);
        MenuScreen menus = phone.app.menus;
        phone.select(0);
        assertEquals(0, menus.fontSizeList.getSelectedIndex());
        phone.select(4);
        phone.press("Back");
        assertSame(menus.settingsList, phone.current());
        phone.select(1);
        assertEquals(0, menus.encodingList.getSelectedIndex());
        phone.select(1);
        phone.press("Back");
        phone.select(2);
        phone.select(3);
        phone.press("Back");
        phone.select(2);
        assertEquals(3, menus.rotationList.getSelectedIndex());
        phone.select(0);
        phone.press("Back");
        phone.press("Back");
        phone.open("dos.txt");
        assertEquals(5, phone.app.getFontSize());
        assertEquals(176 / 7, phone.app.textSplitter.getLine(0).length());
        assertTrue(phone.page(), phone.page().startsWith("\u0423\u0442\u0440\u043e\u043c \u043d\u0430\u0434 \u0440\u0435\u043a\u043e\u0439 "
                + "\u0441\u0442\u043e\u044f\u043b \u0442\u0443-\n"));

        phone.press("Exit");
        phone.press("Back");
        phone.select(2);
        phone.select(3);
        assertEquals("phone:\\text", menus.storageList.getString(menus.storageList.getSelectedIndex()));
        phone.select(1);
        phone.press("Back");
        Phone.waitFor(() -> phone.current() == menus.settingsList);
        assertEquals("4:/text", phone.app.internalRoot);
        assertEquals("card.txt (0%)", menus.bookFileList.getString(0));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() {
        Phone phone = phone().trial();
        phone.select(3);
        assertTrue(((StringItem) ((Form) phone.current()).get(0)).getText().startsWith("* -fonts\n"));
        phone.press("Back");
        phone.select(4);
        String about = ((StringItem) ((Form) phone.current()).get(0)).getText();
        assertTrue(about, about.matches(java.util.regex.Pattern.quote(phone.app.appTitle) + "\nwww.ebookapp.example\nsupport@ebookapp.example\n2005\n"
                + "Imei= 350000123456789\nLang= en\nDevice= .+\nCPU speed= 104 MHz\nFirmware ver= 50\n"
                + "free mem= \\d+ kb\ntotal mem= \\d+ kb"));
        phone.press("Back");
        assertSame(phone.menu(), phone.current());
    }

    @Test
    public void exitSavesOptionsAndQuits() {
        Phone phone = phone().trial();
        phone.select(2);
        phone.select(0);
        phone.select(2);
        phone.press("Back");
        phone.press("Back");
        phone.select(5);
        assertTrue(phone.quit());

        assertTrue(phone.start() instanceof PageJumpForm);
        phone.trial();
        assertEquals(3, phone.app.getFontSize());
        phone.press("Exit");
        assertTrue(phone.quit());
    }

    @Test
    public void onlyTheRuLocaleGivesRussianStrings() {
        try {
            System.setProperty("microedition.locale", "ru");
            Phone phone = phone();
            assertEquals("\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f", phone.start().getTitle());
            System.setProperty("microedition.locale", "ru-RU");
            assertEquals("Registration", phone.start().getTitle());
            System.clearProperty("microedition.locale");
            phone.trial().select(4);
            assertTrue(((StringItem) ((Form) phone.current()).get(0)).getText().contains("\nLang= null\n"));
        } finally {
            System.setProperty("microedition.locale", "en");
        }
    }

    @Test
    public void aFileThatCannotBeOpenedShowsTheWarningOverTheMainMenuAndTheAppGoesOn() {
        Phone phone = reading("book.txt");
        assertTrue(phone.file("0/tmp/book.txt").delete());
        assertTrue(phone.file("0/tmp/book.txt").mkdir());
        phone.key(-2);
        Phone.waitFor(() -> phone.current() == phone.app.warningAlert);
        assertEquals("Some other kind of I/O error occurs", phone.app.warningAlert.getString());
        phone.press("OK");
        assertSame(phone.menu(), phone.current());

        phone.trial().open("book.txt");
        assertEquals(0, phone.app.getBookIndex());
    }
}
