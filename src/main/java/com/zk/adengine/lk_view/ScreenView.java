package com.zk.adengine.lk_view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zk.adengine.lk_command.Button;
import com.zk.adengine.lk_unlock.ButtonAnimation;

import java.util.ArrayList;

/**
 * The view of a scene: draws the button states that play, moved by its offset, and hands its
 * touches to the topmost active button under them. A touch that goes up on the button it went
 * down on is a click; a second click on it within the double-tap time is a double click too.
 */
public class ScreenView extends View {

	private final ArrayList<Button> buttons = new ArrayList<Button>();
	private final ArrayList<ButtonAnimation> animations = new ArrayList<ButtonAnimation>();
	private float offsetX;
	private float offsetY;
	private float scale = 1;
	private Button touched;
	private Button lastClicked;
	private long lastClickTime;

	public ScreenView(Context context) {
		super(context);
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
		invalidate();
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}

	public void addButton(Button button) {
		buttons.add(button);
	}

	/** Called by a button state when it starts or stops playing. */
	public void updateAnimation(ButtonAnimation animation) {
		if (!animations.contains(animation))
			animations.add(animation);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(offsetX, offsetY);
		for (ButtonAnimation a : animations)
			a.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touched = null;
				for (int i = buttons.size() - 1; i >= 0 && touched == null; i--) {
					Button b = buttons.get(i);
					if (!b.isInactive() && b.contains(x, y))
						touched = b;
				}
				if (touched == null)
					return false;
				touched.onDown(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (touched != null)
					touched.onMove(x, y);
				return touched != null;
			case MotionEvent.ACTION_UP:
				if (touched == null)
					return false;
				Button b = touched;
				touched = null;
				b.onUp(x, y);
				if (!b.contains(x, y))
					return true;
				b.onClick();
				long time = event.getEventTime();
				if (b == lastClicked && time - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
					b.onDoubleClick();
					lastClicked = null;
				} else {
					lastClicked = b;
					lastClickTime = time;
				}
				return true;
			default:
				return touched != null;
		}
	}
}
