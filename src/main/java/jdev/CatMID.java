/*
 * Loads channel configuration, records in a static flag whether a WAP URL is configured, and shows
 * a DataUtil canvas; lifecycle callbacks forward visibility changes to that canvas, and the static
 * instance lets other code end the MIDlet.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChannelConfig;

public class CatMID extends MIDlet
{
    public static boolean hasData ;
    
	private DataUtil canvas = new DataUtil();
		
    public static CatMID instance;

	public CatMID()
	{
		super();
		instance = this;
		//加载配置文件
        ChannelConfig.loadConfig();
        // hasData is true exactly when the configured wapUrl is non-empty.
        if(ChannelConfig.wapUrl.length()==0){
            hasData = false ;
        }else{
            hasData = true ;
        }
		Display.getDisplay(this).setCurrent(canvas);
	}
	
    public void startApp() {
		
		if (canvas == null)	canvas = new DataUtil();
		canvas.showNotify();
	}

    public void pauseApp() {
		// the canvas is not told to hide while in state 102
		if ( canvas != null && canvas.state != 102 )
		{
			canvas.hideNotify();
		}
		
	}

    public void destroyApp( boolean unconditional ) {
		
	}
    public static void exitApp()
	{
		// destroyApp runs before notifyDestroyed so cleanup precedes the destroyed state.
		instance.destroyApp( true );
		instance.notifyDestroyed();      
		instance = null;
	}
}
