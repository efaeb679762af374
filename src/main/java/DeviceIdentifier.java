/*
 * Derives a device identifier from a handset IMEI-style system property, hashes and scrambles it,
 * and re-encodes the result as a string of mapped nibbles. getImei tries several vendor property
 * keys through main.getSystemProperty, falls back to a stored setting, and shortens long values;
 * getDeviceId passes that value through scramble (digest, byte mixing, second digest) and then
 * encodeDigits. The shared static progress field records how far these two methods have got. The
 * remaining static helpers read carriage-return-terminated text, hash a prefix to hex, derive a
 * numeric id, validate a checksum, query the platform property and open URLs through main.
 */
import java.util.Vector;

import crypto.Digest;

public class DeviceIdentifier {
   /**
    * Public static state set at fixed checkpoints: 1 to 4 inside getImei and 5 to 8 inside
    * getDeviceId, so the last value shows which step was reached before a failure.
    */
   public static int progress = 0;
   /**
    * Upper bound on how many input bytes encodeDigits reads.
    */
   private static final int digestLength = 16;
   public static final String EMPTY_STRING = "";
   private static final byte SEED_BYTE = (byte)0x11;

   public static String getImei()
   {
      String imei = EMPTY_STRING;
      
      try
      {
  				progress = 1;
  				// Keys are tried in order and the first non-null result stops the loop; an
  				// exception from any lookup abandons the remaining keys and leaves imei at its
  				// last assigned value.
  				String[] keys = {"phone.imei", "com.nokia.IMEI", "com.siemens.IMEI", "com.sonyericsson.imei"};
  				for (int i = 0; i < keys.length; i++)
  				{
  					imei = main.getSystemProperty(keys[i]);
  					if (imei != null)
  					{
  					   break;
  					}
  				}
  				progress = 2;
      } catch (Exception e)
      {
      }
      

      // Covers every way the lookup can come back unusable: no key matched (null), a key returned
      // an empty value, or an exception occurred before any assignment.
      if ((imei == null) || (imei.length() == 0))
      {
         // The return value is discarded; the call is made before main.settings is read.
         main.getInstance();
         imei = main.settings.getString(EMPTY_STRING);
      }
      progress = 3;
      if (imei != null)
      {
         // Each pass is guarded separately, so stripping stops as soon as the value is 20
         // characters or fewer.
         if (imei.length() > 20)
         {
            imei = Util.replaceAll(imei, "IMEI ", EMPTY_STRING);
         }
         
         if (imei.length() > 20)
         {
            imei = Util.replaceAll(imei, " ", EMPTY_STRING);
         }
         
         if (imei.length() > 20)
         {
            imei = Util.replaceAll(imei, "", EMPTY_STRING);
         }
         if (imei.length() > 20)
         {
            imei = Util.replaceAll(imei, "", EMPTY_STRING);
         }
      }
      progress = 4;
      return imei;
   }

   public static String getDeviceId()
   {

      String telStr = getImei();
      progress = 5;
      // scramble and encodeDigits are instance methods, so a temporary instance carries the calls.
      DeviceIdentifier id = new DeviceIdentifier();
      progress = 6;
      String scrambled = id.scramble(telStr);
      progress = 7;
      String encoded = id.encodeDigits(scrambled);
      progress = 8;
      return encoded;
   }


    /**
     * Extracts the value that follows the given string, with a fixed suffix
     * appended to it, up to the end of its line.
     * @param   text      The text to search
     * @param   what      The string preceding the value
     * @return String     The extracted value
     */
    public static String extractAfter(String text, String what) {
        return extractLine(text, what + "");
    }
    
