package net.zenritra.beatplayer.common.cryptor;

/**
 * Package-private pass-through that lets the cryptor classes call net.zenritra.beatplayer.BeatCrypt
 * by a local name.
 */
class BeatCrypt {
    public static String encrypt(String plain, String key) {
        return net.zenritra.beatplayer.BeatCrypt.encrypt(plain, key);
    }
    public static String decrypt(String encrypted, String key) {
        return net.zenritra.beatplayer.BeatCrypt.decrypt(encrypted, key);
    }
}
