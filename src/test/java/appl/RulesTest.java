/*
 * Checks, in one app started once for the whole class, the rules the user jobs rest on: how text
 * wraps and hyphenates, how the two encodings decode bytes, how text files are listed and how the
 * options record is written and read. The tests call the app's text splitter, file store and
 * storage directly instead of going through screens. Options and the open screen are shared
 * between tests, so each test sets the options it depends on and returns to the main menu when it
 * leaves it.
 */
package appl;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on, run in one started app: wrapping, decoding, files and options. */
public class RulesTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = new Phone(folder.getRoot());
        // The bytes lie at the edges of the letter ranges of the two encodings, with a tab and a
        // plain x, so the decoded lines show which bytes each encoding turns into letters and
        // which into blanks.
        phone.write("0/text/bytes.txt", new byte[] {(byte) 0xC0, (byte) 0xDF, (byte) 0xE0, (byte) 0xFF, ' ', (byte) 0x80, (byte) 0x8F,
            (byte) 0xA0, (byte) 0xAF, (byte) 0xE0, (byte) 0xEF, ' ', (byte) 0xB0, (byte) 0xF0, 9, 'x'});
        phone.trial();
    }

    /** Wraps text into three rows, and returns the rows and the letters counted as "n:[..][..][..]". */
    private static String wrap(String text, int width, boolean reversed) {
        // Reversed wrapping reads the text from its end, so the helper hands it over reversed. The
        // row after the three text rows is always the status line.
        TextSplitter splitter = phone.app.textSplitter;
        int letters = splitter.wrap(reversed ? new StringBuilder(text).reverse().toString() : text, 3, width, reversed);
        assertEquals(phone.app.getProgress() + "%" + phone.app.getFileName(), splitter.getLine(3));
        return letters + ":[" + splitter.getLine(0) + "][" + splitter.getLine(1) + "][" + splitter.getLine(2) + "]";
    }

    @Test
    public void wrapBreaksAtSpacesAndCarriageReturnsAndCountsOnlyLetters() {
        // Carriage returns, newlines and runs of spaces become single spaces. A word that exactly
        // fills the width stays whole. '-' is shown but not counted, and a trailing carriage
        // return leaves empty rows.
        assertEquals("12:[abcd][efgh][ijkl]", wrap("abcd efgh ijkl", 5, false));
        assertEquals("8:[abcde][fgh][]", wrap("abcde fgh", 5, false));
        assertEquals("11:[a daily][bread][]", wrap("a daily bread", 7, false));
        assertEquals("9:[abc def][ghi][]", wrap("abc\rdef\r ghi", 10, false));
        assertEquals("4:[a - b c][d][]", wrap("a  -  b\n c\r d", 7, false));
        assertEquals("3:[abc][][]", wrap("abc\r", 5, false));
    }

    @Test
    public void wrapHyphenatesWhereBothPartsKeepAVowelAndNotBeforeASoftSign() {
        // A break needs a vowel on each side and never falls just before a soft sign, so at width
        // 4 that word breaks one letter earlier than it could. A run with no possible hyphen is
        // cut hard at the width, and characters past the last row go uncounted: 2 + 8 = 10.
        assertEquals("8:[\u043c\u043e-][\u043b\u043e\u043a\u043e][\u043d\u0430]", wrap("\u043c\u043e\u043b\u043e\u043a\u043e \u043d\u0430", 4, false));
        assertEquals("8:[\u043a\u043e-][\u043d\u044c\u043a\u0438][\u043d\u0430]", wrap("\u043a\u043e\u043d\u044c\u043a\u0438 \u043d\u0430", 4, false));
        assertEquals("8:[\u043a\u043e\u043d\u044c-][\u043a\u0438 \u043d\u0430][]", wrap("\u043a\u043e\u043d\u044c\u043a\u0438 \u043d\u0430", 5, false));
        assertEquals("10:[a be-][cause][of]", wrap("a because of", 6, false));
        assertEquals("10:[ab][1234][5678]", wrap("ab 123456789", 4, false));
        assertEquals("11:[bcdf][ghij][kl m]", wrap("bcdfghijkl m", 4, false));
    }

    @Test
    public void reversedWrapFillsTheRowsFromTheBottomAndKeepsTheHyphenAbove() {
        // Rows fill from the bottom up, and only the letters on them count: 6 for the hyphenated
        // case.
        assertEquals("8:[][ab cd][ef gh]", wrap("ab cd ef gh", 5, true));
        assertEquals("6:[\u043b\u043e-][\u043a\u043e][\u043d\u0430]", wrap("\u043c\u043e\u043b\u043e\u043a\u043e \u043d\u0430", 4, true));
        assertEquals("10:[][a beca-][use of]", wrap("a because of", 7, true));
    }

    @Test
    public void winAndDosDecodeTheirOwnLettersAndBlankTheOtherBytes() {
        phone.app.setFontSize(1);
        phone.app.setRotation(1);
        phone.app.setEncoding(1);
        phone.open("bytes.txt");
        assertEquals("\u0410\u042f\u0430\u044f \u0430\u043f \u0440 x", phone.app.textSplitter.getLine(0));
        phone.key(javax.microedition.lcdui.Canvas.KEY_NUM0);
        assertEquals("\u0440 \u0410\u041f\u0430\u043f\u0440\u044f x", phone.app.textSplitter.getLine(0));
        phone.key(javax.microedition.lcdui.Canvas.KEY_NUM0);
        phone.press("Exit");
        phone.press("Back");
    }

    @Test
    public void listTextFilesKeepsLowercasedNamesWithTxtAndTellsAMissingFolder() {
        FileStore files = phone.app.fileStore;
        // A missing folder gives the single entry "No files", and a folder without text files
        // gives an empty array. A name is kept when it contains .txt anywhere, as c.txt.bak shows,
        // and it is lowercased.
        assertEquals("[No files]", Arrays.toString(files.listTextFiles("0:/missing")));
        phone.write("0/plain/notes.doc", new byte[1]);
        assertEquals("[]", Arrays.toString(files.listTextFiles("0:/plain")));
        phone.write("0/mixed/B.TXT", new byte[1]);
        phone.write("0/mixed/c.txt.bak", new byte[1]);
        phone.write("0/mixed/d.doc", new byte[1]);
        assertEquals("[b.txt, c.txt.bak]", Arrays.toString(files.listTextFiles("0:/mixed")));
        assertEquals(0, files.getProgress("gone.txt"));
    }

    @Test
    public void optionsRecordHoldsFourBytesAndReadsZeroOrAnotherLengthAsOne() throws Exception {
        phone.app.setFontSize(7);
        phone.app.setRotation(3);
        phone.app.setEncoding(2);
        phone.app.setFolder(2);
        phone.app.storage.saveOptions();
        RecordStore options = RecordStore.openRecordStore("Option", false);
        assertArrayEquals(new byte[] {7, 3, 2, 2}, options.getRecord(1));

        phone.app.setFontSize(0);
        phone.app.setRotation(4);
        phone.app.setEncoding(0);
        phone.app.storage.saveOptions();
        phone.app.storage.loadOptions();
        assertEquals("1 4 1 2", phone.app.getFontSize() + " " + phone.app.getRotation() + " " + phone.app.getEncoding() + " " + phone.app.getFolder());
        options.setRecord(1, new byte[] {5, 2, 2}, 0, 3);
        options.closeRecordStore();
        phone.app.storage.closeAll();
        phone.app.storage.openAll();
        phone.app.storage.loadOptions();
        assertEquals("1 1 1 1", phone.app.getFontSize() + " " + phone.app.getRotation() + " " + phone.app.getEncoding() + " " + phone.app.getFolder());
    }
}
