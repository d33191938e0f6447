/*
 * Turns an event name and a JSON object string into a DispatchingEvent whose params are the
 * object's top-level keys and values, then hands it to the library Tracker. The strategy visitor
 * passes the event on only to MxTracker and FirebaseTracker instances.
 */
package org.cocos2dx.javascript.track;

import com.torvonex.tracking.event.DispatchingEvent;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.tracker.MxTracker;
import com.torvonex.tracking.tracker.FirebaseTracker;
import com.torvonex.tracking.visitor.EventVisitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Tracker
{
  // Hands events only to the in-house and Firebase trackers.
  public static final EventVisitor strategy = new EventVisitor()
  {
    @Override
    public void visit(Event event, com.torvonex.tracking.tracker.Tracker tracker)
    {
      if (tracker instanceof MxTracker || tracker instanceof FirebaseTracker)
        tracker.track(event);
    }
  };
  private static final String TAG = "Tracker";

  private Tracker() {}

  public static void track(String eventName, String paramsJson)
  {
    HashMap<String, Object> params = new HashMap<>();
    // If parsing throws, the trace is printed and the event is still sent, only without these
    // params.
    try
    {
      JSONObject json = new JSONObject(paramsJson);
      Iterator<String> keys = json.keys();
      while (keys.hasNext())
      {
        String key = keys.next();
        params.put(key, json.opt(key));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    Event event = new DispatchingEvent(eventName, strategy);
    // The params are copied after the event is built, so the event carries every key parsed before
    // any failure.
    event.getParams().putAll(params);
    com.torvonex.tracking.Tracker.track(event);
  }
}
