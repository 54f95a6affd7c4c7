/*
 * Small replacement for the native GIF library pl.droidsonroids (android-gif-drawable), whose
 * served build is native-only and whose called members are not public there. It decodes for real,
 * with the JDK's javax.imageio GIF reader, and composites the frames as a GIF player does. Only
 * the members this app calls.
 */
package pl.droidsonroids.gif;

import android.opengl.GLES20;

import org.w3c.dom.Node;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

/**
 * A decoded GIF reached by its handle gifInfoPtr, as the native library hands out a pointer. Each
 * frame is kept as the whole composited picture in RGBA bytes.
 */
public final class GifInfoHandle {
    private static final Map<Long, GifInfoHandle> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_HANDLE = new AtomicLong();

    public volatile long gifInfoPtr;
    private final int width;
    private final int height;
    private int duration = 0;
    private byte[][] frames;
    private int current = 0;

    /**
     * Frames are drawn in turn on a transparent canvas of the logical screen's size, at their own
     * offsets. After a frame is taken, its disposal applies: restoreToBackgroundColor clears its
     * rectangle and restoreToPrevious puts back the canvas as it was before it; others keep it. A
     * delay of 10 ms or less plays as 100 ms, as browsers do. A file without a frame, which is
     * what the JDK's reader finds in data that is not a GIF, throws IOException.
     */
    GifInfoHandle(File file) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (FileImageInputStream in = new FileImageInputStream(file)) {
            reader.setInput(in);
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            width = Integer.parseInt(attr(screen, "logicalScreenWidth"));
            height = Integer.parseInt(attr(screen, "logicalScreenHeight"));
            int count = reader.getNumImages(true);
            // As the library does, data that is not a GIF, or a GIF without a frame, is refused.
            if (count < 1) {
                throw new IOException("Not a GIF with frames: " + file);
            }
            frames = new byte[count][];
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node place = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int x = Integer.parseInt(attr(place, "imageLeftPosition"));
                int y = Integer.parseInt(attr(place, "imageTopPosition"));
                String disposal = control == null ? "none" : attr(control, "disposalMethod");
                int delay = control == null ? 0 : Integer.parseInt(attr(control, "delayTime")) * 10;
                duration += delay <= 10 ? 100 : delay;

                int[] before = canvas.getRGB(0, 0, width, height, null, 0, width);
                Graphics2D g = canvas.createGraphics();
                g.drawImage(image, x, y, null);
                g.dispose();
                frames[i] = toRgba(canvas.getRGB(0, 0, width, height, null, 0, width));
                if (disposal.equals("restoreToBackgroundColor")) {
                    int w = Math.min(image.getWidth(), width - x);
                    int h = Math.min(image.getHeight(), height - y);
                    if (w > 0 && h > 0) {
                        canvas.setRGB(x, y, w, h, new int[w * h], 0, w);
                    }
                }
                else if (disposal.equals("restoreToPrevious")) {
                    canvas.setRGB(0, 0, width, height, before, 0, width);
                }
            }
        }
        finally {
            reader.dispose();
        }
        gifInfoPtr = LAST_HANDLE.incrementAndGet();
        HANDLES.put(gifInfoPtr, this);
    }

    private static Node child(Node node, String name) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    private static String attr(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    private static byte[] toRgba(int[] argb) {
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        return rgba;
    }

    /**
     * Frees the frames and the handle.
     */
    void recycle() {
        HANDLES.remove(gifInfoPtr);
        gifInfoPtr = 0;
        frames = null;
    }

    /**
     * The number of frames.
     */
    public int getNumberOfFrames() {
        return frames.length;
    }

    /**
     * The animation's length in milliseconds: the sum of the frames' delays.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * The width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The height.
     */
    public int getHeight() {
        return height;
    }

    public static int getNumberOfFrames(long handle) {
        return HANDLES.get(handle).frames.length;
    }

    /**
     * Makes frame index the one glTexImage2D uploads.
     */
    public static void seekToFrameGL(long handle, int index) {
        GifInfoHandle h = HANDLES.get(handle);
        h.current = index;
    }

    /**
     * Uploads the current frame into the texture bound to target.
     */
    public static void glTexImage2D(long handle, int target, int level) {
        GifInfoHandle h = HANDLES.get(handle);
        GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, h.width, h.height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(h.frames[h.current]));
    }
}
