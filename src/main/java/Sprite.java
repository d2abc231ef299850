/*
 * Wraps an Image together with a source rectangle and a transform, so several sprites can share
 * one image. The region constructors copy only the image reference, and every draw goes through
 * Graphics.drawRegion using the stored region. A failed load is swallowed, leaving image null and
 * the size 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Image image;
    /**
     * 0 is Sprite.TRANS_NONE in the lcdui game API, so the region is drawn untransformed.
     */
    private int transform = 0;
    private int regionX;
    private int regionY;
    public short width;
    public short height;

    public Sprite() {
    }

    public Sprite(byte[] data) {
        loadImage(data);
    }

    public Sprite(int resId) {
        loadImage(GameEngine.loadResource(resId));
    }

    private final void loadImage(byte[] data) {
        try {
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * The region is not checked; drawRegion needs it to lie inside the image.
     */
    public Sprite(Sprite base, int x, int y, int w, int h) {
        width = (short) w;
        height = (short) h;
        image = base.image;
        regionX = x;
        regionY = y;
    }

    /**
     * Shares the image and region but uses the new transform.
     */
    public Sprite(Sprite base, int newTransform) {
        image = base.image;
        width = base.width;
        height = base.height;
        regionX = base.regionX;
        regionY = base.regionY;
        transform = newTransform;
    }

    public final Sprite[] splitColumns(int cols) {
        return splitGrid(width / cols, height);
    }

    /**
     * Cuts row by row; for example, a 64x32 sprite with 16x16 cells gives 4 columns by 2 rows, 8
     * frames. Leftover edge pixels are dropped. The cell offsets start at the image's top-left
     * corner, not at this sprite's own region.
     */
    public final Sprite[] splitGrid(int cellW, int cellH) {
        int cols = width / cellW;
        int rows = height / cellH;
        Sprite[] frames = new Sprite[rows * cols];
        int idx = 0;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                frames[idx++] = new Sprite(this, c * cellW, r * cellH, cellW, cellH);
        return frames;
    }

    public final void draw(Graphics g, int cx, int cy) {
        // Anchor 20 is TOP | LEFT.
        drawAnchored(g, cx, cy, 20);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        g.drawRegion(image, regionX, regionY, width, height,
                transform, x, y, anchor);
    }

    /**
     * The transform passed in replaces the stored one, for this call only.
     */
    public final void drawWithTransform(Graphics g, int x, int y, int transform) {
        drawTransformed(g, x, y, transform, 20);
    }

    public final void drawTransformed(Graphics g, int x, int y, int transform, int anchor) {
        g.drawRegion(image, regionX, regionY, width, height,
                transform, x, y, anchor);
    }
}
