package appl;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone a test uses: MicroEmulator's headless emulator running appl.Appl, a phone-memory
 * folder of its own and a record store kept on disk, so that a restart finds what the app saved.
 */
final class Phone {

    static final String ENGLISH = "On Tuesday morning the small harbour was quiet, and the fishing boats rocked gently "
            + "against the wooden pier. Martha carried a basket of warm bread down the hill, stopping now "
            + "and then to watch the gulls circle over the grey water, while her brother mended a torn net "
            + "in the shade of the old stone warehouse.\r\n";
    static final String RUSSIAN = "\u0423\u0442\u0440\u043e\u043c \u043d\u0430\u0434 \u0440\u0435\u043a\u043e\u0439 \u0441\u0442\u043e\u044f\u043b \u0442\u0443\u043c\u0430\u043d; "
            + "\u043b\u043e\u0434\u043a\u0438 \u0434\u0440\u0435\u043c\u0430\u043b\u0438 \u0443 \u0431\u0435\u0440\u0435\u0433\u0430. "
            + "\u0421\u0442\u0430\u0440\u044b\u0439 \u0440\u044b\u0431\u0430\u043a \u043d\u0435\u0442\u043e\u0440\u043e\u043f\u043b\u0438\u0432\u043e \u0447\u0438\u043d\u0438\u043b \u0441\u0435\u0442\u0438, "
            + "\u0430 \u0432\u043d\u0443\u043a\u0438 \u0441\u043e\u0431\u0438\u0440\u0430\u043b\u0438 \u0440\u0430\u043a\u0443\u0448\u043a\u0438 \u0438 \u0441\u043f\u043e\u0440\u0438\u043b\u0438, "
            + "\u043a\u0442\u043e \u043d\u0430\u0439\u0434\u0435\u0442 \u0431\u043e\u043b\u044c\u0448\u0435. "
            + "\u041f\u043e\u0442\u043e\u043c \u0432\u0441\u0435 \u043f\u043e\u0448\u043b\u0438 \u043f\u0438\u0442\u044c \u0433\u043e\u0440\u044f\u0447\u0438\u0439 \u0447\u0430\u0439.\r\n";

    final File root;
    Appl app;

    Phone(File root) {
        this.root = root;
        System.setProperty("phone.root", root.getPath());
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /** Starts the MIDlet as the phone does, and returns its first screen. */
    Displayable start() {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "appl.Appl"});
        app = (Appl) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() != null);
        return current();
    }

    /** Starts the app, gives the registration form a wrong code and skips the splash screen. */
    Phone trial() {
        start();
        waitFor(() -> current() instanceof PageJumpForm);
        PageJumpForm form = (PageJumpForm) current();
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("1");
        press("Ok");
        waitFor(() -> current() instanceof SplashCanvas);
        ((SplashCanvas) current()).keyPressed(Canvas.KEY_NUM1);
        waitFor(() -> current() == menu());
        return this;
    }

    boolean quit() {
        return MIDletBridge.getMIDletContext(app) == null;
    }

    /** The screen shown once the display has handled every change asked of it. */
    Displayable current() {
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(app).callSerially(handled::countDown);
        try {
            handled.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return Display.getDisplay(app).getCurrent();
    }

    List menu() {
        return app.menus == null ? null : app.menus.menuScreen;
    }

    /** Picks a row of the list on the screen, as the phone's select key does. */
    void select(int row) {
        List list = (List) current();
        list.setSelectedIndex(row, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Presses the command of the current screen that bears this label. */
    void press(String label) {
        Displayable d = current();
        for (Object c : (Vector<?>) call(d, "getCommands"))
            if (((Command) c).getLabel().equals(label)) {
                listener(d).commandAction((Command) c, d);
                return;
            }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Opens a book from the book list and waits for the reading screen. */
    BookCanvas open(String name) {
        if (current() == menu())
            select(1);
        List books = app.menus.bookFileList;
        for (int i = 0; i < books.size(); i++)
            if (books.getString(i).startsWith(name + " ")) {
                select(i);
                waitFor(() -> current() == app.bookCanvas);
                return app.bookCanvas;
            }
        throw new AssertionError("no " + name + " in the book list");
    }

    /** Presses a key on the reading screen. */
    void key(int keyCode) {
        app.bookCanvas.keyPressed(keyCode);
    }

    String page() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < app.textSplitter.lines.length - 1; i++)
            text.append(app.textSplitter.getLine(i)).append('\n');
        return text.toString();
    }

    String status() {
        return app.textSplitter.getLine(app.textSplitter.lines.length - 1);
    }

    /** The colour of one pixel of the reading screen, as the phone would show it. */
    int pixel(int x, int y) {
        Image shown = Image.createImage(app.bookCanvas.getWidth(), app.bookCanvas.getHeight());
        app.bookCanvas.paint(shown.getGraphics());
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** True while the reading screen shows the clock instead of the page and its blue band. */
    boolean clock() {
        return pixel(app.bookCanvas.getWidth() - 1, app.bookCanvas.getHeight() - 1) == 0xFFFFFF;
    }

    /** Counts letters as the reader does: printable ASCII but space and '-', and А..я. */
    static int letters(String text) {
        int n = 0;
        for (char c : text.toCharArray())
            if (c > ' ' && c <= '~' && c != '-' || c >= '\u0410' && c <= '\u044f')
                n++;
        return n;
    }

    /** The byte offset of the letter that follows the first count letters from start. */
    static int letterAfter(byte[] book, int start, int count) {
        int i = start;
        for (int n = -1; n < count; i++)
            if (book[i] > ' ' && book[i] <= '~' && book[i] != '-' || (book[i] & 0xFF) >= 0xC0)
                n++;
        return i - 1;
    }

    File file(String path) {
        return new File(root, path);
    }

    void write(String path, byte[] data) {
        File f = file(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    String read(String path) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file(path).toPath()), "ISO-8859-1");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] bytes(String text, int times, String charset) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < times; i++)
            s.append(text);
        try {
            return s.toString().getBytes(charset);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static CommandListener listener(Displayable d) {
        return (CommandListener) call(d, "getCommandListener");
    }

    private static Object call(Displayable d, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null)
            for (File g : in)
                delete(g);
        f.delete();
    }
}
