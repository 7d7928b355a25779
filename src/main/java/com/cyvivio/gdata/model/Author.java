package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

/**
 * The Atom author of an entry, read from its name and email elements.
 */
public class Author {
  /** Author name */
  @Key("name")
  public String name;

  /** Author email address */
  @Key("email")
  public String email;
}
