import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator, in-process and headless, from the built JAD
 * (with extra app properties), and works it through the canvas keys as a player would.
 */
final class Phone {
    static final int SELECT = -202, BACK = -203, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, DEBUG = 48;

    /** Starts the MIDlet once per test JVM; props are extra JAD lines such as "ms-upSell: 1". */
    static void start(String... props) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8");
        for (int i = 0; i < props.length; i++) {
            jad += props[i] + "\n";
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad);
        out.close();
        Headless.main(new String[]{"--appclassloader", "system", "--device", "device/device.xml",
                "GameMidlet", "--propertiesjad", file.getAbsolutePath()});
        waitFor("engine", new Check() { public boolean ok() { return GameEngine.instance != null; } });
    }

    /** Answers the sound question and waits for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        waitFor("sound question", new Check() { public boolean ok() { return GameEngine.soundMenu != null && atMenu(GameEngine.soundMenu); } });
        if (sound) {
            press(UP);
        }
        press(SELECT);
        waitFor("main menu", new Check() { public boolean ok() { return atMenu(GameEngine.mainMenu); } });
    }

    static boolean atMenu(Menu m) {
        return GameEngine.currentMenu == m && GameEngine.state == 10 && GameEngine.fadeState == 0 && GameEngine.screenState == 0;
    }

    /** A short tap; the tick reads the latched press after the release. */
    static void press(int keyCode) throws Exception {
        final int start = GameEngine.tickCount;
        GameEngine.instance.keyPressed(keyCode);
        Thread.sleep(10);
        GameEngine.instance.keyReleased(keyCode);
        // two ticks, or the debug list (which stops the ticks) has taken the key
        waitFor("tick", new Check() { public boolean ok() { return GameEngine.tickCount >= start + 2 || GameEngine.debugMenuOpen && GameEngine.keysPressed == 0 || !GameEngine.running; } });
        Thread.sleep(30);
        waitFor("fade", new Check() { public boolean ok() { return GameEngine.fadeState == 0 || GameEngine.screenState != 0; } });
    }

    /** Moves the selection of the current menu to the item with the given text and selects it. */
    static void choose(String item) throws Exception {
        Menu m = GameEngine.currentMenu;
        for (int i = 0; i <= m.size() && !m.items[m.selected].equals(item); i++) {
            press(DOWN);
        }
        if (!m.items[m.selected].equals(item)) {
            throw new AssertionError("no item " + item);
        }
        press(FIRE);
    }

    /** From the main menu: a campaign mission (index), or a skirmish on map index when mission is -1. */
    static GameWorld play(int mission, int map) throws Exception {
        if (mission < 0) {
            choose(text(4));
            for (int i = 0; i < map; i++) {
                press(DOWN);
            }
            press(FIRE);
            press(FIRE);
            // on the summary: the map seed a restart keeps is fixed, so each run plays the same map
            Field seed = GameWorld.class.getDeclaredField("mapSeed");
            seed.setAccessible(true);
            seed.setInt(null, 1);
            GameWorld.restarting = true;
            GameEngine.random.setSeed(1);
            press(FIRE);
        } else {
            choose(text(3));
            if (mission == 0) {
                choose(text(12));
            } else {
                choose(text(13));
                for (int i = 0; i < mission; i++) {
                    press(DOWN);
                }
                press(FIRE);
            }
            press(FIRE);
        }
        waitFor("press any key", new Check() { public boolean ok() { return GameEngine.screenState == 2; } });
        press(FIRE);
        closePopups();
        return GameEngine.instance.world;
    }

    /** A new game on skirmish map 0 that the test steps itself: the engine's ticks stop. */
    static GameWorld steppedSkirmish() throws Exception {
        start();
        toMainMenu(false);
        // the debug mode that stops world updates: each run steps the same game from its first frame
        GameEngine.debugMode = 15;
        GameWorld world = play(-1, 0);
        GameEngine.paused = true;
        Thread.sleep(200);
        GameEngine.debugMode = -1;
        return world;
    }

    /** Answers the world's popups with select until play runs. */
    static void closePopups() throws Exception {
        for (int i = 0; i < 12 && GameEngine.state != 100; i++) {
            waitFor("popup", new Check() { public boolean ok() { return GameEngine.state == 100 || GameEngine.state == 10 && GameEngine.fadeState == 0; } });
            if (GameEngine.state == 10) {
                press(FIRE);
            }
        }
        if (GameEngine.state != 100) {
            throw new AssertionError("play does not start");
        }
    }

    /** Leaves a game for the main menu through the in-game menu. */
    static void quitGame() throws Exception {
        if (GameEngine.state == 100) {
            press(BACK);
        }
        choose(text(2));
        press(UP);
        press(FIRE);
        waitFor("main menu", new Check() { public boolean ok() { return atMenu(GameEngine.mainMenu); } });
    }

    /** Reads a private field of an object. */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(int id) {
        return GameEngine.getText(id);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameEngine.state + ", fade " + GameEngine.fadeState
                        + ", screen " + GameEngine.screenState + ", menu " + (GameEngine.currentMenu == null ? null : GameEngine.currentMenu.title) + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Reads a private static field of the game. */
    static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object call(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Method m = c.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, new Object[0]);
    }
}
