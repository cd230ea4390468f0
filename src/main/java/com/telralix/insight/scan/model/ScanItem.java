package com.telralix.insight.scan.model;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * One file of a scan: its path (archive members as {@code outer.zip!/inner.jar!/a/B.class}), size and
 * sha1, and for recognised files a content type and content.
 */
public class ScanItem {
  private final String path;

  private final long size;

  /**
   * A null sha1, content type or content is left out of the written item.
   */
  private String sha1;

  private ItemContentType contentType;

  private String content;

  public ScanItem(final String path, final long size) {
    // The path is required; the size is not checked.
    this.path = checkNotNull(path);
    this.size = size;
  }

  public String getPath() {
    return path;
  }

  public long getSize() {
    return size;
  }

  public String getSha1() {
    return sha1;
  }

  public void setSha1(final String sha1) {
    this.sha1 = sha1;
  }

  public ItemContentType getContentType() {
    return contentType;
  }

  public void setContentType(final ItemContentType contentType) {
    this.contentType = contentType;
  }

  public String getContent() {
    return content;
  }

  public void setContent(final String content) {
    this.content = content;
  }
}
