/*
 * Atom content element holding its type and source attributes.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

public class Content {
  @Key("@type")
  public String type;

  @Key("@src")
  public String src;
}
