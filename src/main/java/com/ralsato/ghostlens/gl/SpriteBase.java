package com.ralsato.ghostlens.gl;

/**
 * A drawn quad's state: its transform, its clock (milliseconds, advanced by the renderer) and its
 * colour, whose alpha is the blend.
 */
public class SpriteBase {
    public static final class Color {
        public final float[] rgba = {1f, 1f, 1f, 1f};
    }

    public final Transform transform;
    public final Color color = new Color();
    public float time = 0f;

    public SpriteBase(Transform transform) {
        this.transform = transform;
    }

    /**
     * Back to the start: the clock at 0 and the colour opaque white.
     */
    public void reset() {
        time = 0f;
        color.rgba[0] = color.rgba[1] = color.rgba[2] = color.rgba[3] = 1f;
    }

    /**
     * Returns whether time moved, that is whether dt is not 0.
     */
    public boolean advanceTime(float dt) {
        time += dt;
        return dt != 0f;
    }

    public void setBlend(float alpha) {
        color.rgba[3] = alpha;
    }
}
