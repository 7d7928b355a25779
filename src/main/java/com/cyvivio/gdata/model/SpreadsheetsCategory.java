/*
 * Builds Atom category values for the spreadsheets scheme; create appends a hash and the type, so
 * "list" gives the scheme followed by "#list".
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

public class SpreadsheetsCategory {
  @Key("@scheme")
  public String scheme;

  @Key("@term")
  public String term;

  public static SpreadsheetsCategory create(String type) {
    SpreadsheetsCategory category = new SpreadsheetsCategory();
    category.scheme = "http://schemas.google.com/spreadsheets/2006";
    category.term = category.scheme + "#" + type;
    return category;
  }
}
