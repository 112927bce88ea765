import javax.microedition.lcdui.Graphics;

/**
 * State 0: asks whether to play with sound. Confirm means yes, back means no; either leads on to
 * the logo screen, state 2.
 */
public class TitleScreen
{

    /**
     * 0 sound on, 1 sound off.
     */
    public static int mode;
    private static MainCanvas canvas;
    private static int frame;

    public TitleScreen(MainCanvas mainCanvas)
    {
        canvas = mainCanvas;
    }

    /**
     * Answers the question with the pending key; any key but confirm and back does nothing.
     */
    public static void update(int keys)
    {
        if(keys == 4096)
            mode = 0;
        else
        if(keys == 8192)
            mode = 1;
        else
            return;
        MainCanvas.consumeKey(keys);
        canvas.changeState(2);
    }

    /**
     * Advances the pulse of the question's frame.
     */
    public static void update()
    {
        frame = (frame + 1) % 16;
    }

    public static void draw(Graphics g)
    {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int pulse = frame < 8 ? frame : 16 - frame;
        g.setColor(0x404040 + pulse * 0x101010);
        g.drawRect(20 - pulse, h / 2 - 30 - pulse, w - 40 + 2 * pulse, 60 + 2 * pulse);
        g.setFont(MainCanvas.font);
        g.setColor(0xffffff);
        g.drawString("\u0412\u043A\u043B\u044E\u0447\u0438\u0442\u044C \u0437\u0432\u0443\u043A?", w >> 1, h / 2 - MainCanvas.font.getHeight() / 2, 17);
        g.drawString("\u0414\u0430", 1, h - MainCanvas.font.getHeight() - 3, 20);
        g.drawString("\u041D\u0435\u0442", w - MainCanvas.font.stringWidth("\u041D\u0435\u0442") - 2, h - MainCanvas.font.getHeight() - 3, 20);
    }
}
