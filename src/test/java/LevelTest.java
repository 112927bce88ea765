/*
 * JUnit checks of a level's play: each test loads a level by number, adds workers as int arrays or
 * lets tick() send them in waves, steps frames with update(), and reads the level's fields to see
 * fights, blows at the house, win and loss, and prices. Workers are read as {kind, x, hit points,
 * 0}, with hit points starting from Level.workerStats[kind][0]. Game.start() runs once before any
 * test, and the house test sets and reads Game's "scrolling" value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a level is played by: fights, blows at the house, the waves, win and loss, prices.
 */
public class LevelTest
{

    @BeforeClass
    public static void phone()
    {
        Game.start();
    }

    private static Level level(int n)
    {
        Level level = new Level();
        level.load(n);
        return level;
    }

    private static int[] worker(Level level, int kind, int x)
    {
        int worker[] = {kind, x, Level.workerStats[kind][0], 0};
        level.workers.addElement(worker);
        return worker;
    }

    private static void frames(Level level, int n)
    {
        for(int i = 0; i < n; i++)
            level.update();
    }

    /** Calls in the kinds in turn while it can, else raises the cheapest that it can. */
    private static boolean play(Level level, boolean defend)
    {
        // The 20000-frame cap makes a level that neither wins nor loses count as not won.
        for(int frame = 0; frame < 20000 && !level.isLost(); frame++)
        {
            if(level.hasWon())
                return true;
            // With defend false this loop never runs, so nothing is called in or raised and only
            // the workers act.
            for(int kind = 0; defend && kind < 6; kind++)
                if(!level.isOwned(kind) && level.canAfford())
                    level.buy(kind);
                else
                if(level.isOwned(kind) && level.canBuy(kind))
                    level.equip(kind);
            // tick() sends the waves in, since the wave test grows the workers with tick() alone,
            // and update() then moves and fights.
            level.tick();
            level.update();
        }
        return false;
    }

    @Test
    public void levelZeroIsWonByDefendingAndLostWithNobody()
    {
        Level level = level(0);
        assertTrue(play(level, true));
        assertFalse(level.isLost());
        Level undefended = level(0);
        assertFalse(play(undefended, false));
        assertTrue(undefended.isLost());
        // Left undefended, the house strength falls to 0, and the score is still the price of one
        // kind because nothing was spent.
        assertEquals(0, undefended.progress.index);
        assertEquals(Table.data[0][0][1], undefended.score);
    }

    @Test
    public void residentHitsNearestWorkerWithinRankAtSteadyRate()
    {
        Level level = level(0);
        level.buy(1);
        Item item = (Item)level.items.elementAt(0);
        // Both stand at the house, one just out of reach.
        int far[] = worker(level, 0, item.x - item.rank - 1);
        // The near worker stands exactly at item.rank from the resident and the far one a step
        // beyond, so only the near one may be hit.
        int near[] = worker(level, 0, item.x - item.rank);
        // Two blows' worth of hit points: after rate-1 frames nothing lands, frame rate takes one
        // attack, and the second round downs it and pays workerStats[0][3].
        int hp = near[2] = 2 * item.attack;
        frames(level, Level.rate - 1);
        assertEquals(hp, near[2]);
        frames(level, 1);
        assertEquals(hp - item.attack, near[2]);
        frames(level, Level.rate - 1);
        assertEquals(hp - item.attack, near[2]);
        assertEquals(Level.workerStats[0][0], far[2]);
        frames(level, 1);
        assertEquals(Level.workerStats[0][3], level.score);
        assertEquals(1, level.downed);
        assertFalse(level.workers.contains(near));
    }

