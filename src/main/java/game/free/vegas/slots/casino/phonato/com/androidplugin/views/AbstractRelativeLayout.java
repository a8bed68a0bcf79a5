package game.free.vegas.slots.casino.phonato.com.androidplugin.views;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children are placed on a 1280x720 design, scaled to this layout's size.
 */
public abstract class AbstractRelativeLayout extends RelativeLayout {
    private static final float DESIGN_WIDTH = 1280f;
    private static final float DESIGN_HEIGHT = 720f;

    public AbstractRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Layout params for a size and left/top position given on the design, scaled to this layout.
     */
    public RelativeLayout.LayoutParams getParamsRelative(int width, int height, int x, int y) {
        float scaleX = getWidth() / DESIGN_WIDTH;
        float scaleY = getHeight() / DESIGN_HEIGHT;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(width * scaleX), Math.round(height * scaleY));
        params.leftMargin = Math.round(x * scaleX);
        params.topMargin = Math.round(y * scaleY);
        return params;
    }
}
