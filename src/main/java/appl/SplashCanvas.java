package appl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas implements Runnable {

    private Image splash;
    private Appl app;
    private volatile boolean finished = false; // volatile, b.c. concurrent access

    SplashCanvas(Appl parent) {

        app = parent;
        setFullScreenMode(true);
        try {
            splash = Image.createImage("/appl/images/splash3.png");
        } catch(Exception e) {
              System.out.println(e);
        }
        new Thread(this).start();
        
    }

    // quit splash screen after event or after a timeout
    private void finishSplash() {


        // finished makes initialization run once, whether a key press or the 3 s timeout comes
        // first. Both callers hold this object's lock.
        if (!finished) {
            // load configuration
        	app.storage.loadOptions();
            // Options are loaded first because the root folder depends on the folder they set.
            app.storage.loadFileName();

            // set root folder
            app.setRootFolder(app.getFolder());

            finished = true;
            app.initScreens();
        }
    }

    // any key
    public final synchronized void keyPressed(int keyCode) {
        finishSplash();
    }


    // draw the splash screen centered on the canvas
    public final void paint(Graphics g) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        g.setColor(0); // black
        g.fillRect(0, 0, screenWidth, screenHeight);
        // draw centered image
        if (splash!= null) g.drawImage(splash, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
    } 

    // implementation of Runnable Interface
    public final void run() {
        synchronized (this) {
            try {
                // keyPressed does not notify, so this wait ends only on timeout or interrupt.
                // finishSplash then does nothing if a key already ran it.
                wait(3000); // wait 3 seconds
            } catch (InterruptedException ie) { }
            finishSplash();
        }
    }

}
