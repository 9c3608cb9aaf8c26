/*
 * Draws text in a rectangle in one of two ways. The first is a wrapped, paged block whose top edge
 * scrollY is moved by scrollUp, scrollDown and tickScroll. The second is a one-line marquee that
 * slides six pixels left on each paint until it has drifted by repeatCount label widths. setText
 * or setTextWithFont must run before paintPaged, since only they set length, and both reset
 * scrollY so the next paint picks the start position. paintPaged records scrollingUp and hasMore,
 * which the scroll methods read.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText{
    private  String    	text,
                        label;
    private int       	length,
    				    repeatCount,
    				    offsetX,
                        textWidth,
                        bgColor,
                        textColor;
    /**
     * True while no marquee runs: setMarquee clears it and drawMarquee sets it again once the
     * label has scrolled away.
     */
    public boolean       done;
    // scrollY == -500 means the start position is not set yet
    private int       areaHeight, 
                        scrollY,
                        lineHeight,
                        areaWidth;
    private static byte scrollStep = 1;
    private Font        font;
    private int         color;
    private boolean         hasMore;
    private boolean         scrollingUp;
    private static ScrollText instance;

    public ScrollText(){
        font       = Font.getDefaultFont();
        // Adds 2 px of line spacing to the default font. setTextWithFont uses the bare font height
        // instead.
        lineHeight = font.getHeight() + 2;
        areaHeight = areaWidth = 0;
        scrollY    = -500;
        text       = " ";
        done       = true;
    }

    public static ScrollText getInstance(){
        if (instance == null){
            instance = new ScrollText();
        }
        return instance;
    }

    public final void setTextWithFont(String text, int col, Font font){
        this.text = text;
        length = text.length();
        this.font = font;
        lineHeight = this.font.getHeight();
        color  = col;
        scrollY = -500;
    }
    
    public final void setText(String text){
        this.text = text;
        length = text.length();
        scrollY = -500;
    }

    /**
     * arrows reserves 5 px at the top and draws up and down arrows. When loop is true the text loops.
     */
    public final void paintPaged(Graphics g, int gX, int gY, int gW, int gH, boolean arrows, boolean loop){
        int color_keep = g.getColor();
        Font fnt=g.getFont();

        areaWidth  = gW;
        areaHeight = gH;
        int h=areaHeight;
        int y2=gY;
        g.setColor(color);
        g.setFont(this.font);
        if(arrows)
        {
            // On the first paint after new text, the first line starts 5 px below the area top,
            // under the up arrow.
            if(scrollY==-500){
                scrollY=gY+5; 
            }
            h -= 5;
            y2 += 5;
            if(scrollY<gY+5){
                g.fillTriangle(gX+areaWidth/2, gY, 
                				gX+areaWidth/2+3, y2, 
                				gX+areaWidth/2-3, y2);
            }
        }else
        if(scrollY==-500){
            scrollY=gY;
        }
        // True when lines lie above the visible top, which lets scrollUp move the text back down.
        if(scrollY<gY){
            scrollingUp=true;
        }else{
            scrollingUp=false;
        }
        int cx=gX, cy=scrollY;
        int i = 0;
        // Lines are laid out from scrollY even above the area, but only characters at or below y2
        // are drawn, so hidden lines still use up text. Example: with area top 0, lineHeight 14
        // and scrollY -28, the first two lines are skipped.
        while(cy<gY+h-lineHeight){
            char ch=text.charAt(i);
            // A newline or tab also reaches the end-of-text check below.
            if (ch == '\n'){
                cx = gX;
                cy += lineHeight;
                i++;
            }else if (ch == '\t'){
                cx += font.charWidth(' ') * 2;
                i++;
            }else if (cx+font.charWidth(ch) < gX+areaWidth){
                if(cy>=y2)
                    g.drawChar(ch, cx, cy, Graphics.LEFT | Graphics.TOP);
                i++;
                cx += font.charWidth(ch);
            }else{
                // Stops when the next line's bottom edge would reach or pass the bottom of the
                // area.
                if (cy+2*lineHeight >= gY+h){
                    break;
                }
                cy += lineHeight;
                cx = gX;
                if(cy>=y2)
                    g.drawChar(ch, cx, cy, Graphics.LEFT | Graphics.TOP);
                i++;
                cx += font.charWidth(ch);
            }
            if(i==length){
                // in looping mode the text starts again after a blank line
                if(loop){
                    i=0;
                    cy+=lineHeight<<1;
                    cx=gX;
                    continue;
                }
                break;
            }
        }
        // hasMore is cleared only when the whole text fitted without looping. Otherwise scrollDown
        // may move the text and a down arrow is drawn.
        if(i>=length && !loop){
            hasMore = false;
        }else{
            hasMore = true;
            if(arrows)
            {
                g.fillTriangle(gX+areaWidth/2-3,gY+areaHeight-5,
                		   gX+areaWidth/2+3,gY+areaHeight-5,
                		   gX+areaWidth/2  ,gY+areaHeight);
            }
        }
        g.setColor(color_keep);
        g.setFont(fnt);
    }

	
    public final void setMarquee(String info, int count, int background, int foreground){
        label = info;
        repeatCount = count;
        textWidth = font.stringWidth(label);
        offsetX = 0;
        done = false;
        bgColor   = background;
        textColor = foreground;
    }

    public final void paintMarquee(Graphics g, int st_x, int st_y, int areaWidth){
        if (!done){
            drawMarquee(g, st_x, st_y, areaWidth);
        }
    }

    private void drawMarquee(Graphics g, int st_x, int st_y, int areaWidth){
        int areaHeight = font.getHeight();
        // The label starts two space widths inside the right edge and moves left by offsetX.
        // Example: st_x 0, width 176, offsetX 12 and space width 4 give cx = 156.
        int cx = st_x + areaWidth - offsetX - font.charWidth(' ') * 2;
        int cy = st_y;
        int i = 0;
        int passes = 0;
        g.setColor(bgColor);
        g.fillRoundRect(st_x, st_y, areaWidth, areaHeight, 3, 3);
        g.setColor(textColor);
        g.setFont(font);

        // Runs until repeatCount copies have been laid out or the text has moved past the left
        // edge by repeatCount label widths.
        while ((passes < repeatCount) & (cx > st_x - repeatCount * textWidth)){
            char ch=label.charAt(i);
            // A tab also reaches the wrap-around check below. Stops at the first character that
            // would cross the right edge. Characters left of st_x are skipped but still advance cx.
            if (ch == '\t'){
                cx += font.charWidth(' ') * 2;
            }else if (cx > st_x + areaWidth - font.charWidth(ch)){
                break;
            }else{
                if (cx > st_x){
                    g.drawChar(ch, cx, cy, Graphics.LEFT | Graphics.TOP);
                }
                cx += font.charWidth(ch);
            }
            i++;
            if (i == label.length()){
                cx += 2 * font.charWidth(' ');
                passes++;
                i = 0;
            }
        }
        // The marquee ends once it has drifted left by repeatCount label widths.
        if (cx <= st_x - repeatCount * textWidth){
            done = true;
        }
        offsetX += 6;
    }
    public final void scrollUp(){
        if (scrollingUp)
            scrollY+=scrollStep*lineHeight;
    }
    public final void scrollDown()
    {
        // Moves the text up by scrollStep lines, but only while the last paint reported text below
        // the bottom.
        if(hasMore)
        {
            scrollY-=scrollStep*lineHeight;
            if(scrollY<-500)
                scrollY=0;
        }
    }
    public final void tickScroll()
    {
        // Moves the text up one pixel per call whatever hasMore says, for continuous scrolling.
        scrollY--;
        if(scrollY<-500)
            scrollY=0;
    }
}
