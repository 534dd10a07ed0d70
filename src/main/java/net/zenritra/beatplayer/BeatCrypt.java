/*
 * Static entry points that hand a string and a password straight to the native encrypt and decrypt
 * routines.
 */
package net.zenritra.beatplayer;

public final class BeatCrypt extends BeatCryptNative {
	static public String encrypt(String plain, String password) {
		return nativeEncrypt(plain, password);
	}
	
	static public String decrypt(String encrypted, String password) {
		return nativeDecrypt(encrypted, password);
	}
}
