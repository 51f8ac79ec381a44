/*
 * Runs the reader as a MIDlet and holds its settings (page, font size, colours, rotation,
 * encoding, folder, language, chunk size, progress) as shared state that the screens and helpers
 * read and change through getters and setters. On first start, startApp detects the language,
 * builds the strings, storage, file and text helpers, opens storage and loads the saved code. It
 * then shows either the registration form or the splash canvas, depending on whether startupState
 * equals the current page. destroyApp saves and closes storage before the display is cleared and
 * the MIDlet is destroyed.
 */
package appl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point.
 */
public class Appl extends MIDlet {

	/** Application title. */
	public String appTitle = "EverywhereReader 1.2";
	
	/**
	 * Compared with startupState in startApp and showMainScreen: equal values lead to the splash
	 * canvas, different ones to the registration form.
	 */
	private int currentPage;
	private int red=255;
	private int green=255;
	private int blue=255;
	private int fontSize=1;
	private String clockText="";
	private Display display;
	public BookCanvas bookCanvas;
	public String imei = "";
	private String fileName = "404";
	private int bookIndex = 0;
	public String internalRoot = "0:/text";
	public String cardRoot = "4:/text";
	public FileStore fileStore;
	public TextSplitter textSplitter;
	private int folder = 1;
	private int language = 1;
	public LocaleStrings strings;
	/**
	 * Set from outside this class or by showMainScreen, which may replace it with the value
	 * derived from appTitle.
	 */
	public int startupState;

	public LightControl light;
	public MenuScreen menus;
	public Alert warningAlert;
	public SplashCanvas mainScreen;
	public RecordStorage storage;
	private int chunkSize = 400;
	private int progress = 0;
	private int rotation = 1;
	private int encoding = 1;
	public int pendingAction;
	public String tempFolder = "0:/tmp";
	
	/**
	 * Constructs the application.
	 */
	public Appl() {}

	/** Shows main application's screen. */
	final void showMainScreen() {
		// When the page differs, startupState becomes the title's second character minus its
		// ninth; for "EverywhereReader 1.2" that is 'v' minus 'r', so 4, the same value
		// exitIfExpired checks, so editing appTitle changes both.
		if (this.getCurrentPage() != this.startupState)
			this.startupState = this.appTitle.charAt(1)-this.appTitle.charAt(8);			
		this.mainScreen = new SplashCanvas(this);
		display.setCurrent(mainScreen);
	}
	
	public final void pauseApp() {
	}

	/**
	 * Exits the application.
	 */
	public final void exitApp() {
		destroyApp(true);
	}
	
	public final int getBookIndex() { return this.bookIndex; }
	public final String getClockText() { return this.clockText; }
	public final String getFileName() { return this.fileName; }
	public final int getRed() { return this.red; }
	public final int getGreen() { return this.green; }
	public final int getBlue() { return this.blue; }
	public final int getFontSize() { return this.fontSize; }
	public final int getCurrentPage() { return this.currentPage; }
	public final int getFolder() { return this.folder; }
	public final int getChunkSize() { return this.chunkSize; }
	public final int getRotation() { return this.rotation; }
	public final int getEncoding() { return this.encoding; }
	public final int getLanguage() { return language; }
	public final int getProgress() { return this.progress; }
	
	/**
	 * Exits the midlet when the given value reaches the startup state and
	 * the startup state equals the value derived from the title.
	 * @param stateCode the value compared with the startup state.
	 */
	public final void exitIfExpired(int stateCode) {
		// With startupState equal to the title-derived 4, a stateCode of 4 or more exits and 3
		// does not; any other startupState never exits.
		if (stateCode >= this.startupState && this.startupState == (this.appTitle.charAt(1)-this.appTitle.charAt(8)) )
			this.exitApp();
	}
		
