package com.zk.adengine.lk_unlock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.zk.adengine.lk_expression.Expression;
import com.zk.adengine.lk_sdk.GameContext;
import com.zk.adengine.lk_view.ScreenView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * A state of a button (Normal or Pressed): the Image children of its element, each an asset file
 * drawn at x, y. While it plays, the ScreenView draws it.
 */
public class ButtonAnimation {

	private final GameContext context;
	private ScreenView view;
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private final ArrayList<float[]> positions = new ArrayList<float[]>();
	private boolean playing;

	public ButtonAnimation(GameContext context) {
		this.context = context;
	}

	public void setView(ScreenView view) {
		this.view = view;
	}

	/** Reads the Image children up to the end tag; false at the end of the document or when an image does not load. */
	public boolean parse(XmlPullParser parser, String endTag) {
		try {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT)
					return false;
				if (event == XmlPullParser.START_TAG && "Image".equals(parser.getName())) {
					Bitmap bitmap = BitmapFactory.decodeFile(context.assetPath + parser.getAttributeValue(null, "src"));
					if (bitmap == null)
						return false;
					bitmaps.add(bitmap);
					positions.add(new float[] {
							new Expression(context, null, parser.getAttributeValue(null, "x"), 0, null, true).value(),
							new Expression(context, null, parser.getAttributeValue(null, "y"), 0, null, true).value() });
				}
				else if (event == XmlPullParser.END_TAG && endTag.equals(parser.getName()))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void play() {
		play(false);
	}

	/** Plays this state, or stops it when stop is true. */
	public void play(boolean stop) {
		playing = !stop;
		if (view != null)
			view.updateAnimation(this);
	}

	public boolean isPlaying() {
		return playing;
	}

	public void draw(Canvas canvas) {
		if (!playing)
			return;
		for (int i = 0; i < bitmaps.size(); i++)
			canvas.drawBitmap(bitmaps.get(i), positions.get(i)[0], positions.get(i)[1], null);
	}
}
