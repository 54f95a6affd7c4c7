package com.ralsato.ghostlens.sprite;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.ralsato.ghostlens.controllers.TouchListener;
import com.ralsato.ghostlens.data.source.BitmapSource;
import com.ralsato.ghostlens.model.TaggedObject;
import com.ralsato.ghostlens.sprite.control.SpriteController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The sprites' GL view, translucent over the camera preview. Its manager renders into it and
 * posts tasks through it, to the main thread. While attached it takes the JPEGs ImageManager
 * decodes for the manager (event 4). While cropping, its touches go to the crop frame; otherwise
 * they pass to the views below.
 */
public class SpriteView extends GLSurfaceView implements SpriteHost, TouchListener {
    public final SpriteManager manager;
    CropSprite crop;
    private int edge;
    private boolean panning;
    private float downX, downY, lastX, lastY;

    public SpriteView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);
        manager = new SpriteManager(this);
        setRenderer(manager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * SpriteManager hands a .jpg to ImageManager.addImage with code 4; the decoded image comes
     * back here.
     */
    @Subscribe
    public void onEvent(TaggedObject event) {
        if (event.tag == 4) {
            BitmapSource source = (BitmapSource) event.value;
            manager.loadSprite(source, source.path);
        }
    }

    public SpriteManager.ManagedSprite getActiveSprite() {
        return manager.active;
    }

    /**
     * Puts a crop frame on the active sprite's rectangle, or with false (or no active sprite)
     * ends cropping.
     */
    public void setCropping(boolean on) {
        SpriteManager.ManagedSprite sprite = manager.active;
        crop = null;
        if (on && sprite != null) {
            crop = new CropSprite();
            crop.screenBounds = new Rect(0, 0, getWidth(), getHeight());
            crop.setBounds(sprite.transform.getScreenRect());
            crop.attachController(new SpriteController(sprite.transform));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (crop == null) {
            return false;
        }
        crop.dispatchTouch(this, event);
        return true;
    }

    /**
     * A drag that starts within getSpacing of an edge of the frame moves that edge to the finger;
     * one that starts elsewhere inside the frame pans it. Lifting the finger commits.
     */
    @Override
    public boolean onTouch(Sprite sprite, MotionEvent event) {
        CropSprite frame = (CropSprite) sprite;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                edge = edgeAt(frame, (int) x, (int) y);
                panning = edge == 0 && frame.hitTest((int) x, (int) y) != null;
                downX = x;
                downY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                if (edge == 1 || edge == 2) {
                    frame.setEdge(edge, (int) x);
                }
                else if (edge != 0) {
                    frame.setEdge(edge, (int) y);
                }
                else if (panning) {
                    frame.pan(downX, downY, x - lastX, y - lastY);
                }
                break;

            case MotionEvent.ACTION_UP:
                frame.applyChanges();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    // Edge codes as CropSprite.setEdge takes them: 1 left, 2 right, 4 top, 8 bottom; 0 none. An
    // edge is in reach within getSpacing of it, along its span widened by the spacing; the nearest
    // edge in reach wins.
    private static int edgeAt(CropSprite frame, int x, int y) {
        Rect b = frame.bounds;
        int[] distances = {Math.abs(x - b.left), Math.abs(x - b.right), Math.abs(y - b.top), Math.abs(y - b.bottom)};
        int found = 0;
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int spacing = frame.getSpacing(1 << i);
            boolean along = i < 2 ? y > b.top - spacing && y < b.bottom + spacing
                    : x > b.left - spacing && x < b.right + spacing;
            if (along && distances[i] < spacing && distances[i] < nearest) {
                found = 1 << i;
                nearest = distances[i];
            }
        }
        return found;
    }
}
