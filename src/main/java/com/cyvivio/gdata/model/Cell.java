package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

/**
 * Model definition for a spreadsheet cell.
 *
 */
public class Cell {
  /**
   * Keys that start with @ are read from attributes of the gs:cell element.
   */
  @Key("@row")
  public int row;

  @Key("@col")
  public int column;

  @Key("@inputValue")
  public String inputValue;

  @Key("@numericValue")
  public double numericValue;
}
