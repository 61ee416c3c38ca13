/*
 * Stores key material as an int array, built from words or from bytes at the parameters' word
 * count. getWords returns copies and getEncoded writes four bytes per word; destroy clears the
 * array, after which getWords throws.
 */
package com.melrinia.security.core;

public class WordKey
  extends AbstractKey
{
  private int[] words;
  
  WordKey(GfPrecomputedElement params, int[] words)
  {
    super(params);
    this.words = Utils.copy(words);
  }
  
  public WordKey(GfPrecomputedElement params, byte[] source)
  {
    super(params);
    words = Utils.fromByteArray(source, params.getWordCount());
  }
  
  public int[] getWords()
  {
    if (words == null) {
      throw new IllegalStateException("key was deallocated");
    }
    return Utils.copy(words);
  }
  
  public byte[] getEncoded()
  {
    return Utils.toByteArray(words, 4 * getKey().getWordCount());
  }
  
  public void destroy()
  {
    Utils.clean(words);
    words = null;
  }
}
