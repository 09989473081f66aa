package src;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. Its .mxf entry holds the cell width, the cell height and the spacing; its image,
 * the entry LayerIndexTable gives for the .mxf, is one row of cells, glyph g at g * cell width.
 * Texts are glyph indices as RaceCanvas.encodeChars makes them.
 */
public final class GlyphFont {
    public Image image;
    private int cellWidth;
    private int spacing;

    public static GlyphFont load(ResourceArchive archive, int id, int scale, boolean mirrored) {
        GlyphFont font = new GlyphFont();
        try {
            DataInputStream in = new DataInputStream(archive.openStream(id));
            font.cellWidth = in.readUnsignedByte();
            in.readUnsignedByte();
            font.spacing = in.readByte();
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("Bad font " + id);
        }
        font.image = archive.loadImage(LayerIndexTable.fontImages[id - 41]);
        return font;
    }

    public final int getSpacing() {
        return spacing;
    }

    public final int measure(byte[] text, int offset, int length) {
        return length > 0 ? length * (cellWidth + spacing) - spacing : 0;
    }

    public final void draw(Graphics graphics, byte[] text, int offset, int length, int x, int y, int anchor) {
        int height = image.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measure(text, offset, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(text, offset, length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = offset; i < offset + length; i++) {
            graphics.drawRegion(image, (text[i] & 0xFF) * cellWidth, 0, cellWidth, height, 0, x, y,
                    Graphics.TOP | Graphics.LEFT);
            x += cellWidth + spacing;
        }
    }
}
