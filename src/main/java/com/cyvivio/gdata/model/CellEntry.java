package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

/**
 * Model definition for a cell feed entry.
 */

public class CellEntry extends Entry {
  /**
   * Every new cell entry starts with the spreadsheets "cell" category.
   */
  @Key("category")
  public SpreadsheetsCategory category = SpreadsheetsCategory.create("cell");

  @Key("content")
  public String content;

  @Key("gs:cell")
  public Cell data;
}
