/*
 * Builds the details of an SMS charge from the bundled resource /dcn.bin, read as colon-separated
 * key lines. createPaymentInfo checks the IDs and fee, then buildSmsInfo reads the file, picks
 * code set 1 or 2, decodes its code and destination with shiftDigits and joins the IDs into a
 * message. When the chosen destination starts with X, buildSendInfo reads the file again and
 * supplies a second destination and message from the free-code keys. Every build call re-reads the
 * resource.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PaymentCodes
{

  /**
   * Returns {destination, message}, where the message is the code part before '|', the vendor,
   * game, action and type IDs, the part after '|', then '-' and the fee; code "AB|CD" with IDs
   * 001, 002, 10, 123 and fee 5 gives "AB00100210123CD-5". Any exception, including a missing key
   * or a missing '|', is swallowed, logged and turned into IllegalArgumentException.
   */
  private static String[] buildSendInfo(String vendor, String game, String action, String type, String fee)
  {
    try
    {
      String configText = readConfigFile();
      String codes = shiftDigits(findConfigValue(configText, "DJFreeCode"));
      String destinations = shiftDigits(findConfigValue(configText, "DJFreeDest"));
      // A ';' at position 0 does not trigger splitting, and the destination list must have at
      // least as many entries as the code list.
      if (codes.indexOf(';') > 0)
      {
        String[] codeParts = splitString(codes, ";");
        String[] destParts = splitString(destinations, ";");
        long now;
        int index;
        // Picks one entry by the current time modulo the entry count; the time is non-negative, so
        // the index is never -1 and the loop body never repeats.
        for (index = (int) ((now = System.currentTimeMillis()) % codeParts.length); index == -1; index = (int) ((now = System.currentTimeMillis()) % codeParts.length)) {
        }
        codes = codeParts[index];
        destinations = destParts[index];
      }
      // 124 is '|', which splits the code into a prefix and a suffix around the IDs.
      int indexOf = codes.indexOf(124);
      String message = new StringBuffer().append(codes.substring(0, indexOf)).append(vendor).append(game).append(action).append(type).append(codes.substring(indexOf + 1)).append("-").append(fee).toString();
      return new String[] { destinations, message };
    }
    catch (Exception e)
    {
    }
    GameUtil.log("dcn.bin 有错误！");
    throw new IllegalArgumentException("未找到免费代码！");
  }

  /**
   * Returns five strings: destination with any X prefix removed, message, the set number "1" or
   * "2", the description, and "true" or "false" for whether the destination had the X prefix. Only
   * IOException is caught here, so runtime failures propagate to the caller.
   */
  private static String[] buildSmsInfo(String vendor, String game, String action, String type, boolean firstOnly)
  {
    try
    {
      String configText = readConfigFile();
      String code1 = findConfigValue(configText, "DJSMSCode1");
      String code2 = findConfigValue(configText, "DJSMSCode2");
      if ((code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0))
      {
        throw new IllegalArgumentException("必须提供至少一个收费代码！");
      }
      // Unless firstOnly is set, the second code is picked about 7 times in 10 when it exists
      if ((firstOnly || code2 == null || code2.length() <= 0 || System.currentTimeMillis() % 10 >= 7) && code1 != null && code1.length() != 0)
      {
        String codes = shiftDigits(code1);
        String destinations = shiftDigits(findConfigValue(configText, "DJSMSDest1"));
        String descs = findConfigValue(configText, "DJSMSDesc1");
        if (codes.indexOf(';') > 0)
        {
          String[] codeParts = splitString(codes, ";");
          String[] destParts = splitString(destinations, ";");
          String[] descParts = splitString(descs, ";");
          long now;
          int index;
          for (index = (int) ((now = System.currentTimeMillis()) % codeParts.length); index == -1; index = (int) ((now = System.currentTimeMillis()) % codeParts.length)) {
          }
          codes = codeParts[index];
          destinations = destParts[index];
          descs = descParts[index];
        }
        // The X prefix is matched case-insensitively; with it, the message is just the code part
        // before '|' and carries no IDs.
        boolean startsWith = destinations.toUpperCase().startsWith("X");
        int indexOf = codes.indexOf(124);
        String message = startsWith ? codes.substring(0, indexOf) : new StringBuffer().append(codes.substring(0, indexOf)).append(vendor).append(game).append(action).append(type).append(codes.substring(indexOf + 1)).toString();
        return new String[] { startsWith ? destinations.substring(1) : destinations, message, "1", descs, startsWith ? "true" : "false" };
      }
      // Reached when code2 wins the time check, or when code1 is missing or empty.
      String codes = shiftDigits(code2);
      String destinations = shiftDigits(findConfigValue(configText, "DJSMSDest2"));
      String descs = findConfigValue(configText, "DJSMSDesc2");
      if (codes.indexOf(';') > 0)
      {
        String[] codeParts = splitString(codes, ";");
        String[] destParts = splitString(destinations, ";");
        String[] descParts = splitString(descs, ";");
        long now;
        int index;
        for (index = (int) ((now = System.currentTimeMillis()) % codeParts.length); index == -1; index = (int) ((now = System.currentTimeMillis()) % codeParts.length)) {
        }
        codes = codeParts[index];
        destinations = destParts[index];
        descs = descParts[index];
      }
      boolean startsWith;
      int indexOf;
      String message;
      if (startsWith = destinations.toUpperCase().startsWith("X")) message = codes.substring(0, indexOf = codes.indexOf(124)); else message = new StringBuffer().append(codes.substring(0, indexOf = codes.indexOf(124))).append(vendor).append(game).append(action).append(type).append(codes.substring(indexOf + 1)).toString();
      return new String[] { startsWith ? destinations.substring(1) : destinations, message, "2", descs, startsWith ? "true" : "false" };
    }
    catch (IOException ex)
    {
      IOException e = ex;
      e.printStackTrace();
      throw new IllegalArgumentException("未找到收费代码！");
    }
  }

  /**
   * Vendor and game must be three-digit numbers, action two digits or null, type three digits or
   * null, and fee one or two digits; anything else throws IllegalArgumentException before the
   * config is read.
   */
  public static PaymentInfo createPaymentInfo(String vendor, String game, String action, String type, String fee, boolean smsOnly)
  {
    String feeCopy = fee;
    String typeCopy = type;
    String actionCopy = action;
    String gameCopy = game;
    String vendorCopy = vendor;
    if ((vendor == null || gameCopy == null) || vendorCopy.length() != 3 || gameCopy.length() != 3 || !isNumeric(vendorCopy) || !isNumeric(gameCopy)) throw new IllegalArgumentException("无效厂商、游戏ID！");
    if (actionCopy != null && (actionCopy.length() != 2 || !isNumeric(actionCopy)))
    {
      throw new IllegalArgumentException("无效动作ID！");
    }
    if (typeCopy != null && (typeCopy.length() != 3 || !isNumeric(typeCopy)))
    {
      throw new IllegalArgumentException("无效机型ID！");
    }
    if (feeCopy == null || feeCopy.length() > 2 || !isNumeric(feeCopy))
    {
      throw new IllegalArgumentException("无效计费金额！");
    }
    PaymentInfo info = new PaymentInfo();
    int feeValue = Integer.parseInt(fee);
    // firstOnly is false here, so either code set may be chosen.
    String[] parts = buildSmsInfo(vendor, game, action, type, false);
    int multiplier = Integer.parseInt(parts[2]);
    info.setKeyword(parts[0]);
    info.setFeeText(parts[1]);
    info.setMultiplier(multiplier);
    info.setReplyText(parts[3]);
    // Integer division: fee 5 with set 2 gives a count of 2.
    info.setCount(feeValue / multiplier);
    if (parts[4].equals("true"))
    {
      // buildSendInfo makes its own time-based choice of entry, independent of the one
      // buildSmsInfo made.
      String[] parts1 = buildSendInfo(vendor, game, action, type, fee);
      info.setGateway(parts1[0]);
      info.setDestination(parts1[1]);
    }
    return info;
  }

  /**
   * True for any string Integer.parseInt accepts, including a leading minus sign; null and empty
   * strings give false.
   */
  private static boolean isNumeric(String value)
  {
    try
    {
      Integer.parseInt(value);
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  private static String readConfigFile()
      throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    InputStream stream = null;
    try
    {
      // The leading slash makes the path absolute from the root of the application's resources.
      stream = new Object().getClass().getResourceAsStream("/dcn.bin");
      byte[] chunk = new byte[512];
      int offset = 0;
      int read;
      while ((read = stream.read(chunk)) > 0) buffer.append(new String(chunk, 0, read, "UTF-8")); 
    }
    finally
    {
      if (stream != null) stream.close();
    }

    // Replacing '\r' with a space lets CRLF lines work, since findConfigValue splits on '\n' and
    // trims each line.
    return buffer.toString().replace('\r', ' ');
  }

  // Looks up a "key:value" line; only lines ending in a newline are searched
  private static String findConfigValue(String text, String key)
  {
    // Returns the text after the first ':' of the first trimmed line that starts with the key, or
    // null if none does; "DJSMSDest1:123\r\n" gives "123". The match is a prefix match, a line
    // without ':' returns whole, and a newline at position 0 ends the search at once.
    int lineEnd = text.indexOf("\n");
    int lineStart = 0;
    Object unused = null;
    while (lineEnd > 0)
    {
      String line = text.substring(lineStart, lineEnd).trim();
      if (line.startsWith(key)) return line.substring(line.indexOf(58) + 1);
      lineStart = lineEnd + 1;
      lineEnd = text.indexOf("\n", lineStart);
    }
    return null;
  }

  /**
   * Splits on every separator and keeps empty parts: "a;;b" gives ["a", "", "b"] and "a;" gives
   * ["a", ""]; a string without a separator gives a single part.
   */
  private static String[] splitString(String text, String separator)
  {
    Vector parts = new Vector();
    int sepLength = separator.length();
    int start = 0;
    int next;
    while (text.indexOf(separator, start) >= start)
    {
      if ((next = text.indexOf(separator, start)) == start) parts.addElement(""); else parts.addElement(text.substring(start, next));
      start = next + sepLength;
    }
    if (start < text.length()) parts.addElement(text.substring(start)); else parts.addElement("");
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  // Drops the last character and decodes the rest by shifting digits and capital letters
  private static String shiftDigits(String code)
  {
    // A null code throws NullPointerException; an empty one makes substring throw.
    String body = code.substring(0, code.length() - 1);
    byte[] raw = body.getBytes();
    byte[] shifted = new byte[raw.length];
    for (int i = 0; i < raw.length; i++)
    {
      byte ch;
      // Digits '0' to '2' move up 7 to '7' to '9' and '3' to '9' move down 3, so '5' becomes '2';
      // 'A' to 'C' move up 23 to 'X' to 'Z' and 'D' to 'Z' move down 3; other bytes pass
      // unchanged.
      if ((ch = raw[i]) >= 48 && ch <= 57) ch += ch <= 50 ? 7 : -3; else if (ch >= 65 && ch <= 90) ch += ch <= 67 ? 23 : -3;
      shifted[i] = ch;
    }
    return new String(shifted);
  }
}
