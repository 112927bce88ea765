import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image, drawing and text helpers shared by the screens.
 */
public class Util
{

    /**
     * Frame counter that paint advances; isTick reads it to blink.
     */
    public static int frameTick;
    private static Random random;

    public Util()
    {
        random = new Random();
    }

    /**
     * The image at a resource path, or null (reported) when it can't be read.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(Exception exception)
        {
            System.out.println("load image " + path + " error = " + exception);
        }
        return null;
    }

    /**
     * A whole number from 0 to n, both included.
     */
    public static int random(int n)
    {
        return random.nextInt(n + 1);
    }

    /**
     * Breaks text at spaces and '\n' into lines no wider than width; a single word wider than
     * width stands on a line of its own.
     */
    public static String[] wrapText(String text, Font font, int width)
    {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        for(int i = 0; i <= text.length(); i++)
        {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if(c != ' ' && c != '\n')
                continue;
            String word = text.substring(start, i);
            start = i + 1;
            String joined = line.length() == 0 ? word : line + ' ' + word;
            if(line.length() > 0 && font.stringWidth(joined) > width)
            {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            if(c == '\n')
            {
                lines.addElement(line);
                line = "";
            }
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * True for n frames of frameTick, then false for n frames.
     */
    public static boolean isTick(int n)
    {
        return (frameTick / n) % 2 == 0;
    }

    /**
     * Draws the w x h part of image at (x, y) with its top-left at (dx, dy), through a clip set to
     * that rectangle; the previous clip is put back afterwards.
     */
    public static void drawRegion(Graphics g, int x, int y, int w, int h, int dx, int dy, int transform, Image image)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(dx, dy, w, h);
        g.drawImage(image, dx - x, dy - y, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A small filled triangle centred on x at y: up for direction 0, down for 1.
     */
    public static void drawArrow(Graphics g, int x, int y, int direction, int colour)
    {
        g.setColor(colour);
        if(direction == 0)
            g.fillTriangle(x - 5, y + 5, x + 5, y + 5, x, y);
        else
            g.fillTriangle(x - 5, y, x + 5, y, x, y + 5);
    }

    /**
     * Each digit as its cellWidth x cellHeight cell of the strip, left to right from (x, y).
     */
    public static void drawNumber(Graphics g, String digits, int cellWidth, int cellHeight, int x, int y, Image strip, boolean b)
    {
        for(int i = 0; i < digits.length(); i++)
        {
            int d = digits.charAt(i) - '0';
            drawRegion(g, d * cellWidth, 0, cellWidth, cellHeight, x + i * cellWidth, y, 0, strip);
        }
    }

    /**
     * s in colour over a one-pixel edge in edgeColour, anchored at its top-right.
     */
    public static void drawText(String s, int x, int y, int colour, int edgeColour, Graphics g)
    {
        g.setColor(edgeColour);
        g.drawString(s, x - 1, y, 24);
        g.drawString(s, x + 1, y, 24);
        g.drawString(s, x, y - 1, 24);
        g.drawString(s, x, y + 1, 24);
        g.setColor(colour);
        g.drawString(s, x, y, 24);
    }
}
