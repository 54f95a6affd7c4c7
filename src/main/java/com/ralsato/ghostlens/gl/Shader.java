package com.ralsato.ghostlens.gl;

/**
 * A GL shader program as handed to Layout.applyTransform. The drawing that would use it is not
 * part of this code, so it carries no state.
 */
public class Shader {
}
