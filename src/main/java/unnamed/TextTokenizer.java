package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextTokenizer implements Enumeration { 
    private int      pos;
    private int      tokenEnd;
    private int      length;
    private String   text;
    private String     delimiters;
    private boolean    returnDelims;
    private boolean    skipPending;
    private char       maxDelim;
    private void computeMaxDelim(){
        if (delimiters == null){
            maxDelim = '\u0000';
            return;
        }
        char max = '\u0000';
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (max < c){
                max = c;
            }
        }
        maxDelim = max;
    }

    private TextTokenizer(String str, String delimiters, boolean isreturnDelims){
        pos          = 0;
        skipPending  = false;
        tokenEnd     = -1;
        text         = str;
        length       = text.length();
        this.delimiters   = delimiters;
        returnDelims      = isreturnDelims;
        computeMaxDelim();
    }

    public TextTokenizer(String str, String delimiters){
        this(str, delimiters, false);
    }

    private int skipDelimiters(int startPos){
        if(delimiters==null) throw new NullPointerException();
        int pos = startPos;
        if(!returnDelims){
           do
           {
                if(pos>=length) break;
                char c=text.charAt(pos);
                if(c>maxDelim || delimiters.indexOf(c)<0) break;
                pos++;
            }while(true);
        }
        return pos;
    }

    private int scanToken(int startPos){
        int pos = startPos;
        do
        {
            if(pos>=length) break;
            char c=text.charAt(pos);
            if(c<=maxDelim && delimiters.indexOf(c)>=0) break;
            pos++;
        }while(true);
        if (returnDelims && startPos == pos){
            char c1 = text.charAt(pos);
            if (c1 <= maxDelim && delimiters.indexOf(c1) >= 0){
                pos++;
            }
        }
        return pos;
    }

    private boolean hasMoreTokens(){
        tokenEnd = skipDelimiters(pos);
        if (tokenEnd < length){
            return true;
        }
        return false;
    }

    public final String nextToken(){
        pos = (tokenEnd >= 0 && !skipPending) ? tokenEnd : skipDelimiters(pos);
        skipPending = false;
        tokenEnd = -1;
        if (pos >= length){
            throw new NoSuchElementException();
        }
        int startPos = pos;
        pos = scanToken(pos);
        return text.substring(startPos, pos);
    }

    public final boolean hasMoreElements(){
        return hasMoreTokens();
    }

    public final Object nextElement(){
        return nextToken();
    }

    public final int countTokens(){
        int tokenCount = 0;
        int currentPos = pos;
        do
        {
            if(currentPos>=length) break;
            int  tokEnd=skipDelimiters(currentPos);
            if(tokEnd>=length) break;
            currentPos=scanToken(tokEnd);
            tokenCount++;
        }while(true);
        return tokenCount;
    }
    
    public static final void drawWrappedText(String text, Graphics g, int x, int y, 
                                             	int maxWidth, int maxHigh, int paddingX, int paddingY, boolean baseline, 
                                             	int col, Font font){
        g.setFont(font);
        g.setColor(col);
        int length = text.length();
        int i = 0;
        int cx = x + paddingX;
        int cy = y + paddingY;
        int fontHigh = font.getHeight();
        if(baseline)
           fontHigh = font.getBaselinePosition();
        while (i < length){
            char currentChar = text.charAt(i);
            if (currentChar == '\n'){
                cx = x + paddingX;
                cy += fontHigh;
                i++;
                continue;
            }
            if (currentChar == '\t'){
                cx += font.charWidth(' ') * 2;
                i++;
                continue;
            }
            if (cx + font.charWidth(currentChar) < x + maxWidth){
                g.drawChar(currentChar, cx, cy, Graphics.LEFT | Graphics.TOP);
                i++;
                cx += font.charWidth(currentChar);
            } else {
                if (cy + 2 * font.getBaselinePosition() >= y + maxHigh){
                    return;
                }
                cy += fontHigh;
                cx = x + paddingX;
                g.drawChar(currentChar, cx, cy, Graphics.LEFT | Graphics.TOP);
                i++;
                cx += font.charWidth(currentChar);
            }
        }
    }
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2){
        if (y2 + h2 > y1 && y2 < y1 + h1){
            if (x2 + w2 > x1 && x2 < x1 + w1){
                    return true;
            }
        }
        return false;
    }

}
