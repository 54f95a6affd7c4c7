/*
 * Turns image and GIF files into GL textures cached by path, and wraps each texture in a
 * ManagedSprite whose Transform is scaled to 0.3 along its larger side. loadSprite and loadGif
 * create the texture and buildSprite makes the transform. setCurrent then makes the new sprite
 * active, moves it to the end of sprites and posts a SpriteEvent on EventBus. Textures and GIF
 * decoders carry reference counts that releaseTexture lowers and release ignores. Blend changes go
 * from the shared BlendHandle through handler into a BlendTask, which sets the active sprite's
 * alpha and reposts its event.
 */
package com.ralsato.ghostlens.sprite;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.data.source.BitmapSource;
import com.ralsato.ghostlens.events.SpriteEvent;
import com.ralsato.ghostlens.free.R;
import com.ralsato.ghostlens.gl.GLState;
import com.ralsato.ghostlens.gl.RenderConstants;
import com.ralsato.ghostlens.gl.SpriteBase;
import com.ralsato.ghostlens.gl.Texture;
import com.ralsato.ghostlens.gl.Transform;
import com.ralsato.ghostlens.media.ImageManager;
import com.ralsato.ghostlens.util.BitmapLoader;
import com.ralsato.ghostlens.util.DimenUtils;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifInfoHandle;
import pl.droidsonroids.gif.InputSource;

public final class SpriteManager extends BaseRenderer {
    SpriteHost handler;
    Transform iconSprite;
    Texture iconTexture;
    PointF iconSize;
    /**
     * Selected sprite, or null; setCurrent keeps it as the last element of sprites.
     */
    ManagedSprite active;
    /**
     * One GIF decoder per path, shared by every GifSprite made from that path and counted in its
     * refCount.
     */
    Map<String, GifEntry> gifCache = new HashMap<>();
    /**
     * Still-image textures by path; each one's refCount counts the transforms buildSprite made
     * from it.
     */
    Map<String, Texture> textureCache = new HashMap<>();
    List<ManagedSprite> sprites = new ArrayList<>();
    boolean changed = false;

    /**
     * One handle shared by all sprites. toEvent dereferences it, and buildSprite creates it before
     * any sprite is made here.
     */
    BlendHandle blend = null;

    public SpriteManager(SpriteHost handler) {
        this.handler = handler;
    }

    void setCurrent(ManagedSprite dst) {
        // Selecting the sprite that is already active does nothing, so no duplicate event is
        // posted.
        if (dst != active) {
            active = dst;
            changed = true;
            if (active != null) {
                // change order
                try {
                    // Removing then appending moves the sprite to the end of the list, the order
                    // that advanceTime and reset walk. A sprite not yet listed is simply appended.
                    sprites.remove(active);
                    sprites.add(active);
                }
                catch (Exception ignored) {}
                EventBus.getDefault().post(dst.toEvent());
            }
            else {
                // An empty selection is announced with event type 2, the same event release posts.
                EventBus.getDefault().post(new SpriteEvent(2));
            }
        }
    }

    static void showOutOfResourceError() {
        MessageHelper.show(1, R.string.msg_err_out_of_resource);
    }

    public class ManagedSprite extends SpriteBase {
        String key;
        int startTime = 0;

        public ManagedSprite(Transform transform, String key) {
            super(transform);
            this.key = key;
        }

        /**
         * Only SPRITE_START_TIME is handled here, and its value must be an Integer. Returning
         * false for other keys lets subclasses fall back to this method.
         */
        public boolean setParam(String key, Object value) {
            switch (key) {
                case "SPRITE_START_TIME":
                    startTime = (Integer)value;
                    break;

                default:
                    return false;
            }
            return true;
        }

        @Override
        public void reset() {
            super.reset();
            startTime = 0;
        }

        public SpriteEvent toEvent() {
            final SpriteEvent e = new SpriteEvent(1);
            // Alpha is converted to 0-255 by truncation, so 0.5 gives 127. The shared handle then
            // holds the value of whichever sprite built the latest event.
            blend.blendValue = (int)(color.rgba[3] * 255);
            if (e.extras == null) {
                e.extras = new HashMap<>();
            }
            e.extras.put("SPRITE_ALPHA", blend);
            e.putInt("SPRITE_START_TIME", startTime);
            return e;
        }

        void releaseTexture() {
            // Drops one reference to the cached still-image texture. At zero the GL texture is
            // released and the path leaves the cache, so the next loadSprite reloads it. Paths
            // with no cached texture are ignored.
            Texture tex = textureCache.get(key);
            if (tex != null) {
                if (tex.refCount > 0) {
                    --tex.refCount;
                }
                if (tex.refCount <= 0) {
                    tex.release();
                    textureCache.remove(key);
                }
            }
        }
    }

