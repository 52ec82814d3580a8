/*
 * Turns an XML element into a rectangular touch target on a ScreenView. parseButton reads x, y, w,
 * h and visibility as expressions that report changes back to this button, computes the first
 * bounds, parses Trigger, Normal and Pressed children up to the closing tag, then starts the
 * animations and registers with the parent view. Touch callbacks run the triggers whose event
 * matches "down", "up", "click" or "double", and switch which animation gets play() and which gets
 * play(true). setParentView must come before parseButton so the animations, the bounds offset and
 * the registration all see the view.
 */
package com.zk.adengine.lk_command;

import android.graphics.RectF;

import com.zk.adengine.lk_expression.Expression;
import com.zk.adengine.lk_expression.Expression.Listener;
import com.zk.adengine.lk_sdk.GameContext;
import com.zk.adengine.lk_sdk.interfaces.Commandable;
import com.zk.adengine.lk_sdk.interfaces.Touchable;
import com.zk.adengine.lk_unlock.ButtonAnimation;
import com.zk.adengine.lk_view.ScreenView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Button implements Listener, Touchable, Commandable {

	protected ScreenView parentView;
	protected String name;
	protected Expression x;
	protected Expression y;
	protected Expression width;
	protected Expression height;
	protected Expression visibility;
	protected ArrayList<Trigger> triggers;
	protected ButtonAnimation normalState;
	protected ButtonAnimation pressedState;
	/**
	 * Screen-space hit rectangle, kept in sync by updateBounds and read by contains.
	 */
	protected RectF bounds;
	protected boolean hidden;
	protected GameContext context;
	
	public Button(GameContext c) {
		context = c;
		bounds = new RectF();
		triggers = new ArrayList<Trigger>();
	}
	
	public void setParentView(ScreenView view) {
		parentView = view;
	}
	
	@Override
	public void onDown(float x, float y) {
		// Every trigger with a matching event runs, in parse order and including duplicates; a
		// trigger with a null event never runs.
		for (Trigger t : triggers) {
			if (t.event != null && t.event.equals("down"))
				t.execute();
		}
		// On press the pressed animation gets play() and the normal one play(true); onUp and
		// onClick reverse this.
		if (pressedState != null)
			pressedState.play();
		if (normalState != null)
			normalState.play(true);
	}

	@Override
	public void onMove(float x, float y) {
		
	}

	@Override
	public void onDrag(float x, float y) {
		
	}

	@Override
	public void onUp(float x, float y) {
		for (Trigger t : triggers) {
			if (t.event != null && t.event.equals("up"))
				t.execute();
		}
		if (pressedState != null)
			pressedState.play(true);
		if (normalState != null)
			normalState.play();
	}

	@Override
	public void onClick() {
		for (Trigger t : triggers) {
			if (t.event != null && t.event.equals("click"))
				t.execute();
		}
		if (pressedState != null) 
			pressedState.play(true);
		if (normalState != null)
			normalState.play();	
	}

	@Override
	public void onDoubleClick() {
		for (Trigger t : triggers) {
			if (t.event != null && t.event.equals("double"))
				t.execute();
		}
	}
	
	@Override
	public void onValueChanged(String name, float value) {
		// A change under the visibility expression's text, or "visibility" when there is no
		// expression, sets hidden; e.g. 0 hides, 0.5 shows, -1 hides. Any other change comes from
		// x, y, w or h and recomputes bounds.
		if (name != null && name.equals(textOrDefault(visibility, "visibility")))
			hidden = !(value > 0);
		else
			updateBounds();
	}

	public String textOrDefault(Expression e, String defVal) {
		if (e != null) return e.text;
		else return defVal;
	}
	
	public void updateBounds() {
		// Returns without change until all four expressions exist.
		if (x == null || y == null || width == null || height == null)
			return;
		// Example: x=10, y=20, w=100, h=50 with a parent offset of (5, 0) gives bounds (15, 20,
		// 115, 70).
		bounds.set(x.value(), y.value(), x.value() + width.value(), 
				y.value() + height.value());
		if (parentView != null)
			bounds.offset(parentView.getOffsetX(), parentView.getOffsetY());
	}
	
	@Override
	public boolean contains(float px, float py) {
		return bounds.contains(px, py);
	}
	
	private void parseChild(XmlPullParser parser) {
		// Unknown child tags are ignored; a Trigger that fails to parse is dropped, and a failed
		// Normal or Pressed parse leaves that state null so the null checks elsewhere skip it.
		if ("Trigger".equals(parser.getName())) {
			Trigger t = new Trigger(context);
			if (t.parse(parser, "Trigger"))
				triggers.add(t);
		}
		else if (parser.getName().equals("Normal")) {
			normalState = new ButtonAnimation(context);
			normalState.setView(parentView);
			if (!normalState.parse(parser, "Normal"))
				normalState = null;
		}
		else if (parser.getName().equals("Pressed")) {
			pressedState = new ButtonAnimation(context);
			pressedState.setView(parentView);
			if (!pressedState.parse(parser, "Pressed"))
				pressedState = null;
		}
	}
	
	public boolean parseButton(XmlPullParser parser, String activeTag) {
		try {
			name = parser.getAttributeValue(null, "name");
			x = new Expression(context, null, parser.getAttributeValue(null, "x"), 0, this, true);
			y = new Expression(context, null, parser.getAttributeValue(null, "y"), 0, this, true);
			width = new Expression(context, null, parser.getAttributeValue(null, "w"), 0, this, true);
			height = new Expression(context, null, parser.getAttributeValue(null, "h"), 0, this, true);
			visibility = new Expression(context, "visibility", 
					parser.getAttributeValue(null, "visibility"), 1, this, false);
			// The initial rectangle, moved by the parent view's offset
			updateBounds();
			
			// 解析按钮子节点
			while (true) {
				// Reaching the end of the document before the closing tag fails the parse, and the
				// button is never added to the view.
				if (parser.next() == XmlPullParser.END_DOCUMENT)
					return false;
				if (parser.getEventType() == XmlPullParser.START_TAG)
					parseChild(parser);
				else if (parser.getEventType() == XmlPullParser.END_TAG) {
					// Only an end tag named activeTag stops the loop; other end tags are passed
					// over.
					if (parser.getName().equals(activeTag))
						break;
				}
			}
			// 播放按钮动画
			if (normalState != null)
				normalState.play();
			if (pressedState != null)
				pressedState.play(true);
			// 将按钮添加到parentView中
			if (parentView != null)
				parentView.addButton(this);
			return true;			
		} catch (Throwable e) {
			// Any Throwable, including one from building the expressions, is printed and becomes
			// false.
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void handleCommand(String command) {
		
	}
	
	@Override
	public String getName() {
		return name;
	}

	
	// Handles a visibility command
	@Override
	public void handleHiddenCommand(String command) {
		applyHiddenCommand(command);
	}
	
	// Applies a visibility command: "true" shows, "false" hides, "toggle" flips
	@Override
	public void applyHiddenCommand(String command) {
		if (command.equals("true"))
			hidden = false;
		else if (command.equals("false"))
			hidden = true;
		else if (command.equals("toggle"))
			hidden = !hidden;
	}

	// Returns true if we are hidden or the parent view is scaled
	@Override
	public boolean isInactive() {
		if (hidden)
			return true;
		// A scaled parent view disables the button; e.g. scale 1.5 makes it inactive even when
		// visible.
		if (parentView != null)
			return parentView.getScale() != 1;
		return false;
	}
}
