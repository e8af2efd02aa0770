/*
 * Draws a tile-map battle view and its screen effects. followTarget eases the camera position held
 * in GameContext toward a point ahead of a unit and flags a redraw. paint keeps an offscreen
 * wrap-around image of the tiles, renders only newly exposed columns and rows through renderTiles,
 * and copies the image to the screen in up to four clipped pieces. paintObjects then walks map
 * cells from back to front, drawing cell overlays, units and pending skill animations. Shake,
 * flash, blackout and fade state live in fields that the draw helpers read, and reset clears them
 * and forces a full tile redraw on the next paint.
 */
package jdev;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
	
	private GameContext level;
	/**
	 * Starts at -1, so any other key returned by lookup counts as a change on the first draw.
	 */
	private int cachedKey = -1;
	/**
	 * These are static, so every instance shares the same scroll offsets and redraw state.
	 */
	private static int lastOffsetX, lastOffsetY, offsetX = 0, offsetY = 0;
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private int bufferWidth = 0, bufferHeight = 0;
	private short viewWidth = 0, viewHeight = 0;
	/**
	 * Tile column and row ranges last written into the buffer. paint compares them with the new
	 * range so it renders only the difference.
	 */
	private static int lastColStart, lastColEnd, lastRowStart, lastRowEnd;
	/**
	 * Static, so calling reset on any instance forces a full buffer redraw for all instances.
	 */
	private static boolean firstDraw = true;
    private static int pendingCount = 0;

     /**
      * Counts down once per applyShake call while it is positive.
      */
     protected byte shakeTime;
     protected byte shakeFlags;
     protected byte shakeX;
     protected byte shakeY;
     /**
      * While nonzero, even values make drawFlash fill the view white, and paintObjects skips cell
      * overlays on those same frames.
      */
     protected byte flashTime;
     protected boolean blackScreen;


     /**
      * A set bit in shakeFlags keeps that axis's offset unchanged instead of re-randomizing it
      * each frame.
      */
     private static final byte FOLLOW_HORIZONTAL = 1;
     private static final byte FOLLOW_VERTICAL = 2;

    protected boolean active = false;
    
	public GameData(GameContext context) {
		level = context;

        viewWidth = level.screenWidth;
        // The view height is taken from spriteContext[3], the same entry paintObjects uses as the
        // bottom edge for its visibility test.
        viewHeight = level.spriteContext[3];
	}

	/**
	 * Resets the redraw, shake, flash, blackout and fade state
	 */
	public final void reset() {
		// Clearing firstDraw makes the next paint render the whole visible tile range again.
		// Setting fadeHeight to 0 removes any fade bars at once.
		firstDraw = true;
		flashTime = 0;
		blackScreen = false;
		shakeTime = 0;
		shakeFlags = 0;
		shakeY = 0;
		shakeX = 0;
		fadingOut = false;
		fadeHeight = 0;
	}
	
	/**
	 * Makes the tiled map scroll with the specified character
	 * @param p the player object to use
	 */
	public final void followTarget(BattleUnit p) {
		short tempX = level.posX;
		short tempY = level.posY;
         int px;
         int py;
        // Bits 10 to 15 of flags give a speed from 0 to 63 pixels per call.
        int speed = ( ( p.flags >> 10 ) & 0x3f );
        int halfSpeed = speed / 2;

        //targetX
        if( ( px = p.stats[ 0 ] + ( GameContext.directions[ p.attrs[ 9 ] ][ 0 ] * level.stepSize[ 0 ] ) ) > level.posX ) {
            // When the target is more than two steps away, move at full speed. Otherwise move by
            // half the speed, snapping straight to the target when it is closer than that. With
            // speed 8 and distance 3, the camera moves 3.
            if( ( px - level.posX ) > ( level.stepSize[ 0 ] << 1 ) ) {
                level.posX += speed;
            } else if( halfSpeed > px - level.posX )
                level.posX += px - level.posX;
            else level.posX += halfSpeed;
        } else if( px < level.posX ) {
            if( ( px - level.posX ) < - ( level.stepSize[ 0 ] << 1 ) ) {
                level.posX -= speed;
            } else if( halfSpeed > level.posX - px )
                level.posX -= level.posX - px;
            else level.posX -= halfSpeed;
        }

        //targetY
        if( ( py = p.stats[ 1 ] + ( GameContext.directions[ p.attrs[ 9 ] ][ 1 ] * level.stepSize[ 1 ] ) ) > level.posY ) {
            if( ( py - level.posY ) > ( level.stepSize[ 1 ] << 1 ) ) {
                level.posY += speed;
            } else if( halfSpeed > py - level.posY )
                level.posY += py - level.posY;
            else level.posY += halfSpeed;
        } else if( py < level.posY ) {
            if( ( py - level.posY ) < - ( level.stepSize[ 1 ] << 1 ) ) {
                level.posY -= speed;
            } else if( halfSpeed > level.posY - py )
                level.posY -= level.posY - py;
            else level.posY -= halfSpeed;
        }

        // Compares the target, not the new position, with the camera position at entry. So any
        // unreached target triggers moveCamera and dirty bit 2.
        if( py != tempY || px != tempX ) {
            level.moveCamera( level.posX, level.posY, false, false );
            level.dirtyFlags |= 2;
        }
	}
	
	
	/**
	 * Draws the visible part of the tile map
	 * @param gr The graphics object to use
	 */
	public final synchronized void paint(Graphics gr) {
		offsetX = - level.viewport[6];
		offsetY = - level.viewport[7];
		
		/** Initialize the wrap-around tile buffer first, two tiles larger
		 *  than the view in each direction */
		
		if (buffer == null) {
			// The buffer is whole 16-pixel tiles, two more than fit the view. For a width of 176:
			// (11+2)*16 = 208.
			bufferWidth = (((viewWidth / 16) + 2) * 16);
			bufferHeight = (((viewHeight / 16) + 2) * 16);
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
        
		if(firstDraw) {
			// If the key from lookup changed since the last full draw, the offsets are re-read and
			// remembered as the new baseline.
			int tmpKey = level.lookup(2, 0, false);
			if(cachedKey != tmpKey) {
				cachedKey = tmpKey;
				offsetX = -level.viewport[6];
				offsetY = -level.viewport[7];
			}
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
		}
        if(lastOffsetX != offsetX || lastOffsetY != offsetY){
        	lastOffsetX = offsetX;
        	lastOffsetY = offsetY;
        }
        int posx = offsetX;
        int posy = offsetY;
        
		int xpos0;
		int xpos1;
		int ypos0;
		int ypos1;
		
		// Visible tile range: the first tile under the offset, plus enough tiles to cover the view
		// and one partly shown tile.
		xpos0 = posx / 16;
		xpos1 = xpos0 + (viewWidth / 16) + 1;
		ypos0 = posy / 16;
		ypos1 = ypos0 + (viewHeight / 16) + 1;
		
		if(firstDraw) {
			firstDraw = false;
			renderTiles(bufferGraphics, xpos0, ypos0,
				xpos1, ypos1);
			lastColStart = xpos0;
			lastRowStart = ypos0;
			lastColEnd = xpos1;
			lastRowEnd = ypos1;
		}
		
		// Moving right renders only columns past the old end. Moving left renders only columns
		// before the old start. Rows use the current range.
		if(lastColStart != xpos0) {
			int lastX0;
			int lastX1;
			if(lastColStart < xpos0) {
				lastX0 = lastColEnd + 1;
				lastX1 = xpos1;
			} else {
				lastX0 = xpos0;
				lastX1 = lastColStart - 1;
			}
			renderTiles(bufferGraphics, lastX0, ypos0,
				lastX1, ypos1);
			lastColStart = xpos0;
			lastColEnd = xpos1;
		}
		if(lastRowStart != ypos0) {
			int lastY0;
			int lastY1;
			if(lastRowStart < ypos0) {
				lastY0 = lastRowEnd + 1;
				lastY1 = ypos1;
			} else {
				lastY0 = ypos0;
				lastY1 = lastRowStart - 1;
			}
			renderTiles(bufferGraphics, xpos0, lastY0,
				xpos1, lastY1);
			lastRowStart = ypos0;
			lastRowEnd = ypos1;
		}
	
		int bufPX, bufPY, bufX, bufY;
		
		// Buffer coordinates of the view's top-left and bottom-right corners, taken modulo the
		// buffer size. An end value below the start value means the view wraps past the buffer
		// edge.
		bufPX = posx % bufferWidth;
		bufPY = posy % bufferHeight;
		bufX = (posx + viewWidth) % bufferWidth;
		bufY = (posy + viewHeight) % bufferHeight;

		// With wrapping, the left piece is viewWidth - bufX wide, which equals bufferWidth -
		// bufPX. With width 208, view 176 and x 100: bufX = 68, so a 108-wide piece is followed by
		// a 68-wide piece from buffer x 0.
		if(bufX > bufPX) {
			if(bufY > bufPY) {
				drawBufferPart(gr, bufPX, bufPY, viewWidth, viewHeight, 0, 0);
			} else {
				drawBufferPart(gr, bufPX, bufPY, viewWidth, viewHeight - bufY, 0, 0);
				drawBufferPart(gr, bufPX, 0, viewWidth, bufY, 0, 0 + viewHeight - bufY);
			}
		} else {
			if(bufY > bufPY) {
				drawBufferPart(gr, bufPX, bufPY, viewWidth - bufX, viewHeight, 0, 0);
				drawBufferPart(gr, 0, bufPY, bufX, viewHeight,
				               viewWidth - bufX, 0);
			} else {
				// Four pieces in order: top-left, bottom-left, top-right, bottom-right, each
				// copied from the matching buffer corner.
				drawBufferPart(gr, bufPX, bufPY, viewWidth - bufX, viewHeight - bufY, 0, 0);
				drawBufferPart(gr, bufPX, 0, viewWidth - bufX, bufY, 0, 0 + viewHeight - bufY);
				drawBufferPart(gr, 0, bufPY, bufX, viewHeight - bufY,
				               viewWidth - bufX, 0);
				drawBufferPart(gr, 0, 0, bufX, bufY, viewWidth - bufX, 0 + viewHeight - bufY);
			}
		}
		
		// Restores a full-view clip so later drawing is not limited to the last copied piece.
		gr.setClip(0, 0, viewWidth, viewHeight);
	}
	
    private void drawBufferPart(Graphics g, int x, int y, int w, int h,
							           int dx, int dy) {
		// Clips to the destination rectangle, then draws the whole buffer shifted so that source
		// point (x,y) lands on (dx,dy). Anchor 0 means top-left.
		g.setClip(dx, dy, w, h);
		g.drawImage(buffer, dx - x, dy - y, 0);
	}

	private void renderTiles(Graphics graphics, int startX, int startY, int endX, int endY) {
	    int row, col, tilePixelW, tilePixelH;
	    
	    // Clamps the range to the map, indexed tiles[row][col]. A range that lies fully outside
	    // the map draws nothing.
	    if (startY < 0) { startY = 0; }
	    if (endY > level.tiles.length-1) { endY = (level.tiles.length-1); }
	    if (startX < 0) { startX = 0; }
	    if (endX > level.tiles[0].length-1) { endX = (level.tiles[0].length-1); }
		
		// Tile pixel positions wrap modulo the buffer size, so each map tile always occupies the
		// same buffer slot.
		tilePixelH = (startY<<4) % bufferHeight;
		
		for (row = startY; row <= endY; row++) {
			tilePixelW = (startX<<4) % bufferWidth;
			for (col = startX; col <= endX; col++) {
				// Get the tile
				
				int ra;
				// The tile index is taken from a bit field. Index ra uses entry 2*ra-2 of
				// tileFlags, so ra=3 reads entry 4. Zero or out-of-range indexes draw a black
				// 16x16 square instead.
				if((ra = (level.tiles[row][col] >> level.tileParams[1]) 
			       	           & level.masks[0]) << 1 > 0 && ( ra << 1 ) <= level.tileFlags.length)
                {
					// The draw point is offset by 8 pixels, half a tile, from the slot's corner.
					level.renderer.drawSprite(graphics, level.tileFlags[(ra << 1) - 2], tilePixelW + (8), tilePixelH + (8), null, 0, bufferWidth, bufferHeight);
	            }
	            else
	            {
	            	 graphics.setClip(tilePixelW, tilePixelH, 16, 16);
					 graphics.setColor(0);
	            	 graphics.fillRect(tilePixelW, tilePixelH, 16, 16);
	            }
				
	            tilePixelW += 16;
	            // Wraps back to the buffer's left edge. The subtraction relies on each step adding
	            // one tile width.
	            if(tilePixelW >= bufferWidth) { tilePixelW -= bufferWidth; }
			}
			// Next tile row
			tilePixelH += 16;
			if(tilePixelH >= bufferHeight) { tilePixelH -= bufferHeight; }
		}
	}

	public final void paintObjects(Graphics graphics)
	{
		// With no map loaded nothing is drawn, and the unit and animation lists are not walked.
		if(level.tiles ==  null) return;

        int xtmax = level.viewport[4]+3 ;
        if(xtmax > ( level.tiles[0].length -1 )) {
            xtmax =  level.tiles[0].length -1;
        }

            // Receives the viewport array and runs before entries 0 and 1 are read as the starting
            // screen point.
            level.toWorld( xtmax , level.viewport[3], level.viewport );

		int px = level.viewport[0] + level.viewport[6];
        int py = level.viewport[1] + level.viewport[7];
        
		int spriteX = 0, spriteY = 0;

		int column = level.viewport[3];
		int xCount = level.viewport[5]+5;
		int minRow = level.viewport[2]-3;
		int unitIndex = 0;
		int overlayIndex = 0;
		minRow = minRow < 0 ? 0 : minRow;
		// The first tiles index runs over columns here, so xCount is capped at tiles.length, while
		// rows start at xtmax and count down to minRow.
		xCount = xCount > level.tiles.length ? level.tiles.length : xCount;
        
		for (; column < xCount; column++) {
            int row = xtmax;
			spriteX = px;
			spriteY = py;
			
			for (; row >= minRow; row--) {
				// only cells near the screen are drawn
				boolean drawUnitAndObjecta = false;
	
					// A cell counts as near the screen when its sprite box overlaps the
					// spriteContext bounds widened by 72 pixels left and right and 120 pixels
					// below.
					if((spriteX + (level.tileParams[10] >> 1)) > ( level.spriteContext[0] - 72 ) 
						&& (spriteY + (level.tileParams[11] >> 1)) > (level.spriteContext[1] ))
					{
					if((spriteX - (level.tileParams[10] >> 1)) < (level.spriteContext[2] + 72) ) 
					{
					if((spriteY - (level.tileParams[11] >> 1)) < (level.spriteContext[3] + 120))
					{
						drawUnitAndObjecta = true;
								
					} 
	
					}			
					}
				if(drawUnitAndObjecta) {
					int colorControl = (level.tiles[column][row] >> level.tileParams[2]) & level.masks[1];
		            // Cell overlays are hidden during a blackout and on the even flash frames that
		            // drawFlash fills white.
		            if(colorControl > 0 && !blackScreen
                            && ( flashTime == 0 || ( flashTime % 2 == 1 ) ) ) {
		            	level.renderer.drawSprite(graphics, level.renderer.frameTable[level.idTable[0][colorControl - 1]][0], spriteX,
		                		spriteY,level.counters[0] / 2, -1, level.spriteContext);
		            }
		            
				}
				
				// units must be ordered by attrs[1] ascending, then attrs[0] descending, to match
				// this walk. unitIndex never moves back, so units in cells that are off screen are
				// passed over without being drawn.
				for(; unitIndex < level.units.size();)
				{
					BattleUnit u = (BattleUnit) level.units.elementAt(unitIndex);
					if(u.attrs[1] > column)
						break;
					else if(u.attrs[1] == column && u.attrs[0] < row)
						break;
					if(drawUnitAndObjecta) {
						u.draw(graphics,level.spriteContext);
						u.drawOverlay(graphics, level.spriteContext);					
					}
					unitIndex++;
				}
				
				for(; overlayIndex < level.actions.pending.size(); overlayIndex++)
				{
					SkillAnimation u = (SkillAnimation) level.actions.pending.elementAt(overlayIndex);
					// A marker entry is consumed by the extra increment, because break skips the
					// loop's own increment. The next cell then resumes after it.
					if(u._objState[3] == -1) // a marker entry ends this cell
					{
						overlayIndex++;
						break;
					}
					if(u._objState[1] > column)
						break;
					else if(u._objState[1] == column && u._objState[0] < row)
						break;
					
					if(drawUnitAndObjecta) {
						u.render(graphics,level.spriteContext);
					}
				}
				
				// Each step down a row moves the screen point by tileParams[7] down and
				// tileParams[6] left. Each new column adds tileParams[9] and tileParams[8].
				spriteY += level.tileParams[7];
				spriteX -= level.tileParams[6];

	            
			}
			px += level.tileParams[9];
			py += level.tileParams[8];

		}

	}
	
	protected final void applyShake( Graphics g ) {
		if (shakeTime > 0) {
            // Always true inside the outer test, so the counter drops by one each call.
            if (shakeTime > -1) {
                -- shakeTime ;
            }
            if ( ( shakeFlags & FOLLOW_HORIZONTAL ) == 0) {
                // The offset is three times (randomInt(3) - 1), giving -3, 0 or 3 for results 0 to
                // 2.
                shakeX = (byte) ( ( level.randomInt( 3 ) - 1 ) * 3 );
            }
            if ( ( shakeFlags & FOLLOW_VERTICAL ) == 0) {
                shakeY = (byte) ( ( level.randomInt( 3 ) - 1 ) * 3 );
            }
            // On the last tick the offsets are zeroed, so the final translate leaves the view
            // unshifted.
            if ( shakeTime <= 0 ) {
                shakeY = shakeX = 0;
            }
            //do the shake
            g.translate( shakeX, shakeY );
        } else {
            shakeFlags = 0;
        }
	}
	final boolean drawFlash(Graphics g) {
        if ( flashTime > 0 ) {
            // flashTime is not decremented here. Odd values draw nothing and return false, so the
            // caller sees a flicker as the counter changes.
            if ( (flashTime) % 2 != 0 ) {
                return false;
            } else {
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 0, viewWidth, viewHeight );
                return true;
            }
        } else {
            return false;
        }
    }
	/**
	 * Returns true after filling the view black, telling the caller that the view is covered.
	 */
	final boolean drawBlackout( Graphics g )
    {
        if ( blackScreen )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, viewWidth, viewHeight );
            return true;
        }
        return false;
    }

    protected boolean fadingOut;
    protected short fadeHeight;

    /**
     * Black bars grow from the top and bottom by 2 pixels per call up to 60 while fading out, and
     * shrink by 2 per call afterwards.
     */
    final void drawFade( Graphics g )
    {
        if ( fadingOut )
        {
			if ( fadeHeight < 60 )
			{
	            fadeHeight += 2;
			}

            g.setColor( 0 );
            g.fillRect( 0, 0, viewWidth, fadeHeight );
            g.fillRect( 0, level.screenHeight - fadeHeight, viewWidth,
                        level.screenHeight );
        }
        else
        {
            // The height is reduced before drawing, so the call that reaches 0 draws nothing.
            if ( fadeHeight > 0 )
            {
                fadeHeight -= 2;

                g.setColor( 0 );
                g.fillRect( 0, 0, viewWidth, fadeHeight );
                g.fillRect( 0, level.screenHeight - fadeHeight, viewWidth,
                            level.screenHeight );
            }
        }
    }
}
