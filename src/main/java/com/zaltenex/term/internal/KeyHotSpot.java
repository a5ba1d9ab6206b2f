package com.zaltenex.term.internal;

import com.galvedor.term.TerminalKeys;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles keystrokes as both text and key press combinations.
 */
public class KeyHotSpot extends HotSpot {
    /**
     * Background color used when the current color is black
     */
    private final static Color fallbackBackground = Color.darkGray.brighter();

    // List of keys with function name..
    private ArrayList<String> keyStrings;

    // Encoded send key to write..
    protected int sendKey;

    /**
     * Initiate the HotSpot object by setting all parameters. Expected
     * format of each entry of the parameter is
     * <code>|n|key1,key2,...,keyN</code> where <code>n</code>
     * is the key type and the keys are delimited by commas.
     * Entries are separated by section signs.
     * @param p parameter string representing what hotspots to write
     * @param activate true if the HotSpot is active
     */
    public void initialize(String p, boolean activate) {
        active = activate;
        keyStrings = new ArrayList<String>();
        // Each entry starts with "|n|", where n is a positive type number, and each key is stored
        // with n as a leading character.
        StringTokenizer st = new StringTokenizer(p, "\u00A7"); // Section sign, or PARAGRAPH, unicode: U+00A7
        while(st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            int a, t;
            
            // <datastream> shall begin with a function delimiter... and have a matching
            // type enumeration (|11| or others..)
            if(entry.length() == 0 || (entry.charAt(0) != '|')) {
                continue;
            }
            
            // find beginning and end of function type
            a = entry.indexOf('|', 1);
            if(a < 0) {
                continue;
            }
            try {
                // A type that is not a number throws; the catch below then drops the rest of that
                // entry.
                if((t = Integer.parseInt(entry.substring(1, a))) <= 0) {
                    continue;
                }

                // Parse the data stream...
                StringTokenizer ss = new StringTokenizer(entry.substring(a + 1).trim(), ",");
                String value;
                while(ss.hasMoreTokens()) {
                    value = ss.nextToken().trim();
                    if(value.length() == 0) {
                        continue;
                    }
                    if(t == TerminalKeys.KEY_PF1) {
                        // Function key F1-F24 things need special handling!
                        a = value.indexOf('#');
                        // A key of type 20 must have exactly one '#', which stands for the
                        // function key number.
                        if(a < 0 || value.indexOf('#', a + 1) >= 0) {
                            // skip if no number tag or double number tags found
                            continue;
                        }
                        String pre = value.substring(0, a);
                        String pst = value.substring(a + 1);
                        for(int i = 24;i > 0;i--) {
                            // The leading char runs from 20 to 43, so "F#" gives F1 with code 20
                            // up to F24 with code 43. The keys are listed from F24 down, so that
                            // a longer number such as F12 matches before its prefix F1.
                            keyStrings.add((char)(t + i - 1) + pre + i + pst);
                            if(i <= 9) {
                                // Also add F01-F09 style keys
                                keyStrings.add((char)(t + i - 1) + pre + "0" + i + pst);
                            }
                        }
                        continue;
                    }
                    // The first char holds the type, and check later reads it back as the key to
                    // send.
                    keyStrings.add((char)t + value);
                }
            }
            catch (Exception e) {
                // malformed entries are ignored
            }
        }
    }
    
    /**
     * When keys were added we need to overload to ensure we get the key combination
     * to send when activated later on.
     */
    @Override
    public void onCreate(HotSpot spot) {
    	// Copies the key code from the source spot, which must itself be a KeyHotSpot or the cast
    	// throws.
    	sendKey = ((KeyHotSpot)spot).sendKey;
    }

    /**
     * The key hotspot continues until a space or a null character.
     * @param data the current screen line (or what to search for the hotspot)
     * @param ch the character in the line
     * @param pos position in the current data
     * @param length end position in the current data
     * @return true if the special sequence continues, false if it has ended
     */
    public boolean continueChecking(char[] data, char ch, int pos, int length) {
        return (ch != ' ' && ch != '\0');
    }

    /**
     * Examine the output data if it shall contain a sub string as described by this class.
     * If found, mark all such sequences by setting a 'marker' 0 in the data stream, and
     * describe the position in the list.
     * @param data current line data from the screen buffer
     * @param list list receiving the found hotspots
     * @param x position where the special character sequence starts
     * @param pos position where the character sequence ends
     * @return the position after the found hotspot, or x if none was found
     */
    public int check(char[] data, List<HotSpot> list, int x, int pos) {
        String line = new String(data);
        String substring = line.substring(x, pos);

        int len = substring.length();
        Iterator<String> itr = keyStrings.iterator();
        while(itr.hasNext()) {
            String call = itr.next();
            // Only a prefix is compared; the key code char is dropped, and the first match in list
            // order wins.
            if(!substring.startsWith(call.substring(1))) {
                continue;
            }

            // only check for 0 and space characters from now on...
            // if the link ends (or contains) null's or spaces
            // we shall ignore the rest
            int index = substring.indexOf(0);
            if(index > 0) {
                len = index;
            }
            // Unlike Hyperlink, a single space does not end a key hotspot; only a zero or two
            // spaces cut it short.
            index = substring.indexOf("  ");
            if(index > 0 && index < len) {
                len = index;
            }
            // The key code sent is the type number, or 20 to 43 for the function keys.
            int cmd = call.charAt(0);
            KeyHotSpot spot = new KeyHotSpot();
            spot.sendKey = cmd;

            // Add key hotspot
            addHotSpot(spot, data, list, x, len);
            return x + len;
        }

        return x;
    }

    // Fill background with the fallback color if the current color is black, else with a brighter color
    @Override
    public void fillCharBackground(Graphics gc, int l, int c, int xt, int yt, int dx, int dy) {
        Color bc = gc.getColor();
        gc.setColor(((bc.getRGB() & 0xFFFFFF) == 0) ? fallbackBackground : bc.brighter().brighter());
        // The outline is drawn first and then filled over in the same colour.
        gc.drawRect(xt, yt, dx, dy);
        gc.fillRect(xt, yt, dx, dy);
    }
    
    /**
     * Changes the link color to yellow
     */
    @Override
    public void setTextColor(Graphics gc, int l, int c, int xt, int yt, int dx, int dy) {
        gc.setColor(Color.yellow);
    }

    /**
     * If clicked with the mouse shall the link be activated. Sends the key
     * of this hotspot to the terminal window.
     */
    public void activate(TerminalWindow window) {
        try {
        	// Any failure while sending the key ends in a beep, not an exception.
        	window.sendHostKey(sendKey);
        }
        catch (Throwable e) {
            // Immediately beep if an exception occured..
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
