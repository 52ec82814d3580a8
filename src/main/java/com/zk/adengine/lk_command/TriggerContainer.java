/*
 * Collects Trigger children of an element and fires them by event name. parseTriggers reads parser
 * events until the end tag named activeTag, keeping each Trigger that parses; fireTriggers then
 * runs every trigger whose event equals the given name, in parse order.
 */
package com.zk.adengine.lk_command;

import com.zk.adengine.lk_sdk.GameContext;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TriggerContainer {

	public ArrayList<Trigger> triggers;
	protected GameContext context;
	
	public TriggerContainer(GameContext c) {		
		context = c;
		triggers = new ArrayList<Trigger>();
	}
	
	// fire triggers for the given event
	public void fireTriggers(String event) {	
		for (Trigger t : triggers) {
			// A null event matches nothing; several triggers with the same event all run.
			if (t.event != null && t.event.equals(event))
				t.execute();
		}
	}
	
	public boolean parseTriggers(XmlPullParser parser, String activeTag) {
		try {
			while (true) {
				// Hitting the end of the document before the closing tag returns false, though
				// triggers parsed so far stay in the list.
				if (parser.next() == XmlPullParser.END_DOCUMENT)
					return false;
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// Start tags other than Trigger are ignored.
					if (parser.getName().equals("Trigger")) {
						Trigger t = new Trigger(context);
						if (t.parse(parser, "Trigger"))
							triggers.add(t);
					}		
				}
				else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(activeTag))
						break;
				}
			}		
		} catch (Throwable e) {			
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
