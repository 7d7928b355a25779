package com.cyvivio.gdata.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;
import com.google.api.client.xml.atom.AtomContent;
import com.cyvivio.gdata.GDataNamespaces;
import com.cyvivio.gdata.GDataUrl;

import java.io.IOException;
import java.util.List;

/**
 * The common Atom feed fields. Subclasses add their typed entry lists.
 */
public class Feed {
  @Key("link")
  public List<Link> links;
  /**
   * Unique Atom ID of the feed.
   */
  @Key("id")
  public String id;
  /**
   * Read from the gd:etag attribute of the feed element.
   */
  @Key("@gd:etag")
  public String etag;

  /**
   * Last time the feed was updated.
   */
  @Key("updated")
  public String updated;

  @Key("openSearch:totalResults")
  public int totalResults;

  /**
   * Wraps one entry in Atom content that uses the GData namespaces, so prefixed keys such as gs
   * and gsx serialize. Content logging is off, so request bodies are not logged. The reply is
   * parsed into feedClass.
   */
  public static Feed post(HttpTransport transport, GDataUrl url, Entry data, Class<? extends Feed> feedClass) throws IOException {
    HttpRequest request = transport.buildPostRequest();
    AtomContent content = new AtomContent();
    request.disableContentLogging = true;
    request.url = url;
    content.namespaceDictionary = GDataNamespaces.namespaceDictionary;
    content.entry = data;
    request.content = content;
    HttpResponse response = request.execute();
    return response.parseAs(feedClass);
  }

  /**
   * Same as post but with no body. Content logging stays off for the response.
   */
  public static Feed get(HttpTransport transport, GDataUrl url, Class<? extends Feed> feedClass) throws IOException {
    HttpRequest request = transport.buildGetRequest();
    request.disableContentLogging = true;
    request.url = url;
    HttpResponse response = request.execute();
    return response.parseAs(feedClass);
  }
}
