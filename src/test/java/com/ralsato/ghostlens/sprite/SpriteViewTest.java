/*
 * Robolectric tests that drive SpriteView and its SpriteManager on a 1080x1920 screen. setUp
 * launches the app host, idles the main looper, gives the manager a matching surface and then
 * registers on the default EventBus, so every SpriteEvent posted afterwards lands in events in
 * order. Helpers write images and a GIF into a temporary folder, read a GIF sprite's private frame
 * index and feed touch drags. The tests load sprites and check cached textures and their reference
 * counts, GIF frame timing, blending, cropping and release. tearDown unregisters and destroys the
 * host, so no state carries between tests.
 */
package com.ralsato.ghostlens.sprite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralsato.ghostlens.AppHost;
import com.ralsato.ghostlens.events.SpriteEvent;
import com.ralsato.ghostlens.gl.Texture;
import com.ralsato.ghostlens.gl.Transform;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifInfoHandle;

/**
 * The start's sprite view filling a 1080x1920 screen, its manager's viewport as big.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class SpriteViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled only by on(); registration comes after launch, so indexes and sizes count only events
     * posted by the test itself.
     */
    final List<SpriteEvent> events = new ArrayList<>();
    SpriteView view;
    SpriteManager m;

    @Subscribe
    public void on(SpriteEvent e) {
        events.add(e);
    }

    @Before
    public void setUp() {
        AppHost.addCameras(false);
        view = AppHost.launch().spriteView;
        // Runs work that launch posted to the main thread, so the view's manager is set up before
        // it is read.
        idle();
        m = view.manager;
        // The 1080x1920 viewport is what every screen rectangle and crop fraction below is
        // measured against.
        m.onSurfaceChanged(null, 1080, 1920);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        AppHost.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String image(String name, int w, int h) throws Exception {
        File f = tmp.newFile(name);
        // The format name is the name minus its first two characters, so "a.png" gives "png" and
        // "c.jpg" gives "jpg"; names must be one character, a dot and the extension.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), name.substring(2), f);
        return f.getPath();
    }

    // 1x1, four frames of 250 ms each
    String gif() throws Exception {
        File f = tmp.newFile();
        // newFile makes a file without an extension, so a second path ending in .gif is written
        // for the loader.
        f = new File(f.getPath() + ".gif");
        Files.write(f.toPath(), HexFormat.of().parseHex("47494638396101000100800000ff00000000ff"
                + "21f90400190000002c0000000001000100000202440100".repeat(4) + "3b"));
        return f.getPath();
    }

    static int frame(Object gifSprite) throws Exception {
        // Looked up on the runtime class, so this throws NoSuchFieldException for a sprite that
        // has no currentFrame field.
        java.lang.reflect.Field f = gifSprite.getClass().getDeclaredField("currentFrame");
        f.setAccessible(true);
        return f.getInt(gifSprite);
    }

    void drag(int x0, int y0, int x1, int y1) {
        // All three events share time 0, and a single move jumps straight to the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void imageOverlay() throws Exception {
        String p = image("a.png", 40, 20);
        assertTrue(m.loadSprite(null, p));
        Texture t = m.textureCache.get(p);
        assertEquals(40, t.width);
        assertEquals(20, t.height);
        SpriteManager.ManagedSprite first = m.active;
        assertEquals(t.id, first.transform.textureId);
        // 0.3 of 1080 wide keeping the aspect, centred on the top square
        assertEquals(new Rect(378, 459, 702, 621), first.transform.getScreenRect());
        // The rect checked above is 0.3*1080 = 324 wide and 324*20/40 = 162 high, centred on
        // (540,540): 540-162 = 378 and 540-81 = 459. The first event has type 1 and carries a
        // BlendListener and start time 0.
        assertEquals(1, events.get(0).type);
        assertTrue(events.get(0).extras.get("SPRITE_ALPHA") instanceof BlendListener);
        assertEquals(0, events.get(0).extras.get("SPRITE_START_TIME"));
        // The same path reuses the cached Texture, taking its count to 2, yet gets a new active
        // ManagedSprite.
        m.loadSprite(null, p);
        assertSame(t, m.textureCache.get(p));
        assertEquals(2, t.refCount);
        assertNotSame(first, m.active);
        // With invalid data disallowed, the empty file fails to decode; the toast is posted, so
        // idle() must run before it is read.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        m.loadSprite(null, tmp.newFile("bad.png").getPath());
        idle();
        assertEquals("Could not open the image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifOverlay() throws Exception {
        String p = gif();
        m.loadSprite(null, p);
        SpriteManager.ManagedSprite a = m.active;
        assertEquals(0, frame(a));
        m.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // 600 ms at 250 ms a frame is 2.4 frames, so frame index 2.
        m.onDrawFrame(null);
        assertEquals(2, frame(a));
        // Setting a parameter recomputes the frame at once, with no draw call needed.
        a.setParam("SPRITE_SPEED", 2);
        assertEquals(0, frame(a));
        a.setParam("SPRITE_LOOP", false);
        assertEquals(3, frame(a));
        m.loadSprite(null, p);
        SpriteManager.GifEntry g = m.gifCache.get(p);
        GifInfoHandle h = g.mGifInfoHandle;
        // A second load shares the GifEntry; only the last release removes it and recycles its
        // handle to 0.
        assertEquals(2, g.refCount);
        a.releaseTexture();
        assertSame(g, m.gifCache.get(p));
        m.active.releaseTexture();
        assertNull(m.gifCache.get(p));
        assertEquals(0, h.gifInfoPtr);
        // A PNG named .gif and a GIF without a frame are refused; the shown sprite goes on.
        String png = image("b.png", 4, 4);
        m.loadSprite(null, png);
        SpriteManager.ManagedSprite shown = m.active;
        File photo = tmp.newFile("photo.gif");
        Files.copy(new File(png).toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File empty = tmp.newFile("empty.gif");
        Files.write(empty.toPath(), HexFormat.of().parseHex("47494638396110001000000000" + "3b"));
        for (File f : new File[] {photo, empty}) {
            // Each refused file still returns true here, leaves the shown sprite active and posts
            // the memory toast.
            assertTrue(m.loadSprite(null, f.getPath()));
            assertSame(shown, m.active);
            idle();
            assertEquals("Not enough graphics memory for this image.", ShadowToast.getTextOfLatestToast());
        }
        // release frees a GIF sprite's texture and decoder.
        m.loadSprite(null, p);
        Object gif = m.active;
        h = m.gifCache.get(p).mGifInfoHandle;
        // The texture field is read now so its id can still be checked after release.
        java.lang.reflect.Field tex = gif.getClass().getDeclaredField("texture");
        tex.setAccessible(true);
        m.release();
        assertEquals(0, h.gifInfoPtr);
        assertTrue(m.gifCache.isEmpty());
        assertEquals(0, ((Texture) tex.get(gif)).id);
    }

    @Test
    public void jpegOverlay() throws Exception {
        String p = image("c.jpg", 30, 60);
        // This load returns false, yet the texture is cached, the sprite becomes active and one
        // event is posted.
        assertFalse(m.loadSprite(null, p));
        assertEquals(60, m.textureCache.get(p).height);
        assertEquals(p, m.active.key);
        assertEquals(1, events.size());
    }

    @Test
    public void blend() throws Exception {
        m.loadSprite(null, image("a.png", 4, 4));
        BlendListener b = (BlendListener) events.get(0).extras.get("SPRITE_ALPHA");
        // The new alpha is applied and announced only after the main looper runs.
        b.setBlendValue(128);
        assertEquals(1, events.size());
        idle();
        // 128 of 255 becomes alpha 128/255, and the second event's listener reports 128.
        assertEquals(128 / 255f, m.active.color.rgba[3], 1e-6f);
        assertEquals(2, events.size());
        assertEquals(128, ((BlendListener) events.get(1).extras.get("SPRITE_ALPHA")).getBlendValue());
    }

    @Test
    public void crop() throws Exception {
        m.loadSprite(null, image("a.png", 40, 20));
        view.setCropping(true);
        Transform t = m.active.transform;
        // Dragging from x 380 to 432 moves the left edge onto 432, and 432/1080 = 0.4.
        drag(380, 540, 432, 540);
        assertEquals(0.4f, t.cropRect[0], 1e-6f);
        drag(540, 540, 570, 500);
        assertEquals(new Rect(348, 499, 672, 661), t.getScreenRect());
        // The frame [432,459][702,621]: the nearest edge in reach moves; a drag far below it
        // moves nothing.
        drag(450, 462, 450, 500);
        assertEquals(1420 / 1920f, t.cropRect[3], 1e-6f);
        float[] before = t.cropRect.clone();
        drag(440, 1500, 480, 1500);
        assertArrayEquals(before, t.cropRect, 0);
    }

    @Test
    public void manager() throws Exception {
        m.loadSprite(null, image("a.png", 4, 4));
        SpriteManager.ManagedSprite first = m.active;
        Texture t = m.textureCache.get(first.key);
        m.loadSprite(null, image("b.png", 4, 4));
        Texture t2 = m.textureCache.get(m.active.key);
        // Activation puts first at the end of the two sprites and posts a third event.
        m.activateSprite(first);
        idle();
        assertSame(first, m.sprites.get(1));
        assertEquals(3, events.size());
        first.setBlend(0.2f);
        // Reset brings alpha back to 1 and posts a fourth event.
        m.reset();
        assertEquals(1f, first.color.rgba[3], 0);
        assertEquals(4, events.size());
        // Release deletes both textures, empties the caches and posts an event of type 2.
        m.release();
        assertEquals(0, t.id + t2.id);
        assertTrue(m.textureCache.isEmpty() && m.sprites.isEmpty());
        assertEquals(2, events.get(4).type);
    }

    @Test
    public void textureRefCountsAndEviction() throws Exception {
        String p = image("a.png", 4, 4);
        m.loadSprite(null, p);
        SpriteManager.ManagedSprite a = m.active;
        m.loadSprite(null, p);
        Texture t = m.textureCache.get(p);
        // One release of two keeps the texture alive; the last one deletes it and evicts it, so a
        // reload builds a new Texture with a count of 1.
        a.releaseTexture();
        assertEquals(1, t.refCount);
        assertNotEquals(0, t.id);
        m.active.releaseTexture();
        assertEquals(0, t.id);
        assertFalse(m.textureCache.containsKey(p));
        m.loadSprite(null, p);
        assertNotSame(t, m.textureCache.get(p));
        assertEquals(1, m.textureCache.get(p).refCount);
    }

    @Test
    public void gifClockToFrame() throws Exception {
        m.loadSprite(null, gif());
        SpriteManager.ManagedSprite a = m.active;
        // Speed, loop and start time each re-place the frame at once; only the asserted indexes
        // are relied on.
        a.setParam("SPRITE_SPEED", -2);
        a.advanceTime(1500);
        assertEquals(3, frame(a));
        a.setParam("SPRITE_SPEED", 3);
        assertEquals(1, frame(a));
        a.setParam("SPRITE_LOOP", false);
        assertEquals(3, frame(a));
        a.setParam("SPRITE_START_TIME", 1600);
        a.advanceTime(0);
        assertEquals(0, frame(a));
    }

    @Test
    public void cropFractionsAtScreenEdges() throws Exception {
        m.loadSprite(null, image("a.png", 4, 4));
        view.setCropping(true);
        CropSprite c = view.crop;
        float[] crop = m.active.transform.cropRect;
        // Bounds covering the whole screen leave every crop fraction at 0.
        c.setBounds(new Rect(0, 0, 1080, 1920));
        assertArrayEquals(new float[] {0, 0, 0, 0}, crop, 0);
        // A crop without bounds yet takes a controller and changes nothing.
        new CropSprite().attachController(new com.ralsato.ghostlens.sprite.control.SpriteController(m.active.transform));
        assertArrayEquals(new float[] {0, 0, 0, 0}, crop, 0);
        // Edge 1 at x 270 gives slot 0 as 270/1080 = 0.25, edge 8 at y 1728 gives slot 1 as 1 -
        // 1728/1920 = 0.1, edge 2 at x 810 gives slot 2 as 810/1080 = 0.75, and edge 4 at y 480
        // gives slot 3 as 1 - 480/1920 = 0.75.
        c.setEdge(1, 270);
        c.setEdge(8, 1728);
        c.setEdge(2, 810);
        c.setEdge(4, 480);
        assertArrayEquals(new float[] {0.25f, 0.1f, 0.75f, 0.75f}, crop, 1e-6f);
    }
}