    @Test
    public void workerStopsAtResidentAndBringsItDown()
    {
        Level level = level(0);
        level.buy(2);
        Item item = (Item)level.items.elementAt(0);
        // With attack 0 the resident does no harm, so only the worker's blows count.
        item.attack = 0;
        // Starting one step beyond reach, the worker moves a single step and then stays at item.x
        // + reach while it strikes.
        int worker[] = worker(level, 2, item.x + Level.reach + 1);
        frames(level, 1);
        assertEquals(item.x + Level.reach, worker[1]);
        frames(level, Level.rate);
        assertEquals(item.x + Level.reach, worker[1]);
        assertEquals(Table.data[2][0][2] - Level.workerStats[2][1], item.hp);
        frames(level, Level.rate * 10);
        assertFalse(level.isOwned(2));
        assertTrue(level.canBuy(2));
        // 90 is the house's starting strength, untouched here.
        assertEquals(90, level.progress.index);
    }

    @Test
    public void blowsAtTheHouseTakeItsStrengthAndShake()
    {
        Level level = level(0);
        // From house + 1 the worker arrives after one frame and then strikes every rate frames.
        worker(level, 1, Level.house + 1);
        frames(level, 1);
        // Cleared first, so a true "scrolling" afterwards shows that the blow shook the screen.
        Game.set("scrolling", false);
        frames(level, Level.rate);
        assertEquals(90 - Level.workerStats[1][1], level.progress.index);
        assertTrue((Boolean)Game.get("scrolling"));
        // At a strength of 2 the next blow ends the house, which must count as lost and not won.
        level.progress.setIndex(2);
        frames(level, Level.rate);
        assertEquals(0, level.progress.index);
        assertTrue(level.isLost());
        assertFalse(level.hasWon());
    }

    @Test
    public void laterLevelsSendMoreWorkersWithTractorsThenExcavators()
    {
        int kinds[][] = new int[7][3];
        for(int n = 0; n < 7; n++)
        {
            Level level = level(n);
            for(int frame = 0; frame < 2000; frame++)
                level.tick();
            // Each level sends three more workers than the one before, e.g. level 3 sends 6 + 9 =
            // 15.
            assertEquals(6 + 3 * n, level.workers.size());
            for(int i = 0; i < level.workers.size(); i++)
                kinds[n][((int[])level.workers.elementAt(i))[0]]++;
            // Workers enter at the right edge of the screen.
            assertEquals(MainCanvas.screenWidth, ((int[])level.workers.elementAt(0))[1]);
        }
        // Only kind 0 comes at level 1, kind 2 first comes at level 4, and kind 1 already comes by
        // level 2.
        assertEquals(0, kinds[1][1] + kinds[1][2]);
        assertTrue(kinds[2][1] > 0);
        assertEquals(0, kinds[3][2]);
        assertTrue(kinds[4][2] > 0);
    }

    @Test
    public void pricesForCallingInAndRaising()
    {
        Level level = level(0);
        for(int kind = 0; kind < 6; kind++)
            assertEquals(Table.data[0][0][1], Table.data[kind][0][1]);
        level.score = Table.data[0][0][1] - 1;
        assertFalse(level.canAfford());
        level.score = Table.data[0][0][1];
        assertTrue(level.canAfford());
        level.buy(4);
        assertEquals(0, level.score);
        assertFalse(level.canBuy(4));
        // Row 1 of a kind holds the price of its first raise.
        level.score = Table.data[4][1][1];
        assertTrue(level.canBuy(4));
        level.equip(4);
        Item item = (Item)level.items.elementAt(0);
        assertEquals(1, item.level);
        assertEquals(0, level.score);
        level.score = 100000;
        // Raising from level 1 through 5 reaches the last row, after which canBuy refuses.
        for(int i = 2; i <= 5; i++)
            level.equip(4);
        assertFalse(level.canBuy(4));
        for(int kind = 0; kind < 6; kind++)
            for(int i = 1; i < 6; i++)
            {
                // Columns 1 to 3 must grow strictly from each level to the next.
                assertTrue(Table.data[kind][i][1] > Table.data[kind][i - 1][1]);
                assertTrue(Table.data[kind][i][2] > Table.data[kind][i - 1][2]);
                assertTrue(Table.data[kind][i][3] > Table.data[kind][i - 1][3]);
            }
    }
}
