package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * GData link data model class.
 *
 */
public class Link {

  /**
   * Finds a link form the given list of links for the given relation, or
   * {@code null} if not found.
   * 
   * @param links list of links or {@code null}
   * @param rel link relation desired
   */
  public static String findHref(List<Link> links, String rel) {
    // A null list gives null rather than an exception.
    if (links == null) {
      return null;
    }
    for (
        Link link : links) {
      // rel must not be null. Links whose rel is null never match, and the first matching link
      // wins.
      if (rel.equals(link.rel)) {
        return link.href;
      }
    }
    return null;
  }

  /**
   * Rel link relation or {@code null} for none.
   */
  @Key("@rel")
  public String rel;

  /** Type or {@code null} for none. */
  @Key("@type")
  public String type;

  /** HREF or {@code null} for none. */
  @Key("@href")
  public String href;
}
