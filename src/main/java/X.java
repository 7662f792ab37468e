import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class X
extends MIDlet {
    public static X instance = null;
    public static GameCanvas screen = null;

    public X() {
        instance = this;
    }

    public final void startApp() {
        // startApp also runs on resume from pause, so the canvas is created only once.
        if (screen == null) {
            screen = new GameCanvas();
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

    public static void exitApp() {
        if (screen != null) {
            screen.saveSettings();
        }
        // notifyDestroyed never calls destroyApp, so it is called first here.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
