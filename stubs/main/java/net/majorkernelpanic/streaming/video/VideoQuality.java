package net.majorkernelpanic.streaming.video;

/**
 * Stand-in for the streaming library's video quality: frame size, frame rate and bit rate.
 */
public class VideoQuality {
	public final int width;
	public final int height;
	public final int frameRate;
	public final int bitRate;

	public VideoQuality(int width, int height, int frameRate, int bitRate) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
	}
}
