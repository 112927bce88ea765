/**
 * Resident stats, data[kind 0..5][level 0..5][column]: column 0 the level, 1 its price, 2 hp,
 * 3 attack, 11 rank (reach in pixels); the other columns are unused and hold 0. Calling in any
 * kind (level 0) costs the same.
 */
public class Table
{

    public static int data[][][];

    static
    {
        int hp[] = {
            40, 30, 70, 25, 55, 35
        };
        int attack[] = {
            8, 6, 5, 11, 7, 9
        };
        int rank[] = {
            40, 90, 30, 150, 60, 120
        };
        data = new int[6][6][12];
        for(int kind = 0; kind < 6; kind++)
            for(int level = 0; level < 6; level++)
            {
                data[kind][level][0] = level;
                data[kind][level][1] = level == 0 ? 30 : 20 + level * 15 + kind * 5;
                data[kind][level][2] = hp[kind] + (hp[kind] * level) / 2;
                data[kind][level][3] = attack[kind] + (attack[kind] * level) / 2;
                data[kind][level][11] = rank[kind] + level * 10;
            }
    }
}