    /**
     * Extracts fixed-length field values from the line that follows the given
     * string. The line holds the list of field lengths followed by the
     * concatenated field values.
     * @param text String   The text to search
     * @param what String   The string preceding the line with the field lengths
     * @return      Vector   The vector containing the field values 
     */
    public static Vector parseFields(String text, String what) {
      
      // Stays empty when nothing follows the marker, so callers always receive a Vector and never
      // null.
      Vector v = new Vector();
      if (!extractAfter(text, what).equals(EMPTY_STRING)) {
        String tmp = extractLine(text, what);
        int i = tmp.indexOf("");
        if (i != -1) {
          tmp = tmp.substring(i + 1);
          i = tmp.indexOf("");
          if (i != -1) {
            String fieldsLength = tmp.substring(i + 1);
            String currentLength = tmp.substring(0, i);
            i = fieldsLength.indexOf("");
            if (i != -1) {
              String fields = fieldsLength.substring(i + 2);
              tmp = currentLength + "";
              while ((i = tmp.indexOf("")) != -1) {
                String currentField = tmp.substring(0, i).trim();
                if (currentField.length() > 0) {
                  // Each listed length is parsed with Util.parseInt and that many characters are
                  // taken from the front of the remaining field data, which is then advanced past
                  // them.
                  v.addElement(fields.substring(0, Util.parseInt(currentField)));
                  fields = fields.substring((Util.parseInt(currentField)));
                }
                tmp = tmp.substring(i + 1);
              }
            }
          }
        }
      }
      
      return v;
    }
    
    /**
     * Extracts the text that follows the first occurrence of the given string
     * up to the next carriage return.
     * @param   text      The text to search
     * @param   what      The string preceding the value
     * @return String     The extracted value
     */
    public static String extractLine(String text, String what) {
        String result = EMPTY_STRING;
        // Only the first occurrence is used, and an absent marker yields the empty result. Reading
        // stops at '\r' alone, so a following '\n' is never reached. Example: text "id=42\r\n"
        // with what "id=" gives "42".
        int i = text.indexOf(what);
        if (i != -1) {
            for (int m = i + what.length(); m < text.length(); m++) {
                char currentChar = text.charAt(m);
                if (currentChar == '\r') {
                    break;
                } else {
                    result += currentChar;
                }
            }
        }
        return result;
    }

   private String mapNibble(byte n)
   {
      // Any value outside 0 to 15 falls through to the final return.
      switch (n)
      {
      case 0:
        return "";
      case 1:
        return "";
      case 2:
        return "";
      case 3:
        return "";
      case 4:
        return "";
      case 5:
        return "";
      case 6:
        return "";
      case 7:
        return "";
      case 8:
        return "";
      case 9:
        return "";
      case 10:
        return "";
      case 11:
        return "";
      case 12:
        return "";
      case 13:
        return "";
      case 14:
        return "";
      case 15:
        return "";
      }

      return "";
   }

   public String encodeDigits(String str)
   {
      byte[] digits = new byte[str.length()];
      String nibbles = EMPTY_STRING;

      byte[] iBuf = str.getBytes();

      int len;
      // When the string is longer than digestLength, only its first 16 bytes are encoded.
      if (str.length() > digestLength)
      {
         len = digestLength;
      }
      else
      {
         len = iBuf.length;
      }
      byte last = 0;
      byte digit = 0;

      for (int i = 0; i < len; i++)
      {
         // Because + binds tighter than &, this computes iBuf[i] & (0xFF + i + 4), then takes the
         // result mod 16. Example: i = 0 and byte '3' (51): 51 & 259 = 3, and 3 % 16 = 3. The mask
         // is positive, so the result is never negative.
         digit = (byte)((iBuf[i] & 0xFF + i + 4) % 0x10);

         if (i < (len - 1))
         {
            // Here * binds tighter than |, so the digit is tripled, ORed with the next byte, then
            // reduced mod 16. The last position has no next byte and skips this step.
            digit = (byte)(((digit & 0xFF) * 3 | iBuf[(i + 1)] & 0xFF) % 0x10);
         }
         // From index 5 onward the byte four places back is mixed in, and from index 9 the byte
         // six places back is mixed in as well.
         if (i > 4)
         {
            digit = (byte)(((digit & 0xFF) * 2 | iBuf[(i - 4)] & 0xFF) % 0x10);
         }

         if (i > 8)
         {
            digit = (byte)(((digit & 0xFF) * 2 | iBuf[(i - 6)] & 0xFF) % 0x10);
         }

         if (i == 0)
         {
            nibbles = nibbles + mapNibble(digit);

            last = digit;
         }
         else if (digit != last)
         {
            nibbles = nibbles + mapNibble(digit);

            last = digit;
         }
         else
         {
            digit = (byte)((digit + i + last) % 0x10);

            nibbles = nibbles + mapNibble(digit);

            last = digit;
         }
      }
      return nibbles;
   }

