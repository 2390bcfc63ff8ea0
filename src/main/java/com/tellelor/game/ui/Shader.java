package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * SpriteBatch shaders that recolour what is drawn: grey for a disabled button, darker while it is
 * pressed and lighter under the pointer. They are compiled when the class is first used, which
 * must be on the render thread.
 */
public class Shader {
    private static final String VERTEX = "attribute vec4 " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
            + "attribute vec4 " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
            + "attribute vec2 " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    v_color = " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
            + "    v_color.a = v_color.a * (255.0 / 254.0);\n"
            + "    v_texCoords = " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
            + "    gl_Position = u_projTrans * " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
            + "}\n";

    public static ShaderProgram grayscale = create("vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)))");
    public static ShaderProgram darken = create("c.rgb * 0.7");
    public static ShaderProgram lighten = create("mix(c.rgb, vec3(1.0), 0.3)");

    /**
     * rgb is a GLSL expression of the tinted texel c.
     */
    private static ShaderProgram create(String rgb) {
        String fragment = "#ifdef GL_ES\n"
                + "precision mediump float;\n"
                + "#endif\n"
                + "varying vec4 v_color;\n"
                + "varying vec2 v_texCoords;\n"
                + "uniform sampler2D u_texture;\n"
                + "void main() {\n"
                + "    vec4 c = v_color * texture2D(u_texture, v_texCoords);\n"
                + "    gl_FragColor = vec4(" + rgb + ", c.a);\n"
                + "}\n";
        ShaderProgram program = new ShaderProgram(VERTEX, fragment);
        if (!program.isCompiled()) {
            throw new IllegalStateException("Error compiling shader: " + program.getLog());
        }
        return program;
    }
}