    /*
     * Sprite that shows the frames of a shared GIF decoder.
     */
    private final class GifSprite extends ManagedSprite {
        /**
         * Owned by this sprite alone: loadGif makes a fresh texture per sprite even when the
         * decoder is shared.
         */
        private Texture texture;
        private GifEntry gifEntry;

        private boolean loop = true;
        private int speed = 0;
        private int frameCount = 0;
        private int duration = 0;
        /**
         * -1 means no frame has been uploaded yet, so the first valid showFrame call always
         * uploads.
         */
        private int currentFrame = -1;

        public GifSprite(Transform transform, String key, Texture texture, GifEntry gif) {
            super(transform, key);
            this.texture = texture;
            this.gifEntry = gif;
            this.frameCount = gif.mGifInfoHandle.getNumberOfFrames();
            this.duration = gif.mGifInfoHandle.getDuration();
            showFrame(0);
        }

        private void showFrame(int frameIndex) {
            // Clamps the index into 0..frameCount-1. With zero frames the index becomes -1, which
            // matches the initial currentFrame, so nothing is uploaded.
            if (frameIndex >= frameCount) {
                frameIndex = frameCount - 1;
            }
            else if (frameIndex < 0) {
                frameIndex = 0;
            }
            // Skips the upload when the frame already in the texture is requested again.
            if (frameIndex != currentFrame) {
                // Binding first makes the decoder's upload fill this sprite's texture on
                // texture.target.
                texture.bind();
                try {
                    GifInfoHandle h = gifEntry.mGifInfoHandle;
                    float f = GifInfoHandle.getNumberOfFrames(h.gifInfoPtr);
                    if (frameIndex >= 0 && frameIndex < f) {
                        GifInfoHandle.seekToFrameGL(h.gifInfoPtr, frameIndex);
                        GifInfoHandle.glTexImage2D(h.gifInfoPtr, texture.target, 0);
                    }
                    else {
                        throw new IndexOutOfBoundsException("Frame index is not in range <0;" + f + ">");
                    }
                    currentFrame = frameIndex;
                }
                catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }
        }

        /**
         * Clock-to-frame mapping. A positive speed shortens the cycle and a negative one lengthens
         * it. With duration 100: speed 3 gives totalTime 34, speed -2 gives 200, speed 0 gives
         * 100. Without looping, t beyond totalTime yields an index of frameCount or more, which
         * showFrame clamps to the last frame.
         */
        private void updateFrame() {
            // Elapsed time since startTime in the units of the inherited time field; before the
            // start it stays at frame 0.
            int t = (int)time - startTime;
            if (t < 0) {
                t = 0;
            }
            int totalTime;
            if (speed == 0) {
                totalTime = duration;
            }
            else if (speed > 0) {
                totalTime = (duration + speed - 1) / speed;
            }
            else {
                totalTime = duration * (-speed);
            }
            if (t >= totalTime && loop) {
                t = t % totalTime;
            }
            // For example, frameCount 10, totalTime 100 and t 45 give frame 4.
            showFrame(frameCount * t / totalTime);
        }

        @Override
        public void reset() {
            super.reset();
            loop = true;
            speed = 0;
        }

        @Override
        public boolean setParam(String key, Object value) {
            switch (key) {
                case "SPRITE_LOOP":
                    loop = (Boolean)value;
                    break;

                case "SPRITE_SPEED":
                    speed = (Integer)value;
                    break;

                default:
                    return super.setParam(key, value);
            }
            // Loop and speed changes take effect at once. SPRITE_START_TIME returns through super
            // without redrawing and shows on the next advanceTime.
            updateFrame();
            return true;
        }

        @Override
        public SpriteEvent toEvent() {
            final SpriteEvent e = super.toEvent();
            SpriteEvent speedEvent = e.putInt("SPRITE_SPEED", speed);
            if (speedEvent.extras == null) {
                speedEvent.extras = new HashMap<>();
            }
            // The loop flag goes into the extras of the event that putInt returns.
            speedEvent.extras.put("SPRITE_LOOP", loop);
            return e;
        }

        @Override
        public boolean advanceTime(float dt) {
            // The frame is picked after the base advanceTime call, whatever that call returned.
            boolean moved = super.advanceTime(dt);
            updateFrame();
            return moved;
        }

        @Override
        void releaseTexture() {
            // The shared decoder is recycled only when the last GifSprite using it lets go. This
            // sprite's own texture is released every time.
            GifEntry g = gifCache.get(key);
            if (g != null && g.decrementRefs() <= 0) {
                gifCache.remove(key);
                g.recycle();
            }
            if (texture != null) {
                texture.release();
            }
        }
    }

