/*
 * Small replacement for the input source of the pl.droidsonroids GIF library, whose served build
 * is native-only: a source the decoder opens. Only the members this app calls.
 */
package pl.droidsonroids.gif;

import java.io.File;
import java.io.IOException;

public abstract class InputSource {
    abstract GifInfoHandle open() throws IOException;

    /**
     * A GIF file given by its path.
     */
    public static final class FileSource extends InputSource {
        private final String path;

        public FileSource(String path) {
            this.path = path;
        }

        @Override
        GifInfoHandle open() throws IOException {
            return new GifInfoHandle(new File(path));
        }
    }
}
