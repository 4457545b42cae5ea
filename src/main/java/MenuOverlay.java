import javax.microedition.lcdui.Graphics;

/**
 * A titled list drawn over the game from y down, with a cursor on the selected row; a row given
 * values by setOptionText shows its current one. In text mode (setText) it shows wrapped lines
 * over the whole view and UP and DOWN scroll them.
 */
public class MenuOverlay {
	private String title;
	private String[] options;
	private String[][] optionTexts;
	private int[] optionValues;
	private int y;
	private int selected;
	private Object[] lines;
	private int scroll;

	/** The rows are told apart by their index; events are the callers' own. */
	public MenuOverlay(String title, String[] options, int[] events, int y) {
		this.title = title;
		this.options = options;
		this.y = y;
		if (options != null) {
			this.optionTexts = new String[options.length][];
			this.optionValues = new int[options.length];
		}
	}

	public void setOptionText(int row, String[] texts, int value) {
		this.optionTexts[row] = texts;
		this.setOptionValue(row, value);
	}

	public void setOptionValue(int row, int value) {
		this.optionValues[row] = value;
		this.options[row] = this.optionTexts[row][value];
	}

	public int getSelected() {
		return this.selected;
	}

	public void setSelected(int row) {
		if (this.options != null && row >= 0 && row < this.options.length) {
			this.selected = row;
		}
	}

	public void setText(String title, Object[] lines) {
		this.title = title;
		this.lines = lines;
		this.scroll = 0;
	}

	/** A held key keeps scrolling the text. */
	public boolean isRepeatable() {
		return this.lines != null;
	}

	/** Moves the cursor, wrapping round, or scrolls the text. */
	public void moveCursor(int step) {
		if (this.lines != null) {
			this.scroll = Math.max(0, Math.min(this.scroll + step, this.lines.length - this.visibleLines()));
		} else if (this.options != null) {
			this.selected = (this.selected + step + this.options.length) % this.options.length;
		}
	}

	/** Cycles the value of the selected row, if it has values. */
	public void cycleValue(int step) {
		String[] texts = this.optionTexts == null ? null : this.optionTexts[this.selected];
		if (texts != null) {
			this.setOptionValue(this.selected, (this.optionValues[this.selected] + step + texts.length) % texts.length);
		}
	}

	private int lineHeight() {
		return GameFont.getFont(0).getHeight();
	}

	private int visibleLines() {
		return (150 - this.y - this.lineHeight() - 4) / this.lineHeight();
	}

	public void paint(Graphics g) {
		int h = this.lineHeight();
		int top = this.y + h + 4;
		g.setClip(0, 0, 128, 150);
		g.setColor(0);
		if (this.lines != null) {
			g.fillRect(0, 0, 128, 150);
			GameFont.drawText(0, this.title, g, 64, this.y, Graphics.TOP | Graphics.HCENTER);
			int end = Math.min(this.lines.length, this.scroll + this.visibleLines());
			for (int i = this.scroll; i < end; i++) {
				GameFont.drawText(0, (String) this.lines[i], g, 3, top + (i - this.scroll) * h, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		int bottom = top + this.options.length * h + 4;
		g.fillRect(4, this.y - 4, 120, bottom - this.y + 4);
		g.setColor(0x2121DE);
		g.drawRect(4, this.y - 4, 119, bottom - this.y + 3);
		g.fillRect(6, top + this.selected * h, 116, h);
		GameFont.drawText(0, this.title, g, 64, this.y, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < this.options.length; i++) {
			GameFont.drawText(0, this.options[i], g, 64, top + i * h, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
