package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    
    private static final String[] strings;
    private static final int FLAG_COUNT = 14;
    private static BitSet flags = new BitSet(FLAG_COUNT);
    private static String configValue = null;
    private static String helpText = null ;
    private static String description;
    private static final String[] flagNames;

    private HexDumpEncoder hexEncoder;
    private String tag;

    static {
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decodedStrings = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++) {
            decodedStrings[i] = charsToString(xorToChars(encodedStrings[i]));
        }
        strings = decodedStrings;

        String[] encodedNames = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        String[] decodedNames = new String[encodedNames.length];
        for (int i = 0; i < encodedNames.length; i++) {
            decodedNames[i] = charsToString(xorToChars(encodedNames[i]));
        }
        flagNames = decodedNames;

        String decodedHelp = charsToString(xorToChars(""));
        try {
            helpText = decodedHelp;
            configValue = (String) AccessController.doPrivileged(new DebugPropertyAction());
            parseConfig();
            updateDescription();
        } catch (Exception ex) {
            System.err.println(charsToString(xorToChars("")) + ex.toString());
            flags.set(KDC);
            configValue = null;
        }
    }

    public Krb5Debug(){
        this(null);
    }

    public Krb5Debug(String paramString) {
        this.hexEncoder = new HexDumpEncoder();

        if (paramString != null) {
            this.tag = paramString;
        } else {
            this.tag = "";
        }
    }

    public void out(int paramInt, String paramString) {
        String str = Thread.currentThread().getName();

        if ((paramInt == ALL) || (paramInt == OFF)) {
            return;
        }

        try {
            if (on(paramInt)) {
                String s;
                if (this.tag != null)
                    s = flagNames[paramInt] + this.tag + " " + (this.tag.indexOf(str) > 0 ? "" : str) + " " + paramString;
                else {
                    s = flagNames[paramInt] + " " + (this.tag.indexOf(str) > 0 ? "" : str) + " " + paramString;
                }
                System.out.println(s);
                System.out.flush();
            }
        } catch (Exception localException) {
            System.out.println(strings[36] + localException.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void out(int paramInt, byte[] paramArrayOfByte) {
        String str = Thread.currentThread().getName();

        if ((paramInt == ALL) || (paramInt == OFF)) {
            return;
        }

        try {
            if (on(paramInt)) {
                String str1;
                if (paramArrayOfByte == null) {
                    if (this.tag != null)
                        str1 = flagNames[paramInt] + this.tag + strings[37];
                    else
                        str1 = flagNames[paramInt] + strings[38];
                }
                else {
                    String s = this.hexEncoder.encodeBuffer(paramArrayOfByte);
                    if (this.tag != null)
                        str1 = flagNames[paramInt] + this.tag + " " + (this.tag.indexOf(str) > 0 ? "" : str) + " " + s;
                    else {
                        str1 = flagNames[paramInt] + " " + (this.tag.indexOf(str) > 0 ? "" : str) + " " + s;
                    }
                }
                System.out.println(str1);
                System.out.flush();
            }
        } catch (Throwable localThrowable) {
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    void outBytesLabeled(int paramInt, byte[] paramArrayOfByte, String paramString)
    {
        out(paramInt, paramString);
        out(paramInt, paramArrayOfByte);
    }

    public static boolean on() {
        return (flags.get(ALL)) || (flags.get(KDC)) || (flags.get(CCACHE)) || (flags.get(CONFIG)) || (flags.get(EXCEPTION)) || (flags.get(CRYPTO)) || (flags.get(AS)) || (flags.get(TGS)) || (flags.get(KTAB)) || (flags.get(RCACHE)) || (flags.get(UTIL)) || (flags.get(TOOL));
    }

    public static boolean on(int paramInt) {
        return (flags.get(paramInt)) || (flags.get(ALL));
    }

    public void set(int paramInt) {
        synchronized (Krb5Debug.class) {
            if (paramInt == OFF) {
                flags = new BitSet(FLAG_COUNT);
            }
            else if (isValidFlag(paramInt)) {
                flags.set(paramInt);
            }
        }
    }

    private boolean isValidFlag(int paramInt)
    {
        return (paramInt >= ALL) && (paramInt <= LAST);
    }

    public void unset(int paramInt) {
        if (paramInt == OFF)
            return;
        synchronized (Krb5Debug.class) {
            if (paramInt == ALL) {
                flags = new BitSet(FLAG_COUNT);
            }
            else if (isValidFlag(paramInt))
                flags.clear(paramInt);
        }
    }

    @Override
    public String toString()
    {
        return description;
    }

    private static synchronized void updateDescription()
    {
        String str1 = strings[10];

        if (flags.get(ALL))
            description = (str1 + strings[8]);
        else if (!(on()))
            description = (str1 + strings[11]);
        else {
            StringBuffer localStringBuffer = new StringBuffer(str1);
            if (flags.get(KDC))
                localStringBuffer.append(strings[5]);
            if (flags.get(CONFIG))
                localStringBuffer.append(strings[2]);
            if (flags.get(EXCEPTION))
                localStringBuffer.append(strings[12]);
            if (flags.get(CCACHE))
                localStringBuffer.append(strings[15]);
            if (flags.get(AS))
                localStringBuffer.append(strings[9]);
            if (flags.get(TGS))
                localStringBuffer.append(strings[13]);
            if (flags.get(CRYPTO))
                localStringBuffer.append(strings[4]);
            if (flags.get(KTAB))
                localStringBuffer.append(strings[6]);
            if (flags.get(RCACHE))
                localStringBuffer.append(strings[3]);
            if (flags.get(UTIL))
                localStringBuffer.append(strings[7]);
            if (flags.get(TOOL)) {
                localStringBuffer.append(strings[14]);
            }
            int i = localStringBuffer.length() - 1;
            if (localStringBuffer.charAt(i) == ' ')
                localStringBuffer.setCharAt(i, ']');
            else {
                localStringBuffer.append("");
            }
            description = localStringBuffer.toString();
        }
    }

    public void out(int paramInt, Exception paramException) {
        if (paramException == null) {
            return;
        }
        try
        {
            if ((paramInt == EXCEPTION) || (on(paramInt))) {
                System.out.println(paramException.toString());
                System.out.flush();
            }
        } catch (Exception localException) {
            System.out.println(strings[0] + localException.toString());

            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void exception(int paramInt, Exception paramException) {
        if (paramException == null) {
            return;
        }
        try
        {
            if ((paramInt == EXCEPTION) || (on(paramInt))) {
                String str;
                if (this.tag != null)
                    str = flagNames[paramInt] + this.tag;
                else {
                    str = flagNames[paramInt];
                }
                System.out.println(str);
                paramException.printStackTrace();
                System.out.flush();
            }
        } catch (Exception localException) {
            System.out.println(strings[1] + localException.toString());

            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    private static void parseConfig()
    {
        if (configValue == null) {
            flags.set(OFF);
            return;
        }
        StringTokenizer localStringTokenizer = new StringTokenizer(configValue, strings[17]);
        while (localStringTokenizer.hasMoreTokens()) {
            String str = localStringTokenizer.nextToken();
            if (str.equalsIgnoreCase(strings[25])) {
                flags = new BitSet(FLAG_COUNT);
                break;
            }
            if (str.equalsIgnoreCase(strings[35])) {
                flags.set(ALL);
                break;
            }
            if (str.equalsIgnoreCase(strings[21]))
                flags.set(KDC);
            else if (str.equalsIgnoreCase(strings[29]))
                flags.set(CCACHE);
            else if (str.equalsIgnoreCase(strings[30]))
                flags.set(AS);
            else if (str.equalsIgnoreCase(strings[33]))
                flags.set(TGS);
            else if (str.equalsIgnoreCase(strings[32]))
                flags.set(CRYPTO);
            else if ((str.equalsIgnoreCase(strings[22])) || (str.equalsIgnoreCase(strings[23])))
                flags.set(CONFIG);
            else if (str.equalsIgnoreCase(strings[20]))
                flags.set(KTAB);
            else if ((str.equalsIgnoreCase(strings[16])) || (str.equalsIgnoreCase(strings[27])))
                flags.set(EXCEPTION);
            else if (str.equalsIgnoreCase(strings[28]))
                flags.set(RCACHE);
            else if (str.equalsIgnoreCase(strings[31]))
                flags.set(UTIL);
            else if ((str.equalsIgnoreCase(strings[34])) || (str.equalsIgnoreCase(strings[24])))
                flags.set(TOOL);
            else if ((str.equalsIgnoreCase(strings[26])) || (str.equalsIgnoreCase(strings[18])) || (str.equalsIgnoreCase("")) || (str.equalsIgnoreCase(strings[19]))) {
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        }
        if (flags.isEmpty())
            flags.set(9);
    }

    // First decoding step: strings shorter than two characters get their first char XORed.
    private static char[] xorToChars(String s){
        int xorByte= 0x17;
        char[] cArray= s.toCharArray();

        int length;
        do {
            length = cArray.length;
            if (length != 1) {
                return cArray;
            }
        } while (length == 0);
        cArray[0]^=xorByte;
        return cArray;
    }

    // Second decoding step: XOR every char with a repeating five-value key.
    private static String charsToString(char[] paramArrayOfChar)
    {
        int[] arrayOfInt = { 57, 63, 21, 84, 23 };

        int k = 0;
        if (paramArrayOfChar.length > 0) do {
            paramArrayOfChar[k] = (char)(paramArrayOfChar[k] ^ arrayOfInt[k % arrayOfInt.length]);
            k++;
        } while (k < paramArrayOfChar.length);
        return new String(paramArrayOfChar).intern();
    }
}
