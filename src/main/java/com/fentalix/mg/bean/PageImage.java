package com.fentalix.mg.bean;

// This class store the page image
public class PageImage {
  /**
   * Null after clearPage; error marks a failed load independently of bytes.
   */
  public byte[] bytes;
  public boolean error;

  public PageImage(byte[] bytes, boolean error) {
    this.bytes = bytes;
    this.error = error;
  }

  /**
   * Drops the image data to free memory while keeping the error flag.
   */
  public void clearPage() {
    bytes = null;
  }
}
