package unnamed;

import javax.microedition.midlet.MIDlet;

/** The MIDlet MicroEmulator starts for the tests: it hands itself to Emulator, which joins the game as WinterGames does. */
public class TestMidlet extends MIDlet {

    public static TestMidlet instance;

    protected void startApp() {
        // Set only here, so instance stays null until startApp has run.
        instance = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
