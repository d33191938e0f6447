/*
 * Takes a broadcast's referrer extra, URL-decodes it as UTF-8, splits it on '&' and copies the
 * utm_source, utm_medium and utm_campaign values into Tracking's static fields, which
 * GlobalProvider adds to event params when they are non-empty. Exceptions go to the library
 * Tracker.trackException.
 */
package org.cocos2dx.javascript.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.logging.core.Logger;
import com.torvonex.tracking.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String referrer = intent.getStringExtra("referrer");
    if (TextUtils.isEmpty(referrer))
      return;
    try
    {
      Logger.log("ReferrerReceiver raw %s", referrer);
      // If decoding throws, this placeholder stays; it matches no prefix, so no field changes.
      String decoded = "malformed";
      try
      {
        decoded = URLDecoder.decode(referrer, "UTF-8");
      }
      catch (UnsupportedEncodingException ignored)
      {
      }
      Logger.log("ReferrerReceiver decoded %s", decoded);
      // The substring offsets equal the prefix lengths with '=': "utm_medium=cpc" gives "cpc".
      // Fields that are absent keep their previous values.
      for (String param : decoded.split("&"))
        if (param.startsWith("utm_source="))
          Tracking.utmSource = param.substring(11);
        else if (param.startsWith("utm_medium"))
          Tracking.utmMedium = param.substring(11);
        else if (param.startsWith("utm_campaign"))
          Tracking.utmCampaign = param.substring(13);
    }
    catch (Exception e)
    {
      Tracker.trackException(e);
    }
  }
}
