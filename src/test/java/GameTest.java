/*
 * Checks the game end to end through the single headless MIDlet that Game keeps, pressing keys and
 * touching the screen as a player would and reading MainCanvas fields by reflection. The tests run
 * in name order because they share that MIDlet and its statics: a01 and a02 expect the title
 * screen of a fresh start, and a14 and a15 quit the MIDlet, so the next Game.start launches a new
 * one. Most tests reach their screen through Game.menu, pick or play and end back on the wheel or
 * the level list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the game does, played through the running MIDlet with the phone's keys
 * (-6 left soft key, -7 right soft key, 50 up, 56 down, 52 left, 54 right, 53 fire).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{

    @Test
    public void a01StartFadesInToTheTitleScreen()
    {
        Game.start();
        Game.until(() -> Game.settled(0));
        // By the time state 0 has settled, image slot 3 of the canvas is filled.
        assertTrue(((Image[])Game.get("images"))[3] != null);
    }

    @Test
    public void a02SoundQuestionSetsModeThenLogoThenMenu()
    {
        Game.start();
        Game.until(() -> Game.settled(0));
        // The right soft key answers no: mode becomes 1 and the logo (state 2) follows.
        Game.press(-7);
        assertEquals(1, TitleScreen.mode);
        Game.until(() -> Game.settled(2));
        // The question is brought back to try the other answer; the left key (52) is ignored and
        // the state stays 0.
        Game.canvas.changeState(0);
        Game.until(() -> Game.settled(0));
        Game.press(52);
        assertEquals(0, Game.state("state"));
        Game.press(-6);
        assertEquals(0, TitleScreen.mode);
        Game.until(() -> Game.settled(2));
        // A key on the logo leads to the menu, whose music plays on channel 0.
        Game.press(56);
        Game.until(() -> Game.settled(3));
        assertTrue(MainCanvas.progress.busy[0]);
    }

    @Test
    public void a03MenuWheelTurnsAndPicks()
    {
        Game.menu();
        // Down turns the wheel one entry and sets movingLeft while it turns.
        Game.press(56);
        assertEquals(1, Game.state("cursor"));
        assertTrue((Boolean)Game.get("movingLeft"));
        int items[][] = (int[][])Game.get("fallingItems");
        int speedsX[] = (int[])Game.get("itemSpeedX");
        int speedsY[] = (int[])Game.get("itemSpeedY");
        for(int i = 0; i < items.length; i++)
        {
            // Speeds are matched as text against Arrays.toString's comma-separated form of the
            // speed arrays.
            assertTrue(Arrays.toString(speedsX).contains(" " + items[i][2] + ","));
            assertTrue(Arrays.toString(speedsY).contains(" " + items[i][3] + ","));
            // x | 1 equals 1 only for 0 or 1, so column 4 of each falling item must be 0 or 1; a 2
            // gives 3 and fails.
            assertEquals(1, items[i][4] | 1);
        }
        Game.until(() -> Game.state("idleTicks") > 5 && !(Boolean)Game.get("movingLeft"));
        Game.press(50);
        assertEquals(0, Game.state("cursor"));
        Game.until(() -> Game.state("idleTicks") > 5 && !(Boolean)Game.get("movingRight"));
        // Fire picks entry 0, the level list (subState 1); every bubble's column 0 is then a
        // multiple of 85.
        Game.press(53);
        assertEquals(1, Game.state("subState"));
        int bubbles[][] = (int[][])Game.get("bubbles");
        for(int i = 0; i < bubbles.length; i++)
            assertEquals(0, bubbles[i][0] % 85);
    }

    @Test
    public void a04LevelListStartsOnlyUnlockedLevels()
    {
        Game.pick(0);
        // Up from the first level wraps to cursor 6, the last of the seven levels.
        Game.press(50);
        assertEquals(6, Game.state("cursor"));
        // Level 6 is locked, so the left soft key leaves the game in state 3 even after 300 ms.
        Game.press(-6);
        Game.sleep(300);
        assertEquals(3, Game.state("state"));
        Game.press(-7);
        assertEquals(0, Game.state("subState"));
    }

    @Test
    public void a05LoadingBarThenPlay()
    {
        Game.pick(0);
        // Starting level 0 passes through the loading state 6.
        Game.press(-6);
        Game.until(() -> Game.state("state") == 6);
        Level level = MainCanvas.level;
        Game.until(() -> Game.settled(4));
        assertFalse(Loader.loading);
        // Loader fills the existing Level object instead of replacing it, so the reference taken
        // during loading is still the live one.
        assertSame(level, MainCanvas.level);
        assertEquals(90, level.progress.index);
        // load sets the house to 90 and the score to one call-in price, and the game's channel 1
        // plays in place of the menu's channel 0.
        assertEquals(Table.data[0][0][1], level.score);
        assertTrue(MainCanvas.progress.busy[1] && !MainCanvas.progress.busy[0]);
        Game.until(() -> level.workers.size() > 0);
        int worker[] = (int[])level.workers.elementAt(0);
        int x = worker[1];
        // The worker row is updated in place, so the captured array shows its x falling as it
        // walks left.
        Game.until(() -> worker[1] < x);
    }

    @Test
    public void a06WinUnlocksNextLevelAndLossShowsItsScreen()
    {
        Level level = Game.play(0);
        // downed equal to total makes hasWon true, giving phase 5 and unlocking level 1.
        level.downed = level.total;
        Game.until(() -> Game.state("phase") == 5);
        assertEquals(1, MainCanvas.unlocked[1]);
        Game.press(-6);
        Game.until(() -> Game.settled(3) && Game.state("subState") == 1);

        // A house strength of 0 makes isLost true, giving phase 4; fire returns to the level list.
        Game.play(1).progress.setIndex(0);
        Game.until(() -> Game.state("phase") == 4);
        Game.press(53);
        Game.until(() -> Game.settled(3) && Game.state("subState") == 1);

        // Level 6 is opened by hand; winning it leads to phase 3 instead of 5, and the right soft
        // key goes back to the wheel.
        MainCanvas.unlocked[6] = 1;
        level = Game.play(6);
        level.downed = level.total;
        Game.until(() -> Game.state("phase") == 3);
        Game.press(-7);
        Game.until(() -> Game.settled(3) && Game.state("subState") == 0);
        // Leaves levels 0 and 1 open, as the win above made them, for the later tests.
        MainCanvas.unlocked = new int[] {1, 1, 0, 0, 0, 0, 0};
    }

    @Test
    public void a07ShopCallsInRaisesAndRefuses()
    {
        Level level = Game.play(0);
        // Fire opens the shop, phase 8.
        Game.press(53);
        assertEquals(8, Game.state("phase"));
        Game.press(-6);
        assertEquals(1, level.items.size());
        Item item = (Item)level.items.elementAt(0);
        assertEquals(3, item.owner);
        // The starting score 30 minus the call-in price 30 leaves 0.
        assertEquals(0, level.score);
        Game.press(-6);
        // At score 0 the second press cannot raise the resident.
        assertEquals(0, item.level);
        level.score = 1000;
        Game.press(53);
        assertEquals(1, item.level);
        // Level 1 of kind 3 costs 20 + 15 + 3 * 5 = 50, leaving 950, and its hp is 25 + 25 / 2 =
        // 37.
        assertEquals(1000 - Table.data[3][1][1], level.score);
        assertEquals(Table.data[3][1][2], item.hp);
        // Right moves to another kind; with no points, calling it in is refused.
        Game.press(54);
        level.score = 0;
        Game.press(-6);
        assertEquals(1, level.items.size());
        // The right soft key closes the shop back to play, phase 0.
        Game.press(-7);
        assertEquals(0, Game.state("phase"));
    }

    @Test
    public void a08PauseMenuAndQuitToMenuDialog()
    {
        Game.play(0);
        // The left soft key pauses (phase 2); the entries opened below set stageMode 3 and 4, and
        // the right soft key backs out of each.
        Game.press(-6);
        assertEquals(2, Game.state("phase"));
        Game.press(56);
        Game.press(-6);
        assertEquals(3, Game.state("stageMode"));
        Game.press(-7);
        Game.press(56);
        Game.press(56);
        Game.press(-6);
        assertEquals(4, Game.state("stageMode"));
        Game.press(-7);
        Game.press(50);
        Game.press(-6);
        Dialog dialog = (Dialog)Game.get("dialog");
        assertTrue(dialog.isOpen());
        // No closes the dialog and stays paused; the two left soft key presses that follow open it
        // again and answer yes.
        Game.press(-7);
        assertFalse(dialog.isOpen());
        assertEquals(2, Game.state("phase"));
        Game.press(-6);
        Game.press(-6);
        assertFalse(dialog.isOpen());
        Game.until(() -> Game.settled(3) && Game.state("subState") == 0);
        // Leaving play switches the music back from channel 1 to channel 0.
        assertTrue(MainCanvas.progress.busy[0]);
        assertFalse(MainCanvas.progress.busy[1]);
    }

    @Test
    public void a09SettingsVolumeTurnsSoundOffAndOn()
    {
        Game.pick(5);
        assertEquals(3, Game.state("subState"));
        // At volume 0, sound turns off (mode 1) and the menu channel stops.
        while(MainCanvas.progress.index > 0)
            Game.press(52);
        assertEquals(1, TitleScreen.mode);
        assertFalse(MainCanvas.progress.busy[0]);
        // One right press raises the volume from 0 to 6 and turns sound and the menu music back
        // on.
        Game.press(54);
        assertEquals(6, MainCanvas.progress.getIndex());
        assertEquals(0, TitleScreen.mode);
        assertTrue(MainCanvas.progress.busy[0]);
        // 6 of 90 fills 12 of the bar's 180 pixels, from x 90 at y 130, with images[22].
        Image images[] = (Image[])Game.get("images");
        // The paint goes to an offscreen 360 x 320 image so pixels can be read back.
        Image screen = Image.createImage(360, 320);
        Game.canvas.paint(screen.getGraphics());
        // With 12 pixels filled from x 90, x 101 is the last filled column and 102 the first past
        // it.
        assertEquals(pixel(images[22], 0, 0), pixel(screen, 101, 131));
        assertEquals(pixel(images[23], 0, 0), pixel(screen, 102, 131));
        Game.press(-7);
        assertEquals(0, Game.state("subState"));
    }

    private static int pixel(Image image, int x, int y)
    {
        int rgb[] = new int[1];
        // Reads one ARGB value with getRGB.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void a10HelpTextWrapsAndScrolls()
    {
        Game.pick(4);
        assertEquals(4, Game.state("subState"));
        String lines[] = (String[])Game.get("introLines");
        assertTrue(lines.length > 8);
        for(int i = 0; i < lines.length; i++)
            assertTrue(MainCanvas.font.stringWidth(lines[i]) <= MainCanvas.screenWidth - 70);
        Game.press(50);
        // Up at the top keeps scrollOffset at 0.
        assertEquals(0, Game.state("scrollOffset"));
        for(int i = 0; i < lines.length; i++)
            Game.press(56);
        // Eight lines fit, so scrolling stops at lines.length - 8; with 20 lines that is 12, and
        // one up press gives 11.
        assertEquals(lines.length - 8, Game.state("scrollOffset"));
        Game.press(50);
        assertEquals(lines.length - 9, Game.state("scrollOffset"));
        Game.press(-7);
        assertEquals(0, Game.state("subState"));
    }

    @Test
    public void a11AboutShowsTheCredits()
    {
        Game.pick(3);
        assertEquals(5, Game.state("subState"));
        String text = (String)Game.get("creditsText");
        // The credits lines are the credits text split at each '\n'.
        assertArrayEquals(text.split("\n"), (String[])Game.get("creditsLines"));
        Game.press(-7);
        assertEquals(0, Game.state("subState"));
    }

    @Test
    public void a12HideAndResumeWhereItWas()
    {
        Level level = Game.play(0);
        // Fire opens the shop before the canvas is hidden.
        Game.press(53);
        Game.canvas.hideNotify();
        // Hiding stops both music channels and leads to state 5.
        assertFalse(MainCanvas.progress.busy[0] || MainCanvas.progress.busy[1]);
        Game.until(() -> Game.settled(5));
        // Down resumes into the same phase of the same Level with the game's music again.
        Game.press(56);
        assertEquals(4, Game.state("state"));
        assertEquals(8, Game.state("phase"));
        assertSame(level, MainCanvas.level);
        assertTrue(MainCanvas.progress.busy[1]);

        Game.menu();
        Game.canvas.hideNotify();
        Game.until(() -> Game.settled(5));
        Game.press(56);
        Game.until(() -> Game.settled(3));

        // Hidden during the fade from the level list: resuming still reaches play.
        Game.pick(0);
        Game.press(-6);
        // The level list's start is still mid-fade (state 100) when the canvas is hidden.
        assertEquals(100, Game.state("state"));
        Game.canvas.hideNotify();
        Game.until(() -> Game.settled(5));
        Game.press(56);
        Game.until(() -> Game.settled(4) && Game.state("phase") == 0);
    }

    @Test
    public void a13TouchKeypadActsAsKeys()
    {
        Game.pick(0);
        // Each touch is held 300 ms so the game takes it; this one acts as up, wrapping the cursor
        // to 6.
        Game.canvas.pointerPressed(80, 420);
        Game.sleep(300);
        Game.canvas.pointerReleased(80, 420);
        assertEquals(6, Game.state("cursor"));
        // This touch acts as the right soft key, back to the wheel.
        Game.canvas.pointerPressed(320, 335);
        Game.sleep(300);
        Game.canvas.pointerReleased(320, 335);
        assertEquals(0, Game.state("subState"));
    }

    @Test
    public void a14ExitAsksTwiceThenQuitsOrOpensTheSite()
    {
        // Entry 1 asks about leaving (subState 6); the right soft key answers no.
        Game.pick(1);
        assertEquals(6, Game.state("subState"));
        Game.press(-7);
        Game.until(() -> Game.settled(3) && Game.state("subState") == 0);

        Game.pick(1);
        Game.press(-6);
        // A first yes only sets exitConfirmed; a right soft key then quits with no address handed
        // over.
        assertTrue((Boolean)Game.get("exitConfirmed"));
        Game.requests.removeAllElements();
        Game.press(-7);
        Game.until(Game::quit);
        assertTrue(Game.requests.isEmpty());

        Game.pick(1);
        Game.press(-6);
        // Two yes answers quit and hand the phone one request, ending in the site's download path.
        Game.press(-6);
        Game.until(Game::quit);
        Game.until(() -> Game.requests.size() == 1);
        assertTrue(((String)Game.requests.elementAt(0)).endsWith("http://gamesite.example/dn.php?"));
    }

    @Test
    public void a15WebsiteHandsTheAddressToThePhoneAndQuits()
    {
        Game.requests.removeAllElements();
        // Entry 2 quits at once and hands the phone one request naming the site.
        Game.pick(2);
        Game.until(Game::quit);
        Game.until(() -> Game.requests.size() == 1);
        assertNotEquals(-1, ((String)Game.requests.elementAt(0)).indexOf("gamesite.example"));
    }
}
