package monkey;

import Coral.crlCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Monkey extends MIDlet {
    static final int MBOOSTER_MAX_INSTANCES=1;
    private crlCanvas canvas;
    protected void destroyApp(boolean unconditional){
        canvas.close();
    }
    protected void pauseApp(){
        canvas.pause(); 
    }
    protected void startApp(){
        // startApp runs again on each resume from pause, so the canvas is built, shown and started
        // only once; a later call resumes it.
        if(canvas==null){ 
            canvas = new cCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.open(this);
            canvas.startThread(); 
        } else {
            canvas.resume();
        }
    }
    public void exitToURL(String URL){
        // A failed platformRequest is ignored so the app still quits.
        try{ 
            platformRequest(URL); 
        } catch(Throwable t){}
        canvas.quitApp();
    }
    public void quitApp(){
        try{ 
            notifyDestroyed(); 
        } catch(Throwable t){}
    }
}
