/*
 * Records the x value of the latest SpriteEvent and counts deliveries, so a caller can check
 * events through getValue and getCnt.
 */
package lannovo.samples.listener;

import lannovo.listener.BasicListener;

import java.io.Serializable;

public class TestListener implements BasicListener {

	String value;
	int cnt;
	
	/* (non-Javadoc)
	 * @see lannovo.listener.BasicListener#onEvent(java.io.Serializable)
	 */
	public void onEvent(Serializable eL) {
		value = ((SpriteEvent)eL).getX();
		cnt++;
	}
	
	public int getCnt()
	{
		return cnt;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public TestListener () {
		// "NO" marks that no event has arrived yet.
		value= "NO";
		cnt = 0;
	}

}
