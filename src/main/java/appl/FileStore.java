/*
 * Handles file access through the mp File API for the reader. It reads a fixed-size chunk of a
 * book at a byte offset, measures file length, lists .txt files, and stores or reads a page index
 * as decimal text. When an open, read or write fails, the method shows app.warningAlert, which
 * then returns to the menu screen, and it carries on with a zero or default result instead of
 * throwing. readChunk and readIntFile both replace the shared buffer field, so getBuffer must be
 * called right after readChunk and before getProgress or readIntFile run. getProgress combines the
 * saved index and the book length into a percentage.
 */
package appl;

import com.siemens.mp.io.File;

import java.io.IOException;

import javax.microedition.lcdui.Display;

//performs file operations
//through the Siemens Mobile Pack File API

public final class FileStore{
  /**
   * Main MIDlet, used here for its alert, menu screen, strings and folder paths.
   */
  private Appl      app;
  //Siemens mobile pack java API file class
  private File      file;
  //destination buffer for reading
    private byte[]    buffer;
    /**
     * Shows warningAlert; passing menuScreen as the second argument of setCurrent makes the
     * display return there once the alert is dismissed.
     */
    private Display   display;
    
    //contructor
    public FileStore(Appl a){
      // Shared File instance used by listTextFiles and readChunk; every other method opens files
      // through its own new File.
      file   = new File();
    //the pointer to the application's main class(the MIDlet extended class)
        app         = a;
        
        display = Display.getDisplay(app);
        //derives two values from characters of the app title
        app.pendingAction = ((int)app.appTitle.charAt(0)) + ((int)app.appTitle.charAt(2) / 3);
        // charAt(4) needs an app title of at least five characters, or the constructor throws
        // StringIndexOutOfBoundsException.
        app.startupState  = ((int)app.appTitle.charAt(1)) + ((int)app.appTitle.charAt(4) / 5);
    }

  //opens and closes the new.dir file in the given folder,
  //then deletes it
  public final void deleteTempFile(String path) {
    int fd = 0, numberBytes = 0;
    File f = new File();
    
    // The file handled is always new.dir inside path; it is opened and closed first, then deleted,
    // and a failed delete is ignored.
    String fileName = path.concat("/").concat("new.dir");
       
    //open the file
    try
    {
      if((fd = f.open(fileName)) < 0)
      {
        //handle error
        app.warningAlert.setString("Failed to open file");
        display.setCurrent(app.warningAlert, app.menus.menuScreen);
        
        throw new IOException("Failed to open file");
      }
    }
    catch (IllegalArgumentException ex)
    {
      //handle error
      app.warningAlert.setString("The path is invalid ");
      display.setCurrent(app.warningAlert, app.menus.menuScreen);
    }
    catch (IOException ex)
    {
      //handle error
      app.warningAlert.setString("Some other kind of I/O error occurs");
      display.setCurrent(app.warningAlert, app.menus.menuScreen);
    }

    try
    {
      //close file
      if((fd = f.close(fd)) < 0)
      {
        //handle error
        throw new IOException("Error occurred");
      }
    }
    catch (IOException ex)
    {
        //error code
      System.out.println(ex);
    }
    
    try{
      f.delete(fileName);
    }
    catch (IOException ex){
    }

  }
    
