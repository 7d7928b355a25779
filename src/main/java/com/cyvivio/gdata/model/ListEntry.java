/*
 * Spreadsheet list-feed row whose gsx fields map the sheet's columns, such as date, time,
 * systolic, diastolic, pulse, weight and comment, to typed Java fields; the list category comes
 * from RowEntry.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

/**
 * Model definition for a row entry.
 *
 */
public class ListEntry extends RowEntry {
  @Key("gsx:id")
  public long entryid;

  @Key("gsx:date")
  public String date;

  @Key("gsx:time")
  public String time;

  @Key("gsx:systolic")
  public int systolic;

  @Key("gsx:diastolic")
  public int diastolic;

  @Key("gsx:pulse")
  public int pulse;

  @Key("gsx:weight")
  public double weight;

  @Key("gsx:position")
  public String position;

  @Key("gsx:site")
  public String site;

  @Key("gsx:comment")
  public String comment;
}
