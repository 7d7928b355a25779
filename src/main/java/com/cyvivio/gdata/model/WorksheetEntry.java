/*
 * Worksheet entry with the spreadsheets worksheet category, its content type and source, and
 * column and row counts read from gs:colCount and gs:rowCount.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

/**
 * Model definition for a worksheets feed entry.
 *
 */
public class WorksheetEntry extends Entry {
  public WorksheetEntry() {
    super();
    category = SpreadsheetsCategory.create("worksheet");
  }

  @Key("category")
  public SpreadsheetsCategory category;

  @Key("content")
  public Content content;

  @Key("gs:colCount")
  public int colCount;

  @Key("gs:rowCount")
  public int rowCount;
}
