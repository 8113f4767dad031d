/*
 * Shows a full-screen grid picker for choosing one face code from Game.faceCodes and appending it
 * to the parent form's first item, which is cast to TextField. The constructor lays the cells out
 * as 20-pixel squares in a 128-pixel area, six per row, and counts the rows needed. keyPressed
 * only turns the key into an action code and asks for a repaint. paint then applies that action to
 * the cursor, or switches back to the form, before it draws the grid and the highlighted cell.
 * keyReleased clears the action.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class FacePickerCanvas extends Canvas implements CommandListener {

    public static Image faceImage;
    public int screenWidth;
    public int screenHeight;
    public byte cellWidth;
    public byte cellHeight;
    public int gridX;
    public int gridY;
    public int gridSize;
    public byte rows;
    public byte cols;
    public byte faceCount;
    private Form parentForm;
    /**
     * cursorX and cursorY are the pixel origin of the selected cell. They are always gridX or
     * gridY plus a whole number of cells, so paint can turn them back into a column and a row.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Action code set by keyPressed and applied by the next paint. It stays set until keyReleased,
     * so every paint before the key is released applies it again.
     */
    public int pendingAction;

    static {
        try {
            FacePickerCanvas.faceImage = Image.createImage("/face.png");
        }
        catch (IOException e) {}
    }

    public FacePickerCanvas(Form parentForm) {
        super();
        this.screenWidth = 176;
        this.screenHeight = 220;
        this.cellWidth = 20;
        this.cellHeight = 20;
        this.gridSize = 128;
        this.rows = 0;
        this.cols = 0;
        this.faceCount = ((byte)Game.faceCodes.length);
        // On the fixed 176x220 screen the grid origin is (29, 67), from (176-128)/2+5 and
        // (220-128)/2+21.
        this.gridX = (this.screenWidth - this.gridSize) / 2 + 5;
        this.gridY = (this.screenHeight - this.gridSize) / 2 + 21;
        this.cursorX = this.gridX;
        this.cursorY = this.gridY;
        this.parentForm = parentForm;
        this.setFullScreenMode(true);
        // 128/20 gives six columns. For example, 14 faces are more than six and 14 % 6 is 2, so
        // rows is 14/6 + 1 = 3, while 12 faces give exactly 2 rows.
        if(this.faceCount <= this.gridSize / this.cellWidth) {
            this.rows = 1;
            this.cols = this.faceCount;
        }
        else {
            this.cols = ((byte)(this.gridSize / this.cellWidth));
            byte rowCount = this.faceCount % (this.gridSize / this.cellWidth) > 0 ? ((byte)(Game.faceCodes.length / (this.gridSize / this.cellWidth) + 1)) : ((byte)(Game.faceCodes.length / (this.gridSize / this.cellWidth)));
            this.rows = rowCount;
        }

        System.out.println("row=" + this.rows);
        System.out.println("col=" + this.cols);
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final void paint(Graphics g) {
        Tribe.screen.drawTitle(g, "选择表情");
        g.drawImage(FacePickerCanvas.faceImage, this.gridX, this.gridY, 0);
        g.setColor(16777215);
        g.drawString("返回", this.gridX - 6 + 10, this.gridY - 20 + this.gridSize, 0);
        g.drawString("确定", this.gridX - 6 + this.gridSize - 40, this.gridY - 20 + this.gridSize, 0);
        switch(this.pendingAction) {
            case -7:
                Game.display.setCurrent(this.parentForm);
                break;
            case -6:
            case -5: {
                // append the selected face code to the form's text field
                TextField field = ((TextField)this.parentForm.get(0));
                // The index is row * 6 + column. A cursor at (69, 87) is column 2, row 1, so face
                // 8 is chosen. If the longer text would pass the field's maximum size, the field
                // is left unchanged but the form is still shown.
                String text = field.getString() + Game.faceCodes[(this.cursorY - this.gridY) / this.cellHeight * (this.gridSize / this.cellWidth) + (this.cursorX - this.gridX) / this.cellWidth];
                if(text.length() <= field.getMaxSize()) {
                    field.setString(text);
                }

                Game.display.setCurrent(this.parentForm);
                break;
            }
            case -4:
                // With fewer than six faces there is one row, and the cursor stops at column
                // faceCount - 1.
                if(this.faceCount < this.gridSize / this.cellWidth) {
                    if(this.cursorX < this.gridX + (this.faceCount - 1) * this.cellWidth) {
                        this.cursorX += this.cellWidth;
                    }
                    break;
                }

                // In a partial grid, full rows stop at column 5 and the last row stops at column
                // faceCount % 6 - 1. In a full grid every row stops at column 5.
                if(this.faceCount % (this.gridSize / this.cellWidth) > 0) {
                    if(this.cursorY < this.gridY + (this.rows - 1) * this.cellHeight) {
                        if(this.cursorX < this.gridX + (this.gridSize / this.cellWidth - 1) * this.cellWidth) {
                            this.cursorX += this.cellWidth;
                        }
                    }
                    else {
                        System.out.println("kkkkkkkkk");
                        if(this.cursorX < this.gridX + (this.faceCount % (this.gridSize / this.cellWidth) - 1) * this.cellWidth) {
                            this.cursorX += this.cellWidth;
                        }
                    }
                }
                else if(this.cursorX < this.gridX + (this.gridSize / this.cellWidth - 1) * this.cellWidth) {
                    this.cursorX += this.cellWidth;
                }
                break;
            case -3:
                if(this.cursorX > this.gridX) {
                    this.cursorX -= this.cellWidth;
                }
                break;
            case -2:
                // The cursor moves down only when it is not on the last row and the cell below
                // holds a face. With 14 faces, from row 1 column 3 the index below is 6*2+3 = 15,
                // which is not below 14, so the cursor stays.
                if((this.cursorY < (this.gridY + this.cellHeight * (this.rows - 1))) && this.gridSize / this.cellWidth * ((this.cursorY - this.gridY) / this.cellHeight + 1) + (this.cursorX - this.gridX) / this.cellWidth < this.faceCount) {
                    this.cursorY += this.cellHeight;
                }
                break;
            case -1:
                if(this.cursorY > this.gridY) {
                    this.cursorY -= this.cellHeight;
                }
                break;
            default:
                break;
        }

        // The yellow cursor frame is drawn after the action is applied, so it shows the updated
        // position.
        g.setColor(16776960);
        g.drawRect(this.cursorX, this.cursorY, this.cellWidth, this.cellHeight);
    }

    // maps device key codes to the action codes handled in paint
    public final void keyPressed(int keyCode) {
        switch(keyCode) {
            case -22:
            case 22:
                this.pendingAction = -6;
                break;
            case -21:
            case 21:
                this.pendingAction = -7;
                break;
            case -20:
            case 20:
                this.pendingAction = -5;
                break;
            case -6:
            case 6:
                this.pendingAction = -2;
                break;
            case -5:
            case 5:
                this.pendingAction = -4;
                break;
            case -2:
            case 2:
                this.pendingAction = -3;
                break;
            case -1:
            case 1:
                this.pendingAction = -1;
                break;
            default:
                // Codes not listed pass through unchanged, so raw -3, -4 and -7 act as left, right
                // and back, and any other code matches no case in paint.
                this.pendingAction = keyCode;
                break;
        }

        this.repaint();
    }

    public final void keyReleased(int keyCode) {
        this.pendingAction = 0;
    }
}
