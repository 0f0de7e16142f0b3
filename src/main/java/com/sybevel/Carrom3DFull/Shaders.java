/*
 * Compiles and links one GLES20 program from the inline sources and caches its uniform and
 * attribute locations in the shared gamePieceShader object; init needs a current GL context, and
 * cleanUp deletes the program and swaps in a fresh object with default fields.
 */
package com.sybevel.Carrom3DFull;

import android.opengl.GLES20;

/**
 * The OpenGL ES 2.0 programs: gamePieceShader draws the balls, its texTransform uniform holding
 * (scaleS, scaleT, offsetS, offsetT) into the ball atlas.
 */
public class Shaders {
	public static class Shader {
		/**
		 * Zero means no program, and -1 matches what GL returns for a location it cannot find.
		 */
		public int program = 0, texTransformUniform = -1, mvpUniform = -1, positionAttrib = -1, texCoordAttrib = -1;
	}

	static final String VERTEX = "uniform mat4 uMVP; uniform vec4 uTexTransform; attribute vec4 aPosition;"
			+ " attribute vec2 aTexCoord; varying vec2 vTexCoord; void main() { gl_Position = uMVP * aPosition;"
			+ " vTexCoord = uTexTransform.zw + uTexTransform.xy * aTexCoord; }";
	static final String FRAGMENT = "precision mediump float; uniform sampler2D uTexture; varying vec2 vTexCoord;"
			+ " void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }";

	public static Shader gamePieceShader = new Shader();

	public static void init() {
		Shader s = gamePieceShader;
		s.program = GLES20.glCreateProgram();
		for (int type : new int[] { GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER }) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, type == GLES20.GL_VERTEX_SHADER ? VERTEX : FRAGMENT);
			GLES20.glCompileShader(shader);
			GLES20.glAttachShader(s.program, shader);
			// Deleting after attaching only flags the shader; GL frees it once the program is
			// deleted.
			GLES20.glDeleteShader(shader);
		}
		GLES20.glLinkProgram(s.program);
		s.mvpUniform = GLES20.glGetUniformLocation(s.program, "uMVP");
		s.texTransformUniform = GLES20.glGetUniformLocation(s.program, "uTexTransform");
		s.positionAttrib = GLES20.glGetAttribLocation(s.program, "aPosition");
		s.texCoordAttrib = GLES20.glGetAttribLocation(s.program, "aTexCoord");
	}

	public static void cleanUp() {
		if (gamePieceShader.program != 0)
			GLES20.glDeleteProgram(gamePieceShader.program);
		gamePieceShader = new Shader();
	}
}
