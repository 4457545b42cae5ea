import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's own system fonts, drawn in white. Font id -1 is bold, any other id plain;
 * all are small.
 */
public class GameFont {
	public static Font getFont(int id) {
		return Font.getFont(Font.FACE_SYSTEM, id == -1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static int textWidth(int id, String s) {
		return getFont(id).stringWidth(s);
	}

	public static void drawText(int id, String s, Graphics g, int x, int y, int anchor) {
		g.setFont(getFont(id));
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, anchor);
	}

	/** Splits the paragraphs at <BR> and new lines, and between words, into lines no wider than width. */
	public static Object[] wrapText(int id, String[] paragraphs, int width) {
		Vector lines = new Vector();
		Font font = getFont(id);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < paragraphs.length; i++) {
			text.append(paragraphs[i]);
		}
		String all = text.toString();
		int br;
		while ((br = all.indexOf("<BR>")) >= 0) {
			all = all.substring(0, br) + "\n" + all.substring(br + 4);
		}
		int start = 0;
		while (start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = "";
			String paragraph = all.substring(start, end);
			int from = 0;
			while (from <= paragraph.length()) {
				int space = paragraph.indexOf(' ', from);
				if (space < 0) {
					space = paragraph.length();
				}
				String word = paragraph.substring(from, space);
				String tried = line.length() == 0 ? word : line + " " + word;
				if (font.stringWidth(tried) > width && line.length() > 0) {
					lines.addElement(line);
					tried = word;
				}
				line = tried;
				from = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		Object[] result = new Object[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
