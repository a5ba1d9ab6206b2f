package com.zaltenex.term.internal;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles the hyperlink type of hotspots. If activated all text starting with one of
 * the configured prefixes will be handled as a hotspot.
 */
public class Hyperlink extends HotSpot {
    /**
     * Background color used when the current color is black
     */
    private final static Color fallbackBackground = Color.darkGray.brighter();

    // List of http-type of prefixes..
    private ArrayList<String> prefixes;

    /**
     * Initiate the HotSpot object by setting all parameters
     * @param p comma separated list of prefixes
     * @param activate true if the HotSpot is active
     */
    public void initialize(String p, boolean activate) {
        // Each call replaces any earlier list of prefixes.
        active = activate;
        prefixes = new ArrayList<String>();
        // Tokens are trimmed and empty ones dropped, so "http:, ,mailto:" gives two prefixes.
        StringTokenizer st = new StringTokenizer(p, ",", false);
        while(st.hasMoreTokens()) {
            String tmp = st.nextToken().trim();
            if(tmp.length() > 0) {
                prefixes.add(tmp);
            }
        }
    }

    /**
     * The hyperlink continues until a space or a null character.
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
     * @return the position after the found hyperlink, or x if none was found
     */
    public int check(char[] data, List<HotSpot> list, int x, int pos) {
        String line = new String(data);
        String substring = line.substring(x, pos);

        int substringLength = substring.length();
        Iterator<String> itr = prefixes.iterator();
        while(itr.hasNext()) {
            String prefix = itr.next();
            int l = prefix.length();
            // The text must be longer than the prefix, so a bare "http:" is never a link.
            if(substring.startsWith(prefix) && substringLength > l) {
                // Yes, we've found at least something to handle.. and it isn't just "http:" :)
                char ch = substring.charAt(l);
                // The character right after the prefix must not end the link.
                if(!(ch == ' ' || ch == '\0')) {
                    int len = substringLength;

                    // only check for 0 and space characters from now on...
                    // if the link ends (or contains) null's or spaces
                    // we shall ignore the rest
                    int index = substring.indexOf(0);
                    // Index 0 cannot occur here, since the text starts with a non-empty prefix, so
                    // the test only cuts at a later zero or space.
                    if(index > 0) {
                        len = index;
                    }
                    index = substring.indexOf(' ');
                    if(index > 0 && index < len) {
                        len = index;
                    }

                    // Add hyperlink hotspot
                    addHotSpot(new Hyperlink(), data, list, x, len);
                    // The scan resumes right after the link; when nothing matched it resumes at x.
                    return x + len;
                }
            }
        }
        return x;
    }

    // Fill background with the fallback color if the current color is black, else with a brighter color
    @Override
    public void fillCharBackground(Graphics gc, int l, int c, int xt, int yt, int dx, int dy) {
        Color bc = gc.getColor();
        // Only the RGB bits are compared, so black of any alpha uses the fallback colour.
        gc.setColor((bc.getRGB() & 0xFFFFFF) == 0 ? fallbackBackground : bc.brighter().brighter());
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
     * If clicked with the mouse shall the link be activated. Opens the default
     * mail client for mailto links, otherwise the default web browser.
     */
    public void activate(TerminalWindow window) {
        boolean isMail;
        try {
            // Parsing the URI, converting to a URL and back also rejects schemes that have no URL
            // handler; such failures and a missing desktop all end in a beep.
            URI uri = new URI(text);
            URL url = uri.toURL();
            isMail = url.getProtocol().equalsIgnoreCase("mailto");
            uri = url.toURI();

            Desktop desktop = Desktop.getDesktop();
            if (isMail) {
                desktop.mail(uri);
            } else {
                desktop.browse(uri);
            }
        }
        catch (Throwable e) {
            // Immediately beep if an exception occured..
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
