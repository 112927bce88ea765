import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level on the game area: the house at the left edge, the residents in front of it and the
 * workers who walk in from the right to pull it down. Each worker is an int row of kind, x, hp
 * and the timer between its blows; kind 0 is a worker on foot, 1 a tractor, 2 an excavator.
 */
public class Level
{

    /**
     * The house's strength, 0..90.
     */
    public Progress progress;
    public int score;
    public Vector items;
    Vector workers;
    int total;
    int sent;
    int downed;
    private int number;
    private int clock;
    private Image images[];
    /**
     * hp, attack, speed and points of each worker kind.
     */
    static final int workerStats[][] = {
        {
            20, 3, 2, 15
        }, {
            60, 6, 1, 35
        }, {
            120, 10, 1, 60
        }
    };
    /**
     * The house's right edge, the ground line, the frames between two blows, and how close to a
     * resident a worker stops.
     */
    static final int house = 80;
    static final int ground = 290;
    static final int rate = 10;
    static final int reach = 24;

    public Level()
    {
        progress = new Progress();
        items = new Vector();
        workers = new Vector();
        images = new Image[11];
    }

    /**
     * Loads the art (ground, house, six residents, three workers) and sets up level n: the house
     * whole, points for one resident, and 6 + 3n workers to come.
     */
    public void load(int n)
    {
        for(int i = 0; i < images.length; i++)
            images[i] = Util.loadImage("/l/" + i + ".png");
        number = n;
        total = 6 + 3 * n;
        progress.setIndex(90);
        score = Table.data[0][0][1];
    }

    /**
     * Sends the next worker in from the right edge when its time comes: from level 2 every second
     * one is a tractor, from level 4 every third an excavator, and they come faster.
     */
    public void tick()
    {
        if(sent < total && ++clock >= 50 - 3 * number)
        {
            clock = 0;
            int kind = number >= 4 && sent % 3 == 2 ? 2 : number >= 2 && sent % 2 == 1 ? 1 : 0;
            workers.addElement(new int[] {
                kind, MainCanvas.screenWidth, workerStats[kind][0], 0
            });
            sent++;
        }
    }

    /**
     * Workers walk left until they meet a resident or reach the house, then hit it every rate
     * frames; residents hit the nearest worker within their rank at the same rate.
     */
    public void update()
    {
        for(int i = workers.size() - 1; i >= 0; i--)
        {
            int worker[] = (int[])workers.elementAt(i);
            int stats[] = workerStats[worker[0]];
            Item met = null;
            for(int j = 0; j < items.size(); j++)
            {
                Item item = (Item)items.elementAt(j);
                if(worker[1] > item.x && worker[1] - item.x <= reach)
                    met = item;
            }
            if(met == null && worker[1] > house)
            {
                worker[1] -= stats[2];
                continue;
            }
            if(++worker[3] < rate)
                continue;
            worker[3] = 0;
            if(met != null)
            {
                met.hp -= stats[1];
                if(met.hp <= 0)
                    items.removeElement(met);
            } else
            {
                progress.setIndex(progress.index - stats[1]);
                MainCanvas.startScroll(0, 4);
            }
        }
        for(int j = 0; j < items.size(); j++)
        {
            Item item = (Item)items.elementAt(j);
            if(item.timer < rate)
                item.timer++;
            int target[] = null;
            for(int i = 0; i < workers.size(); i++)
            {
                int worker[] = (int[])workers.elementAt(i);
                if(Math.abs(worker[1] - item.x) <= item.rank && (target == null || Math.abs(worker[1] - item.x) < Math.abs(target[1] - item.x)))
                    target = worker;
            }
            if(target == null || item.timer < rate)
                continue;
            item.timer = 0;
            target[2] -= item.attack;
            if(target[2] <= 0)
            {
                workers.removeElement(target);
                score += workerStats[target[0]][3];
                downed++;
            }
        }
    }

    public void draw(Graphics g)
    {
        int dx = MainCanvas.scrollX;
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(images[0], dx, 0, 20);
        g.drawImage(images[1], dx, ground, 36);
        for(int j = 0; j < items.size(); j++)
        {
            Item item = (Item)items.elementAt(j);
            g.drawImage(images[2 + item.owner], dx + item.x, ground, 36);
        }
        for(int i = 0; i < workers.size(); i++)
        {
            int worker[] = (int[])workers.elementAt(i);
            g.drawImage(images[8 + worker[0]], dx + worker[1], ground, 36);
        }
    }

    public boolean hasWon()
    {
        return downed == total;
    }

    public boolean isLost()
    {
        return progress.index == 0;
    }

    private Item find(int kind)
    {
        for(int j = 0; j < items.size(); j++)
            if(((Item)items.elementAt(j)).owner == kind)
                return (Item)items.elementAt(j);
        return null;
    }

    public boolean isOwned(int kind)
    {
        return find(kind) != null;
    }

    /**
     * Not on the field: it can be called in. On the field: it can be raised below level 5 when the
     * points for its next level are there.
     */
    public boolean canBuy(int kind)
    {
        Item item = find(kind);
        return item == null || item.level < 5 && score >= Table.data[kind][item.level + 1][1];
    }

    /**
     * Calling in costs the same for every kind.
     */
    public boolean canAfford()
    {
        return score >= Table.data[0][0][1];
    }

    public void buy(int kind)
    {
        score -= Table.data[kind][0][1];
        items.addElement(new Item(kind, house + 16 + kind * 40));
    }

    public void equip(int kind)
    {
        Item item = find(kind);
        score -= Table.data[kind][item.level + 1][1];
        item.setLevel(item.level + 1);
    }
}
