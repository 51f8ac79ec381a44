package appl;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//the class represents the main screen, where the text is displayed
//all text handling operations are carried out here

public final class BookCanvas extends Canvas implements Runnable, CommandListener{

    //instance of main class
    private Appl          app;

    //buffer where the data from text file is placed with readChunk()
    private byte[]        pageData;

    /**
     * Toggled with key 1 and passed to app.light; drawing does not read it.
     */
    private boolean lightOn;

    private int           screenWidth;
    private int           screenHeight;

    //size of one glyph in pixels, taken from the font image
    private int           lineHeight              = 0;
    private int           charWidth               = 0;

    private String        pageText;

    //count of turned pages, handed to the app on every page turn
    private int           pageIndex               = 0;


    //if false, the end screen with the clock is shown,
    //and the next key press enables the keys again
    private boolean       keysEnabled;

    //value returned by wrap(); decodeText() marks the byte
    //where its character count is reached
    private int           cursorPosition;

    //last byte-value to be outputed
    //used to keep track of where the previous page stopped
    private int         pageEnd;


    //the instance of the application's thread
    private Thread        worker;

    
    //keeps run() looping until showMenu() sets it to false
    private boolean       running;
    //set while the end screen is shown, so the page is redrawn afterwards
    private boolean       redrawPending;

    //number of lines and characters displayed on the screen
    private int           rows;
    private int           columns;
    //selects which menu screen showMenu() returns to
    private  boolean      useAltMenu;
    
    //pageBuffer is an off-screen buffer used to keep
    //an image of the current page
    private Image         pageBuffer;
    /**
     * Glyph sheet of 16 columns by 14 rows, replaced whenever the font size changes.
     */
    private Image         fontImage;
    private Image         bookImage;
    private Image         endImage;
    
    //fontImage copies rotated by 90, 180 and 270 degrees
    private Image         fontRot90;
    private Image         fontRot180;
    private Image         fontRot270;

    
    //application's MIDlet display
    private Display       display;
    private Font          font;
    
    private Command       menuCommand, gotoCommand, keysCommand, startCommand;
    

