/*
 * Contract for edge-based layout: a grid size, spacing per edge code, moving one edge, and a hook
 * into the shader transform.
 */
package com.ralsato.ghostlens.sprite;

import com.ralsato.ghostlens.gl.Shader;

interface Layout {
    final class Geometry {
        int width, height;
        int[] indices, offsets;

        Geometry(int width, int height) {
            this.width = width;
            this.height = height;
            indices = null;
            offsets = null;
        }
    }

    Geometry getSize();
    int getSpacing(int edge);
    void setEdge(int edge, int value);
    void applyTransform(Shader shader, float vertices[]);
}
