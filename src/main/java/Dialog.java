import javax.microedition.lcdui.Graphics;

/**
 * The in-game box that asks a yes/no question; type 1 asks whether to quit to the menu. The open
 * type is kept statically, so the static calls and the instance agree.
 */
public class Dialog
{

    /**
     * Type of the open box, 0 when none is open.
     */
    private static int type;

    public static void reset()
    {
        dismiss();
    }

    public static void dismiss()
    {
        type = 0;
    }

    public void open(int type)
    {
        Dialog.type = type;
    }

    public void close()
    {
        dismiss();
    }

    public boolean isOpen()
    {
        return type != 0;
    }

    public void draw(Graphics g)
    {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x202020);
        g.fillRect(40, h / 2 - 30, w - 80, 60);
        g.setColor(0xffffff);
        g.drawRect(40, h / 2 - 30, w - 80, 60);
        g.setFont(MainCanvas.font);
        if(type == 1)
            g.drawString("\u0412\u044B\u0439\u0442\u0438 \u0432 \u043C\u0435\u043D\u044E?", w >> 1, h / 2 - MainCanvas.font.getHeight() / 2, 17);
        g.drawString("\u0414\u0430", 1, h - MainCanvas.font.getHeight() - 3, 20);
        g.drawString("\u041D\u0435\u0442", w - MainCanvas.font.stringWidth("\u041D\u0435\u0442") - 2, h - MainCanvas.font.getHeight() - 3, 20);
    }
}
