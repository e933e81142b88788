package com.teldemex.tblogin.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a String array as text, one element a line, and reads it back. A backslash in an
 * element is written as two, a newline as \n, and a null element as \0, so the status in the
 * first line stays plain digits.
 */
public class Splitter {
  public static String join(String[] arr) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < arr.length; i++) {
      if (arr[i] == null)
        sb.append("\\0");
      else
        sb.append(arr[i].replace("\\", "\\\\").replace("\n", "\\n"));
      sb.append('\n');
    }
    return sb.toString();
  }

  public static String[] split(String s) {
    List<String> list = new ArrayList<String>();
    int start = 0;
    int pos;
    while ((pos = s.indexOf('\n', start)) >= 0) {
      list.add(unescape(s.substring(start, pos)));
      start = pos + 1;
    }
    if (start < s.length())
      list.add(unescape(s.substring(start)));
    return list.toArray(new String[list.size()]);
  }

  private static String unescape(String line) {
    if (line.equals("\\0"))
      return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '\\' && i + 1 < line.length()) {
        c = line.charAt(++i);
        sb.append(c == 'n' ? '\n' : c);
      } else
        sb.append(c);
    }
    return sb.toString();
  }
}
