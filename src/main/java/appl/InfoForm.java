/*
 * A read-only text screen. The constructor adds one back command and an empty StringItem,
 * setContent fills that item with text, and the back command shows the screen passed in as ret.
 */
package appl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {

    private Appl app;
    private Display display;

    // Commands
    private Command backCommand;
    private Displayable returnScreen;

    // Text items
    private StringItem textItem = new StringItem("", "");

    public InfoForm(Appl a, Display d, Displayable ret, String name) {
        super(name);
        app = a;

        // Commands
        backCommand = new Command(app.strings.backLabel, Command.BACK, 1);

        returnScreen = ret;
        display = d;

        addCommand(backCommand);
        setCommandListener(this);
        append(textItem);
    }

    /**
     * The font is set before the text, so every call shows its text in the small plain system
     * face. Each call replaces the previous text, since the form holds only this one item.
     */
    public final void setContent(String s) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textItem.setFont(font);
        textItem.setText(s);
    }

    /**
     * Only the back command is handled; any other command on this form does nothing.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.setCurrent(returnScreen);
        }
    }
}
