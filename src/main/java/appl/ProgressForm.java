package appl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Spacer;

/**
 * Form with a gauge whose thread runs one storage action per request, off the UI thread.
 */
public final class ProgressForm extends Form implements Runnable {

	private volatile boolean pending = false;
	private Appl app;
	private int action = 0;
	private Display display;
	private Displayable target;
	private Thread worker;
	private boolean running = true;
	Gauge progress;  
	
	
	
	
	public ProgressForm(Appl parent, Display theDisplay, int progressCur, int progressMax)
	{
		super("");
		app = parent;
		int mywidth = getWidth();
		int myheight = getHeight();
		
		progress = new Gauge("", false, progressMax, progressCur);
	
		display = theDisplay;
		
		//first, append a spacer, we don't want the bar to touch the title
		append(new Spacer(mywidth/2, myheight/2));
		
		//then append the progressbar itself
		append(progress);
		
		worker = new Thread(this);
		worker.start();
	}
	
	public final void stop() 
	{ 		
		
		progress.setValue(Gauge.CONTINUOUS_IDLE);
		running = false; 
		
	}
	
	/**
	 * Polls every 50 ms until stop() is called. Exceptions are swallowed so the loop keeps
	 * running.
	 */
	public final void run() {
		
		do
		{		

			try {
				
				//run the requested action in the background
				if (pending)
				{
					// Taken before the action runs, so a failing action is not repeated and a
					// request made while it runs is kept.
					pending = false;

					// 1 rebuilds the book list and always shows the target. 2 and 3 show it only if the
					// file internalRoot/file name exists. Other values do nothing.
					switch (action)
					{
					case 1:
						app.menus.buildBookList();
						display.setCurrent(target);
						
						break;
					case 2:
						app.menus.openSelectedBook();
						if (app.fileStore.fileExists(app.internalRoot.concat("/").concat(app.getFileName())))
						{
							display.setCurrent(target);
						}
						
						break;
					case 3:
						app.menus.continueReading();
						if (app.fileStore.fileExists(app.internalRoot.concat("/").concat(app.getFileName())))
						{
							display.setCurrent(target);
						}
						
						break;
					default:
						break;
					
					}
				}
				
				
				
				
				Thread.sleep(50);
			
				
			}
			catch (Exception e){}
			
		}while(running);
	
	}	
	
	
	/**
	 * Call this before requestAction; run reads both fields once pending is set.
	 */
	public final void setAction(Displayable _target, int newAction)
	{
		action = newAction;
		target = _target;
	}
	
	public final void requestAction()
	{
		pending = true;
	}
	
	public final void setProgress(int newVal)
	{
		progress.setValue(newVal);
	}

}
