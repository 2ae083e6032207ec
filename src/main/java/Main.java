/*
 * MIDlet entry point: the constructor keeps itself, the display and a GameCanvas in static fields,
 * shows the canvas and runs it on its own thread; destroyApp drops its music before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Display display;
    public static GameCanvas canvas;
    public static Main instance;

    public Main() throws Exception {
        display = Display.getDisplay(this);
	instance = this;
	canvas = new GameCanvas();
	display.setCurrent(canvas);
	new Thread(canvas).start();
    }

    protected final void startApp() { display.setCurrent(canvas); }

    protected final void pauseApp() {}

    public final void destroyApp(boolean unconditional)
    {
        try {
            canvas.music = null;
            notifyDestroyed();
        } catch (Exception exception) { exception.printStackTrace(); }
    }
}
