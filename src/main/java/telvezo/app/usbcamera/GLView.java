/*
 * Draws camera frames with OpenGL ES 2.0 and renders only when asked. Producers call setImageSize,
 * then setFrame for each camera; frames are copied under frameLock into per-camera arrays, and
 * requestRender wakes the GL thread. On that thread, onDrawFrame uploads each non-null frame of
 * the first validLength slots as an RGB565 texture. drawQuad then places each one in its own
 * column, letterboxed unless full screen. A texture may be larger than its image, so only the
 * image's share of the texture is sampled.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the RGB565 frames of one or two cameras, each as a texture of the transfer size. With two
 * valid textures the view is split in a left and a right half.
 */
public class GLView extends GLSurfaceView {
	private static final String VERTEX_SHADER =
			"attribute vec2 pos; attribute vec2 uv; varying vec2 tc;"
			+ "void main() { gl_Position = vec4(pos, 0.0, 1.0); tc = uv; }";
	private static final String FRAGMENT_SHADER =
			"precision mediump float; uniform sampler2D tex; varying vec2 tc;"
			+ "void main() { gl_FragColor = texture2D(tex, tc); }";

	/**
	 * Guards frames and the sizes written in setImageSize between the producer threads and the GL
	 * thread.
	 */
	private final Object frameLock = new Object();
	/**
	 * Holds one array per camera, sized by setNumCams; a null entry means there is no frame, and
	 * that slot is left black.
	 */
	private byte[][] frames = new byte[1][];
	/**
	 * Sets how many slots onDrawFrame draws and into how many equal columns the view is split.
	 */
	private int validLength = 1;
	private int imageWidth, imageHeight, textureWidth, textureHeight;
	private boolean fullScreen;
	private Rect area;
	/**
	 * Volatile, so getFrameCount on another thread sees the count that setFrame raises under
	 * frameLock; cleared frames are not counted.
	 */
	private volatile int frameCount;

	public GLView(Context context) {
		super(context);
		// Must be set before setRenderer, and version 2 is needed for the GLES20 shaders the
		// renderer uses.
		setEGLContextClientVersion(2);
		setRenderer(new FrameRenderer());
		// Draws only after requestRender, which every setter and setFrame call makes.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setNumCams(int numCams) {
		synchronized (frameLock) {
			// Drops all stored frames; each camera index below numCams then gets its own empty
			// slot.
			frames = new byte[numCams][];
		}
	}

	public void setValidTextureLength(int length) {
		// Clamped to the slot count: with 2 slots, a request for 3 draws 2.
		validLength = Math.min(length, frames.length);
		requestRender();
	}

