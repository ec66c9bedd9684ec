import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sheet of images read from a stream: one byte with the count, then for each image two bytes
// with its length and its PNG data. Type 1 sheets decode every image at once; type 0 (the scene
// sheet) keeps the data and decodes an image when it is loaded or first drawn.
public final class SpriteSheet
{
    private byte data[][];
    private Image images[];

    // The screen size is part of the call; these sheets are drawn at the size they are stored.
    public SpriteSheet(int type, InputStream stream, int width, int height)
        throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(stream);
        data = new byte[datainputstream.readUnsignedByte()][];
        images = new Image[data.length];
        for(int i = 0; i < data.length; i++)
        {
            data[i] = new byte[datainputstream.readUnsignedShort()];
            datainputstream.readFully(data[i]);
            if(type == 1)
                load(i);
        }

    }

    public int getCount()
    {
        return data.length;
    }

    public void load(int i)
    {
        if(images[i] == null)
            images[i] = Image.createImage(data[i], 0, data[i].length);
    }

    public void unload(int i)
    {
        images[i] = null;
    }

    // The encoded size of an image, what decoding it will at least take.
    public int getSize(int i)
    {
        return data[i].length;
    }

    public void draw(Graphics graphics, int i, int x, int y)
    {
        drawAnchored(graphics, i, x, y, Graphics.TOP | Graphics.LEFT, false);
    }

    // flag: drawn mirrored
    public void drawAnchored(Graphics graphics, int i, int x, int y, int anchor, boolean flag)
    {
        Image image = images[i];
        if(image == null)
            image = images[i] = Image.createImage(data[i], 0, data[i].length);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flag ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }
}
