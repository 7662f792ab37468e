import javax.microedition.rms.RecordStore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The jobs of the Nokia edition, played through X as a player would. */
public class NokiaJobsTest extends MidletHarness {
    private GameCanvas screen;

    private void startGame(boolean fresh) throws Exception {
        screen = (GameCanvas) start("X", fresh);
    }

    @Test
    public void startShowsLogoLoadingThenMainMenu() throws Exception {
        startGame(true);
        await("the loading screen", 5000, () -> screen.gameState == 2);
        await("the main menu", 10000, () -> screen.gameState == 3);
        assertEquals(screen.mainMenuItems, screen.currentMenu);
    }
}
