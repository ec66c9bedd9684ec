import javax.microedition.lcdui.Graphics;

// The tab bar of the help screen and the item menu, over a full-screen panel.
public final class Menu
{
    public static int selected;
    private static String labels[];
    private static int icons[];
    private static int tabWidth;

    // i: the tab selected first, as: the labels, ai: their icons in GameCanvas.uiSheet (or null), j: the tab width
    public static void setup(int i, String as[], int ai[], int j)
    {
        selected = i;
        labels = as;
        icons = ai;
        tabWidth = j;
    }

    // Left and right change the tab, wrapping around; true when the tab changed.
    public static boolean handleKey(int i)
    {
        if(i == -2)
            selected = (selected + labels.length - 1) % labels.length;
        else
        if(i == -5)
            selected = (selected + 1) % labels.length;
        else
            return false;
        return true;
    }

    public static void draw(Graphics graphics)
    {
        GameCanvas.drawPanel(graphics, 0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, false);
        int x = GameCanvas.screenWidth - labels.length * tabWidth >> 1;
        for(int k = 0; k < labels.length; k++)
        {
            graphics.setColor(k == selected ? 12169125 : 10608633);
            graphics.fillRect(x + 1, 6, tabWidth - 2, 18);
            graphics.setColor(k == selected ? 0xffffff : 5273087);
            if(icons != null)
            {
                GameCanvas.uiSheet.draw(graphics, icons[k], x + 2, 11);
                graphics.drawString(labels[k], (x + tabWidth) - 2, 8, Graphics.TOP | Graphics.RIGHT);
            } else
            {
                graphics.drawString(labels[k], x + (tabWidth >> 1), 8, Graphics.TOP | Graphics.HCENTER);
            }
            x += tabWidth;
        }

    }
}
