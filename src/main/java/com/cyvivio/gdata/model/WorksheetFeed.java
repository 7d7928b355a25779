/*
 * Feed whose entry elements are parsed into WorksheetEntry objects.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

import java.util.List;

public class WorksheetFeed extends Feed {
  @Key("entry")
  public List<WorksheetEntry> worksheets;
}
