import javax.microedition.lcdui.Graphics;

/**
 * A message wrapped into a box over the 128 x 150 game area. The box sits below height / 2 + 8,
 * where the end screens' ticker runs.
 */
public class TextBox {
	public int height;
	private Object[] lines;
	private int lineHeight;

	public TextBox(String text) {
		this.lines = GameFont.wrapText(0, new String[] { text }, 114);
		this.lineHeight = GameFont.getFont(0).getHeight();
		this.height = this.lines.length * this.lineHeight + 8;
	}

	public void paint(Graphics g) {
		int top = Math.max((316 - this.height) / 4, (this.height >> 1) + 9);
		g.setClip(0, 0, 128, 150);
		g.setColor(0);
		g.fillRect(4, top, 120, this.height);
		g.setColor(0x2121DE);
		g.drawRect(4, top, 119, this.height - 1);
		for (int i = 0; i < this.lines.length; i++) {
			GameFont.drawText(0, (String) this.lines[i], g, 64, top + 4 + i * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
