/*
 * Small replacement for the decoder of the pl.droidsonroids GIF library, whose served build is
 * native-only: it opens a source into a GifInfoHandle. Only the members this app calls.
 */
package pl.droidsonroids.gif;

import java.io.IOException;

public class c {
    public final GifInfoHandle c;

    public c(d source) throws IOException {
        this.c = source.open();
    }

    /**
     * Frees the decoded frames; the handle is 0 afterwards.
     */
    public void b() {
        c.recycle();
    }
}
