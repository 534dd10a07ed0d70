/*
 * Declares the native crypto routines; the static block calls
 * BeatPlayerActivityNative.loadLibrary() when the class initializes so they can bind.
 */
package net.zenritra.beatplayer;

// package private class
abstract class BeatCryptNative {
	static {
		BeatPlayerActivityNative.loadLibrary();
	}

	static native String nativeVersion();
	static native String nativeEncrypt(String plain, String password);
	static native String nativeDecrypt(String encrypted, String password);
}
