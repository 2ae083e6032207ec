/*
 * Wraps text to a pixel width and shows it one page of linesPerPage lines at a time. Either
 * constructor sets the layout, builds the lines array, then counts pages and resets to the first
 * page. scroll moves between pages, and draw renders the current page with the chosen alignment
 * and outline plus arrows marking further pages. setStyle and the centering methods change fields
 * that the next draw reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedTextBox
{
    Font font;
    int totalPages, pageIndex;
    int x, y, width, lineHeight, linesPerPage, frameCtr;
    int textColor = 0xffffff, outlineColor = -1, outlineWidth = 0;
    byte align;
    String lines[];

    public PagedTextBox(String text, int x, int y, int bwidth, int lineHeight, int maxLines, Font font)
    {
        // word wrapping is used
	setLayout(x, y, bwidth, lineHeight, maxLines, font);
	this.lines = TextRenderer.wrapText(text, bwidth, this.font, true);
	computePages(); //获得总页数
    }
	
    public PagedTextBox(String lines[], int x, int y, int width, int lineHeight, int maxLines, Font font)
    {
        //word wrapping is used
	setLayout( x, y, width, lineHeight, maxLines, font);
	Vector vctr = new Vector();
	String wrappedLines[] = null;
	for (int i = 0; i < lines.length; i++)
            {
                // Empty strings are kept as they are because wrapping one yields no lines, so the
                // blank line would otherwise vanish.
                if (lines[i].length() != 0)
                    {
                        wrappedLines = TextRenderer.wrapText(lines[i], width, this.font, true);
                        for (int j = 0; j < wrappedLines.length; j++)
                            vctr.addElement(wrappedLines[j]);
                        wrappedLines = null;
                    }
                else vctr.addElement(lines[i]);
            }
	this.lines = new String[vctr.size()];
	vctr.copyInto(this.lines);
	vctr = null;
	computePages();
    }
	
    public final void draw(Graphics g)
    {
        int curLineX;
        int index;
        ++frameCtr;
        if(lines==null) return;
        g.setFont( this.font);
	for (int i = 0; i < linesPerPage; i++)
        {
            // With 7 lines at 3 per page, page 2 covers indices 6 to 8, so only index 6 is drawn
            // and the rest are skipped.
            if ((index = i  + (pageIndex)*(linesPerPage) ) >= lines.length)
                continue;
	    switch(align)
                {
                case 3: //居中
                    // Half the spare width: a 60-pixel line in a 100-pixel box starts 20 pixels
                    // right of x.
                    curLineX = x + ( (width - TextRenderer.font.stringWidth(lines[index]) ) >> 1 );
                    break;
                case 1: //右对齐
                    curLineX = x + width - TextRenderer.font.stringWidth(lines[index]);
                    break;
                default: //左对齐
                    curLineX = x;
                }
	    TextRenderer.drawWavyString(g, lines[ index ], curLineX, this.y + lineHeight * i, textColor, outlineColor, outlineWidth);
        }
        // Screen mode 4 places both arrows at fixed spots; otherwise the down arrow sits just
        // below the last line slot and the up arrow just above it.
        if(GameCanvas.screenMode==4)
            {
                if (pageIndex < totalPages - 1)
                    GameCanvas.arrowSprite.drawFrame(g, 56, 114, 1, 2 );
                if (pageIndex > 0)
                    GameCanvas.arrowSprite.drawFrame(g, 56, 105, 1, 3 );
            }
        else
            {
                if (pageIndex < totalPages - 1)
                    GameCanvas.arrowSprite.drawFrame(g, 56, y + lineHeight * linesPerPage + 2, 1, 2 );
                if (pageIndex > 0)
                    GameCanvas.arrowSprite.drawFrame(g, 56, y + lineHeight * linesPerPage - 6, 1, 3 );
            }
    }

    private int getContentHeight()
    {
	if( lines == null )
	    return 0;
	else if( lines.length < linesPerPage )
	    return lineHeight * lines.length;
	else
	    return lineHeight * linesPerPage;
    }
	
    private void setLayout(int x, int y, int width, int lineHeight, int linesPerPage, Font font)
    {
        this.x = x;
        this.y = y;
	this.width = width;
	this.lineHeight = lineHeight;
	this.linesPerPage = linesPerPage;
	this.font = font;
    }

    private void computePages()
    {
    	// Ceiling division: 7 lines at 3 per page gives 2 plus 1 for the remainder, so 3 pages;
    	// linesPerPage must be non-zero or this throws ArithmeticException.
    	totalPages = lines.length / linesPerPage;
	if( lines.length % linesPerPage != 0 ) totalPages++;
	pageIndex = 0;
    }

    public final boolean isLastPage()
    {
    	if ( pageIndex >= totalPages - 1 ) return true;
    	return false;
    }
	
    public final void scroll(int keyCode) {
        // The absolute value lets negative key codes match the same cases; 2 and 56 go forward, 1
        // and 50 go back, stopping at the last and first page.
        switch (Math.abs(keyCode)) {
        case 2:
        case 56:
            if (pageIndex < totalPages - 1) pageIndex++;
            break;
        case 1:
        case 50:
            if (pageIndex > 0) pageIndex--;
            break;
        }
    }
    public final void centerHorizontally(){ x = ( TextRenderer.screenWidth - width ) >> 1; }
    /**
     * Two lines of height 12 on a 128-pixel screen give y = (128 - 24) >> 1 = 52; a page or more
     * is centered by one page's height.
     */
    public final void centerVertically(){ y = ( TextRenderer.screenHeight - getContentHeight() ) >> 1; }
    public final void setStyle(byte alignType, int textColor, int outlineColor, int outlineWidth)
	{
	this.align = alignType;
	this.textColor = textColor;
	this.outlineColor = outlineColor;
	this.outlineWidth = outlineWidth;
	}
}