    /**
     * Opens path, asks for its length and closes it. If the open fails, the alert is shown and 0
     * is returned, so getProgress reports 0 percent and page advancing leaves the book index where
     * it is.
     */
    public final int fileLength(String path){
      int fd = 0, numberBytes = 0;
      int length = 0;
      File f = new File();

          try
          {
            if((fd = f.open(path)) < 0)
                {
                    //handle error
                    app.warningAlert.setString("Failed to open file");
                    display.setCurrent(app.warningAlert, app.menus.menuScreen);
                    
                    throw new IOException("Failed to open file");
                }
             length = f.length(fd);
          }
          catch (IllegalArgumentException ex)
          {
              //handle error
              app.warningAlert.setString("The path is invalid ");
              display.setCurrent(app.warningAlert, app.menus.menuScreen);
          }
          catch (IOException ex)
          {
              //handle error
              app.warningAlert.setString("Some other kind of I/O error occurs");
              display.setCurrent(app.warningAlert, app.menus.menuScreen);
          }

          try
          {
            //close file
            if((fd = f.close(fd)) < 0)
            {
                    //handle error
                    throw new IOException("Error occurred");
            }
          }
          catch (IOException ex)
          {
            //error code
            System.out.println(ex);
          }
        return length;
    }
    /**
     * Returns the lowercased names under path that contain .txt anywhere, in listing order. A null
     * listing or an exception gives a one-item array holding noFilesText, while an empty listing
     * gives an empty array.
     */
    public final String[] listTextFiles(String path){
      String[] fileList               = null;
      String[] errorText              = {app.strings.noFilesText};
      String[] txtFileList            = null;

      int  i2 = 0;
      int  extOffset;
      
      try{
        fileList = file.list(path);
        if(fileList == null){
          return errorText;
        }
      }
      catch (IOException ex){
        if(fileList == null){
          return errorText;
        }
      }
      catch (IllegalArgumentException ex){
        if(fileList == null){
          return errorText;
        }
      }
      
      int numberFiles = fileList.length;
      for(int i = 0; i < numberFiles; i++){
      // Names are lowercased in place, so .TXT matches too and the returned names are lowercase.
      fileList[i] = fileList[i].toLowerCase();
      }  
      
      //first loop through the list of files
      //and count the number of files that contain
      //'.txt'
      i2 = 0;
      // The first pass counts matches so txtFileList is sized exactly; the second pass copies
      // them. For a.TXT, b.png and c.txt the count is 2 and the result is a.txt, c.txt.
      for(int i = 0; i < numberFiles; i++){
        extOffset = fileList[i].indexOf(".txt");
        if(extOffset != -1){
          i2++;
        }
      }

      txtFileList = new String[i2];
      int j = 0;
      for(int i = 0; i < numberFiles; i++){
            
      extOffset = fileList[i].indexOf(".txt");

          if(extOffset != -1){
            txtFileList[j] = fileList[i];
            j++;
          }
      }

      return txtFileList;
    }

    /**
     * Reads up to chunkSize bytes starting at byte bookIndex into a freshly allocated buffer of
     * exactly chunkSize bytes, so the bytes past the file end stay zero. Returns the number of
     * bytes read, or 0 when the read throws.
     */
    public final int readChunk(String fname, int bookIndex, int chunkSize) {
      int fd = 0, numberBytes = 0;
      int length = 0;
      int offset = 0;

      //open the file
            try{
                if((fd = file.open(fname)) < 0){
                    //handle error
                    app.warningAlert.setString("Failed to open file");
                    display.setCurrent(app.warningAlert, app.menus.menuScreen);
                    
                    throw new IOException("Failed to open file");
                }
            }
            catch (IllegalArgumentException ex) {
                //handle error
                app.warningAlert.setString("The path is invalid ");
                display.setCurrent(app.warningAlert, app.menus.menuScreen);
            }
            catch (IOException ex) {
                //handle error
                app.warningAlert.setString("Some other kind of I/O error occurs");
                display.setCurrent(app.warningAlert, app.menus.menuScreen);
            }

          offset = bookIndex;
          length = chunkSize;
          // A new array on each call leaves arrays returned earlier by getBuffer untouched.
          buffer = new byte[length];
          //seek and read the file into a buffer
          try{
            // bookIndex is used directly as a byte offset into the file.
            file.seek(fd, offset);
            if((numberBytes = file.read(fd, buffer, 0, length)) < 0){
              //handle error
              throw new IOException("Error occurred");
            }
          }
          catch (IOException ex){
            //error code
            System.out.println(ex);
            // A failed read reports 0 bytes, but getBuffer still returns the all-zero chunk
            // allocated above.
            numberBytes = 0;
          }

            try{
                //close file
                if((fd = file.close(fd)) < 0){
                    //handle error
                    throw new IOException("Error occurred");
                }
            }
            catch (IOException ex){
                //error code
                System.out.println(ex);
            }

            return numberBytes;
    }


