/*
 * Entry tagged with the spreadsheets scheme's document category term.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

public class DocumentEntry extends Entry {
  @Key("category")
  public SpreadsheetsCategory category = SpreadsheetsCategory.create("document");
}
