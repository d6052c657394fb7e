/*
 * Prints the x value of each event it receives; the payload is cast to SpriteEvent, so any other
 * event type throws ClassCastException.
 */
package lannovo.samples.listener;

import lannovo.listener.BasicListener;

import java.io.Serializable;

public class MyListener implements BasicListener {

	/* (non-Javadoc)
	 * @see lannovo.listener.BasicListener#onEvent(java.io.Serializable)
	 */
	public void onEvent(Serializable eL) {
		System.out.println("I am a listener and I am listening this: " + ((SpriteEvent)eL).getX());
	}
	
	public MyListener () {
		;
	}

}
