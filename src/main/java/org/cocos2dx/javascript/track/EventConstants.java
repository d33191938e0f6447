/*
 * Declares two shared string constants, gameEntered and gameExited, as event names.
 */
package org.cocos2dx.javascript.track;

public interface EventConstants
{
  public static final String GAME_ENTERED = "gameEntered";
  public static final String GAME_EXITED = "gameExited";
}
