package com.sybevel.Carrom3DFull;

/** The cube map the balls reflect. */
public class SkyBox {
	public static int cubeMapTextureID = 0;
}