    public BookCanvas(Appl a){
        //creates many graphics objects,
        //before the user has a chance to even turn a page,
        //in order to make things simpler later on...

        app         = a;
        display     = Display.getDisplay(app);

        menuCommand             = new Command(app.strings.quitLabel, Command.BACK, 1);
        startCommand            = new Command(app.strings.startHint, Command.ITEM, 2);
        gotoCommand             = new Command(app.strings.gotoLabel, Command.ITEM, 3);
        keysCommand             = new Command(app.strings.keysLabel, Command.ITEM, 5);
        
        // Set before getWidth() and getHeight() so pageBuffer is sized for the full screen.
        setFullScreenMode(true);

        screenWidth     = getWidth();
        screenHeight    = getHeight();

        //off-screen image holding the current page
        pageBuffer      = Image.createImage(screenWidth, screenHeight);
        running         = true;
        lightOn         = false;
        useAltMenu      = false;
        redrawPending   = false;
        
        try {
            bookImage = Image.createImage("/appl/images/openbook.png");
            endImage = Image.createImage("/appl/images/DigitalWatchEnd.png");
        }catch(IOException ex) {
          
        }
        
        //commands
        addCommand(menuCommand);
        addCommand(startCommand);
        addCommand(keysCommand);

        setCommandListener(this);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE);
        keysEnabled     = true;
        cursorPosition  = 0;
        pageEnd         = 0;
        lightOn         = false;
        // run() only draws once keys were disabled, so starting it before loadBook() leaves the
        // empty page alone.
        worker = new Thread(this);
        worker.start();
    }
    
    /**
     * Reads chunkSize bytes of the book file starting at the book index.
     */
    private void loadCurrentPage() {
      String pathFileName = app.internalRoot.concat("/").concat(app.getFileName());
          
      app.fileStore.readChunk(pathFileName, app.getBookIndex(), app.getChunkSize());
      // The file store allocates a new buffer per read, so pageData is chunkSize long even near the
      // end of the book; the unread tail stays zero and decodeText turns zeros into spaces.
      pageData = app.fileStore.getBuffer();
    }
    
    /**
     * Draws rows lines from textSplitter into g, one glyph per character cell.
     */
    public final void paintText(Graphics g) {
        Object visibleText              = null;
        String nextLineOfText           = "";
        char nextCharacter              = ' ';
        //x and y looping variables
        int k, a;
        int len = 0;
        
        //loop through each line displayed on the screen
        for (k = 0; k < rows; k++)
        {
            //get the current line of wrapped text
            nextLineOfText = app.textSplitter.getLine(k);
            
            len = nextLineOfText.length();
            //loop through each character in the current line
            for (a = 0; a < len; a++)
            {
                nextCharacter = nextLineOfText.charAt(a);
                //current glyph's index in the font array
                int glyphIndex = 0;
                
                //here we determine what character is to be drawn
                //and get it's glyph's location in the font array
                //currently, printable characters begin with the
                //space character (ascii 32) and end with the tilde
                //character (ascii 126)
                //any other character without a glyph
                //is drawn with glyph zero, the space

                if(nextCharacter == '\r') {
                  // A carriage return uses cell 1, the same cell '!' maps to (33 - 32); rotation
                  // levels outside 1..4 leave cell 0.
                  if((app.getRotation() == 1) || (app.getRotation() == 2))
                    glyphIndex = 1;
                  if((app.getRotation() == 3) || (app.getRotation() == 4))
                    glyphIndex = 1;
                }
                
                // Space (32) maps to cell 0 and '~' (126) to cell 94.
                if ((nextCharacter >= 32) && (nextCharacter <= 126))
                {
                    //starts from character zero in the glyph images
                    if((app.getRotation() == 1) || (app.getRotation() == 2))
                      glyphIndex = nextCharacter - 32;
                    if((app.getRotation() == 3) || (app.getRotation() == 4))
                      glyphIndex = nextCharacter - 32;
                }
                //russian text
                if ((nextCharacter >= 1040) && (nextCharacter <= 1103))
                {
                    //follows the ascii glyphs in the glyph images
                    if((app.getRotation() == 1) || (app.getRotation() == 2))
                      glyphIndex = nextCharacter - 880;
                    // Both rotation branches use the same offset: 1040 - 880 = 160, the first cell of
                    // sheet row 10, and 1103 maps to 223, the last of the 224 cells. Indices
                    // 95..159 are never reached.
                    if((app.getRotation() == 3) || (app.getRotation() == 4))
                      glyphIndex = nextCharacter - 880;
                }
                //draw the glyph to the pageBuffer
                drawGlyph(glyphIndex, g, a + 1, k + 1, 1);
                
            }
        }
    }

    /**
     * Loads the glyph sheet for the current font size and derives the cell size; must run before
     * computeLayout, which divides by lineHeight and charWidth.
     */
    private void loadFont() {
      //load the glyph image and copies
        try
        {
            app.resetColors(app.getFontSize());
            //load the original glyph image
            switch(app.getFontSize()) {
            case 1:
              fontImage = Image.createImage("/appl/images/~f_fix10.png");
              break;
            case 2:
              fontImage = Image.createImage("/appl/images/~f_lucida08.png");
              break;
            case 3:
              fontImage = Image.createImage("/appl/images/~f_lucida08b.png");
              break;
            case 4:
              fontImage = Image.createImage("/appl/images/~f_lucida09.png");
              break;
            case 5:
              fontImage = Image.createImage("/appl/images/~f_lucida09b.png");
              break;
            case 6:
              fontImage = Image.createImage("/appl/images/~f_lucida10.png");
              break;
            case 7:
              fontImage = Image.createImage("/appl/images/~f_lucida10b.png");
              break;
            case 8:
              fontImage = Image.createImage("/appl/images/~f_lucida11.png");
              break;
            case 9:
              fontImage = Image.createImage("/appl/images/~f_lucida11b.png");
              break;
            // Sizes outside 1..9 and a failed load keep the previously loaded sheet.
            default:
              break;
            }
        }
        catch (IOException ex)
        {
        }
        // The sheet is a 16-column, 14-row grid: a 160 x 224 image gives cells 10 wide and 16
        // high.
        int w = fontImage.getWidth();
        int h = fontImage.getHeight();
        
        // Rotated copies are built once per font load, so drawGlyph only copies regions.
        try
        {
            //create a 90 degree rotated copy
            fontRot90 = Image.createImage(fontImage, 0, 0, w, h, Sprite.TRANS_ROT90);
            //create a 180 degree rotated copy
            fontRot180 = Image.createImage(fontImage, 0, 0, w, h,Sprite.TRANS_ROT180);
            //create a 270 degree rotated copy
            fontRot270 = Image.createImage(fontImage, 0, 0, w, h, Sprite.TRANS_ROT270);

        }
        catch (NullPointerException | IllegalArgumentException ex)
        {
            //ignored, the rotated copies are left unchanged
        }
        
        //calculate the height of a line of text
        //and width of a character, using the font image
        lineHeight      = h / 14;
        charWidth       = w / 16;
    }
  
    //decodes the page to find its last byte-value
    //and moves the book index past it
    public final void advancePage() {
        // Needs the cursorPosition from the last wrap of this page, so it must run before the next
        // chunk is loaded and wrapped.
        decodeText(pageData);
        
         // The next page starts right after pageEnd: with pageEnd 399 the index grows by 400. On
         // the last page, where that is the end of the file, the index stays.
         if (app.getBookIndex() + pageEnd + 1 < app.fileStore.fileLength(app.internalRoot.concat("/").concat(app.getFileName())))
           app.setBookIndex(app.getBookIndex() + pageEnd + 1);
    } 
  
    /**
     * Rotation 1 and 3 run lines along the screen width, 2 and 4 along its height. Values outside 1..4
     * leave rows and columns unchanged.
     */
    private void computeLayout(){
        //calculate number of columns and lines of text
        //that can fit on the screen
     
        if((app.getRotation() == 1) || (app.getRotation() == 3)){
          rows    = screenHeight / lineHeight;
          columns = screenWidth / charWidth;
        }
        if((app.getRotation() == 2) || (app.getRotation() == 4)){
          rows    = screenWidth / lineHeight;
          columns = screenHeight / charWidth;
        }
        // Each read covers twice the character cells: 20 rows by 30 columns gives 1200 bytes.
        app.setChunkSize(rows * columns * 2);
    }
    
    /**
     * Turns raw bytes into chars with the single-byte table chosen by getEncoding(), one char
     * per byte, so char positions equal byte offsets. Printable characters other than space and
     * '-' are counted against cursorPosition. Encoding values other than 1 and 2 leave every
     * char zero and count nothing.
     */
    private String decodeText(byte[] TextBuffer){
        int i;
        int wrapCounter         = 0;
        char[] decoded          = new char[TextBuffer.length];
        // Because wrapCounter only grows, the last matching byte wins: spaces, hyphens and line
        // breaks after the counted character stay on this page. If the count is never reached,
        // pageEnd keeps its previous value.
        for(i = 0; i < TextBuffer.length; i++){

          // Under this table bytes 0x80..0xBF, zero and other control bytes become spaces.
          if(app.getEncoding() == 1) {
            // Bytes are signed: 0xC0..0xFF are -64..-1, so 1104 + b gives 1040..1103, the range
            // paintText draws from the sheet's Cyrillic rows.
            if( (TextBuffer[i] >= (byte)0xC0) && (TextBuffer[i] <= (byte)0xFF)) {
              decoded[i] = (char)(1104+TextBuffer[i]);
              wrapCounter++;
            }
            else if( (TextBuffer[i] >= (byte)32 ) && (TextBuffer[i] <= (byte)126) ) {
              decoded[i] = (char)TextBuffer[i];
              if( (char)TextBuffer[i] != '-' && (char)TextBuffer[i] != ' ')
              wrapCounter++;
            }
            else if((TextBuffer[i]) == 10){//LF 
              decoded[i] = '\n';
            }
            else if((TextBuffer[i]) == 13){ //CR
              decoded[i] = '\r';
            }
            else
              decoded[i] = ' ';
          }
          if(app.getEncoding() == 2) {
            // 0x80..0xAF are -128..-81, so 1168 + b gives 1040..1087.
            if( (TextBuffer[i] >= (byte)0x80) && (TextBuffer[i] <= (byte)0xAF)) {
              decoded[i] = (char)(1168+TextBuffer[i]);
              wrapCounter++;
            }
            else if( (TextBuffer[i] >= (byte)0xE0) && (TextBuffer[i] <= (byte)0xEF)) {
              // 0xE0..0xEF are -32..-17, giving 1088..1103; 0xB0..0xDF and 0xF0..0xFF become
              // spaces.
              decoded[i] = (char)(1120+TextBuffer[i]);
              wrapCounter++;
            }
            else if( (TextBuffer[i] >= (byte)32 ) && (TextBuffer[i] <= (byte)126) ) {
              decoded[i] = (char)TextBuffer[i];
              if( (char)TextBuffer[i] != '-' && (char)TextBuffer[i] != ' ')
              wrapCounter++;
            }
            else if((TextBuffer[i]) == 10){//LF 
              decoded[i] = '\n';
            }
            else if((TextBuffer[i]) == 13){ //CR
              decoded[i] = '\r';
            }
            else
              decoded[i] = ' ';
          }
          //remember the byte where the page's character count is reached
          if(wrapCounter == cursorPosition)
            pageEnd = i;
        }
      
      return new String(decoded);
    }
    
    /**
     * Copies glyph index from the sheet rotated for the current rotation into text cell column
     * i, row a, both counted from 1. Rotation 1 draws upright, 3 upside down, 2 and 4 turned 90 and
     * 270 degrees; the last row (a == rows) goes onto the edge band.
     */
    private void drawGlyph(int index, Graphics g, int i, int a, int mode) {
      //offsets to change in the glyph image
      int xOf = 0;  //x offset
      int yOf = 0;  //y offset
      int cxOf = 0; //change x
      int cyOf = 0; //change y
      int tox = 0;
      int toy = 0;
      int sox = 0;
      int soy = 0;
      

      //draw glyphs according to the rotation the user has selected in options
      //portrait
      if(app.getRotation() == 1) {
        //select a row and column in the glyph image
        int row = index / 16;
        // Index 33 ('A', 65 - 32) lies in sheet row 2, column 1.
        int column =  index - (row * 16);
        //Set the glyphs X offset in the image
        xOf = column * charWidth;
        //Set the glyphs Y offset in the image
        yOf = row * lineHeight;  
        cyOf = 0;
        //set destination x and y
        tox = ((i - 1) * charWidth);
        toy = ((a - 1) * lineHeight);
        //the last line is drawn at the screen edge
        if (a == rows)
        {
          toy = screenHeight - lineHeight;
          cyOf = 0;
        }
        //set source x and y
        sox = xOf;
        soy = yOf + cyOf;
        // A region outside the sheet or a missing sheet is printed and only this glyph is skipped.
        try {
          g.drawRegion(fontImage,sox, soy, charWidth, lineHeight , Sprite.TRANS_NONE, tox, toy , Graphics.LEFT | Graphics.TOP);
        }
        catch(IllegalArgumentException ex) {
          System.out.println(ex);
        }
        catch(NullPointerException ex) {
          System.out.println(ex);
        }
          
      }
      //upside down portrait
      if(app.getRotation() == 3) {
        //select a row and column in the rotated glyph image
        int row = 13 - (index / 16);
        // Simplifies to 15 - index % 16: the 180 degree copy mirrors both axes, so index 33 is
        // found at row 11, column 14.
        int column =  ((16 + 15) - (index - (index / 16) * 16) - 16);  
        //Set the glyphs X offset in the image
        xOf = column * charWidth;
        //Set the glyphs Y offset in the image
        yOf = row * lineHeight;
        cyOf = 0;
        //set destination x and y
        tox = screenWidth - ((i - 1) * charWidth) - charWidth;
        toy = screenHeight - ((a - 1) * lineHeight) - lineHeight;
        if (a == rows)
        {
          toy = 0;
          cyOf = 0;
        }
        //set source x and y
        sox = xOf;
        soy = yOf + cyOf;
        try
        {
          g.drawRegion(fontRot180,sox, soy, charWidth, lineHeight , Sprite.TRANS_NONE, tox, toy , Graphics.LEFT | Graphics.TOP);          
        }
        catch(IllegalArgumentException ex) {
           System.out.println(ex);
        }
        catch(NullPointerException ex) {
          System.out.println(ex);
        }
      }
      //landscape up
      if(app.getRotation() == 2) {
        //select a row and column in the rotated glyph image
        int row = 13 - (index / 16);
        // In the 90 degree copy glyph rows become x positions counted from the right and columns
        // become y, so each cell is lineHeight wide and charWidth tall.
        int column = (index - (index / 16) * 16);        
        
        //Set the glyphs X offset in the image
        xOf = row * lineHeight;
        //Set the glyphs Y offset in the image
        yOf = column * charWidth;
        cyOf = 0;
        //set destination x and y
        tox = screenWidth - ((a - 1) * lineHeight)- lineHeight;
        toy = ((i - 1) * charWidth);
        if (a == rows)
        {
          tox = 0;
          cyOf = 0;
        }
        //set source x and y
        sox = xOf;
        soy = yOf + cyOf;
        try{
          g.drawRegion(fontRot90,sox, soy, lineHeight, charWidth, Sprite.TRANS_NONE, tox, toy , Graphics.LEFT | Graphics.TOP);          
        }
        catch(IllegalArgumentException ex) {
           System.out.println(ex);
        }
        catch(NullPointerException ex) {
           System.out.println(ex);
        }
      }
      //landscape down
      if(app.getRotation() == 4) {
        //select a row and column in the rotated glyph image
        int row    = index / 16;
        // Simplifies to 15 - index % 16: the 270 degree copy keeps rows as x from the left and
        // reverses columns along y.
        int column = (16 + 15) - (index - (index / 16) * 16) - 16;
        //Set the glyphs X offset in the image
        xOf = row * lineHeight;
        //Set the glyphs Y offset in the image
        yOf = column * charWidth;
        cyOf = 0;
        //set destination x and y
        tox = ((a - 1) * lineHeight);        
        // Rows advance left to right; characters run bottom to top.
        toy = screenHeight - ((i - 1) * charWidth) - charWidth ;
        if (a == rows){
          tox = screenWidth - lineHeight;
          cyOf = 0;
        }
        //set source x and y
        sox = xOf;
        soy = yOf;
        
        try{
          g.drawRegion(fontRot270,sox, soy, lineHeight, charWidth, Sprite.TRANS_NONE, tox, toy , Graphics.LEFT | Graphics.TOP);            
        }
        catch(IllegalArgumentException ex) {
            System.out.println(ex);
        }
        catch(NullPointerException ex) {
          System.out.println(ex);
        }
      }
       
          
    }
    
    
    public final void commandAction(Command cmd, Displayable d){
        InfoForm helpForm;

          if(cmd  == startCommand){
            app.setBookIndex(0);
            
            //write progress 0 out to a file which tracks the users
            //location in this particular book
            app.fileStore.writeFile(app.tempFolder.concat("/").concat(app.getFileName()),  Integer.toString(app.getBookIndex()));
            
          loadCurrentPage();
          
          app.setProgress(app.fileStore.getProgress(app.getFileName()));
          // wrap() gets one row fewer than the screen holds; paintText still draws rows lines, the
          // last onto the edge band that renderPage fills. The progress file is written first so
          // the scroll offset read back is 0.
          cursorPosition = app.textSplitter.wrap(decodeText(pageData), rows - 1, columns, false);
          renderPage();
          repaint();
          }  
          
          if(cmd == gotoCommand) {
          InputForm inputForm = new InputForm(app, display, app.bookCanvas, app.strings.gotoLabel);
          display.setCurrent(inputForm);
          }
          
          if(cmd == keysCommand) {
            helpForm        = new InfoForm(app, display, app.bookCanvas, app.strings.searchLabel);
            helpForm.setContent(app.strings.helpText);
            display.setCurrent(helpForm);
          }
          if(cmd  == menuCommand){
            showMenu();
          }
    }
    
    private void nextPage(){
      // pageIndex is passed before it is incremented; the first turn passes 0.
      app.exitIfExpired(pageIndex++);
      
      //make canvas buffer and draw book image onto it and then repaint canvas
      drawBookImage();
      repaint();
      
      // advancePage must run while pageData and cursorPosition still describe the page being left.
      advancePage();
      
      app.storage.saveFileName();
      
      //save the new page index
      app.fileStore.writeFile(app.tempFolder.concat("/").concat(app.getFileName()),  Integer.toString(app.getBookIndex()));
        
      loadCurrentPage();
      
      // The index file is written before getProgress reads it back, so the offset reflects the new
      // position.
      app.setProgress(app.fileStore.getProgress(app.getFileName()));
      cursorPosition = app.textSplitter.wrap(decodeText(pageData), rows - 1, columns, false);
      renderPage();
      repaint();
      
    }

    /**
     * A key is checked against both the game-action switch and the raw key-code switch.
     */
    protected final synchronized void keyPressed(int keyCode){
      if(keysEnabled){
        //turn pages with the direction keys, depending on the rotation
        switch(getGameAction(keyCode)){
          // The next page is always the direction in which the rotated rows advance: down for rotation
          // 1, up for 3, left for 2, right for 4.
          case Canvas.UP:
            if(app.getRotation()== 1)
              previousPage();
            if(app.getRotation()== 3)
              nextPage();
            break;
          case Canvas.LEFT:
            if(app.getRotation()== 2)
              nextPage();
            if(app.getRotation()== 4)
              previousPage();
            break;
          case Canvas.RIGHT:
            if(app.getRotation()== 4)
              nextPage();
            if(app.getRotation()== 2)
              previousPage();
            break;
          case Canvas.DOWN:
            if(app.getRotation()== 1)
              nextPage();
            if(app.getRotation()== 3)
              previousPage();
            break;
        }
        
        switch(keyCode){
          // A new font size changes the cell size, so sheet, layout, chunk size and chunk are
          // rebuilt in that order before rewrapping.
          case Canvas.KEY_STAR:
            app.nextFontSize();
            app.storage.saveOptions();
            loadFont();
            computeLayout();
            loadCurrentPage();
            cursorPosition = app.textSplitter.wrap(decodeText(pageData), rows - 1, columns, false);
            renderPage();
            repaint();            
            break;            
          case Canvas.KEY_NUM1:
            //turn the light on and off
            lightOn = !lightOn;
            app.light.setOn(lightOn);
            break;
          // Only the byte table changes; the bytes already in pageData are decoded again without
          // rereading the file.
          case Canvas.KEY_NUM0:
            app.nextEncoding();
            app.storage.saveOptions();
            cursorPosition = app.textSplitter.wrap(decodeText(pageData), rows - 1, columns, false);
            renderPage();
            repaint();            
            break;
          // Disables keys; run() then shows the end screen until the next key press.
          case Canvas.KEY_NUM5:
          case -26:
            keysEnabled = false;
            break;  
          case -14:
            if((app.getRotation() == 1) || (app.getRotation() == 2) || (app.getRotation() == 4))
              nextPage();
            else
              previousPage();
            break;            
          case -13:
            if(app.getRotation() == 3)
              nextPage();
            else
              previousPage();

            break;
          // Rows and columns swap; the new chunk size takes effect on the next read, the current
          // pageData is only rewrapped.
          case Canvas.KEY_POUND:
            app.nextRotation();
            app.storage.saveOptions();
            computeLayout();
            cursorPosition = app.textSplitter.wrap(decodeText(pageData), rows - 1, columns, false);
            renderPage();
            repaint(); 
            break; 
            
          default:
            break;
        }
      }
      else{
        //any key leaves the end screen
        //and enables the keys again

          keysEnabled = true;
      }
    }
    
    /**
     * Saves options and the file name, then ends run()'s loop; loadBook starts it again.
     */
    private void showMenu(){
      app.menus.updateCurrentItem();
            
      if(useAltMenu) {
        display.setCurrent(app.menus.bookFileList);
      }
      else {
        display.setCurrent(app.menus.menuScreen);
      }
          
      app.storage.saveOptions();
      app.storage.saveFileName();

      running = false; 
    }
    
    /**
     * Reads the chunkSize bytes that end where the current page starts, wraps them backwards and
     * steps back by as many bytes as that reversed page covers. With fewer than chunkSize bytes
     * before the page, the page at byte 0 is shown instead.
     */
    private void previousPage() {
      int previousIndex = app.getBookIndex();
      
      //set the new index for reading the book
      int temp = app.getBookIndex() - app.getChunkSize();
      
      if(temp < 0 ) {
        //at the start of the book, show the first page
        app.setBookIndex(0);
        
        app.storage.saveFileName();
        app.fileStore.writeFile(app.tempFolder.concat("/").concat(app.getFileName()),  Integer.toString(app.getBookIndex()));
        
        loadCurrentPage();
        
        app.setProgress(app.fileStore.getProgress(app.getFileName()));
        cursorPosition = app.textSplitter.wrap(decodeText(pageData), rows - 1, columns, false);
        renderPage();
        repaint(); 
      }
      else {
        //make canvas buffer and draw book image onto it and then repaint canvas
        drawBookImage();
        repaint();
        
        app.setBookIndex(temp);
       
        //wrap the preceding chunk backwards to find where the previous page begins
        loadCurrentPage();
        // Reversed so wrap() with its backwards flag counts from the byte just before the current
        // page.
        byte[] flippedBuffer = new byte[pageData.length];
        for (int i=0; i < pageData.length; i++) {
          flippedBuffer[pageData.length - i - 1] = pageData[i];
        }
      
        cursorPosition = app.textSplitter.wrap(decodeText(flippedBuffer), rows - 1, columns, true);
        // Decoded again because the call above ran with the old cursorPosition; this pass sets
        // pageEnd for the count wrap() just returned.
        decodeText(flippedBuffer);
        
        // Reversed byte pageEnd is chunk byte length - 1 - pageEnd, and the chunk ends at
        // previousIndex, so previousIndex 5000 with pageEnd 399 starts the page at 4600. This
        // holds because pageData is always chunkSize bytes long.
        int realIndex = previousIndex - pageEnd - 1;
        
        app.setBookIndex(realIndex);
 
        loadCurrentPage();
        
        app.storage.saveFileName();
        
        app.fileStore.writeFile(app.tempFolder.concat("/").concat(app.getFileName()),  Integer.toString(app.getBookIndex()));     
      
        // Wrapped again, to the same rows, so the status line shows the progress at the new index.
        app.setProgress(app.fileStore.getProgress(app.getFileName()));
        app.textSplitter.wrap(decodeText(flippedBuffer), rows - 1, columns, true);
        renderPage();
        repaint();
      }
    }
    
    /**
     * Only copies the off-screen page; all text drawing goes to pageBuffer first.
     */
    public final void paint(Graphics g){
      g.drawImage(pageBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Clears to the app colours, fills the band where the last text row sits (bottom, left, top or
     * right edge by rotation), then draws the text over it.
     */
    private void renderPage(){
      //get Graphics of pageBuffer to paint it
      Graphics pageBufferGraphics = pageBuffer.getGraphics();
      
      //fill it with the current background colour
      pageBufferGraphics.setColor(app.getRed(), app.getGreen(), app.getBlue());
      pageBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

      pageBufferGraphics.setColor(0, 174, 239);
      
      if(app.getRotation() == 1)
        pageBufferGraphics.fillRect(0, screenHeight - lineHeight, screenWidth, screenHeight);
      if(app.getRotation() == 2)
        pageBufferGraphics.fillRect(0, 0, lineHeight, screenHeight);
      if(app.getRotation() == 3)
        pageBufferGraphics.fillRect(0, 0, screenWidth, lineHeight);
      if(app.getRotation() == 4)
        pageBufferGraphics.fillRect(screenWidth - lineHeight, 0, screenWidth, screenHeight);

      
      paintText(pageBufferGraphics);
      
    }

    /**
     * Draws the time text from getClockText() centred, then rotates the whole buffer by rotation so
     * it reads the same way as the text.
     */
    private void renderEndScreen() {
      //get Graphics of pageBuffer to paint it
      Graphics pageBufferGraphics = pageBuffer.getGraphics();
      
      //fill it with white
      pageBufferGraphics.setColor(255, 255, 255);
      pageBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
      
      //draw the end screen image to the buffer
      pageBufferGraphics.drawImage(endImage, (screenWidth / 2) , (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);

      //draw the time string on the end screen
      int x      = 0;
      int y      = 0;

      //select a black font colour
      pageBufferGraphics.setColor(0, 0, 0);
      int fontHeight           = font.getHeight();
      
      pageBufferGraphics.setFont(font);
      x = (screenWidth / 2);
      y = (screenHeight / 2 - (fontHeight / 2));
      pageBufferGraphics.drawString(app.getClockText(), x, y, Graphics.HCENTER | Graphics.TOP);
            
      Image rotated = null;
      
      try {
      switch(app.getRotation()) {
      case 1: 
        rotated = Image.createImage(pageBuffer, 0, 0, screenWidth, screenHeight, Sprite.TRANS_NONE);
        break;
      case 2:
        rotated = Image.createImage(pageBuffer, 0, 0, screenWidth, screenHeight, Sprite.TRANS_ROT90);
        break;
      case 3:
        rotated = Image.createImage(pageBuffer, 0, 0, screenWidth, screenHeight, Sprite.TRANS_ROT180);
        break;
      case 4: 
        rotated = Image.createImage(pageBuffer, 0, 0, screenWidth, screenHeight, Sprite.TRANS_ROT270);
        break;
      default:
        break;
      }
      }
      catch(NullPointerException | IllegalArgumentException ex) {
        //ignored, the unrotated image stays on the screen
      }
     
      //draw page buffer to itself with rotation   
      pageBufferGraphics.drawImage(rotated, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
   }
      
    /**
     * Paints the book image at the top-right corner over the current page without clearing it.
     */
    private void drawBookImage() {
      //get Graphics of pageBuffer to paint it
      Graphics g = pageBuffer.getGraphics();
      g.drawImage(bookImage, screenWidth - bookImage.getWidth() , 0, Graphics.LEFT | Graphics.TOP);
    }
 
    public final void run(){
      //updates the time string, shows the end screen while
      //the keys are disabled and redraws the page afterwards
        do{
            try{
              Calendar time = Calendar.getInstance();
              // Characters 11 to 18 of Date.toString() are the HH:mm:ss time.
              app.setClockText(time.getTime().toString().substring(11, 19));
                
                // While keys are off the end screen is redrawn every pass so the clock keeps
                // moving; redrawPending makes the first pass after re-enabling restore the page.
                if(!keysEnabled){
                  renderEndScreen();
                  repaint();
                  
                  redrawPending = true;
                }

                else if(redrawPending){
                  // Under the lock keyPressed holds, so a page key waits for this redraw.
                  synchronized(this){
                  redrawPending = false;
                  computeLayout();
                  cursorPosition = app.textSplitter.wrap(decodeText(pageData), rows - 1, columns, false);
                  renderPage();
                  repaint();
                  }
                }
              // 50 ms between passes; any exception is swallowed so the loop lasts until running
              // is false or loadBook has started a new worker.
              Thread.sleep(50);
            
            }
            catch(Exception ex) {
            }

        }while(running && worker == Thread.currentThread());
    }


    /**
     * Takes the caller's first chunk as pageData; loadFont must precede computeLayout because the
     * cell size comes from the sheet.
     */
    public final void loadBook(byte[] array, boolean useAlternativeMenu){
          useAltMenu = useAlternativeMenu;
          
          pageData = array;
         
          loadFont();
          computeLayout();
          pageText = decodeText(pageData);
          cursorPosition = app.textSplitter.wrap(pageText, rows - 1, columns, false);
          
          keysEnabled           = true;
          if(!running) {
            running = true;
            worker = new Thread(this);
            worker.start();
          }
          renderPage();
          repaint();
    }
}
