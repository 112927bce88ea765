/**
 * One resident on the field: its kind (owner), level, stats from Table, its place and the timer
 * between its blows.
 */
public class Item
{

    public int owner;
    public int level;
    public int hp;
    public int attack;
    public int rank;
    public int x;
    public int timer;

    public Item(int kind, int place)
    {
        owner = kind;
        x = place;
        setLevel(0);
    }

    /**
     * Takes the stats of that level from Table; hp is full again.
     */
    public void setLevel(int newLevel)
    {
        level = newLevel;
        hp = Table.data[owner][newLevel][2];
        attack = Table.data[owner][newLevel][3];
        rank = Table.data[owner][newLevel][11];
    }
}