    final class GifEntry extends GifDecoder {
        /**
         * Number of GifSprites built on this decoder. loadGif raises it and decrementRefs lowers
         * it, never below zero.
         */
        int refCount = 0;
        public GifEntry(InputSource source) throws IOException {
            super(source);
        }

        public final int decrementRefs() {
            if (refCount > 0) {
                --refCount;
            }
            return refCount;
        }
    }

    final Transform buildSprite(Texture tex) {
        int glVpWidth = GLState.getViewportWidth();
        int glVpHeight = GLState.getViewportHeight();
        // The delete icon is built once, on first use: 40 dp wide, with its height kept to the
        // texture's aspect ratio. release clears it, so it is rebuilt here afterwards.
        if (iconTexture == null) {
            iconTexture = Texture.fromResource(BaseApplication.getInstance().getResources(), android.R.drawable.ic_delete);
            iconSprite = new Transform(RenderConstants.DEFAULT_VERTICES, RenderConstants.DEFAULT_TEX_COORDS);
            iconSprite.setViewport(glVpWidth, glVpHeight);

            iconSize = new PointF();
            iconSize.x = DimenUtils.dpToPx(40);
            iconSize.y = iconSize.x * iconTexture.height / iconTexture.width;
            iconSprite.textureId = iconTexture.id;
        }
        if (blend == null) {
            blend = new BlendHandle(this);
        }
        // Every transform built here holds one reference to the texture, which releaseTexture
        // later drops.
        ++tex.refCount;
        Transform st = new Transform(RenderConstants.DEFAULT_VERTICES, RenderConstants.DEFAULT_TEX_COORDS);
        st.setViewport(glVpWidth, glVpHeight);
        // The side that is larger relative to the viewport gets scale 0.3, and the other side
        // keeps the texture's aspect. For a 1000x2000 viewport and a 500x500 texture, xRatio is
        // 0.5 and yRatio 0.25, so the scale is (0.3, 0.15).
        float xRatio = ((float) tex.width / glVpWidth);
        float yRatio = ((float) tex.height / glVpHeight);
        if (xRatio > yRatio) {
            st.setScale(0.3f, 0.3f * yRatio / xRatio);
        }
        else {
            st.setScale(0.3f * xRatio / yRatio, 0.3f);
        }

        st.setPosition(0f, 0f, 10f);
        // Shifts the sprite down by half the height surplus, e.g. -(2000 - 1000) / 2 = -500 for a
        // 1000x2000 viewport. The matrix is rebuilt only after both position and offset are set.
        if (GLState.needsVerticalOffset()) {
            Transform.translate(st, 0, -(glVpHeight - glVpWidth) / 2, 0);
        }
        st.updateMatrix();
        st.textureId = tex.id;
        return st;
    }

