/*
 * First start builds the shared static canvas, shows it, switches to screen 0 and runs it on a new
 * thread; later starts only show it again. Pause calls its hideNotify; destroy stops it.
 */
package humagade;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.MathUtil;

public class WinterGames extends MIDlet {

    public static MathUtil canvas;

    protected void startApp() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        canvas = new MathUtil(this);
        Display.getDisplay(this).setCurrent(canvas);
        GameScreen.switchScreen(0);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
