import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    /**
     * Set once in the constructor so static exit() can reach the running MIDlet.
     */
    public static MainMidlet instance;
    
    /**
     * Constructs the MIDlet and shows the game canvas.
     */
    public MainMidlet()
    {
        instance = this;
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }
    
    /**
     * Calls showNotify on the GameCanvas instance.
     */
    public final void startApp()
    {
        // Relies on the GameCanvas built in the constructor having set GameCanvas.instance;
        // startApp runs again after each resume from pause.
        GameCanvas.instance.showNotify();
    }
    
    /**
     * Notifies that the MIDlet is paused.
     */
    public final void pauseApp()
    {
        notifyPaused();
    }
    
    /**
     * Notifies that the MIDlet is destroyed.
     */
    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
    
    /**
     * Destroys the MIDlet.
     */
    public static final void exit()
    {
        // Passes false, but destroyApp ignores the flag and always calls notifyDestroyed, so exit
        // always ends the MIDlet.
        instance.destroyApp(false);
    }
}
