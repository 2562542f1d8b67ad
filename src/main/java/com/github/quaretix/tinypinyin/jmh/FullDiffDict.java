/*
 * Reads the pinyin_diff.dic resource through the context class loader once and serves its entries
 * as a word-to-syllables map through mapping(). getInstance creates the only instance under
 * double-checked locking on the volatile field, so only the first caller parses the resource.
 */
package com.github.quaretix.tinypinyin.jmh;

import com.github.promeg.pinyinhelper.PinyinMapDict;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public final class FullDiffDict
  extends PinyinMapDict
{
  final Map<String, String[]> mDict = new HashMap<>();
  
  private FullDiffDict()
  {
    init();
  }
  
  static volatile FullDiffDict singleton = null;
  
  public static FullDiffDict getInstance()
  {
    if (singleton == null) {
      synchronized (FullDiffDict.class)
      {
        if (singleton == null) {
          singleton = new FullDiffDict();
        }
      }
    }
    return singleton;
  }
  
  public Map<String, String[]> mapping()
  {
    return mDict;
  }
  
  private void init()
  {
    BufferedReader bufferedReader = null;
    try
    {
      InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("pinyin_diff.dic");
      
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = bufferedReader.readLine()) != null)
      {
        // Only lines with exactly two whitespace-separated fields are kept: for "a'b c" the key is
        // "c" and the value is {"a", "b"}. A repeated key overwrites the earlier entry, and an
        // IOException stops reading but keeps the entries already put.
        String[] strings = line.split("\\s+");
        if (strings != null)
        {
          if (strings.length != 2) {
            continue;
          }
          String[] value = strings[0].split("'");
          mDict.put(strings[1], value);
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (bufferedReader != null) {
        try
        {
          bufferedReader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
