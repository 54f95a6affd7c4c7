/*
 * Small replacement for the decoder of the pl.droidsonroids GIF library, whose served build is
 * native-only: it opens a source into a GifInfoHandle. Only the members this app calls.
 */
package pl.droidsonroids.gif;

import java.io.IOException;

public class GifDecoder {
    public final GifInfoHandle mGifInfoHandle;

    public GifDecoder(InputSource source) throws IOException {
        this.mGifInfoHandle = source.open();
    }

    /**
     * Frees the decoded frames; the handle is 0 afterwards.
     */
    public void recycle() {
        mGifInfoHandle.recycle();
    }
}
