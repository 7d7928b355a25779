package com.cyvivio.gdata.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DataUtil;
import com.google.api.client.util.Key;
import com.cyvivio.gdata.GDataUrl;

import java.io.IOException;
import java.util.List;

/**
 * The common Atom entry fields. Subclasses add their own category and content keys.
 */
public class Entry implements Cloneable {
  /** Unique Atom ID of the entry. */
  @Key("id")
  public String id;

  @Key("link")
  public List<Link> links;

  /** Title of the entry. */
  @Key("title")
  public String title;

  @Key("updated")
  private @SuppressWarnings("unused")
  String updated;

  @Key("author")
  public Author author;

  /**
   * Read from the gd:etag attribute of the entry element, as Feed reads it.
   */
  @Key("@gd:etag")
  public String etag;

  /**
   * Clones this feed entry using {@link DataUtil#clone(Object)}.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // DataUtil clones the key fields, so subclass fields are copied too.
    return DataUtil.clone(this);
  }

  /**
   * Sends a GET to url and parses the body into entryClass. Callers cast the result to that class.
   * Transport and parse failures surface as IOException.
   */
  public static Entry fetch(HttpTransport transport, GDataUrl url, Class<? extends Entry> entryClass) throws IOException {
    HttpRequest request = transport.buildGetRequest();
    request.url = url;
    HttpResponse response = request.execute();
    return response.parseAs(entryClass);
  }
}