   public String scramble(String imei)
   {
      byte[] iBuf = imei.getBytes();
      byte[] md;
      
      byte[] tmp = imei.getBytes();
      tmp = digestBytes(tmp);
      md = tmp;

      int len;
      // Only positions that exist in both the input and its digest are rewritten; the rest of the
      // digest stays unchanged.
      if (iBuf.length < md.length)
      {
         len = iBuf.length;
      }
      else
      {
         len = md.length;
      }
      byte nbr;
      for (int i = 0; i < len; i++)
      {
         if (i < (len - 1))
         {
            // nbr is zero when adjacent bytes are equal, and in that case the digest byte at i is
            // kept. With nonzero nbr, (iBuf[i] + i) is masked by nbr.
            nbr = (byte)((iBuf[i] ^ iBuf[(i + 1)]) % 127);
            if (nbr != 0)
            {
               md[i] = (byte)((iBuf[i] + i & nbr));
            }
         }
         // Starting at index 2, this rule overrides the previous one whenever its own nbr is
         // nonzero.
         if (i > 1)
         {
            nbr = (byte)((byte)(iBuf[i] ^ iBuf[(i - 1)]) % 127);
            if (nbr != 0)
            {
               md[i] = (byte)((iBuf[i] - i | nbr));
            }
         }

         // Every position in range is then offset by i + 1, including those left untouched above.
         md[i] = (byte)((md[i] + i + 1));
      }

      // The second digest makes the output length the digest length rather than the input length;
      // new String uses the platform default charset.
      md = digestBytes(md);

      String out = new String(md);
      return out;
   }

   private byte[] digestBytes(byte[] toDigest)
   {
      // get digest input
      String str = new String(toDigest);
   		// The bytes pass through a String, and the low 8 bits of each char become one input byte
   		// for the digest.
   		int len = str.length();
   		byte[] buf = new byte[len];

   		for (int i = 0; i < len; i++)
   		{
   			buf[i] = (byte)(str.charAt(i) & 0xFF);
   		}

      // build digest
      Digest md = new Digest();
      md.update(buf, buf.length);

      // return digest
      byte[] bufDigest = md.digest();
      return bufDigest;
   }
   
   public static String computeNumericId(final String imei) {
        int sum1;
        long sum2;
        long f1;
        long f2;
        sum1 = 0;
        sum2 = 0;
        long id;
        // Indexes 0 to 15 are read, so the id needs at least 16 bytes.
        byte[] iBuf = imei.getBytes();
        byte[] key = new String("").getBytes();
        for (int i = 0; i < 5; i ++) {
            sum1 += key[i];
        }
        for (int i = 0; i < 13; i ++) {
            sum2 += iBuf[i];
        }
        // The three-byte product is an int and is widened only when multiplied by the long sum.
        f1 = sum2 * (iBuf[13] * iBuf[14] * iBuf[15]);
        f2 = (iBuf[1] + iBuf[7]) ^ f1;
        // A negative iBuf[5] is sign-extended before the OR and sets all the high bits.
        f2 = f2 << 1 | iBuf[5];
        f2 += (key[3] & sum1) ^ key[0];
        
        id = f2;
        Long idLong = new Long(id);
        return new String(idLong.toString());
    }
    
    
    public static final String hashPrefix(String str) {
        // substring runs outside hashToHex's try block, so a string shorter than 10 characters
        // throws here.
        return hashToHex("" + str.substring(0, 10) + "");
    }
    
