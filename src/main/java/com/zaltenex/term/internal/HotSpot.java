package com.zaltenex.term.internal;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The abstract class HotSpot is extended and instanciated by various classes implementing different hotspots,
 * e.g. hyperlinks and key hotspots.
 */
public abstract class HotSpot {
    /**
     * Initiate the HotSpot object by setting all parameters
     * @param p parameter string representing what hotspots to write
     * @param activate true if the HotSpot is active
     */
    public abstract void initialize(String p, boolean activate);

    /**
     * Examine the output data if it shall contain a sub string as described by this class.
     * If found, mark all such sequences by setting a 'marker' 0 in the data stream, and
     * describe the position in the list.
     * @param data current line data from the screen buffer
     * @param list list receiving the found hotspots
     * @param x position where the character sequence starts
     * @param xx position where the character sequence ends
     * @return the position to continue parsing from
     */
    public abstract int check(char[] data, List<HotSpot> list, int x, int xx);

    /**
     * Tells whether the special character sequence continues with the given character.
     * @param data the current screen line (or what to search for the hotspot)
     * @param ch the character in the line
     * @param x position in the current data
     * @param xx end position in the current data
     * @return true if the special sequence continues, false if it has ended
     */
    public abstract boolean continueChecking(char[] data, char ch, int x, int xx);

    /**
     * Called when the HotSpot has been created based on source hotspot. Used as a hook to add application-specific data.
     * @param s originator
     */
    public void onCreate(HotSpot s) {
    }

    /**
     * Performs the action of this hotspot when it is activated.
     * @param w terminal window the hotspot belongs to
     */
    public abstract void activate(TerminalWindow w);

    /**
     * Fill the hotspot with a background color, used by some kinds of hotspots only
     * @param gc graphics area
     * @param l line number 
     * @param c column 
     * @param xt left position
     * @param yt top position
     * @param dx width of a character
     * @param dy height of a character
     */
    public void fillCharBackground(Graphics gc, int l, int c, int xt, int yt, int dx, int dy) {
    }
    
    /**
     * Used as a hook for any extra painting
     * @param gc graphics area
     * @param l line number 
     * @param c column 
     * @param xt left position
     * @param yt top position
     * @param dx width of a character
     * @param dy height of a character
     */
    public void postPaint(Graphics gc, int l, int c, int xt, int yt, int dx, int dy) {
    }
    
    /**
     * Change the text color of a hotspot text. This method is empty but can 
     * be overload in super classes if wanted.
     * @param gc graphics area
     * @param l line number 
     * @param c column 
     * @param xt left position
     * @param yt top position
     * @param dx width of a character
     * @param dy height of a character
     */
    public void setTextColor(Graphics gc, int l, int c, int xt, int yt, int dx, int dy) {
    }
    
    /**
     * Check if the a given position intersects the hotspot
     * @param pos position to check
     * @return true if it matches
     */
    public final boolean isInside(int pos) {
        // The range is half open: a hotspot at x 4 with width 3 covers positions 4, 5 and 6 but
        // not 7.
        return !(pos < x || pos >= x + width);
    }

    /**
     * Compares the position, width and text of two hotspots.
     *
     * @param obj hotspot to test
     * @return true if the hotspots are considered equal
     */
    @Override
    public boolean equals(Object obj) {
        // Any HotSpot subclass can match, so a Hyperlink and a KeyHotSpot with the same position,
        // width and text compare equal.
        if(! (obj instanceof HotSpot)) {
            return false;
        }
        HotSpot a = (HotSpot)obj;
        if(a.x != x || a.width != width) {
            return false;
        }
        // A null text on either side makes the two unequal, even when both texts are null.
        if((a.text == null) || (text == null) || (! a.text.equals(text))) {
            return false;
        }
        return true;
    }
    
    /**
     * @return the object hashcode, used in the determination
     * whether two objects of this type is the same or not.
     */
    @Override
    public int hashCode() {
        // The hash covers the same fields as equals.
        return Objects.hash(x, width, text);
    }

    /**
     * Parses the specified character array for any hotspots, i.e. any sequences of
     * characters representing web addresses, etc. If any is found insert these into
     * the known hotspots.
     * @param line The bytebuffer to be parsed
     * @param oldList the previous list of hotspots
     * @return the new list of hotspots
     */
    public final List<HotSpot> parse(final char[] line, final List<HotSpot> oldList) {
        // don't do anything if the hotspot is inactive
        if(!active) {
            // An inactive hotspot finds nothing: the caller collects every kind into a new list.
            return new ArrayList<HotSpot>();
        }

        final int len = line.length;
        // x holds the start of the current run of text, or -1 while no run is open.
        int ii, x = 0;
        ArrayList<HotSpot> list = new ArrayList<HotSpot>();

        for(ii = 0;ii < len;ii++) {
            // A zero character ends the run; it is also the marker that addHotSpot writes over
            // text it has taken, so a later parse does not match that text again.
            if(line[ii] == '\0') {
                if(x >= 0) {
                    // check returns the index to resume from; the loop's increment then moves one
                    // past it.
                    ii = check(line, list, x, ii);
                }
                x = -1;
            } else if(ii < len - 1 && line[ii] == ' ' && line[ii + 1] == ' ') {
                if(x >= 0) {
                    ii = check(line, list, x, ii + 2);
                }
                x = -1;
            } else if(x < 0) {
                x = ii;
            }
        }

        // A run that reaches the end of the line is checked once more after the loop, with the
        // line length as its end.
        if(x >= 0) {
            check(line, list, x, len);
        }

        // When every new hotspot equals the old one at the same index, the old list object is
        // returned, so callers can tell by identity that nothing changed.
        if(oldList.size() == list.size()) {
            for(ii = list.size() - 1; ii >= 0; ii--) {
                if(! list.get(ii).equals(oldList.get(ii))) {
                    break;
                }
            }
            if(ii < 0) {
                // no hotspots or hotspot positions which we don't wanna change...
                return oldList;
            }
        }
        return list;
    }

    /**
     * Position and length of hotspot
     */
    public int x, width;

    /**
     * Text in the hotspot
     */
    public String text;

    /**
     * True if the hotspot shall handle drawing or not
     */
    protected boolean active;

    /**
     * Handle the specified hotspot and add it to the list.
     *
     * @param spot hotspot to add
     * @param line The bytebuffer to be parsed
     * @param list the new list of hotspots
     * @param x index into line
     * @param len length of string to handle
     */
    protected char[] addHotSpot(final HotSpot spot, final char[] line, final List<HotSpot> list, final int x, final int len) {
    	// Any failure here, such as a range past the end of the line, is rethrown as an
    	// InternalError.
    	try {
	        spot.x = x;
	        spot.width = len;
	        String lineString = new String(line);
	        // This sets the text of the parsing object itself, not of spot; spot's text is set
	        // below.
	        this.text = lineString.substring(x, x + len);
	        list.add(spot);
	
	        StringBuilder text = new StringBuilder(len);
	        for(int jj = 0;jj < len;jj++) {
	            text.append(line[x + jj]);
	            // Each copied character is replaced by 0 in the caller's array, so the text is
	            // consumed and ends any run that later scanning reaches.
	            line[x + jj] = 0;
	        }
	        spot.text = text.toString();
    	}
    	catch (Exception e) {
    		throw new InternalError(e.toString());
    	}
        return line;
    }
}