    public final void activateSprite(final ManagedSprite s) {
        // Selection and its event run on the handler's thread instead of the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setCurrent(s);
            }
        });
    }

    void loadGif(String path, InputSource source) {
        GifEntry g = gifCache.get(path);
        // When a decoder for this path is already cached, it is reused and source goes unused.
        if (g == null) {
            try {
                g = new GifEntry(source);
            }
            catch (IOException e) {
                FirebaseCrash.report(e);
                // When the decoder cannot open the source, nothing is cached or counted.
                showOutOfResourceError();
                return;
            }
            gifCache.put(path, g);
        }

        ++g.refCount;
        Texture tex = new Texture();
        int width = g.mGifInfoHandle.getWidth();
        int height = g.mGifInfoHandle.getHeight();
        tex.width = width;
        tex.height = height;
        tex.bind();
        // Allocates storage at the GIF size with no pixel data; showFrame fills it later.
        GLES20.glTexImage2D(tex.target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // On a GL error the reference taken above is undone, and a decoder left with no references
        // is recycled and removed from the cache.
        if (!GLState.noError()) {
            tex.release();
            if (g.decrementRefs() <= 0) {
                g.recycle();
                gifCache.remove(path);
            }
        }
        else {
            Transform st = buildSprite(tex);
            setCurrent(new GifSprite(st, path, tex, g));
        }
    }

    public boolean loadSprite(Object data, final String path) {
        Texture tex = textureCache.get(path);
        if (tex == null) {
            if (data == null) {
                // Dispatch uses the last four characters, lower-cased, so path must have at least
                // four. ".jpeg" and any other ending go to the bitmap decoder.
                String ext = path.substring(path.length() - 4).toLowerCase();
                switch (ext) {
                case ".gif":
                    loadGif(path, new InputSource.FileSource(path));
                    return true;

                case ".jpg":
                    // JPEGs are handed to ImageManager, and false tells the caller no sprite was
                    // made here. Every other path returns true, failures included.
                    ImageManager.getInstance().addImage(path, false, 4);
                    return false;

                default:
                    Bitmap bmp = null;
                    try {
                        bmp = BitmapLoader.decode(path);
                    }
                    catch (Exception e) {
                        Logger.error("GLSpriteManager", "Decode image failed!");
                        FirebaseCrash.report(e);
                    }
                    if (bmp == null) {
                        MessageHelper.show(1, R.string.msg_err_open_image);
                        return true;
                    }
                    tex = new Texture(GLES20.GL_TEXTURE_2D);
                    tex.loadBitmap(bmp);
                    // All GL calls which is using bmp must issued before @recycle()
                    bmp.recycle();
                }
            }
            else if (data instanceof BitmapSource) {
                BitmapSource source = (BitmapSource)data;
                tex = new Texture(GLES20.GL_TEXTURE_2D);
                tex.loadSource(source);
            }
            else {
                // Any other non-null data, a Bitmap included, is ignored and no sprite is made.
                return true;
            }
            // A GL error drops the new texture before it is cached, so nothing counts it.
            if (!GLState.noError()) {
                tex.release();
                showOutOfResourceError();
                return true;
            }
            textureCache.put(path, tex);
        }
        else {
            // The texture already exists, so bitmap data passed in is not needed and is recycled.
            if (data != null && data instanceof Bitmap) {
                ((Bitmap)data).recycle();
            }
        }
        Transform st = buildSprite(tex);
        setCurrent(new ManagedSprite(st, path));
        return true;
    }

    /**
     * Releases every cached texture and GIF decoder, and each GIF sprite's texture, regardless of
     * reference counts. The cleared event is posted only if a sprite was active. The icon is
     * dropped, so the next buildSprite recreates it.
     */
    public void release() {
        // GIF textures live only in their sprites, not in textureCache, so they are released here.
        for (ManagedSprite s : sprites) {
            if (s instanceof GifSprite) {
                ((GifSprite) s).texture.release();
            }
        }
        sprites.clear();
        for (Map.Entry<String, Texture> e : textureCache.entrySet()) {
            e.getValue().release();
        }
        textureCache.clear();
        for (GifEntry g : gifCache.values()) {
            g.recycle();
        }
        gifCache.clear();
        if (this.active != null) {
            this.active = null;
            EventBus.getDefault().post(new SpriteEvent(2));
        }
        if (this.iconTexture != null) {
            this.iconTexture.release();
            this.iconTexture = null;
            this.iconSprite = null;
        }
    }

    @Override
    public boolean advanceTime(float dt) {
        // When the base reports no advance, the sprites keep their time and false is returned.
        if (!super.advanceTime(dt)) {
            return false;
        }
        for (SpriteBase s : sprites) {
            s.advanceTime(dt);
        }
        return true;
    }

    public void reset() {
        // Restores defaults on every sprite, then republishes the active one so listeners see
        // them.
        for (SpriteBase s : sprites) {
            s.reset();
        }
        if (active != null) {
            EventBus.getDefault().post(active.toEvent());
        }
    }

    public void dumpCache() {
        for (Map.Entry<String, Texture> e : textureCache.entrySet()) {
            // Still-image keys are logged under "png" whatever their format.
            Logger.info("png", e.getKey());
        }
        for (Map.Entry<String, GifEntry> e : gifCache.entrySet()) {
            Logger.info("gif", e.getKey());
        }
    }

    private static final class BlendTask implements Runnable {
        /**
         * The weak reference keeps a queued task from holding the manager alive.
         */
        WeakReference<SpriteManager> owner;
        int blend;

        BlendTask(SpriteManager host, int blend) {
            this.owner = new WeakReference<>(host);
            this.blend = blend;
        }

        @Override
        public final void run() {
            SpriteManager host = owner.get();
            if (host == null) {
                // If the manager is gone, only an error message is shown.
                MessageHelper.show(1, R.string.msg_err_common);
            }
            else if (host.active != null) {
                // Maps 0-255 to 0-1, e.g. 128 gives about 0.502, then republishes the active
                // sprite's event.
                host.active.setBlend(blend / 255.0f);
                EventBus.getDefault().post(host.active.toEvent());
            }
        }
    }

    private static final class BlendHandle implements BlendListener {
        private WeakReference<SpriteManager> owner;
        int blendValue;

        BlendHandle(SpriteManager host) {
            this.owner = new WeakReference<>(host);
            blendValue = 0;
        }

        @Override
        public final int getBlendValue() {
            return blendValue;
        }

        @Override
        public final void setBlendValue(int blend) {
            // The value is stored at once, while the sprite update runs later on the handler.
            blendValue = blend;
            SpriteManager host = owner.get();
            if (host == null) {
                MessageHelper.show(6, null);
            }
            else {
                host.handler.post(new BlendTask(host, blend));
            }
        }
    }
}