   private static final String hashToHex(String str) {
   		// The output is always 17 hex digits, each from 0 to f.
   		int count = 17;
   		
        try {
            Digest md = new Digest();
            md.update(str.getBytes(), str.length());
            byte[] digest = md.digest();
            String presult = "";
            
            int currentDigit = 0;
            for (byte i = 0; i < count; i++) {
               
                if (i < digest.length) {
                    currentDigit = digest[i];
                } else {
                    // Past the end of the digest, the previous digit (0 to 15) is used as an index
                    // back into the digest.
                    currentDigit = digest[currentDigit];
                }

                if (currentDigit < 0) {
                    currentDigit = -1 * currentDigit;
                }
                
                // Example: digest byte -37 becomes 37, then 37 % 16 = 5, giving "5".
                if (currentDigit > 0xF) {
                    currentDigit = currentDigit % 0x10;
                }
                    
                String hex = Integer.toHexString(currentDigit);
                presult += hex;
            }
            return presult;
            
        } catch (Exception ex) {
            // Any exception, including from Digest, makes the result null.
            return null;
        }
    }
	
	/**
	 * Encrypts string using XOR encryption.
	 * 
	 */
	public static String xorEncrypt(String str) {
		 // The key depends on the device id characters at indexes 3 and 9, so the id must have at
		 // least 10 characters.
		 String s = getDeviceId();
		 final int keyLen = 6;
		 
		 char res[] = new char[str.length()];
		 
		 char key[] = new char[keyLen];
		 key[0] = (char)(s.charAt(3) ^ "".charAt(4));
		 key[1] = (char)("".charAt(3) | "".charAt(2));
		 key[2] = (char)("".charAt(1) * 2);
		 key[4] = (char)(("".charAt(0) & "".charAt(2)) * 2);
		 key[3] = (char)(key[0] ^ s.charAt(9));
		 key[5] = (char)(key[2] & 115);
		 
		 // The key is applied in reverse order: index 0 uses key[5], index 5 uses key[0], index 6
		 // starts again at key[5]. Applying the same XOR twice restores the input.
		 for (int i = 0, j = 5; i < str.length(); i++) {
		 	res[i] = (char) (((int)str.charAt(i)) ^ key[j]);
			 if (0 == j) {
				 j = 5;
			 } else {
			 	j--;
			 }
		 }

		 return new String(res);
	}
   
   public static String getPlatform() {
      String platform = "";
      
      try {
         platform = main.getSystemProperty("platform");
      } catch(Exception e) {
         
      }
      
      // A missing property becomes the literal text "null", while an exception leaves the empty
      // initial value.
      if (platform == null) {
         platform = "null";
      }
      
      return platform;
   }
   
   public static boolean isSonyEricsson() {
      // The match is a case-insensitive substring test.
      return getPlatform().toLowerCase().indexOf("sonyericsson") != -1;
   }
   
   /**
	 * Validates the checksum held in characters 1 to 3 of the given number.
	 * 
	 * @param dservice Number to validate.
	 * 
	 * @return True if the checksum matches, <br/>
	 *         false otherwise.
	 *
    */
   public static boolean isValidChecksum(String dservice) {
   	try {
   		// The sum starts from the character code at index 0 and adds (i + character) - 3 for each
   		// character from index 4 on; the sum mod 1000 is compared with characters 1 to 3. Example:
   		// "x120" has no characters past index 3, so the sum is 'x' = 120, and "120" matches. Null
   		// or short input returns false.
   		int checksum = dservice.charAt(0);
	   	for (int i = 4; i < dservice.length(); i++) {
				checksum += (i + dservice.charAt(i)) - 3;
			}
	   	String checksumW = Integer.toString(checksum % 1000);
			while (checksumW.length() < 3) {
				checksumW = "" + checksumW;
			}
        return checksumW.equals(dservice.substring(1, 4));
   	} catch (Exception ex) {
   		return false;
   	}
   }
   
   
   public static void openUrl(String url) {
      try {
			// Any failure of platformRequest is reported through a localized alert instead of
			// being thrown to the caller.
			main.getInstance().platformRequest(url);
		} catch (Exception ex) {
			main.getInstance();
			main.showAlert(
				main.strings.get(main.errorLabel),
				main.strings.get("CanNotOpenURL"),
				null
			);
		}
   }  
   
   
   
}
