/*
 * Keeps one image and a table of six shorts per frame, and draws one frame by clipping to its
 * rectangle at the anchored position and then drawing the whole image, a mirrored copy or a turned
 * region behind that clip. The three open forms fill the table from a plain table, from a table
 * with flag bits in its header, or from a grid of equal cells. draw, attribute and the width and
 * height getters read the table back. A frame whose first short is -2 is drawn and measured
 * through the frames it lists.
 */
package Coral.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames cut from one image. Frame table layout: data[0] is the frame count, then six shorts per frame: x, y, width, height,
 * anchor x, anchor y, or -2 followed by up to five frame indices ended by -1.
 */
public final class crlImagePacked {
    private Image image;
    /**
     * Horizontally mirrored copy of image, null until createFlip runs; draw reads it only for
     * transform 8192.
     */
    private Image overlay;
    private short[] data;
    /**
     * draw wraps frame indices at or past this count back into range by modulo.
     */
    public int frameCount;

    public final void open(Image img, short[] table) {
        image = img;
        short header;
        // low 10 bits hold the frame count; any other bit marks a packed table
        if (((header = table[0]) & 1023) == header) {
            // The caller's array becomes the table itself, so later changes to it show through.
            data = table;
            frameCount = table[0];
            return;
        }
        // Example: header 0x2805 gives 5 frames, layout 2 from the bits at 12 and up, and the
        // three-short form from bit 11; any layout other than 2 leaves every frame all zero.
        frameCount = header & 1023;
        data = new short[1 + 6 * frameCount];
        if (header >> 12 == 2) {
            // bit 11 selects frames stored as three packed shorts
            int extended = (header >> 11 & 1) == 1 ? 1 : 0;
            int src = 1;
            for (int frame = 0; frame < frameCount; ++frame) {
                // A -1 uses up one short and leaves this frame's six entries zero.
                if (table[src] == -1) {
                    ++src;
                    continue;
                }
                int dst = 1 + 6 * frame;
                // Composite frames keep the six-short form even in a three-short table.
                if (extended == 0 || table[src] == -2) {
                    data[dst] = table[src];
                    data[dst+1] = table[src+1];
                    data[dst+2] = table[src+2];
                    data[dst+3] = table[src+3];
                    data[dst+4] = table[src+4];
                    data[dst+5] = table[src+5];
                    src += 6;
                    continue;
                }
                // Each byte is read unsigned as 0..255, and the anchor bytes are biased by 128, so
                // a third short of 0x9078 gives anchors 16 and -8.
                data[dst] = (short)(table[src] >> 8 & 255);
                data[dst+1] = (short)(table[src] & 255);
                data[dst+2] = (short)(table[src+1] >> 8 & 255);
                data[dst+3] = (short)(table[src+1] & 255);
                data[dst+4] = (short)((table[src+2] >> 8 & 255) - 128);
                data[dst+5] = (short)((table[src+2] & 255) - 128);
                src += 3;
            }
        }
    }

    /**
     * Cells are numbered row by row, and integer division drops partial cells at the right and
     * bottom. Example: a 100-pixel-wide image with 20-pixel cells has 5 columns, so frame 7 starts
     * at x 40, y 20.
     */
    public final void open(Image img, int cellW, int cellH, int anchorX, int anchorY) {
        this.image = img;
        int cols = img.getWidth() / cellW;
        this.frameCount = cols * (img.getHeight() / cellH);
        this.data = new short[1 + 6 * this.frameCount];
        this.data[0] = (short)this.frameCount;
        for (int frame = 0; frame < this.frameCount; ++frame) {
            int d = 1 + 6 * frame;
            int fx = frame % cols * cellW;
            int fy = frame / cols * cellH;
            this.data[d++] = (short)fx;
            this.data[d++] = (short)fy;
            this.data[d++] = (short)cellW;
            this.data[d++] = (short)cellH;
            this.data[d++] = (short)anchorX;
            this.data[d] = (short)anchorY;
        }
    }

    /**
     * Cuts the image into one row of equal cells anchored at their centres; e.g. a 120-pixel strip
     * with 4 frames gives 30-pixel cells anchored at x 15.
     */
    public final void open(Image img, int frames) {
        loadCells(img, frames, 1);
    }

    private void loadCells(Image img, int frames, int rows) {
        int size = frames / rows;
        int w = img.getWidth() / size;
        int h = img.getHeight() / rows;
        this.open(img, w, h, w >> 1, h >> 1);
    }

    public final void draw(Graphics graphics, int x, int y, int frame) {
        this.draw(graphics, x, y, frame, 0);
    }

