package com.zk.adengine.lk_sdk.interfaces;

/** A part of the scene that the ScreenView hands touches to. */
public interface Touchable {

	void onDown(float x, float y);

	void onMove(float x, float y);

	void onDrag(float x, float y);

	void onUp(float x, float y);

	void onClick();

	void onDoubleClick();

	boolean contains(float x, float y);

	/** An inactive part gets no touches. */
	boolean isInactive();
}
