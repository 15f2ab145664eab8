/*
 * Holds one quote with its id and author; toString yields only the quote text, so anything that
 * renders through toString shows just that text.
 */
package com.rallatro.basicapp;

public class Quotes {
	private int id;
	private String quote;
	private String author;

	public int getId() {
		return id;
	}

	public void setId(int _id) {
		this.id = _id;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String _quote) {
		this.quote = _quote;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String _author) {
		this.author = _author;
	}

	public String toString() {
		return quote;
	}
	
}
