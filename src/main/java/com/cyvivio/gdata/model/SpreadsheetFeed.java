/*
 * Feed whose entry elements are parsed into SpreadsheetEntry objects.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

import java.util.List;

public class SpreadsheetFeed extends Feed {
  @Key("entry")
  public List<SpreadsheetEntry> spreadsheets;
}