	/**
	 * Full screen fills the view; otherwise the image keeps its aspect ratio.
	 */
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		requestRender();
	}

	/**
	 * Limits drawing to the given area of the view; null uses the whole view.
	 */
	public void updateLayout(Rect area) {
		this.area = area;
		requestRender();
	}

	/**
	 * Ready once the image and texture sizes are known.
	 */
	public boolean isReady() {
		return textureWidth > 0 && textureHeight > 0;
	}

	public void setImageSize(int w, int h, int tw, int th) {
		synchronized (frameLock) {
			imageWidth = w;
			imageHeight = h;
			textureWidth = tw;
			textureHeight = th;
			// Clears stored frames, since their size depended on the old texture size; the next
			// setFrame for each camera allocates again.
			frames = new byte[frames.length][];
		}
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	/**
	 * The number of frames handed to the view so far.
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Takes a copy of camera index's frame (RGB565 at the texture width); null clears it.
	 */
	public void setFrame(byte[] data, int index) {
		synchronized (frameLock) {
			// An index at or beyond the slot count set by setNumCams is ignored without error.
			if (index >= frames.length) {
				return;
			}
			if (data == null) {
				frames[index] = null;
			} else {
				// Keeps at most one texture's worth of RGB565 bytes, at two per pixel: a 640x480
				// texture takes 614400 bytes, and longer data is cut.
				int size = Math.min(data.length, textureWidth * textureHeight * 2);
				// Reuses the camera's array while the size stays the same, so a steady stream of
				// frames allocates nothing.
				if (frames[index] == null || frames[index].length != size) {
					frames[index] = new byte[size];
				}
				System.arraycopy(data, 0, frames[index], 0, size);
				frameCount++;
			}
		}
		// Also runs after clearing, so a removed frame disappears on the next draw.
		requestRender();
	}

	public void setFrame(byte[] data) {
		setFrame(data, 0);
	}

	/**
	 * Maps a touch on the view to a point in a width x height range, such as the camera's focus
	 * window.
	 */
	public void mapTouch(float x, float y, int width, int height, int[] out) {
		// Scales by the view size and clamps to the range. A touch at x=540 on a 1080-pixel-wide
		// view with width 100 gives 50. Math.max(1, ...) avoids dividing by zero before layout.
		out[0] = Math.max(0, Math.min(width - 1, (int) (x * width / Math.max(1, getWidth()))));
		out[1] = Math.max(0, Math.min(height - 1, (int) (y * height / Math.max(1, getHeight()))));
	}

	/**
	 * Runs on the GL thread and owns the shader program and two textures, one for slot 0 and one
	 * for slot 1.
	 */
	private class FrameRenderer implements Renderer {
		private int program;
		private int[] textures = new int[2];
		/**
		 * Holds four vertices of four floats each (x, y, u, v), in native order, as OpenGL needs
		 * from a direct buffer.
		 */
		private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(program);
			// Uses linear filtering and edge clamping; OpenGL ES 2.0 requires edge clamping for
			// textures whose sides are not powers of two, and it keeps sampling of a partly used
			// texture from wrapping.
			GLES20.glGenTextures(textures.length, textures, 0);
			for (int texture : textures) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}
		}

		private int compile(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			// Covers the whole surface; area affects only the aspect computation in drawQuad, not
			// the viewport.
			GLES20.glViewport(0, 0, width, height);
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glUseProgram(program);
			// The letterbox aspect comes from area when it is set, otherwise from the view's own
			// size.
			int viewW = area == null ? getWidth() : area.width();
			int viewH = area == null ? getHeight() : area.height();
			// Read once, so every quad of this draw uses the same column count.
			int n = validLength;
			synchronized (frameLock) {
				for (int i = 0; i < n && i < frames.length; i++) {
					if (frames[i] == null) {
						continue;
					}
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
					// Uploads the whole texture on every draw; RGB with unsigned 5-6-5 reads two
					// bytes per pixel, which matches the size kept by setFrame.
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, textureWidth, textureHeight, 0,
							GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, ByteBuffer.wrap(frames[i]));
					drawQuad(i, n, viewW, viewH);
				}
			}
		}

		private void drawQuad(int index, int count, int viewW, int viewH) {
			// Gives the slot's column in clip space: with count 2, slot 0 spans -1 to 0 and slot 1
			// spans 0 to 1.
			float left = -1f + 2f * index / count, right = -1f + 2f * (index + 1) / count;
			float top = 1f, bottom = -1f;
			// A 640x480 image (aspect 1.333) in one 1080x1920 column (aspect 0.5625) is wider than
			// its slot. So top = 0.5625/1.333 = 0.42, and the picture fills the width with bars
			// above and below. A narrower image shrinks the column around its middle instead.
			if (!fullScreen && imageHeight > 0 && viewH > 0) {
				float imageAspect = (float) imageWidth / imageHeight;
				float slotAspect = (float) viewW / count / viewH;
				if (imageAspect > slotAspect) {
					top = slotAspect / imageAspect;
					bottom = -top;
				} else {
					float half = (right - left) / 2 * imageAspect / slotAspect, mid = (left + right) / 2;
					left = mid - half;
					right = mid + half;
				}
			}
			// Samples only the image part of a larger texture: a 640x480 image in a 1024x512
			// texture gives u = 0.625 and v = 0.9375.
			float u = (float) imageWidth / textureWidth, v = (float) imageHeight / textureHeight;
			quad.clear();
			// Triangle-strip order is bottom-left, bottom-right, top-left, top-right; putting v at
			// the bottom and 0 at the top shows texture row 0, the frame's first row, at the top.
			quad.put(new float[] {left, bottom, 0, v, right, bottom, u, v, left, top, 0, 0, right, top, u, 0});
			int pos = GLES20.glGetAttribLocation(program, "pos");
			int uv = GLES20.glGetAttribLocation(program, "uv");
			quad.position(0);
			// A stride of 16 bytes is one vertex; starting at position 0 for pos and 2 for uv
			// interleaves both attributes in one buffer.
			GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
			GLES20.glEnableVertexAttribArray(pos);
			quad.position(2);
			GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, quad);
			GLES20.glEnableVertexAttribArray(uv);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}
}
