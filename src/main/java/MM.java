/*
 * Owns the single game canvas. startApp creates and shows it once and starts it on a new thread as
 * a Runnable; later starts only show it again. The static midlet field is reset on every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas and runs its loop on a thread of its own. GameCanvas
 * reaches it through midlet to quit and to read MIDlet-Version.
 */
public class MM extends MIDlet
{
    static MM midlet;
    private GameCanvas canvas;
    
    /**
     * The canvas is made on the first start only; a start after a pause just shows it again.
     */
    protected void startApp() {
        MM.midlet = this;
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
        else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }
    
    protected void pauseApp() {
    }
    
    public void destroyApp(final boolean b) {
        // Tells the platform the MIDlet is destroyed; no cleanup runs here.
        this.notifyDestroyed();
    }
}
