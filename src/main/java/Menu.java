/*
 * Static tab bar shared by the help screen and the item menu. setup stores the labels, the
 * optional icons and the tab width; handleKey moves selected; draw paints a full-screen panel with
 * the tabs centred. setup must run before the other two, which read its arrays.
 */
import javax.microedition.lcdui.Graphics;

// The tab bar of the help screen and the item menu, over a full-screen panel.
public final class Menu
{
    public static int selected;
    private static String labels[];
    private static int icons[];
    private static int tabWidth;

    // The icons are in GameCanvas.uiSheet (or null); the width is that of one tab.
    public static void setup(int first, String tabLabels[], int tabIcons[], int width)
    {
        selected = first;
        labels = tabLabels;
        icons = tabIcons;
        tabWidth = width;
    }

    // Left and right change the tab, wrapping around; true when the tab changed.
    public static boolean handleKey(int key)
    {
        // -2 and -5 are the left and right key codes. Adding the length before subtracting keeps
        // the result non-negative, so left from tab 0 of 3 gives tab 2.
        if(key == -2)
            selected = (selected + labels.length - 1) % labels.length;
        else
        if(key == -5)
            selected = (selected + 1) % labels.length;
        else
            return false;
        return true;
    }

    public static void draw(Graphics graphics)
    {
        GameCanvas.drawPanel(graphics, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, false);
        // Left edge that centres all the tabs: with a 176-pixel screen and 3 tabs of 50, x starts
        // at 13.
        int x = GameCanvas.screenWidth - labels.length * tabWidth >> 1;
        for(int i = 0; i < labels.length; i++)
        {
            graphics.setColor(i == selected ? 12169125 : 10608633);
            graphics.fillRect(x + 1, 6, tabWidth - 2, 18);
            graphics.setColor(i == selected ? 0xffffff : 5273087);
            // With icons, the label is right-aligned so the icon fits on the left; without them,
            // it is centred.
            if(icons != null)
            {
                GameCanvas.uiSheet.draw(graphics, icons[i], x + 2, 11);
                graphics.drawString(labels[i], (x + tabWidth) - 2, 8, Graphics.TOP | Graphics.RIGHT);
            } else
            {
                graphics.drawString(labels[i], x + (tabWidth >> 1), 8, Graphics.TOP | Graphics.HCENTER);
            }
            x += tabWidth;
        }

    }
}
