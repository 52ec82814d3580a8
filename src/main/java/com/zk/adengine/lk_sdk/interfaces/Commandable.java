package com.zk.adengine.lk_sdk.interfaces;

/** A named part of the scene that takes commands. */
public interface Commandable {

	String getName();

	void handleCommand(String command);

	void handleHiddenCommand(String command);

	void applyHiddenCommand(String command);
}