    private void detectLanguage(){
        // Only an exact "ru" locale selects Russian (1). Any other value, including "ru-RU" and
        // an unset locale, selects English (2).
        if ("ru".equals(getSystemProperty("microedition.locale"))) {
            
        	this.setLanguage(1);
        } else this.setLanguage(2);
        
    }
	/**
	 * The code is saved and every store closed before the display is released and the platform
	 * notified; the unconditional flag is not consulted.
	 */
	public final void destroyApp(boolean unconditional) {
		this.storage.saveCode();
		this.storage.closeAll();
		display.setCurrent(null);
		notifyDestroyed();
	}
	public final void setCurrentPage(int page) { this.currentPage = page; }
	/**
	 * Cycles 1 to 9; a value of 9 or above, including one set through setFontSize, wraps to 1.
	 */
	public final void nextFontSize() {
		if (this.fontSize>=9) 
			this.fontSize = 1;
		else
			this.fontSize++;		
	}
	public final void setFontSize(int size) { this.fontSize = size; }
	public final void setFolder(int folder) { this.folder = folder; }
	public final void setLanguage(int language){ this.language = language; }
	public final void setBookIndex(int index) { this.bookIndex = index; }
	/**
	 * Always resets to white (255 in each channel); the style argument is not read.
	 */
	public final void resetColors(int style) {
		this.red = 255;
		this.green = 255;
		this.blue = 255;
	}
	public final void setClockText(String text) { this.clockText = text; }
	/**
	 * Codes 1 and any unknown value select "0:/text", 2 selects "4:/text"; only internalRoot
	 * changes, cardRoot keeps its value.
	 */
	public final void setRootFolder(int root) {
		switch (root) {
			case 1:
				this.internalRoot = "0:/text";		
				break;
			case 2:
				this.internalRoot = "4:/text";						
				break;
			default:
				this.internalRoot = "0:/text";
		}
	}
	public final void setFileName(String name) { this.fileName = name; }
	public final void setChunkSize(int size) { this.chunkSize = size; }
	public final void setProgress(int progress) { this.progress = progress; }
	/**
	 * Cycles 1 to 4, wrapping from 4 or above back to 1.
	 */
	public final void nextRotation() {
		if (this.rotation>=4) 
			this.rotation = 1;
		else
			this.rotation++;		
	}
	public final void setRotation(int rotation) { this.rotation = rotation; }
	/**
	 * Toggles between 1 and 2; any value of 2 or more goes back to 1.
	 */
	public final void nextEncoding() {
		if (this.encoding>=2) 
			this.encoding = 1;
		else
			this.encoding++;		
	}
	public final void setEncoding(int encoding) { this.encoding = encoding; }

	
	public final String getSystemProperty(String key) {
		return System.getProperty(key);
	}
	
	
	/**
	 * Both screens receive this MIDlet so they read and write the shared settings above.
	 */
	final void initScreens() {
		bookCanvas = new BookCanvas(this);
		menus = new MenuScreen(this);
	}
	
	/**
	 * Starts application.
	 *
	 */
	public final void startApp() {
		// Resuming after pauseApp keeps what the first start built, and the screen shown.
		if (display != null)
			return;
		// Because imei starts empty, the concatenation yields the property value; its first six
		// characters are dropped and whitespace is trimmed, so "1234567890" becomes "7890".
		this.imei = this.imei.concat(this.getSystemProperty("com.siemens.mp.imei")).substring(6).trim();			
		
		// Language must be set before LocaleStrings is built, since that constructor fills the
		// strings only once.
		this.detectLanguage();
		this.strings = new LocaleStrings(this.getLanguage());
		this.storage = new RecordStorage(this);
		this.fileStore = new FileStore(this);
		this.textSplitter = new TextSplitter(this);
		this.light = new LightControl();
		this.warningAlert = new Alert("Warning");		
		display = Display.getDisplay(this);
		// openAll must precede loadCode, and both run before the comparison that chooses the first
		// screen.
		this.storage.openAll();
		this.storage.loadCode();
		if (this.startupState != this.getCurrentPage()) {
			PageJumpForm registrationForm = new PageJumpForm(this, display, this.strings.registrationTitle);
			display.setCurrent(registrationForm);
		}
		else {			
			this.mainScreen = new SplashCanvas(this);
			display.setCurrent(mainScreen);		
		}
	}
}
