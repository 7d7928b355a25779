/*
 * Entry that sets its category to the DocsCategory "folder" term when constructed.
 */
package com.cyvivio.gdata.model;

import com.google.api.client.util.Key;

public class FolderEntry extends Entry {
  public FolderEntry() {
    super();
    category = DocsCategory.create("folder");
  }

  @Key("category")
  public DocsCategory category;
}
