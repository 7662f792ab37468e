import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the MIDP 2.0 edition: it starts GameScreen as X starts the Nokia edition's GameCanvas.
 */
public class AppMidlet
extends MIDlet {
    public static AppMidlet instance = null;
    public static GameScreen screen = null;

    public AppMidlet() {
        instance = this;
    }

    public final void startApp() {
        // startApp also runs on resume from pause, so the screen is created only once.
        if (screen == null) {
            screen = new GameScreen();
            // MicroEmulator runs showNotify before it makes the screen current, and showNotify repaints the
            // current screen: a blank Form is made current first, so that there is one.
            Display.getDisplay(instance).setCurrent(new Form(""));
        }
        Display.getDisplay(instance).setCurrent(screen);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        if (screen != null) {
            screen.saveGame();
        }
        // notifyDestroyed never calls destroyApp, so it is called first here.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
