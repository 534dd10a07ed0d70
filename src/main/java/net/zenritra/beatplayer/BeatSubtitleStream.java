/*
 * Adds a language string to the base stream record's fields.
 */
package net.zenritra.beatplayer;

class BeatSubtitleStream extends BeatStream {
  public String lang;
}
