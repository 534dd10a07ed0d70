/*
 * A SurfaceView that also stores a width and height, both starting at 1. The activity base sets
 * them to 1 when it binds the view and to the integer size reported in surfaceChanged, which
 * widens to float here.
 */
package net.zenritra.beatplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class BeatPlayerVideoView extends SurfaceView {
				
	private float surfaceWidth = 1.0f;
	private float surfaceHeight = 1.0f;
	
	public BeatPlayerVideoView(Context context) {
		super(context);
	}

	public BeatPlayerVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BeatPlayerVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected float getSurfaceWidth() {
		return surfaceWidth;
	}
	protected void setSurfaceWidth(float surfaceWidth) {
		this.surfaceWidth = surfaceWidth;
	}
	protected float getSurfaceHeight() {
		return surfaceHeight;
	}
	protected void setSurfaceHeight(float surfaceHeight) {
		this.surfaceHeight = surfaceHeight;
	}
}
