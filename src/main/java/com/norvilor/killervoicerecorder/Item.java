package com.norvilor.killervoicerecorder;

/**
 * One list entry: a name and a second line (the lists leave it empty).
 */
public class Item {
	private final String name;
	private final String no;

	public Item(String name, String no) {
		this.name = name;
		this.no = no;
	}

	public String getItemName() {
		return name;
	}

	public String getItemNo() {
		return no;
	}
}
