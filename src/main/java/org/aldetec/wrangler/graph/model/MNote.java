package org.aldetec.wrangler.graph.model;

/**
 * Rich text note shown in the graph.
 *
 */
public class MNote extends MIdentifiable {

	private int x;
	private int y;
	/**
	 * No setters exist, so every note is 480 by 160; the layout steps notes 520 apart and starts
	 * components at y 200.
	 */
	private int width = 480;
	private int height = 160;
	private String richText = "";

	public MNote(MGraph graph, String id) {
		super(graph.generateUniqueId(id));
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getRichText() {
		return richText;
	}

	public void setRichText(String richText) {
		this.richText = richText;
	}
}
