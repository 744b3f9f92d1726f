/*
 * Gathers Clip2 messages from messagesByType, either every list or only the list under one key,
 * and optionally sorts them newest- or most-liked-first. It returns null instead of an empty list.
 * getCategoryIdAt reads category ids from AccountManager.instance.categories.
 */
package com.pelvilor.manythingviewer.Classes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class MessageFilter
{
  public volatile HashMap<String, ArrayList<Clip2>> messagesByType;
  
  public final ArrayList<Clip2> filterMessages (String cameraId, String orderId)
  {
    ArrayList<Clip2> resultList = new ArrayList<Clip2> ();
    
    if (messagesByType == null)
      return null;
    
    // With no cameraId, all lists are concatenated in the HashMap's iteration order, which has no
    // defined order.
    if (cameraId == null)
    {
      for (String type : messagesByType.keySet ())
      {
        ArrayList<Clip2> clip2s = messagesByType.get (type);
        if (clip2s == null)
          continue;
        
        for (Clip2 clip2 : clip2s)
        {
          resultList.add (clip2);
        }
      }
    }
  
    if (cameraId != null)
    {
      ArrayList<Clip2> clip2s = messagesByType.get (cameraId);
      if (clip2s != null)
      {
        for (Clip2 clip2 : clip2s)
        {
          resultList.add (clip2);
        }
      }
    }
  
    // Any orderId other than "time" or "likes" leaves the gathered order unchanged.
    if (orderId != null)
    {
      if ("time".equalsIgnoreCase (orderId))
      {
        sortDescending (resultList, Clip2.TIME_ORDER);
      }
      else if ("likes".equalsIgnoreCase (orderId))
      {
        sortDescending (resultList, Clip2.LIKES_ORDER);
      }
    }
  
    // Callers must handle null, which stands for both a missing map and no matches.
    return resultList.size () > 0 ? resultList : null;
  }
  
  public final void clear ()
  {
    if (messagesByType != null)
      messagesByType.clear ();
  }
  
  static public String getCategoryIdAt (int position)
  {
    if (AccountManager.instance.categories != null)
      return AccountManager.instance.categories.optJSONObject (position) != null ? AccountManager.instance.categories.optJSONObject (position).optString ("id") : null;
    else
      return null;
  }

  private static void sortDescending(ArrayList<Clip2> resultList, Comparator<Clip2> comparator)
  {
    // Sorts ascending and then reverses, e.g. likes 3,1,2 become 1,2,3 and then 3,2,1.
    Collections.sort (resultList, comparator);
    Collections.reverse (resultList);
  }
}
