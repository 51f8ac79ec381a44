/*
 * A form with a single numeric text field, preset to "0", and a back command that shows the screen
 * given at construction. The field is private and nothing here reads its value back, so the form
 * only collects input on screen.
 */
package appl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener {

    private Appl app;
    private Display display;

    // Commands
    private Command backCommand;
    private Displayable returnScreen;

    // Text items
    private TextField inputField = new TextField("", "", 3, TextField.NUMERIC);

    public InputForm(Appl a, Display d, Displayable ret, String name) {
        super(name);
        app = a;

        // Commands
        backCommand = new Command(app.strings.backLabel, Command.BACK, 1);

        returnScreen = ret;
        display = d;

        addCommand(backCommand);
        setCommandListener(this);
        append(inputField);
        inputField.setString("0");
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.setCurrent(returnScreen);
        }
    }
}