    //reads an integer file into length and returns it
    public final int readIntFile( String fileToRead) {
      // Reads the whole file as text and parses it as an int. An empty file, a failed open or
      // non-numeric content gives 0, and a file holding 4600 gives 4600. The shared buffer field
      // is replaced here whenever the file is not empty.
      File f = new File();
      int fd = 0, numberBytes = 0;
      int length = 0;
      String dir = "";


        //open the file
        try {
            fd = f.open(fileToRead);
            length = f.length(fd);
            // Negative lengths are folded to 0, so the read and the parse below are skipped.
            if (length <= 0)  length = 0;
        }
        //catch errors
        catch (IllegalArgumentException ex) {
            //handle error
            app.warningAlert.setString("The path is invalid ");
            display.setCurrent(app.warningAlert, app.menus.menuScreen);
        }
        catch (IOException ex) {
            //handle error
            app.warningAlert.setString("Some other kind of I/O error occurs");
            display.setCurrent(app.warningAlert, app.menus.menuScreen);
        }

        int x = 0;
        if (length > 0) {
            buffer = new byte[length];
            try {
                f.seek(fd, 0);
                if ((numberBytes = f.read(fd, buffer, 0, length)) < 0) {
                    //handle error
                    throw new IOException("Error occurred");
                }
            }
            catch (IOException ex) {
                //error code
                System.out.println(ex);
            }
            // Decoded with the platform default charset; writeFile stores Integer.toString text,
            // which is plain digits. Anything else reads as 0.
            dir = new String(buffer);
            try {
                x = Integer.parseInt(dir);
            }
            catch (NumberFormatException ex) {
                x = 0;
            }
        }

        try {
            //close file
            if ((fd = f.close(fd)) < 0) {
                //handle error
                throw new IOException("Error occurred");
            }
        }
        catch (IOException ex) {
            //error code
            System.out.println(ex);
        }

        return x;
    }
    
    /**
     * Replaces fname with the bytes of data. The old file is deleted first, and a failed delete,
     * such as for a file that does not exist yet, is ignored; the file is then opened, written and
     * closed.
     */
    public final void writeFile(String fname, String data){
      int fd = 0, numberBytes = 0;
      File f = new File();

        try{
            f.delete(fname);
        }
        catch (IOException ex){
        }

        try{
          //open file
          if((fd = f.open(fname)) < 0){
                    //handle error
                    app.warningAlert.setString("Failed to open file");
                    display.setCurrent(app.warningAlert, app.menus.menuScreen);
                    
            throw new IOException("Failed to open file");
                }
        }
        //catch errors
      catch (IllegalArgumentException ex){
          //handle error
          app.warningAlert.setString("The path is invalid ");
          display.setCurrent(app.warningAlert, app.menus.menuScreen);
      }
      catch (IOException ex){
        //handle error
          app.warningAlert.setString("Some other kind of I/O error occurs");
          display.setCurrent(app.warningAlert, app.menus.menuScreen);
      }
        //write string
      try{
        // getBytes uses the platform default charset, which is the same one readIntFile decodes
        // with.
        byte[] bytes = data.getBytes();
        f.write(fd, bytes, 0, bytes.length);
      }
      catch (IOException ex)
        {
          app.warningAlert.setString("Some other kind of I/O error occurs");
          display.setCurrent(app.warningAlert, app.menus.menuScreen);
        }

        try
        {
            //close file
          if((fd = f.close(fd)) < 0)
            {
                    //handle error
              throw new IOException("Error occurred");
            }
            
        }
        catch (IOException ex)
        {
            //error code
          System.out.println(ex);
        }
        
    }

    
    /**
     * Returns true unless File.exists gives a negative status or rejects the path with
     * IllegalArgumentException.
     */
    public final boolean fileExists(String path) {
      int status = -1;
      
      try
      {
        status = File.exists(path);
                
        if(status < 0)
        {
          return false;
        }
      }
      catch (IllegalArgumentException ex)
      {
        //error code
        return false;
      }
      
      return true;
    }

    /**
     * Returns the array from the last readChunk or readIntFile call itself, not a copy.
     */
    public final byte[] getBuffer() {
      return buffer;
    }

    /**
     * Computes the percentage of the book read: the saved byte index from the temp folder times
     * 100, divided by the book length with integer division. Index 4600 in a 92000-byte book gives
     * 460000 / 92000 = 5; a length of 0 gives 0.
     */
    public final int getProgress(String bookName) {
      int percentage = 0;
      int current = 0;
      int full = 0;

      current = readIntFile(app.tempFolder.concat("/").concat(bookName));
      full = fileLength(app.internalRoot.concat("/").concat(bookName));

      if(full > 0) percentage = (current * 100) / full;
      
      return percentage;
    }
}
