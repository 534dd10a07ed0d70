/*
 * Plain record of a stream's id, int type and codec name, without checks.
 */
package net.zenritra.beatplayer;

class BeatStream {
  public int streamId;
  public int type;
  public String codec;
}
