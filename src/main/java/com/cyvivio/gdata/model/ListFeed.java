/*
 * Feed whose entry elements are parsed as ListEntry rows into rows.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

import java.util.List;

public class ListFeed extends Feed {
  @Key("entry")
  public List<ListEntry> rows;
}
