/*
 * Base row entry whose constructor sets the spreadsheets list category term.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

public class RowEntry extends Entry {
  @Key("category")
  public SpreadsheetsCategory category;

  public RowEntry() {
    super();
    category = SpreadsheetsCategory.create("list");
  }
}
