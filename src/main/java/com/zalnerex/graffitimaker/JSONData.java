/*
 * Contract for objects that convert to and restore from a JSONObject.
 */
package com.zalnerex.graffitimaker;

import org.json.JSONObject;

public interface JSONData
{
  public JSONObject getJSON ();
  public void setJSON (JSONObject json);
}
