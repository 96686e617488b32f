// Stand-in for the page-curl library's page (fi.harism.curl.CurlPage), which no registry serves.
// Holds the texture and colour of each side of the page shown by the stand-in CurlView.
package fi.harism.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;

	private Bitmap textureFront;
	private Bitmap textureBack;
	private int colorFront = Color.WHITE;
	private int colorBack = Color.WHITE;

	/**
	 * Unlike the library, there is no both-sides value; any other side sets the front.
	 */
	public void setTexture(Bitmap texture, int side) {
		if (side == SIDE_BACK) {
			textureBack = texture;
		} else {
			textureFront = texture;
		}
	}

	public Bitmap getTexture(int side) {
		return side == SIDE_BACK ? textureBack : textureFront;
	}

	public void setColor(int color, int side) {
		if (side == SIDE_BACK) {
			colorBack = color;
		} else {
			colorFront = color;
		}
	}

	public int getColor(int side) {
		return side == SIDE_BACK ? colorBack : colorFront;
	}

	public void reset() {
		textureFront = null;
		textureBack = null;
		colorFront = Color.WHITE;
		colorBack = Color.WHITE;
	}
}
