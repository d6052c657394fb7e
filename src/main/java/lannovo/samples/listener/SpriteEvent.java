package lannovo.samples.listener;

import java.io.Serializable;

/**
 * The event a Sprite triggers when its x changes.
 */
public class SpriteEvent implements Serializable {

	/**
	 * Kept as text; the class is Serializable so the event can travel between nodes.
	 */
	private String x;

	public SpriteEvent(String x) {
		this.x = x;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}
}
