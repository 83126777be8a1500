/*
 * Shows a centered, titled list of text options with one selected row, and puts soft-key hint
 * labels from the owning GameScreen at the screen bottom. setup must run before paint to place the
 * list and choose the hints, and it resets selection and scroll. selectNext and selectPrevious
 * keep the selection between 0 and count - 1. Each string is drawn twice, first as a shadow one
 * pixel down and right, then in color.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionPicker {
    GameScreen owner;
    String[] options;
    String title;
    int count;
    int selected;
    int scroll;
    int leftHintIndex;
    int rightHintIndex;
    boolean active;
    int y;
    boolean dimmed;

    public OptionPicker(String[] options, String title, boolean active, GameScreen owner) {
        this.owner = owner;
        this.options = options;
        this.title = title;
        this.count = options.length;
        this.active = active;
    }

    void setup(int yPos, byte leftHint, byte rightHint, boolean dimmed) {
        this.y = yPos;
        this.selected = 0;
        this.scroll = 0;
        this.leftHintIndex = leftHint;
        this.rightHintIndex = rightHint;
        this.dimmed = dimmed;
    }

    void selectNext() {
        if (this.selected < this.count - 1) {
            this.selected++;
        }
    }

    void selectPrevious() {
        if (this.selected > 0) {
            this.selected--;
        }
    }

    void paint(Graphics graphics, Font titleFont, Font optionFont, boolean hasFooter) {
        int grayLevel = 0;
        if (this.dimmed) {
            graphics.setGrayScale(0);
            graphics.fillRect(0, 0, this.owner.canvas.midlet.screenSize.x, this.owner.canvas.midlet.screenSize.y);
            // On the black fill a black shadow would not show, so shadows switch to gray 128.
            grayLevel = 128;
        }
        int top = this.y;
        int centerX = this.owner.canvas.midlet.screenSize.x / 2;
        graphics.setFont(titleFont);
        graphics.setGrayScale(grayLevel);
        // Anchor 65 is HCENTER | BASELINE, so each line is centered on centerX with its baseline
        // at the y given.
        graphics.drawString(this.title, centerX + 1, top + 1, 65);
        graphics.setColor(255, 255, 0);
        graphics.drawString(this.title, centerX, top, 65);
        int rowY = top + this.owner.lineHeight;
        graphics.setFont(optionFont);
        for (int row = 0; row != this.count; row++) {
            graphics.setGrayScale(grayLevel);
            graphics.drawString(this.options[row], centerX + 1, rowY + 1, 65);
            // The highlight appears only while the picker is active; an inactive picker paints
            // every option white.
            if (this.selected == row && this.active) {
                graphics.setColor(249, 164, 31);
            } else {
                graphics.setGrayScale(255);
            }
            graphics.drawString(this.options[row], centerX, rowY, 65);
            rowY += this.owner.lineHeight;
        }
        int hintBase = this.owner.canvas.midlet.screenSize.y - 5 + 2;
        if (hasFooter) {
            hintBase -= this.owner.canvas.midlet.display.fontHeight;
        }
        // Subtracting the translation keeps the hints at the same place on screen even when the
        // graphics origin is shifted. With a screen 208 high and no footer, hintBase is 205.
        int hintY = hintBase - graphics.getTranslateY();
        graphics.setGrayScale(0);
        // Anchors 68 and 72 are LEFT | BASELINE and RIGHT | BASELINE, which pin the two labels to
        // the left and right edges.
        graphics.drawString(this.owner.buttonLabels[this.leftHintIndex], 2, hintY + 1, 68);
        graphics.drawString(this.owner.buttonLabels[this.rightHintIndex], this.owner.canvas.midlet.screenSize.x - 1 + 1, hintY + 1, 72);
        graphics.setColor(255, 255, 0);
        graphics.drawString(this.owner.buttonLabels[this.leftHintIndex], 1, hintY, 68);
        graphics.drawString(this.owner.buttonLabels[this.rightHintIndex], this.owner.canvas.midlet.screenSize.x - 1, hintY, 72);
    }
}
