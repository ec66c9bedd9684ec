/*
 * Holds one scene as parallel byte arrays, read by load from a chapter stream, and draws it.
 * Objects, conditions and commands are columns that share an index. Each row of eventCommands
 * holds indices into the command columns, which is how draw uses them. draw reads GameCanvas's
 * static event state to show the text of a dialogue command. load must run before draw or
 * canMoveTo, and the static sheet must be set before any draw.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// One scene of a chapter: its tile map, its objects, and the events that GameCanvas runs.
// Tiles are 16 pixels; a map value is the tile image (value % 8) and blocks the hero from 8 on.
// The sheet holds the tile images 0-7, the object images after them and, last, the hero:
// one image of eight 16-pixel frames side by side.
public final class EventScene
{
    /**
     * Shared by every scene; draw uses it without a null check.
     */
    static SpriteSheet sheet;
    byte rows;
    byte cols;
    /**
     * Indexed [y][x], rows by cols.
     */
    byte map[][];
    /**
     * The tile that draw centres on the screen; focusY works the same way.
     */
    byte focusX;
    byte focusY;
    byte objectCount;
    /**
     * Objects whose objectStates value is above 0 are drawn and block movement; 0 or below hides
     * them and lets the hero pass.
     */
    byte objectSprites[];
    byte objectStates[];
    byte objectX[];
    byte objectY[];
    byte eventCount;
    byte eventModes[];
    byte eventConditions[][];
    byte eventCommands[][];
    byte conditionTypes[];
    byte conditionMinX[];
    byte conditionMaxX[];
    byte conditionMinY[];
    byte conditionMaxY[];
    byte commandTypes[];
    byte commandParam1[];
    byte commandParam2[];
    byte commandParam3[];
    byte commandParam4[];
    String text;
    /**
     * textStarts and textEnds hold inclusive bounds of each text inside the joined text string.
     */
    int textStarts[];
    int textEnds[];
    byte encounterCount;
    byte encounterEnemies[];
    byte encounterImages[];
    byte battleBackground;

    // Reads scene index of the chapter, as the README describes it; the stream stays open for the next scene.
    public void load(InputStream stream, byte index)
        throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        rows = in.readByte();
        cols = in.readByte();
        // Each row is read whole with readFully, so a stream that ends early throws EOFException
        // instead of leaving zeros.
        map = new byte[rows][cols];
        for(int i = 0; i < rows; i++)
            in.readFully(map[i]);

        battleBackground = in.readByte();
        encounterCount = in.readByte();
        in.readFully(encounterEnemies = new byte[encounterCount]);
        in.readFully(encounterImages = new byte[encounterCount]);
        objectCount = in.readByte();
        in.readFully(objectSprites = new byte[objectCount]);
        in.readFully(objectStates = new byte[objectCount]);
        in.readFully(objectX = new byte[objectCount]);
        in.readFully(objectY = new byte[objectCount]);
        // Every count is a signed byte, so each table holds 0 to 127 entries.
        int count = in.readByte();
        in.readFully(conditionTypes = new byte[count]);
        in.readFully(conditionMinX = new byte[count]);
        in.readFully(conditionMaxX = new byte[count]);
        in.readFully(conditionMinY = new byte[count]);
        in.readFully(conditionMaxY = new byte[count]);
        count = in.readByte();
        in.readFully(commandTypes = new byte[count]);
        in.readFully(commandParam1 = new byte[count]);
        in.readFully(commandParam2 = new byte[count]);
        in.readFully(commandParam3 = new byte[count]);
        in.readFully(commandParam4 = new byte[count]);
        eventCount = in.readByte();
        in.readFully(eventModes = new byte[eventCount]);
        eventConditions = new byte[eventCount][];
        eventCommands = new byte[eventCount][];
        // Each event's two lists carry their own length byte just before them, so the condition
        // and command lists alternate event by event.
        for(int i = 0; i < eventCount; i++)
        {
            in.readFully(eventConditions[i] = new byte[in.readByte()]);
            in.readFully(eventCommands[i] = new byte[in.readByte()]);
        }

        count = in.readByte();
        textStarts = new int[count];
        textEnds = new int[count];
        StringBuffer buffer = new StringBuffer();
        // Texts are joined into one string and kept as offset pairs. With texts of lengths 3 and 0
        // the bounds are (0,2) and (3,2), and draw's substring(3, 3) then yields the empty text.
        for(int i = 0; i < count; i++)
        {
            textStarts[i] = buffer.length();
            buffer.append(in.readUTF());
            textEnds[i] = buffer.length() - 1;
        }

        text = buffer.toString();
    }

    // False outside the map, on a blocking tile and on a shown object.
    public boolean canMoveTo(int x, int y)
    {
        // The bounds test comes first, so the map is never indexed outside its arrays.
        if(x < 0 || y < 0 || x >= cols || y >= rows || map[y][x] >= 8)
            return false;
        for(int i = 0; i < objectCount; i++)
            if(objectStates[i] > 0 && objectX[i] == x && objectY[i] == y)
                return false;

        return true;
    }

    // The map around focusX/focusY, the shown objects, the hero, and the dialogue of a command 6.
    public void draw(Graphics graphics, byte heroFrame, byte heroX, byte heroY)
    {
        // Offset that puts the focus tile at the screen centre. On a 176-pixel screen with focusX
        // 4, x = 80 - 64 = 16.
        int x = (GameCanvas.screenWidth - 16 >> 1) - focusX * 16;
        int y = (GameCanvas.screenHeight - 16 >> 1) - focusY * 16;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Every tile is drawn, including those off the screen; the clip drops them.
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < cols; j++)
                sheet.draw(graphics, map[i][j] % 8, x + j * 16, y + i * 16);

        }

        for(int k = 0; k < objectCount; k++)
            if(objectStates[k] > 0)
                sheet.draw(graphics, objectSprites[k], x + objectX[k] * 16, y + objectY[k] * 16);

        // The hero image is a strip of eight frames. Clipping to one cell and shifting the strip
        // left by heroFrame cells shows just that frame; frame 3 draws the strip 48 pixels left of
        // the cell.
        graphics.setClip(x + heroX * 16, y + heroY * 16, 16, 16);
        sheet.draw(graphics, sheet.getCount() - 1, x + (heroX - heroFrame) * 16, y + heroY * 16);
        // Restores the full clip so that the panel and the text are not cut to the hero's cell.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // the game thread moves the event on while this paints
        byte event = GameCanvas.activeEvent;
        byte step = GameCanvas.eventStep;
        // Returns unless a dialogue command (type 6) is current: no event (-1), or a step before
        // the start or past the end of the list.
        if(event < 0 || step < 0 || step >= eventCommands[event].length || commandTypes[eventCommands[event][step]] != 6)
            return;
        byte command = eventCommands[event][step];
        // commandParam2 picks the text; its inclusive end gets +1 for substring.
        String s = text.substring(textStarts[commandParam2[command]], textEnds[commandParam2[command]] + 1);
        // commandParam1 picks a speaker prefix: 1 or 2 prepend a fixed name, and any other value
        // shows the text bare.
        if(commandParam1[command] == 1)
            s = new StringBuffer(s).insert(0, "\u96f7\u7279\uff1a").toString();
        if(commandParam1[command] == 2)
            s = new StringBuffer(s).insert(0, "\u4f9d\u9e97\u5a1c\uff1a").toString();
        // a page is 16 characters, in two lines of 8
        s = s.substring(Math.min(GameCanvas.subIndex * 16, s.length()), Math.min(GameCanvas.subIndex * 16 + 16, s.length()));
        // subIndex pages the text: for a 20-character text, page 1 is characters 16 to 19, and min
        // clamps both ends so that a page past the end is empty.
        GameCanvas.drawPanel(graphics, 0, GameCanvas.screenHeight - 42, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, false);
        graphics.setColor(5273087);
        graphics.drawString(s.substring(0, Math.min(8, s.length())), 8, GameCanvas.screenHeight - 36, Graphics.TOP | Graphics.LEFT);
        if(s.length() > 8)
            graphics.drawString(s.substring(8), 8, GameCanvas.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
    }
}
