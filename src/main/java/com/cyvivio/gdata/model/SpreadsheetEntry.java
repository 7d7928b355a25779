/*
 * Spreadsheet entry tagged with the DocsCategory spreadsheet term, carrying its content type and
 * source.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

public class SpreadsheetEntry extends Entry {
  public SpreadsheetEntry() {
    super();
    category = DocsCategory.create("spreadsheet");
  }

  @Key("category")
  public DocsCategory category;

  @Key("content")
  public Content content;
}
