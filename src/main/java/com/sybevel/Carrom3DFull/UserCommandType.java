package com.sybevel.Carrom3DFull;

/** Requests that the renderer carries out on the GL thread. */
public enum UserCommandType {
	CleanUp
}
