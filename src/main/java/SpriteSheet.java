/*
 * Keeps every image's encoded bytes for the sheet's whole life and holds decoded Images in a
 * parallel array. Callers fill that array with load and empty it with unload. drawAnchored decodes
 * on demand, so drawing never needs a prior load. The constructor reads all the bytes at once and,
 * for type 1, decodes them as well.
 */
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
        DataInputStream in = new DataInputStream(stream);
        // The count is an unsigned byte, so a sheet holds at most 255 images; each length is an
        // unsigned short, at most 65535 bytes.
        data = new byte[in.readUnsignedByte()][];
        images = new Image[data.length];
        for(int i = 0; i < data.length; i++)
        {
            data[i] = new byte[in.readUnsignedShort()];
            in.readFully(data[i]);
            if(type == 1)
                load(i);
        }

    }

    public int getCount()
    {
        return data.length;
    }

    public void load(int index)
    {
        if(images[index] == null)
            images[index] = Image.createImage(data[index], 0, data[index].length);
    }

    public void unload(int index)
    {
        // The bytes stay, so a later draw or load decodes the image again.
        images[index] = null;
    }

    // The encoded size of an image, what decoding it will at least take.
    public int getSize(int index)
    {
        return data[index].length;
    }

    public void draw(Graphics graphics, int index, int x, int y)
    {
        drawAnchored(graphics, index, x, y, Graphics.TOP | Graphics.LEFT, false);
    }

    public void drawAnchored(Graphics graphics, int index, int x, int y, int anchor, boolean mirrored)
    {
        Image image = images[index];
        if(image == null)
            image = images[index] = Image.createImage(data[index], 0, data[index].length);
        // The whole image is drawn; mirrored flips it horizontally with TRANS_MIRROR.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }
}
