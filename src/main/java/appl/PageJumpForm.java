/*
 * Shows a message built from unregisteredMessage, app.imei and activationText above a numeric
 * field, and hands the entered number to the app. okCommand exits the app; applyCommand parses the
 * field, passes the result to setCurrentPage and returns to the main screen.
 */
package appl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PageJumpForm extends Form implements CommandListener{
  

  
  private Command    okCommand;
  private Command    applyCommand;

  private Appl app;
  
    private StringItem infoItem = new StringItem("", "");
    /**
     * NUMERIC limits input to an integer of up to 10 characters, though the field can still be
     * left empty.
     */
    private TextField pageField = new TextField("", "", 10, TextField.NUMERIC);

    public PageJumpForm(Appl a, Display d, String title){
        super(title);
        app = a;

        okCommand       = new Command(app.strings.exitLabel, Command.EXIT, 1);
        applyCommand    = new Command(app.strings.okLabel, Command.OK, 2);

        append(infoItem);
        append(pageField);
        Font itemsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,  Font.SIZE_SMALL);
       
        // Built by concat, so a null strings entry or a null imei throws NullPointerException
        // here.
        String textBody = "";
        textBody = textBody.concat(app.strings.unregisteredMessage);
        textBody = textBody.concat(app.imei);
        textBody = textBody.concat(app.strings.activationText);
        
        infoItem.setFont(itemsFont);
        infoItem.setText(textBody);
        
        addCommand(okCommand);
        addCommand(applyCommand);
        setCommandListener(this);
        
    }


    public final void commandAction(Command cmd, Displayable s){
      //exit the app
      if(cmd == okCommand){
              app.exitApp();
            }
      
      //pass the entered number to the app, 0 if it is not a number
      if(cmd == applyCommand){
        try{
            // An empty field or a value outside the int range throws NumberFormatException, which
            // sets the page to 0 instead; both paths end in showMainScreen.
            int pageNumber = Integer.parseInt(pageField.getString());
            app.setCurrentPage(pageNumber);
            app.showMainScreen();
        }
        catch (NumberFormatException ex){
          app.setCurrentPage(0);
          app.showMainScreen();
        }
      }
    }

}
