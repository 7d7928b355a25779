/*
 * Feed type with no fields beyond those Feed already parses.
 */
package com.cyvivio.gdata.model;

public class DocumentFeed extends Feed {
}
