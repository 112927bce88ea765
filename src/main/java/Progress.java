import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music in two channels, 0 the menu's and 1 the game's, at one volume, index 0..90.
 * A level also keeps one as the house's strength, on the same 0..90 scale.
 */
public class Progress
{

    public boolean busy[];
    public int index;
    private Player players[];
    private static final String music[] = {
        "/s/0.mid", "/s/1.mid"
    };

    public Progress()
    {
        busy = new boolean[2];
        players = new Player[2];
        index = 60;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Keeps the volume within 0..90 and applies it to the channels that play; at 0 they stop.
     */
    public void setIndex(int value)
    {
        index = value < 0 ? 0 : value > 90 ? 90 : value;
        for(int channel = 0; channel < busy.length; channel++)
            if(busy[channel])
                if(index == 0)
                    reset(channel);
                else
                    applyVolume(channel);
    }

    /**
     * Sound is on.
     */
    public boolean isSoundOn()
    {
        return TitleScreen.mode == 0;
    }

    /**
     * (Re)starts a channel's music, looped that many times, at the current volume.
     */
    public void start(int channel, int loops)
    {
        reset(channel);
        busy[channel] = true;
        try
        {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(music[channel]), "audio/midi");
            players[channel] = player;
            player.realize();
            player.setLoopCount(loops);
            applyVolume(channel);
            player.start();
        }
        catch(Exception exception)
        {
            System.out.println("music error = " + exception);
        }
    }

    /**
     * Stops and frees a channel.
     */
    public void reset(int channel)
    {
        busy[channel] = false;
        Player player = players[channel];
        players[channel] = null;
        if(player != null)
            player.close();
    }

    private void applyVolume(int channel)
    {
        Player player = players[channel];
        VolumeControl volume = player == null ? null : (VolumeControl)player.getControl("VolumeControl");
        if(volume != null)
            volume.setLevel((index * 100) / 90);
    }
}
