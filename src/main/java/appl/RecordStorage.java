/*
 * Saves and restores reader state in four MIDP record stores: options, current file name, current
 * offset and current page code. openAll must run before any load or save call. If a store fails to
 * open, its field is null, and the matching load or save call then does nothing. Each store keeps
 * a single record with id 1. The save methods overwrite that record, or create it on first use.
 * closeAll closes each open store and clears its field. Errors during close or save are shown as a
 * warning alert.
 */
package appl;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	/**
	 * Supplies and receives every stored value, and provides warningAlert plus the menu screens
	 * that alerts return to.
	 */
	private Appl app;
	
	public RecordStorage(Appl parent)
	{
		app = parent;	
		// Used only to show warning alerts. setCurrent(alert, next) shows the alert and switches
		// to the given screen once the alert is dismissed.
		display = Display.getDisplay(app);
	}
	
	
    
	/**
	 * Each store is closed on its own, so one failure does not stop the others from closing. A
	 * field is set to null only after a successful close.
	 */
	public final void closeAll()
	{
        if (offsetStore != null)
        {
            try {
            	
            	offsetStore.closeRecordStore();        
            	offsetStore = null;

            	
			} catch (RecordStoreException e) 
			{
				// Errors from the file name and offset stores return to menuScreen. Errors from
				// the option and code stores return to settingsList.
				app.warningAlert.setString("Could not close options storage");
	    		display.setCurrent(app.warningAlert, app.menus.menuScreen);
			}
        }
        
        if (fileNameStore != null)
        {
            try {
            	
            	fileNameStore.closeRecordStore();        
            	fileNameStore = null;

            	
			} catch (RecordStoreException e) 
			{
				app.warningAlert.setString("Could not close options storage");
	    		display.setCurrent(app.warningAlert, app.menus.menuScreen);
			}
        }

        if (optionStore != null)
        {
            try {
            	
            	optionStore.closeRecordStore();        
            	optionStore = null;

            	
			} catch (RecordStoreException e) 
			{
				app.warningAlert.setString("Could not close options storage");
	    		display.setCurrent(app.warningAlert, app.menus.settingsList);
			}
        }
        
        if (codeStore != null)
        {
            try {
            	
            	codeStore.closeRecordStore();        
            	codeStore = null;

            	
			} catch (RecordStoreException e) 
			{
				app.warningAlert.setString("Could not close options storage");
	    		display.setCurrent(app.warningAlert, app.menus.settingsList);
			}
        }        

	}
    
	
	/**
	 * Each store is opened by name. The second argument, true, creates the store if it does not
	 * exist. A failure is caught separately for each store, so the other stores still open.
	 */
	public final void openAll()
    {
        try {

			optionStore = RecordStore.openRecordStore( "Option", true );
		    	
		} catch (RecordStoreException e) 
		{
			optionStore = null;			
		}
		catch (IllegalArgumentException ee) 
		{
			optionStore = null;			
		} 
		
		
		
	
        try {
			
			 fileNameStore = RecordStore.openRecordStore( "CurFileName", true );
		} catch (RecordStoreException e) {
			fileNameStore = null;
			 
			
		}
		catch (IllegalArgumentException ee) 
		{
			fileNameStore = null;			
		} 
        
        try {
			
        	offsetStore = RecordStore.openRecordStore( "CurOffset", true );
		} catch (RecordStoreException e) {
			offsetStore = null;
			 
			
		}
		catch (IllegalArgumentException ee) 
		{
			offsetStore = null;			
		} 
		
	      try {
				
			 codeStore = RecordStore.openRecordStore( "CurCode", true );
			} catch (RecordStoreException e) {
				codeStore = null;
				 
				
			}
			catch (IllegalArgumentException ee) 
			{
				codeStore = null;			
			} 
	        

    }
    
	
	//load the stored code from persistent storage
	public final void loadCode() 
	{
      		
        	
        	if (codeStore != null)
            {
                
         		 try {
         	      		
         			// If no record has been saved yet, getRecord throws InvalidRecordIDException.
         			// That is a RecordStoreException, so the catch below leaves the current page
         			// unchanged.
         			byte[] rec = codeStore.getRecord( 1 );         		
         		      		
         			
         			String valStr = new String( rec );
         				
         			// The record holds the page as decimal text. For example, the bytes for "42"
         			// restore page 42.
         			app.setCurrentPage(Integer.parseInt(valStr));
         			
         			
         		}
         		catch(RecordStoreException e)
         		{
         			
         		}
         	 
                
            }
           
       
    }
	
	
	public final void loadFileName() 
	{
      		
        	
        	if (fileNameStore != null)
            {
                
         		 try {
         	      		
         			byte[] rec = fileNameStore.getRecord( 1 );         		
         		      		
         			
         			String valStr = new String( rec );
         				
         			// The bytes are decoded with the platform default encoding, the same encoding
         			// getBytes uses in saveFileName.
         			app.setFileName(valStr);
         			
         			
         		}
         		catch(RecordStoreException e)
         		{
         			
         		}
         	 
                
            }
           
       
    }
	
	public final void loadOptions() 
	{
      		System.getProperty( "microedition.locale" );

        	
        	if (optionStore != null)
            {
                
         		 try {

         			byte[] rec = optionStore.getRecord( 1 );

         			// The record is exactly four bytes: font size, rotation, encoding, folder. A
         			// zero byte, a record of any other length, or a missing store gives the value
         			// 1.
         			if(rec.length == 4)
         			{
         				if(rec[0] == 0)
         				{
         					app.setFontSize(1);
         				}
         				else
         				{
                		 	// Bytes are signed. A setting above 127 is therefore saved as a
                		 	// negative byte, for example 200 becomes -56, and it is passed back as
                		 	// -56.
                		 	app.setFontSize(rec[0]);
         				}

         				if(rec[1] == 0)
         				{
         					app.setRotation(1);
         				}
         				else
         				{
                		 	app.setRotation(rec[1]);
         				}

         				if(rec[2] == 0)
         				{
         					app.setEncoding(1);
         				}
         				else
         				{
                		 	app.setEncoding(rec[2]);
         				}

         				if(rec[3] == 0)
         				{
         					app.setFolder(1);
         				}
         				else
         				{
                		 	app.setFolder(rec[3]);
         				}
         			}
         			else
         			{
         				app.setFontSize(1);
         				app.setRotation(1);
         				app.setEncoding(1);
         				app.setFolder(1);
         			}
         		}
         		catch(RecordStoreException e)
         		{
         		}
            }
        	else 
        	{
        			app.setFontSize(1);
    				app.setRotation(1);
    				app.setEncoding(1);
    				app.setFolder(1);        		
        	}

    }
    
	
    /**
     * Stores the current page as decimal text, so page 42 becomes the two bytes of "42". loadCode
     * parses them back.
     */
    public final void saveCode()
    {
        byte[] data;
        
    	if (codeStore != null)
        {
            data = Integer.toString(app.getCurrentPage()).getBytes();

            // InvalidRecordIDException must be caught before RecordStoreException because it is a
            // subclass of it. It means record 1 does not exist yet. addRecord then creates it, and
            // in an empty store the new record gets id 1.
            try {
            	codeStore.setRecord( 1, data, 0, data.length);
    		
            } catch (InvalidRecordIDException e) {
	    		try {	
			    		codeStore.addRecord( data, 0, data.length);
					
				}
	    		catch (RecordStoreException eee) 
	      		{
	      			app.warningAlert.setString("Could not add Code record");
		    		display.setCurrent(app.warningAlert, app.menus.menuScreen);
	      		}
		
			}
	    	catch (RecordStoreException ee)
	    	{				
	    		app.warningAlert.setString("Could not save Code");
				display.setCurrent(app.warningAlert, app.menus.menuScreen);
	    	}
        }
    }
	
	
    public final void saveFileName()
    {
        byte[] data;
        
    	if (fileNameStore != null)
        {
            // The name is written as raw bytes in the default encoding and has no length prefix.
            // The record length marks where the name ends.
            data = app.getFileName().getBytes();

            try {
            	fileNameStore.setRecord( 1, data, 0, data.length);
    		
            } catch (InvalidRecordIDException e) {
	    		try {	
			    	fileNameStore.addRecord( data, 0, data.length);
					
				}
	    		catch (RecordStoreException eee) 
	      		{
	      			app.warningAlert.setString("Could not add FileName record");
		    		display.setCurrent(app.warningAlert, app.menus.menuScreen);
	      		}
		
			}
	    	catch (RecordStoreException ee)
	    	{				
	    		app.warningAlert.setString("Could not save FileName");
				display.setCurrent(app.warningAlert, app.menus.menuScreen);
	    	}
        }
    }
    
    public final void saveOptions()
    {
        byte[] data;
        
    	if (optionStore != null)
        {

    		// The byte order here must match the indexes loadOptions reads: font size, rotation,
    		// encoding, folder.
    		data = new byte[4];
    		data[0] = (byte)app.getFontSize();
    		data[1] = (byte)app.getRotation();
    		data[2] = (byte)app.getEncoding();
    		data[3] = (byte)app.getFolder();

            
    		try {
	    		optionStore.setRecord( 1, data, 0, data.length);
	    		
    		}
    		catch (InvalidRecordIDException e) {
    		try {	
		    		// add record
    				optionStore.addRecord( data, 0, data.length);
					
				}
    		catch (RecordStoreException eee) 
      		{
      			app.warningAlert.setString("Could not add options record");
	    		display.setCurrent(app.warningAlert, app.menus.settingsList);
      		}
			
    		}
    		catch (RecordStoreException ee)
    		{				
    			app.warningAlert.setString("Could not save options");
				display.setCurrent(app.warningAlert, app.menus.settingsList);
    		}
        }
    }
    

  
    /**
     * Each field is null until openAll succeeds for that store, and again after closeAll closes
     * it.
     */
    private RecordStore optionStore;
    private RecordStore fileNameStore;
    private RecordStore offsetStore;
    private RecordStore codeStore;
    
    
    private Display display;
}
