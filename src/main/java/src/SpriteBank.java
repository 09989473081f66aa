/*
 * Draws and measures vector-and-bitmap sprites from packed tables loaded from archive resources 14
 * (frame regions), 15 (element tables) and 16 (palette). Each sprite frame is a list of typed
 * elements: a type byte in elementTypes, advanced by elementStride, and coordinates in coords,
 * advanced by elementDataSize. Every walker must step both cursors in the same way to stay
 * aligned. Images for up to 19 sprite ids are loaded and freed by reference count, and 48
 * AnimationPlayer slots track which sprite is playing and at which frame. Tables, frames and the
 * needed images must be loaded before drawing or measuring.
 */
package src;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank {
    private AnimationPlayer[] slots;
    private byte[] palette;
    /**
     * Two shorts per sprite: the index of its first frame record in elements, and the value
     * getFrameCount returns.
     */
    private short[] elementOffsets;
    /**
     * Four shorts per frame record: element count, the value getFrameOffset returns, start index
     * into elementTypes, and start index into coords.
     */
    private short[] elements;
    private byte[] elementTypes;
    /**
     * Bitmap elements use three entries (frame index, x, y); shapes use four (x, y, width, height,
     * or two endpoints for lines).
     */
    private short[] coords;
    /**
     * Rows of five values: image slot, then source x, y, width and height passed to drawRegion.
     */
    private short[][] frames;
    private Image[] images;
    /**
     * Per image slot, the number of outstanding acquireImage calls; images[slot] is non-null only
     * while its count is positive.
     */
    private short[] refCounts;

    public SpriteBank() {
        // All 48 slots exist from construction, so the slot loops below never see null.
        AnimationPlayer[] slotArr = new AnimationPlayer[48];
        Image[] imageArr = new Image[19];
        short[] countArr = new short[19];
        int i = 0;
        while (i < 48) {
            slotArr[i++] = new AnimationPlayer(this);
        }
        int j = 0;
        while (j < 19) {
            imageArr[j] = null;
            countArr[j++] = 0;
        }
        slots = slotArr;
        images = imageArr;
        refCounts = countArr;
    }

    public final boolean loadPalette(ResourceArchive archive) {
        // Returns true in every case, because exceptions while reading are discarded.
        DataInputStream stream = new DataInputStream(archive.openStream(16));
        palette = new byte[ResourceArchive.getSize(16)];
        try {
            stream.readFully(palette);
            stream.close();
        } catch (Throwable ex) {
        }
        return true;
    }

    public final void setPaletteColor(Graphics graphics, int index) {
        // Three bytes per colour, masked to 0..255 because Java bytes are signed; index 2 reads
        // bytes 6, 7 and 8.
        int pos = index * 3;
        byte[] pal = palette;
        graphics.setColor(pal[pos] & 255, pal[pos + 1] & 255, pal[pos + 2] & 255);
    }

    public final boolean loadFrames(ResourceArchive archive) {
        try {
            // 90 records of one unsigned byte and four big-endian shorts each; frames is replaced
            // only after all are read, and becomes null on failure.
            short[][] table = new short[90][5];
            DataInputStream stream = new DataInputStream(archive.openStream(14));
            for (int i = 0; i < 90; i++) {
                short[] row;
                (row = table[i])[0] = (short) stream.readUnsignedByte();
                row[1] = stream.readShort();
                row[2] = stream.readShort();
                row[3] = stream.readShort();
                row[4] = stream.readShort();
            }
            stream.close();
            frames = table;
            return true;
        } catch (Exception ex) {
            frames = null;
            return false;
        }
    }

    public final boolean loadTables(ResourceArchive archive) {
        try {
            // Array sizes are fixed, so the resource must hold at least 246 + 580 + 1512 shorts
            // and 704 bytes. The fields change only after every read succeeds, so a failed load
            // keeps the previous tables.
            short[] offsets = new short[246];
            short[] elems = new short[580];
            byte[] types = new byte[704];
            short[] coordTable = new short[1512];
            DataInputStream stream = new DataInputStream(archive.openStream(15));
            int i = 0;
            while (i < offsets.length) {
                offsets[i++] = stream.readShort();
            }
            int j = 0;
            while (j < elems.length) {
                elems[j++] = stream.readShort();
            }
            int k = 0;
            while (k < types.length) {
                types[k++] = stream.readByte();
            }
            int m = 0;
            while (m < coordTable.length) {
                coordTable[m++] = stream.readShort();
            }
            stream.close();
            elementOffsets = offsets;
            elements = elems;
            elementTypes = types;
            coords = coordTable;
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Type 10 spans two type bytes because its palette index is stored in the second; type 9 spans
     * three and reads the third.
     */
    private static final int elementStride(byte type) {
        if (type == 10) {
            return 2;
        }
        if (type == 9) {
            return 3;
        }
        return 1;
    }

    /**
     * Number of coords entries each type uses: 3 for bitmaps (0, 11) and type 9, 2 for type 7,
     * none for palette changes (10), 4 for other shapes.
     */
    private static final int elementDataSize(byte type) {
        if (type != 0 && type != 11 && type != 9) {
            if (type == 7) {
                return 2;
            }
            if (type == 10) {
                return 0;
            }
            return 4;
        }
        return 3;
    }

    /**
     * Reference-counted load. The slot is the position of spriteId in BoneTable.spriteImages; an id
     * not listed returns false.
     */
    public final boolean acquireImage(ResourceArchive archive, int spriteId) {
        int slot;
        // The slot is found by linear search of the 19 ids in BoneTable.spriteImages.
        for (slot = 0; slot < 19 && spriteId != BoneTable.spriteImages[slot]; slot++) {
        }
        if (19 == slot) {
            return false;
        }
        short[] counts;
        // Only the first acquire loads the image. If loading fails, the count stays 0 and false is
        // returned, so each later call retries. Every successful call must be matched by a
        // releaseImage.
        if ((counts = refCounts)[slot] == 0) {
            images[slot] = archive.loadImage(spriteId);
            if (images[slot] == null) {
                return false;
            }
        }
        counts[slot]++;
        return true;
    }

    public final boolean releaseImage(int spriteId) {
        int slot;
        for (slot = 0; slot < 19 && spriteId != BoneTable.spriteImages[slot]; slot++) {
        }
        if (19 == slot) {
            return false;
        }
        short count;
        // Releasing at count 0 changes nothing but still returns true; the image is dropped only
        // when the count reaches zero.
        if ((count = refCounts[slot]) > 0) {
            short newCount;
            if ((newCount = (short) (count - 1)) == 0) {
                images[slot] = null;
            }
            refCounts[slot] = newCount;
        }
        return true;
    }

    /**
     * The returned player is not one of the 48 managed slots, so advanceSlots and drawActive never
     * see it.
     */
    public final AnimationPlayer createSlot() {
        return new AnimationPlayer(this);
    }

    public final void drawElements(Graphics graphics, int spriteIndex, int frame, int x, int y) {
        if (spriteIndex < 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipped = 0;
        short[] elems = elements;
        // + binds tighter than <<, so this is (offset + frame) * 4; a sprite offset of 10 at frame
        // 3 reads the record starting at elements[52].
        int base = elementOffsets[spriteIndex << 1] + frame << 2;
        short count = elems[base];
        // Start positions are masked to treat them as unsigned, allowing indices above 32767.
        int elemPos = elems[base + 2] & '\uffff';
        int coordPos = elems[base + 3] & '\uffff';
        short[] coordArr = coords;
        short[][] frameArr = frames;
        Image[] imageArr = images;
        byte[] types = elementTypes;
        for (int n = 0; n != count; n++) {
            byte type;
            // Types 0 and 11 take the bitmap branch; types 2 and 7 draw nothing here but still
            // advance both cursors.
            if ((type = types[elemPos]) != 0 && type != 11) {
                if (type != 2 && type != 7) {
                    int cPos = coordPos;
                    int tPos = elemPos;
                    int py = y;
                    int px = x;
                    Graphics g = graphics;
                    SpriteBank self = this;
                    byte[] localTypes = elementTypes;
                    short[] localCoords = self.coords;
                    switch (localTypes[tPos]) {
                        case 1:
                            // clipRect intersects with the current clip, so clips only narrow; the
                            // caller's clip is restored after the loop.
                            g.clipRect(px + localCoords[cPos], py + localCoords[cPos + 1], localCoords[cPos + 2], localCoords[cPos + 3]);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            int x0 = px + localCoords[cPos];
                            int y0 = py + localCoords[cPos + 1];
                            short w = localCoords[cPos + 2];
                            short h = localCoords[cPos + 3];
                            switch (localTypes[tPos]) {
                                case 3:
                                    // Outlines are one pixel smaller than the fills, so an outline
                                    // covers the same w by h pixels as the matching fill.
                                    g.drawRect(x0, y0, w - 1, h - 1);
                                    break;
                                case 4:
                                    g.fillRect(x0, y0, w, h);
                                    break;
                                case 5:
                                    g.drawArc(x0, y0, w - 1, h - 1, 0, 360);
                                    break;
                                case 6:
                                    g.fillArc(x0, y0, w, h, 0, 360);
                                default:
                                    break;
                            }
                            break;
                        }
                        case 8:
                            g.drawLine(px + localCoords[cPos], py + localCoords[cPos + 1], px + localCoords[cPos + 2], py + localCoords[cPos + 3]);
                            break;
                        case 9: {
                            short w;
                            if ((w = localCoords[cPos + 2]) != -1) {
                                byte t;
                                switch ((t = localTypes[tPos + 2]) >> 2 & 3) {
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 10:
                            // Sets the colour for the shapes that follow in the same frame; the
                            // palette must be loaded.
                            self.setPaletteColor(g, localTypes[tPos + 1]);
                            break;
                        default:
                            break;
                    }
                    if (type == 1) {
                        clipped = 1;
                    }
                }
                elemPos += elementStride(type);
                coordPos += elementDataSize(type);
            } else {
                // The element names a frames row, and that row's first value picks the image slot.
                int imgIdx = coordArr[coordPos] & '\uffff';
                int drawX = x + coordArr[coordPos + 1];
                int drawY = y + coordArr[coordPos + 2];
                short[] frameRef;
                Image image;
                // If the image slot is not loaded, the element is skipped silently, but the
                // cursors still advance.
                if ((image = imageArr[(frameRef = frameArr[imgIdx])[0] & '\uffff']) != null) {
                    // Type 11 is drawn with Sprite transform 2 (mirrored horizontally).
                    int transform = (type == 0 ? 0 : 2);
                    graphics.drawRegion(image, frameRef[1], frameRef[2], frameRef[3], frameRef[4], transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                elemPos++;
                coordPos += 3;
            }
        }
        // The clip is restored only when a type 1 element narrowed it.
        if (clipped != 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final int getFrameCount(int spriteIndex) {
        return elementOffsets[(spriteIndex << 1) + 1];
    }

    public final short getFrameOffset(int spriteIndex, int frame) {
        int offset = elementOffsets[spriteIndex << 1] + frame << 2;
        return elements[offset + 1];
    }

    /**
     * Bitmap elements store x at the second coords entry because the first is the frame index.
     * Lines give the smaller endpoint x, and palette entries give 0.
     */
    private int getLeft(int typeIndex, int coordIndex) {
        byte type;
        switch (type = elementTypes[typeIndex]) {
            case 0:
            case 11:
                return coords[coordIndex + 1];
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                return coords[coordIndex];
            case 8: {
                short first = coords[coordIndex];
                short second = coords[coordIndex + 2];
                if (first < second) {
                    return first;
                }
                return second;
            }
            case 10:
            default:
                return 0;
        }
    }

    private int getTop(int typeIndex, int coordIndex) {
        byte type;
        switch (type = elementTypes[typeIndex]) {
            case 0:
            case 11:
                return coords[coordIndex + 2];
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                return coords[coordIndex + 1];
            case 8: {
                short first = coords[coordIndex + 1];
                short second = coords[coordIndex + 3];
                if (first < second) {
                    return first;
                }
                return second;
            }
            case 10:
            default:
                return 0;
        }
    }

    /**
     * The width is the span from the smallest left edge to the largest right edge. Example: a
     * bitmap at x -8 with frame width 16 and a rectangle at x 4 with width 10 give min -8 and max
     * 14, so 22. Palette entries are ignored. Points of types 7 and 9 count with zero width. A
     * frame with no other elements leaves the start values in place.
     */
    public final int measureWidth(int spriteIndex, int frame) {
        int min = 99999999;
        int max = -99999999;
        // base indexes the record at elementOffsets[2 * spriteIndex], shifted to its four-short
        // position.
        int base = elementOffsets[spriteIndex << 1] << 2;
        short count = elements[base];
        short elemPos = elements[base + 2];
        short coordPos = elements[base + 3];
        for (int k = 0; k < count; k++) {
            byte type;
            switch (type = elementTypes[elemPos]) {
                case 10:
                    break;
                default: {
                    int left;
                    int leftEdge = left = getLeft(elemPos, coordPos);
                    short coordCopy = coordPos;
                    short elemCopy = elemPos;
                    SpriteBank self = this;
                    int extent;
                    switch (elementTypes[elemCopy]) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            extent = self.coords[coordCopy + 2];
                            break;
                        case 7:
                        case 10:
                        default:
                            extent = 0;
                            break;
                        case 8: {
                            int diff;
                            extent = (diff = self.coords[coordCopy + 2] - self.coords[coordCopy]) < 0 ? -diff : diff;
                            break;
                        }
                        case 0:
                        case 11: {
                            short idxShort;
                            int idx = (idxShort = self.coords[coordCopy]) & '\uffff';
                            extent = self.frames[idx][3];
                            break;
                        }
                        case 9:
                            extent = 0;
                            break;
                    }
                    int right = leftEdge + extent;
                    if (left < min) {
                        min = left;
                    }
                    if (right > max) {
                        max = right;
                    }
                    break;
                }
            }
            elemPos += elementStride(type);
            coordPos += elementDataSize(type);
        }
        return (short) (max - min);
    }

    public final int measureHeight(int spriteIndex, int frame) {
        int min = 99999999;
        int max = -99999999;
        // Same walk as measureWidth, using top edges and heights (or the vertical span of lines).
        int base = elementOffsets[spriteIndex << 1] << 2;
        short count = elements[base];
        short elemPos = elements[base + 2];
        short coordPos = elements[base + 3];
        for (int k = 0; k < count; k++) {
            byte type;
            switch (type = elementTypes[elemPos]) {
                case 10:
                    break;
                default: {
                    int top;
                    int topEdge = top = getTop(elemPos, coordPos);
                    short coordCopy = coordPos;
                    short elemCopy = elemPos;
                    SpriteBank self = this;
                    int extent;
                    switch (elementTypes[elemCopy]) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            extent = self.coords[coordCopy + 3];
                            break;
                        case 7:
                        case 10:
                        default:
                            extent = 0;
                            break;
                        case 8: {
                            int diff;
                            extent = (diff = self.coords[coordCopy + 3] - self.coords[coordCopy + 1]) < 0 ? -diff : diff;
                            break;
                        }
                        case 0:
                        case 11: {
                            short idxShort;
                            int idx = (idxShort = self.coords[coordCopy]) & '\uffff';
                            extent = self.frames[idx][4];
                            break;
                        }
                        case 9:
                            extent = 0;
                            break;
                    }
                    int bottom = topEdge + extent;
                    if (top < min) {
                        min = top;
                    }
                    if (bottom > max) {
                        max = bottom;
                    }
                    break;
                }
            }
            elemPos += elementStride(type);
            coordPos += elementDataSize(type);
        }
        return (short) (max - min);
    }

    /**
     * Returns the left coordinate of the anchorIndex-th type 7 element, counting from 0. It
     * returns 0 when there are fewer anchors, which cannot be told apart from an anchor at x 0.
     */
    public final int getAnchorX(int spriteIndex, int frame, int anchorIndex) {
        short[] elems = elements;
        byte[] types = elementTypes;
        int base = elementOffsets[spriteIndex << 1] << 2;
        short count = elems[base];
        int elemPos = elems[base + 2];
        int coordPos = elems[base + 3];
        int hits = 0;
        for (int k = 0; k < count; k++) {
            byte type;
            if ((type = types[elemPos]) == 7) {
                if (hits == anchorIndex) {
                    return getLeft(elemPos, coordPos);
                }
                hits++;
            }
            elemPos += elementStride(type);
            coordPos += elementDataSize(type);
        }
        return 0;
    }

    /**
     * Vertical counterpart of getAnchorX, with the same 0 result when the anchor is absent.
     */
    public final int getAnchorY(int spriteIndex, int frame, int anchorIndex) {
        short[] elems = elements;
        byte[] types = elementTypes;
        int base = elementOffsets[spriteIndex << 1] << 2;
        short count = elems[base];
        int elemPos = elems[base + 2];
        int coordPos = elems[base + 3];
        int hits = 0;
        for (int k = 0; k < count; k++) {
            byte type;
            if ((type = types[elemPos]) == 7) {
                if (hits == anchorIndex) {
                    return getTop(elemPos, coordPos);
                }
                hits++;
            }
            elemPos += elementStride(type);
            coordPos += elementDataSize(type);
        }
        return 0;
    }

    /**
     * Scans active slots from index 0. An active slot already playing spriteId returns true
     * without being restarted. Otherwise the first inactive slot is reused. Active slots after
     * that first gap are not searched.
     */
    public final boolean activateSlot(int spriteId, boolean looped, boolean reversed) {
        AnimationPlayer[] slotArr = this.slots;
        int n = 0;
        AnimationPlayer slot;
        while ((slot = slotArr[n++]).isActive()) {
            if (slot.getIndex() == spriteId) {
                return true;
            }
            if (n >= 48) {
                break;
            }
        }
        // n reaches 48 either when slot 47 was active and did not match, which means all slots are
        // busy and false is returned, or when slot 47 is the free one.
        if (n == 48 && slot.isActive()) {
            return false;
        }
        slot.setIndex(spriteId, true, looped);
        slot.setReverse(reversed);
        return true;
    }

    /**
     * Advances every slot, active or not, from index 47 down to 0.
     */
    public final void advanceSlots(int delta) {
        AnimationPlayer[] slotArr = slots;
        int idx = 48;
        do {
            idx--;
            slotArr[idx].advance(delta);
        } while (idx != 0);
    }

    /**
     * Draws the highest-indexed slot whose index equals spriteIndex at that slot's current frame.
     * It does not check whether the slot is active, and it returns false when no slot matches.
     */
    public final boolean drawActive(Graphics graphics, int spriteIndex, int x, int y) {
        AnimationPlayer[] slotArr = slots;
        int idx = 48;
        do {
            idx--;
            AnimationPlayer slot;
            if ((slot = slotArr[idx]).getIndex() == spriteIndex) {
                drawElements(graphics, spriteIndex, slot.getFrame(), x, y);
                return true;
            }
        } while (idx != 0);
        return false;
    }
}
