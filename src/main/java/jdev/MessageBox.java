package jdev;

import javax.microedition.lcdui.Graphics;

// MessageBox: 信息框/对话框类，管理游戏中的弹窗与按钮选择
public final class MessageBox {
    private DataUtil view;
    private GameContext game;
    public static String[] lines = null;
    private static byte style = 0;
    private String[] options = null;
    private short width;
    private short viewHeight;
    private short frameHeight;
    private short top;
    private byte buttons;
    private byte selected;
    private short[] icon = null;
    private static int alpha = 0;
    public String title = "";

    private int currentLine    = 0;
    private short charCount     = 0;
    private short charIndex;
    private String[] wrapped   = null;
    private byte animStep;
    /**
     * The first GameContext passed to getInstance is kept; later arguments are ignored.
     */
    private static MessageBox instance; // 基于View的单例模式

    private MessageBox(GameContext game) {
        this.game = game;
        this.view = game.data;
    }

    public static MessageBox getInstance(GameContext game) {
        if (instance == null) {
            instance = new MessageBox(game);
        }
        return instance;
    }

    public final void reset() {
        icon    = null;
        options = null;
        lines   = null;
        wrapped = null;
    }

    final void showWithIcon(String text, short[] iconData, int style) {
        // Flags 8 set no button bits, so any back or confirm key closes with 4.
        open(text, 8, 0, null, iconData, style);
    }

    final boolean confirm(String text, int style) {
        // Flags 11 are 8|2|1: confirm returns 1, back returns 2 (false), and the screen is fully
        // redrawn afterwards.
        if (open(text, 11, 0, null, null, style) == 1) {
            return true;
        }
        return false;
    }

    // -- 显示带多个选项的对话框 --
    final int choose(String text, String[] options) {
        int result;
        // Only a confirm (low byte 1) counts. Back gives 2 and returns -1. Example: option 2
        // confirmed returns 0x201, so 2.
        if (((result = open(text, 11, 0, options, null, 0)) & 255) != 1) {
            return -1;
        }
        return result >> 8;
    }

