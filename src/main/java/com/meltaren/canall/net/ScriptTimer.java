package com.meltaren.canall.net;

/**
 * A timer: after "time" milliseconds its action runs with param1 and param2, then its event.
 */
public class ScriptTimer extends ScriptViewable {

	public int getTime() {
		return getInt("time");
	}
}
