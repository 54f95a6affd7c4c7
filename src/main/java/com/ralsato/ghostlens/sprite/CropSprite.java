/*
 * Keeps a crop rectangle in screen pixels and mirrors it into the attached controller's transform
 * as edge fractions. Edge edits, new bounds and a newly attached controller all go through
 * applyCrop. applyCrop writes nothing until both a controller and bounds exist. Dragging moves the
 * controller rather than the rectangle.
 */
package com.ralsato.ghostlens.sprite;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralsato.ghostlens.controllers.TouchListener;
import com.ralsato.ghostlens.gl.Shader;
import com.ralsato.ghostlens.gl.Transform;
import com.ralsato.ghostlens.sprite.control.SpriteController;
import com.ralsato.ghostlens.util.DimenUtils;

public final class CropSprite extends DrawableSprite implements Layout {
    /**
     * Copied into the controller's layer by attachController; stays -1 unless changed before that.
     */
    int layer = -1;

    CropSprite() {
    }

    @Override
    public final int getSpacing(int edge) {
        // Every edge code gets the same 60 dp spacing.
        return (int)DimenUtils.dpToPx(60);
    }

    @Override
    public final Sprite hitTest(int x, int y) {
        // Without bounds nothing is hit; otherwise a point inside the rectangle selects this
        // sprite.
        return bounds == null || !bounds.contains(x, y) ? null : this;
    }

    @Override
    public final Geometry getSize() {
        return new Geometry(1, 1);
    }

    @Override
    public final void pan(float sx, float sy, float dx, float dy) {
        if (controller != null) {
            // Moves the controller against the drag delta: a drag of (+5, +3) translates it by
            // (-5, -3).
            controller.translate(-dx, -dy, 0);
        }
    }

    @Override
    public final void dispatchTouch(TouchListener listener, MotionEvent event) {
        if (listener != null) {
            listener.onTouch(this, event);
        }
    }

    @Override
    public final void applyTransform(Shader shader, float[] tr) {
    }

    @Override
    public final void attachController(SpriteController controller) {
        super.attachController(controller);
        if (controller != null) {
            // The layer is copied to the new controller before the crop is written to its
            // transform.
            controller.layer = layer;
            applyCrop();
        }
    }

    @Override
    public final void setVertices(float[] vec) {
        if (controller != null) {
            controller.setVertices(vec);
        }
    }

    // edge: 1 left, 2 right, 4 top, 8 bottom
    @Override
    public final void setEdge(int edge, int value) {
        // d is the edge's change in pixels. An unknown edge code or an unchanged value leaves it
        // 0, so no crop is recomputed. Known codes need bounds to be set already.
        int d = 0;
        switch (edge) {
            case 1:
                d = value - bounds.left;
                bounds.left = value;
                break;

            case 2:
                d = value - bounds.right;
                bounds.right = value;
                break;

            case 4:
                d = value - bounds.top;
                bounds.top = value;
                break;

            case 8:
                d = value - bounds.bottom;
                bounds.bottom = value;
                break;
        }
        if (d != 0) {
            applyCrop();
        }
    }

    private void applyCrop() {
        // Without bounds there is nothing to crop yet; setBounds applies them once they are set.
        if (controller != null && bounds != null) {
            Transform dst = controller.getTransform();
            if (dst != null) {
                updateCropVertices(dst);
            }
        }
    }

    // Crop fractions of the screen bounds in the order left, bottom, right, top
    public final void updateCropVertices(Transform dst) {
        // An edge lying on the matching screen edge gives 0. With a screen of 0,0 to 1000,2000 and
        // bounds left 250, bottom 1800: x0 = 250 / 1000 = 0.25 and y0 = (2000 - 1800) / 2000 =
        // 0.1. The y values count up from the screen bottom.
        float x0 = bounds.left == screenBounds.left ? 0 : (float)bounds.left / screenBounds.width();
        float x1 = bounds.right == screenBounds.right ? 0 : (float)bounds.right / screenBounds.width();
        float y0 = bounds.bottom == screenBounds.bottom ? 0 : (float)(screenBounds.bottom - bounds.bottom) / screenBounds.height();
        float y1 = bounds.top == screenBounds.top ? 0 : (float)(screenBounds.bottom - bounds.top) / screenBounds.height();
        // The array is allocated on the first update and reused after that.
        if (dst.cropRect == null) {
            dst.cropRect = new float[4];
        }
        dst.cropRect[0] = x0;
        dst.cropRect[1] = y0;
        dst.cropRect[2] = x1;
        dst.cropRect[3] = y1;
    }

    @Override
    public final void setBounds(Rect bounds) {
        super.setBounds(bounds);
        applyCrop();
    }
}
