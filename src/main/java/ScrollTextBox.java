/*
 * Holds a box of text lines used in one of two ways. Wrapped plain text is paged with scrollUp and
 * scrollDown and drawn by drawLines; coloured messages are shown one at a time as a marquee by
 * drawMarquee. Wrapping goes through splitAtWidth, which cuts one line at a time using the static
 * font. Plain lines are stored as Strings and messages as Object pairs, and each draw method casts
 * to its own form, so a box should be fed by only one of them. scrollIndex is the first visible
 * line and is kept in step as lines are dropped from the front.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollTextBox {
	public static int scrollSpeed = 7;

	public int scrollOffset;

	public int scrollLength;

	public int lineHeight = 18;

	public int boxX;

	public int boxY;

	public int boxWidth;

	public int boxHeight;

	public int visibleLines;

	public int scrollIndex;

	public int maxLines = 32;

	public String pendingText = null;

	public Vector lines = new Vector();

	public static Font font;

	public Vector history = new Vector(16);

	public ScrollTextBox(int X, int Y, int width, int height) {
		// The font is static, so the latest box sets it for every splitAtWidth call.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		// E.g. a box 100 pixels tall shows 100 / 18 = 5 lines.
		visibleLines = height / lineHeight;

		boxX = X;
		boxY = Y;
		boxWidth = width;
		boxHeight = height;

		pendingText = "";

		wrapPendingText(width);
	}

	private void wrapPendingText(int width) {
		String line = null;

		// Each pass cuts one line off pendingText and keeps the rest, stopping when nothing is
		// left; afterwards, lines beyond maxLines are dropped from the oldest end.
		while (pendingText != null && !pendingText.equals("")) {
			String[] lines = splitAtWidth(width, pendingText);

			line = lines[0];

			pendingText = lines[1];

			this.lines.addElement(line);
		}

		trimLines();
	}

	private void addLine(String message, int color) {
		if (message != null && !message.equals("")) {
			lines.addElement(new Object[] { message, new Integer(color) });
		}
	}

	public final void drawLines(Graphics graphics, int color) {
		if (lines.isEmpty()) {
			return;
		}

		graphics.setColor(color);

		int linesCount = lines.size();

		if (linesCount > visibleLines + scrollIndex) {
			linesCount = visibleLines + scrollIndex;
		}

		// Lines are drawn 19 pixels apart, one more than lineHeight.
		for (int i = scrollIndex; i < linesCount; ++i) {
			graphics
					.drawString((String) lines.elementAt(i), boxX + 2, boxY
							+ (i - scrollIndex) * (lineHeight + 1), 0);
		}
	}

	public final void drawMarquee(Graphics graphics) {
		if (lines.isEmpty()) {
			return;
		}

		Game.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);

		Object[] obj = (Object[]) lines.firstElement();

		String message = (String) obj[0];

		int color = ((Integer) obj[1]).intValue();

		ScrollTextBox.drawScrollingLine(graphics, message, boxX, boxY,
				boxWidth, boxHeight, color, scrollOffset);

		// Advances 2 steps per call. E.g. a 10-character message in a 160-pixel box gives (180 +
		// 60) / 7 = 34, so the message is removed after 17 calls and the next one starts at offset
		// 0.
		scrollOffset += 2;

		scrollLength = ((18 * message.length()) + (boxWidth - 100))
				/ scrollSpeed;

		if (scrollOffset >= scrollLength) {
			scrollOffset = 0;

			removeFirstLine();
		}
	}

	private static void drawScrollingLine(Graphics graphics, String message,
			int X, int Y, int width, int height, int color, int scrollOffset) {
		int messageWidth = 18 * message.length();

		// scrollSpeed turns the step count into pixels, which wrap at the message width plus the
		// box width; the text starts 100 pixels into the box and slides left.
		int shift = (scrollOffset *= scrollSpeed)
				% (messageWidth + width);

		graphics.setColor(color);

		graphics.setClip(X, Y, width, height);

		Game.drawText(graphics, message, X + 100 - shift, Y + 1);

		// The clip is reset to the full 176x220 screen before the icon is drawn 10 pixels left of
		// the text, so the box does not cut off the icon.
		graphics.setClip(0, 0, 176, 220);

		Game.drawRegion(graphics, Game.marqueeIcon, X + 100 - shift - 10, Y
				+ 2, 0, 0, 7, 7);
	}

	private void removeFirstLine() {
		if (!lines.isEmpty()) {
			Object obj = lines.firstElement();

			lines.removeElement(obj);

			// Dropping the first line shifts every index down by one, so scrollIndex follows it to
			// keep the same lines on screen.
			--scrollIndex;

			if (scrollIndex < 0) {
				scrollIndex = 0;
			}
		}
	}

	/**
	 * While lines remain below the visible page, moves forward one page and returns false; returns
	 * true when the last page is already shown.
	 */
	public final boolean scrollDown() {
		int linesCount = lines.size();

		if (linesCount > visibleLines + scrollIndex) {
			scrollIndex += visibleLines;

			return false;
		}

		return true;
	}

	public final void scrollUp() {
		if (scrollIndex > 0) {
			scrollIndex -= visibleLines;
		}

		if (scrollIndex < 0) {
			scrollIndex = 0;
		}
	}

	private void resetScroll() {
		scrollIndex = 0;
	}

	private void trimLines() {
		if (!lines.isEmpty()) {
			while (lines.size() > maxLines) {
				removeFirstLine();
			}
		}
	}

	public final void setPendingText(String text) {
		pendingText = text;

		wrapPendingText(boxWidth);
	}

	public final void addMessage(String text, int type) {
		// History keeps the 16 newest texts, including empty ones that addLine ignores.
		if (history.size() >= 16) {
			history.removeElementAt(0);
		}

		history.addElement(text);

		addLine(text, type);

		trimLines();
	}

	public final void replaceText(String text) {
		pendingText = text;

		resetScroll();

		lines.removeAllElements();

		wrapPendingText(boxWidth);
	}

	/**
	 * Returns the first line and the remainder. breakIndex stays 0, so widths are summed from the
	 * start of the text until they reach width minus 18; the last character counted can push the
	 * line past that limit.
	 */
	public static String[] splitAtWidth(int width, String text) {
		int charsWidth = 0;

		int breakIndex = 0;

		boolean containSpecialSign = false;

		int i;
		for (i = 0; charsWidth < (width - 18) && breakIndex + i < text.length(); i++) {
			// Only the first \r\n in the text is recognised; it ends the line and is left out of
			// both parts, e.g. "ab\r\ncd" splits into "ab" and "cd".
			if (i == text.indexOf("\r\n")) {
				containSpecialSign = true;
				i += 2;
				break;
			}

			// A "/:" with at least four characters left counts as one 20-pixel item, and its four
			// characters are skipped together. If it would reach the limit, it is left for the
			// next line.
			if ((breakIndex + i + 4) <= text.length()
					&& text.substring(breakIndex + i, breakIndex + i + 2)
							.equals("/:")) {
				charsWidth += 20;
				System.out.println("charsWidth:" + charsWidth);
				if (charsWidth >= (width - 18)) {
					break;
				} else {
					i += 3;
				}
			} else {
				charsWidth += font.charWidth(text.charAt(breakIndex + i));
			}
		}

		String part1 = null;
		String part2 = null;

		if (containSpecialSign) {
			part1 = text.substring(breakIndex, breakIndex + i - 2);
		} else {
			part1 = text.substring(breakIndex, breakIndex + i);
		}
		part2 = text.substring(breakIndex + i, text.length());

		return new String[] { part1, part2 };
	}
}
