/*
 * Adds integer width and height and a double fps to the record.
 */
package net.zenritra.beatplayer;

class BeatVideoStream extends BeatStream {
  public int width;
  public int height;
  public double fps;
}