    public final void draw(Graphics graphics, int x, int y, int frame, int transform) {
        if (this.image == null) {
            return;
        }
        // Example: with 5 frames, frame 7 draws frame 2; negative indices draw frame 0.
        if (frame >= this.frameCount) {
            frame %= this.frameCount;
        } else if (frame < 0) {
            frame = 0;
        }
        int base = 1 + 6 * frame;
        short first;
        // -2 marks a composite frame made of up to five other frames
        if ((first = this.data[base++]) == -2) {
            // Up to five parts, at base to base + 4, each drawn at the same point with no
            // transform, stopping at the first -1.
            for (int k = base; k < base + 6 - 1; ++k) {
                short entry;
                if ((entry = this.data[k]) == -1) {
                    return;
                }
                this.draw(graphics, x, y, entry);
            }
            return;
        }
        short srcY = this.data[base++];
        short srcW = this.data[base++];
        short srcH = this.data[base++];
        short anchorX = this.data[base++];
        short anchorY = this.data[base];
        // Subtracting the anchor puts the frame's anchor point at (x, y).
        int dstX = x - anchorX;
        int dstY = y - anchorY;
        int offX = first;
        int offY = srcY;
        short clipW = srcW;
        short clipH = srcH;
        int width = this.image.getWidth();
        // 8192 draws from the mirrored copy; rotations and the other mirrors draw the frame's region
        // turned by the platform, 90, 270, 8282 and 8462 swapping clip width and height.
        int spriteTransform = 0;
        switch (transform) {
            case 90: spriteTransform = Sprite.TRANS_ROT270; break;
            case 180: spriteTransform = Sprite.TRANS_ROT180; break;
            case 270: spriteTransform = Sprite.TRANS_ROT90; break;
            case 8192: {
                // Source x of the same frame in the mirrored copy; e.g. image width 100 and a
                // frame at x 10, width 20 give 70.
                offX = width - first - srcW;
                offY = srcY;
                break;
            }
            case 8282: spriteTransform = Sprite.TRANS_MIRROR_ROT90; break;
            case 8462: spriteTransform = Sprite.TRANS_MIRROR_ROT270; break;
            case 16384: spriteTransform = Sprite.TRANS_MIRROR_ROT180; break;
            default:
                break;
        }
        if (spriteTransform >= 4) {
            clipW = srcH;
            clipH = srcW;
        }
        // The clip is saved because clipRect only narrows it, and it is restored at the end so
        // later drawing is not confined to this frame.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(dstX, dstY, clipW, clipH);
        if (spriteTransform != 0) {
            // Only the frame's region is drawn, already turned, with its top-left at the clip
            // corner; 20 is TOP | LEFT.
            graphics.drawRegion(this.image, first, srcY, srcW, srcH, spriteTransform, dstX, dstY, 20);
        } else if (transform == 8192) {
            this.createFlip();
            graphics.drawImage(this.overlay, dstX - offX, dstY - offY, 20);
        } else {
            // The image is offset so the frame's source corner lands at (dstX, dstY), and the clip
            // hides the rest.
            graphics.drawImage(this.image, dstX - offX, dstY - offY, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * attr picks one of the six shorts: 0 x, 1 y, 2 width, 3 height, 4 and 5 anchors. For a
     * composite frame, attr 3 spans from the least -anchorY to the greatest -anchorY + height over
     * its parts, and any other attr comes from its first part. Example: parts with anchor y 10,
     * height 20 and anchor y 5, height 30 cover -10..10 and -5..25, giving 35.
     */
    public final int attribute(int frame, int attr) {
        int base = 1 + 6 * frame;
        int value = this.data[base + attr];
        if (this.data[base] == -2) {
            switch (attr) {
                case 3: {
                    int minX = -this.attribute(this.data[base + 1], 5);
                    int maxX = minX + this.attribute(this.data[base + 1], 3);
                    for (int j = 2; j < 6 && this.data[base + j] != -1; ++j) {
                        int negLeft = -this.attribute(this.data[base + j], 5);
                        int right = negLeft + this.attribute(this.data[base + j], 3);
                        if (negLeft < minX) {
                            minX = negLeft;
                        }
                        if (maxX < right) {
                            maxX = right;
                        }
                    }
                    value = maxX - minX;
                    break;
                }
                default: {
                    value = this.attribute(this.data[base + 1], attr);
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Builds the horizontally mirrored copy that transform 8192 draws from, once.
     */
    public final void createFlip() {
        if (this.overlay == null && this.image != null) {
            this.overlay = Image.createImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR);
        }
    }

    public final Image getImage() {
        return this.image;
    }

    /**
     * For a composite frame this is the first part's width, while getHeight spans all parts.
     */
    public final int getWidth(int frame) {
        return this.attribute(frame, 2);
    }

    public final int getHeight(int frame) {
        return this.attribute(frame, 3);
    }
}
