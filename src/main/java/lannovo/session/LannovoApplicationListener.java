package lannovo.session;

import lannovo.core.Client;
import lannovo.core.Topic;
import lannovo.core.pastry.LannovoContent;

/**
 * A subscriber that may answer the anycasts that pass its node.
 */
public interface LannovoApplicationListener extends Client {

  /** Returns the content the anycast goes on with. */
  public LannovoContent interceptAnycast(Topic topic, LannovoContent content);
}
