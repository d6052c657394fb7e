package lannovo.annotation;

/**
 * Where a remote call goes: one node, the object's group, the nodes it hops through, or a
 * chain of group members.
 */
public enum Granularity {
  /**
   * The MANYCALL condition values mark helper methods, which are looked up by argument count.
   */
  DIRECTCALL, MULTICALL, HOPPEDCALL, MANYCALL, MANYCALL_LOCAL_CONDITION, MANYCALL_GLOBAL_CONDITION, LISTENER
}