    /**
     * Modal: blocks until a result is set. Bits 0-2 of flags pick the buttons (1 confirm, 2 back,
     * 4 close on any action key) and bit 8 forces a full redraw on exit. The low byte of the
     * return is 1, 2 or 4; when options are given, the selected index sits in bits 8 and up.
     */
    private int open(String text, int flags, int reserved, String[] options, short[] iconData, int style) {
        MessageBox.style = (byte) style;
        this.width = (short) ((int) DataUtil.width - 16);
        icon = iconData;
        this.buttons = (byte) flags;
        switch(style) {
            case 0: 
            case 5: {
                this.width = (short) ((int) DataUtil.width - 36);
                lines = this.view.wrapText(text, this.width, true, 0, true);
                this.frameHeight = (short) (lines.length * this.view.lineHeight + 3);
                // For styles 0 and 5, frameHeight is always the larger (text plus 3 px), so both
                // heights end up equal. Example: 3 lines of 12 px gives 39.
                this.viewHeight = (short) Math.max(lines.length * this.view.lineHeight, this.frameHeight);
                break;
            }
            case 1: {
                this.frameHeight = (short) ((int) this.view.lineHeight * 3);
                this.width = (short) ((int) DataUtil.width - 32);
                lines = this.view.wrapText(text, this.width, true, 0, true);
                this.viewHeight = (short) Math.max(lines.length * this.view.lineHeight, this.frameHeight);
                break;
            }
            case 2: {
                this.frameHeight = (short) ((int) this.view.lineHeight * 3);
                this.width = (short) ((int) DataUtil.width - 32);
                lines = this.view.wrapText(text, this.width, true, 0, true);
                // One extra line leaves room for the title drawn above the text.
                this.viewHeight = (short) (lines.length * this.view.lineHeight + this.view.lineHeight);
                this.frameHeight = this.viewHeight;
                this.icon = (short[]) this.view.arrowSheet.elementAt(1);
                // The default title is used only when none was set; it is cleared again on close.
                if(this.title.equals("")) {
                    this.title = this.game.texts[97];
                }
                break;
            }
            case 3: {
                this.width = (short) ((int) DataUtil.width - 16);
                lines = this.view.wrapText(text, this.width, true, 0, true);
                this.viewHeight = (short) (lines.length * this.view.lineHeight);
                break;
            }
            case 4: {
                // Style 4 text runs vertically, so the screen height sets the wrap width.
                this.width = (short) ((int) DataUtil.screenHeight - this.view.lineHeight);
                lines = this.view.wrapText(text, this.width, true, 0, false);
                this.viewHeight = (short) (lines.length * this.view.lineHeight);
                break;
            }
            case 6: {
                this.frameHeight = (short) ((int) this.view.lineHeight * 3);
                this.width = (short)((int)DataUtil.width - 32);
                // Splits on the character 'a' instead of wrapping to the width.
                lines = DataUtil.split(text,'a');
                this.viewHeight = (short)(lines.length * this.view.lineHeight + this.view.lineHeight);
                this.frameHeight = this.viewHeight;
                this.icon = (short[])this.view.arrowSheet.elementAt(1);
                //题目
                if(this.title.equals("")) {
                    this.title = this.game.texts[97];
                }
                break;
            }
            default: {
                break;
            }
        }
        // Extra half line for the button row.
        if((this.buttons & 7) != 0) {
            this.viewHeight = (short)(this.viewHeight + this.view.lineHeight / 2);
        }
        if(options != null) {
            this.options = options;
            this.viewHeight = (short)(this.viewHeight + options.length * this.view.lineHeight);
            this.frameHeight = (short) ((int) this.frameHeight + options.length * this.view.lineHeight);
        }
        // Clamps to the screen minus a 24 px margin; scrollMax counts the overflow in whole lines,
        // truncated. Example: viewHeight 300, screen 280, lineHeight 16 gives (300-280+24)/16 = 2
        // and a height of 256.
        if(this.viewHeight > DataUtil.screenHeight - 24) {
            this.view.scrollMax = (this.viewHeight - DataUtil.screenHeight + 24) / this.view.lineHeight;
            this.viewHeight = (short) ((int) DataUtil.screenHeight - 24);
            if((this.buttons & 7) != 0) {
                // The button row adds two more scroll steps.
                this.view.scrollMax += 2;
            }
        }
        else {
            this.view.scrollMax = 0;
        }
        int result = 0;
        this.view.scrollPos = 0;
        this.selected = 0;
        this.top = (short)(DataUtil.screenHeight - this.viewHeight - 40);
        switch(style) {
            case 1: {
                this.top = (short)(DataUtil.screenHeight - this.frameHeight - 60);
                // Grows the box: animStep 40, 60, 80, 100 over four refreshes. paint scales the
                // box by animStep/100 and draws text only at 100.
                this.animStep = 20;
                while(this.animStep < 100) {
                    this.animStep += 20;
                    this.view.refresh();
                    DataUtil.sleep(10);
                }
                this.layoutLines(lines, this.frameHeight, this.width, this.top, style);
                break;
            }
            case 6:
            case 2: {
                this.top = (short)(DataUtil.screenHeight / 2 - this.viewHeight / 2);
                this.animStep = 20;
                while(this.animStep < 100) {
                    this.animStep += 20;
                    this.view.refresh();
                    DataUtil.sleep(10);
                }
                this.layoutLines(lines, this.viewHeight, this.width, this.top, style);
                break;
            }
            case 3: {
                this.top = (short)(DataUtil.screenHeight - DataUtil.screenHeight / 4);
                // Bumps the separator down half a line and back, one pixel per 10 ms.
                while(this.view.banner.lineOffset < this.view.lineHeight / 2) {
                    ++this.view.banner.lineOffset;
                    this.view.refresh();
                    DataUtil.sleep(10);
                }
                while(this.view.banner.lineOffset > 0) {
                    --this.view.banner.lineOffset;
                    this.view.refresh();
                    DataUtil.sleep(10);
                }
                this.view.banner.lineOffset = 0;
                break;
            }
            case 4: {
                this.top = (short)(this.viewHeight / 2);
                // Each line fades in: alpha drops 250 to 0 in steps of 10, 25 frames of 20 ms.
                // charIndex marks the fading line; paint draws rows 0..charIndex.
                for(int line = 0; line < lines.length; ++line) {
                    MessageBox.alpha = 250;
                    this.charIndex = (byte)line;
                    while(MessageBox.alpha > 0) {
                        MessageBox.alpha -= 10;
                        this.view.refresh();
                        DataUtil.sleep(20);
                    }
                }
                MessageBox.alpha = 0;
                DataUtil.sleep(800);
                // Styles 4 and 5 close themselves with result 1, so the key loop never runs.
                result = 1;
                break;
            }
            case 5: {
                MessageBox.alpha = 0;
                this.game.timer = System.currentTimeMillis();
                // Over 3 s, alpha rises 0 to 255 in the first second, holds, then runs 0 to -255
                // in the last second. Negative alpha makes paint fade from white. Example: at 2.5
                // s alpha is -127.
                while(System.currentTimeMillis() - this.game.timer < 3000) {
                    MessageBox self = this;
                    if(System.currentTimeMillis() - self.game.timer < 1000) {
                        MessageBox.alpha = (int)(255 * (System.currentTimeMillis() - self.game.timer) / 1000);
                    }
                    else if(System.currentTimeMillis() - self.game.timer > 2000) {
                        MessageBox.alpha = -((int)(255 * (System.currentTimeMillis() - self.game.timer - 2000) / 1000));
                    }
                    this.view.refresh();
                    DataUtil.sleep(20);
                }
                result = 1;
                MessageBox.alpha = 0;
                break;
            }
            default: {
                break;
            }
        }
        // 主循环
        this.view.clearKeys();
        while(result == 0) {
            int key;
            if((key = this.view.readKey()) != 0) {
                if(options != null) {
                    // The selection moves with wrap-around. When the box scrolls, scrollPos keeps
                    // the selected option in view. Example: scrollMax 3, 4 options, selected 2
                    // leaves 2 remaining, so scrollPos is 1.
                    this.selected = (byte)DataUtil.wrap(this.selected, options.length, key, 6);
                    this.view.clearKeys();
                    if(this.view.scrollMax > 0) {
                        int remaining = options.length - this.selected;
                        this.view.scrollPos = Math.max(0, this.view.scrollMax - remaining);
                    }
                }
                else if(this.view.scrollMax > 0) {
                    this.view.scrollPos = DataUtil.wrap(this.view.scrollPos, this.view.scrollMax, key, 2);
                }
                // With no button bits, any of these keys closes with 4. 53 and 42 are the MIDP
                // codes for the '5' and '*' keys.
                switch(key) {
                    case -7: 
                    case -8: {
                        if((this.buttons & 7) == 0) {
                            result = 4;
                        }
                        // Back wins, and this break skips the bit 4 check, so it returns 2 even if
                        // bit 4 is set.
                        if((this.buttons & 2) == 2) {
                            result = 2;
                            break;
                        }
                        if((this.buttons & 4) == 4) {
                            result = 4;
                        }
                        break;
                    }
                    case 53: 
                    case 42: 
                    case -5: 
                    case -6: {
                        if((this.buttons & 7) == 0) {
                            result = 4;
                        }
                        if((this.buttons & 1) == 1) {
                            result = 1;
                        }
                        // Checked last, so bit 4 overrides a confirm result of 1 with 4.
                        if((this.buttons & 4) == 4) {
                            result = 4;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.game.dirtyFlags |= 1;
            ++this.game.counters[0];
            this.view.refresh();
            DataUtil.sleep(50);
            ++this.view.frameCount;
        }
        this.view.clearKeys();
        this.icon = null;
        if(this.options != null) {
            // Packs the selected index above the button byte; choose() unpacks it.
            result |= this.selected << 8;
        }
        // lines and alpha are static and read by paint, so they are cleared for the next box.
        lines = null;
        this.wrapped = null;
        this.title = "";
        this.options = null;
        MessageBox.alpha = 0;
        if((flags & 8) != 0) {
            // 127 marks every part dirty, forcing a full repaint.
            this.game.dirtyFlags = 127;
            this.view.refresh();
        }
        return result;
    }

    // -- 逐行显示文本，每两行等待一次按键 --
    private void layoutLines(String[] items, int height, int w, int y, int mode) {
        MessageBox self = this;
        self.currentLine = 0;
        self.charIndex = 0;
        self.charCount = 0;
        self.wrapped = null;
        self.view.clearKeys();
        self.viewHeight = (short)height;
        self.width = (short)w;
        self.top = (short)y;
        self.wrapped = new String[items.length];
        self.wrapped[0] = "";
        for(int line = 0; line < items.length; ++line) {
            self.charIndex = 1;
            if(line % 2 == 0 && line > 0 && mode != 6) {
                while(self.view.readKey() == 0) {
                    ++self.view.frameCount;
                    ++self.game.counters[0];
                    self.game.dirtyFlags |= 1;
                    self.view.refresh();
                    DataUtil.sleep(50);
                }
                self.view.clearKeys();
            }
            self.currentLine = line;
            switch(mode) {
                case 1:
                case 2: 
                case 6: {
                    self.wrapped[line] = items[line];
                    ++self.view.frameCount;
                    // Counts each line plus one separator character.
                    self.charCount = (short)(self.charCount + (self.wrapped[line].length() + 1));
                    break;
                }
                default: {
                    break;
                }
            }
        }
        self.view.clearKeys();
    }

    /**
     * Draws the last count revealed lines, ending at currentLine. "&d" sets the color from the one
     * digit after it (1 red, 2 light blue, else black), and "*" resets it. The '&' must be
     * followed by a digit, or parseInt throws.
     */
    private void drawText(Graphics graphics, int x, int y, short[] iconData, int maxLines, int mode) {
        int lineY = y;
        switch(MessageBox.style) {
            case 1: {
                if(!this.title.equals("")) {
                    graphics.setColor(0);
                    graphics.drawString(new StringBuffer(String.valueOf(this.title)).append(":").toString(), 8, lineY, 0);
                    lineY += this.view.lineHeight;
                }
                break;
            }
            case 6:
            case 2: {
                if(iconData != null && !this.title.equals("")) {
                    this.view.drawSprite(graphics, iconData, ((int)DataUtil.width) / 2 - this.view.font.stringWidth(this.title) / 2 - 10, lineY + 3, 9, -1, null);
                    graphics.setColor(0);
                    graphics.drawString(this.title, ((int)DataUtil.width) / 2 - this.view.font.stringWidth(this.title) / 2, lineY, 0);
                    lineY += this.view.lineHeight;
                }
                break;
            }
            default: {
                break;
            }
        }
        graphics.setClip(x, y, DataUtil.width, this.viewHeight);
        int count = this.wrapped.length;
        if(count > maxLines) {
            count = maxLines;
        }
        int first = this.currentLine - count + 1;
        if(first < 0) {
            first = 0;
        }
        // "&n" 切换颜色，"*" 恢复默认颜色
        byte color = 0;
        for(int row = 0; row < count; ++row) {
            // The index never passes currentLine, since count is capped by the array length.
            int index = (row + first) % this.wrapped.length;
            if(this.wrapped[index] == null) {
                break;
            }
            int cX = 0;
            for(int pos = 0; pos < this.wrapped[index].length(); ++pos) {
                if(this.wrapped[index].charAt(pos) == '&') {
                    color = (byte)Integer.parseInt(this.wrapped[index].substring(pos + 1, pos + 2));
                }
                else if(this.wrapped[index].charAt(pos) == '*') {
                    color = 0;
                }
                else if(pos <= 0 || this.wrapped[index].charAt(pos - 1) != '&') {
                    // Carries the color into a new row by prefixing the stored line once. On later
                    // passes pos 0 is '&', so it is not prefixed again. The displaced first
                    // character is drawn two positions later in this same loop.
                    if(pos == 0 && row != 0 && index != this.wrapped.length - 1 && color != 0) {
                        this.wrapped[index] = new StringBuffer("&").append(color).append(this.wrapped[index]).toString();
                    }
                    else {
                        switch(color) {
                            case 1: {
                                graphics.setColor(0xFF0000);
                                break;
                            }
                            case 2: {
                                graphics.setColor(0x70F3FF);
                                break;
                            }
                            default: {
                                graphics.setColor(0);
                            }
                        }
                        if(MessageBox.style != 2 && MessageBox.style != 6) {
                            graphics.drawString(String.valueOf(this.wrapped[index].charAt(pos)), x + 1 + cX, lineY, 0);
                        }
                        else {
                            // Styles 2 and 6 center each line by its width without markup.
                            graphics.drawString(String.valueOf(this.wrapped[index].charAt(pos)), x + 1 + cX + this.width / 2 - this.view.markupWidth(this.wrapped[index]) / 2, lineY, 0);
                        }
                        cX += this.view.font.stringWidth(new StringBuffer().append(this.wrapped[index].charAt(pos)).toString());
                    }
                }
            }
            lineY += this.view.lineHeight;
        }
        graphics.setClip(0, 0, DataUtil.width, DataUtil.screenHeight);
    }

    // -- 绘制文本内容 --
    final void drawContent(Graphics graphics, int x, int y, int w, int h, String[] items, int start, short[] iconData) {
        int offsetX = 0;
        if(iconData != null) {
            short[] crop = new short[4];
            this.view.computeBounds(0, 0, iconData[0], crop, -1);
            this.view.drawSprite(graphics, iconData, x - crop[0], y - crop[1], this.view.frameCount, -1, null);
            offsetX += crop[2] - crop[0];
        }
        graphics.setClip(x, y, w, h);
        int lineY = y + 1;
        int visible = h / this.view.lineHeight;
        for(int row = 0; row < visible && row + start < items.length; ++row) {
            if(items[row + start].length() > 0 && items[row + start].charAt(0) == '#') {
                ++lineY;
                DataUtil.drawText(items[row + start].substring(1), x + offsetX + 1, lineY, graphics, 0x3D67F2, 13619151);
                ++lineY;
            }
            else {
                DataUtil.drawText(items[row + start], offsetX + x + 1, lineY, graphics, 0x9200B1, 13619151);
            }
            lineY += this.view.lineHeight;
        }
        graphics.setClip(0, 0, DataUtil.width, DataUtil.screenHeight);
        // Arrows show when the view can scroll up (scrollPos > 0) or down (scrollPos + 1 <
        // scrollMax).
        if(this.view.scrollPos > 0) {
            this.view.drawSprite(graphics, this.view.arrowSheet, ((int)DataUtil.width) / 2 - 5, DataUtil.screenHeight - 8, 1, 6, null);
        }
        if(this.view.scrollPos + 1 < this.view.scrollMax) {
            this.view.drawSprite(graphics, this.view.arrowSheet, ((int)DataUtil.width) / 2 + 4, DataUtil.screenHeight - 8, 1, 5, null);
        }
    }

    final void paint(Graphics graphics) {
        int rectX = (((int)DataUtil.width) - this.width) / 2;
        int rectY = this.top;
        int bottom = rectY + this.viewHeight;
        int arrowX = ((int)DataUtil.width) - 2;
        switch(MessageBox.style) {
            case 0: {
                this.view.drawBox(graphics, rectX - 5, rectY - 20, this.width + 10, this.frameHeight + 20, 0x130D0D, 17, 16, 1, 6, 2);
                this.drawContent(graphics, rectX + 4, rectY + 2 - 20, this.width, this.viewHeight, lines, this.view.scrollPos, this.icon);
                break;
            }
            case 1:
            case 6:
            case 2: {
                int halfWidth = (((int)DataUtil.width) - 10) / 2;
                // Box size scales with animStep. Example: screen width 240 and animStep 60 give
                // halfWidth 115, x 51 and width 138.
                this.view.drawBox(graphics, 5 + (halfWidth - halfWidth * this.animStep / 100), rectY + (this.frameHeight / 2 - this.frameHeight / 2 * this.animStep / 100), (((int)DataUtil.width) - 10) * this.animStep / 100, (this.frameHeight + 5) * this.animStep / 100, 0x130D0D, 17, 17, 1, 6, 2);
                if(this.animStep >= 100 && this.wrapped != null) {
                    if(MessageBox.style == 2 || MessageBox.style == 6){
                        int lineCount = lines.length;
                        this.drawText(graphics, rectX, rectY + 2, this.icon, lineCount, 0);
                    }
                    else {
                        this.drawText(graphics, rectX + 4, rectY + 2, this.icon, 2, 0);
                    }
                }
                bottom += 2;
                arrowX -= 5;
                break;
            }
            case 3: {
                this.view.banner.drawSeparator(graphics, ((int)DataUtil.width) / 2 - this.view.font.stringWidth(lines[0]) / 2 - 8, DataUtil.screenHeight - DataUtil.screenHeight / 4, ((int)DataUtil.width) / 2 + this.view.font.stringWidth(lines[0]) / 2 + 8);
                if(this.view.banner.lineOffset == 0) {
                    graphics.setColor(0xFFFF);
                    graphics.drawString(lines[0], ((int)DataUtil.width) / 2 - this.view.font.stringWidth(lines[0]) / 2, DataUtil.screenHeight - DataUtil.screenHeight / 4, 0);
                }
                break;
            }
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, DataUtil.width, DataUtil.screenHeight);
                // Each row is a vertical column, laid out right to left. Characters at or above
                // 126 advance by the font height, others by their width plus 2.
                for(int row = 0; row < this.charIndex + 1; ++row) {
                    int offsetY = 0;
                    if(this.charIndex == row) {
                        DataUtil.setFadeColor(graphics, 0xFFFFFF, -MessageBox.alpha);
                    }
                    else {
                        graphics.setColor(0xFFFFFF);
                    }
                    for(int pos = 0; pos < lines[row].length(); ++pos) {
                        graphics.drawString(new StringBuffer().append(lines[row].charAt(pos)).toString(), ((int)DataUtil.width) / 2 + this.top - row * this.view.lineHeight - this.view.lineHeight / 2, offsetY + this.view.lineHeight / 2, 0);
                        if((lines[row].charAt(pos)) <= 0 || (lines[row].charAt(pos)) >= 126) {
                            offsetY += this.view.font.getHeight();
                        }
                        else {
                            offsetY += this.view.font.charWidth(lines[row].charAt(pos)) + 2;
                        }
                    }
                }
                break;
            }
            case 5: {
                if(MessageBox.alpha < 0) {
                    DataUtil.setFadeColor(graphics, 0xFFFFFF, MessageBox.alpha);
                }
                else {
                    DataUtil.setFadeColor(graphics, 0, MessageBox.alpha);
                }
                for(int row = 0; row < lines.length; ++row) {
                    int lineX = ((int)DataUtil.width) / 2 - this.view.font.stringWidth(lines[row]) / 2;
                    // Rows are 20 px apart, centered on screenHeight - (screenHeight-90)/4.
                    // Example: a 320 px screen with 3 lines puts the first at 233.
                    int lineY = DataUtil.screenHeight - ((int)(DataUtil.screenHeight - 90) / 4) - lines.length * 10 + row * 20;
                    graphics.drawString(lines[row], lineX, lineY, 0);
                }
                // A bottom of -20 stops the options loop and the arrow from drawing.
                bottom = -20;
                break;
            }
            default: {
                break;
            }
        }
        graphics.setClip(rectX, rectY, this.width, this.viewHeight);
        if(this.options != null) {
            // Options sit centered under the text lines; the loop stops at bottom.
            rectY += lines.length * this.view.lineHeight + 2 - 20;
            rectX += this.width / 2;
            for(int index = 0; index < this.options.length && rectY < bottom; rectY += this.view.lineHeight, ++index) {
                int halfWidth = this.view.font.stringWidth(this.options[index]) / 2;
                String optionText = this.options[index];
                DataUtil.drawText(optionText, rectX - halfWidth, rectY, graphics, 0x9200B1, 13619151);
                if(index == this.selected) {
                    this.view.drawSprite(graphics, this.view.arrowSheet, rectX - halfWidth - 7, rectY + this.view.lineHeight / 2, 4, 1, null);
                }
            }
        }
        graphics.setClip(0, 0, DataUtil.width, DataUtil.screenHeight);
        // The blinking arrow shows on 6 of every 9 frames, and only when there are no buttons.
        if((this.buttons & 7) == 0 && this.view.frameCount / 3 % 3 != 0) {
            if(MessageBox.style < 4 || MessageBox.style == 6) {
                this.view.drawSprite(graphics, this.view.arrowSheet, arrowX, bottom - 1, 1, 0, null);
            }
        }
        if((this.buttons & 2) == 2) {
            SceneRenderer.drawSoftKeysColored(graphics, "", "\u8fd4\u56de", ((int)(DataUtil.width - this.width)) / 2 + 12, rectY + 20, 0x82B1ED);
        }
        if((this.buttons & 1) == 1) {
            SceneRenderer.drawSoftKeysColored(graphics, "\u7834\u89e3", "", ((int)(DataUtil.width - this.width)) / 2 + 12, rectY + 20, 0x82B1ED);
        }
    }
}
