import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.game.Sprite;

import static org.junit.Assert.assertEquals;

/**
 * Plays AppMidlet's GameScreen, whose state is private: the tests read and call it by name. GameScreen takes
 * the key codes ±21 and ±22 as its soft keys, as the stand-in of its phone sends them.
 */
public abstract class Midp2Harness extends MidletHarness {
    static final int SOFT = -21;

    GameScreen screen;

    /** Starts AppMidlet, answers "Switch the sound on?" with the key and waits for the main menu. */
    void toMenu(boolean fresh, int answer) throws Exception {
        awaitQuestion(fresh);
        tap(answer);
        await("the main menu", 10000, () -> num("state") == 3);
    }

    void awaitQuestion(boolean fresh) throws Exception {
        screen = (GameScreen) start("AppMidlet", fresh);
        await("the sound question", 5000, () -> screen.isShown() && num("state") == 0);
    }

    /** NEW GAME from a fresh start with HINTS on: level 1's story page, closed with 5, then level 1 in play. */
    void playLevelOne() throws Exception {
        toMenu(true, SOFT);
        tap('5');
        await("the story page", 5000, () -> num("state") == 20);
        tap('5');
        await("play", 2000, () -> num("state") == 8);
    }

    Sprite player() throws Exception {
        return (Sprite) get("robotSprite");
    }

    /** Sets the player down at (x, y) between two steps of the game. */
    void place(int x, int y) throws Exception {
        onGame(() -> {
            player().setPosition(x, y);
            return method("updatePlayerCenter", 0).invoke(screen);
        });
    }

    /** Moves a menu down with 8 to the entry (its index in the field named) and selects it with 5. */
    void choose(String index, int entry) throws Exception {
        for (int i = 0; i < 8 && num(index) != entry; i++) {
            tap('8');
            await("the carousel to stop", 2000, () -> num("frameCounter") == 0);
        }
        assertEquals(entry, num(index));
        tap('5');
    }

    Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** One of GameScreen's own methods, by name and parameter count. */
    static Method method(String name, int parameters) throws NoSuchMethodException {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == parameters) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls one of GameScreen's own methods on the event thread. */
    Object call(String name, Object... args) throws Exception {
        Method m = method(name, args.length);
        return onGame(() -> m.invoke(screen, args));
    }
}
