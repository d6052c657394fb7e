package lannovo.core;

import lannovo.Session;

/**
 * A session on the overlay.
 */
public interface LannovoConnection extends Session {
}
