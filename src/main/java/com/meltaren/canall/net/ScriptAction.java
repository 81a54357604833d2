/*
 * Copies the action, both parameters and the event from a viewable when it is built;
 * m_ActionObject is left null here.
 */
package com.meltaren.canall.net;

public class ScriptAction  {
	public String m_Action;
	public String m_Param1;
	public String m_Param2;
	public String m_Event;
	public Object m_ActionObject;

	public ScriptAction(ScriptViewable viewable ) {
		m_Action = viewable.getAction();
		m_Param1 = viewable.getParam1();
		m_Param2 = viewable.getParam2();
		m_Event = viewable.getEvent();
	}
}
