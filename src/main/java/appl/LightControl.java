/*
 * Switches the phone backlight on or off through the platform Light API and remembers the last
 * requested state.
 */
package appl;

import com.siemens.mp.game.Light;

public final class LightControl {
    public LightControl() {
        on = false;
    }

    public final void setOn( boolean on ){
    	this.on = on;
        if (this.on)
        {
        	Light.setLightOn();
    		
        }
        else
        {
          	Light.setLightOff();
    		
        }
    }

    public boolean on;

}
