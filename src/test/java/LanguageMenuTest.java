/*
 * Starts once with a language list and the up-sell mode that opens a link. Picking the second
 * language loads the texts marked "(2)", and choosing the up-sell entry stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** ms-multiLang=1 and ms-upSell=2, in one start. */
public class LanguageMenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start("ms-multiLang: 1", "ms-upSell: 2", "ms-upSellUrl: http://shop.invalid/full");
    }

    @Test
    public void languageChosenFromListThenUpSellLinkEndsTheGame() throws Exception {
        // State 10 with a current menu marks the language list being shown.
        Phone.waitFor("language menu", new Phone.Check() { public boolean ok() { return GameEngine.state == 10 && GameEngine.currentMenu != null; } });
        Menu languages = GameEngine.currentMenu;
        assertEquals(2, languages.size());
        assertEquals("English", languages.items[0]);
        // Chosen by its label, the second of the two entries.
        Phone.choose("English 2");
        Phone.toMainMenu(false);
        assertTrue(GameEngine.texts[1], GameEngine.texts[1].endsWith("(2)"));

        Phone.choose(Phone.text(305));
        assertFalse("the game ends after asking the host to open the address", GameEngine.running);
    }
}
