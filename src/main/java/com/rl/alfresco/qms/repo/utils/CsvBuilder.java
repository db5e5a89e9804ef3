/*
 * Builds CSV text in one StringBuilder through chained calls. Each field is wrapped in the
 * enclosure string, and a separator is written before it unless it starts a line.
 */
package com.rl.alfresco.qms.repo.utils;

public final class CsvBuilder {

	private final String newLine;
	private final String fieldSeparator;
	private final String fieldEnclosureChars;
	private final String fieldEmpty;
	private final StringBuilder sb = new StringBuilder();
	
	/**
	 * Starts as true so the first field gets no leading separator; newLine sets it again for the
	 * next row.
	 */
	private boolean endsWithNewline = true;
	
	public CsvBuilder() {
		super();
		newLine = "\n";
		fieldSeparator = ",";
		fieldEnclosureChars = "\"";
		fieldEmpty = " ";
	}

	public CsvBuilder(String newline, String fieldseparator, String fieldenclosurechar, String fieldempty) {
		newLine = newline;
		fieldSeparator = fieldseparator;
		fieldEnclosureChars = fieldenclosurechar;
		fieldEmpty = fieldempty;
	}

	public final CsvBuilder newLine() {
		sb.append(newLine);
		endsWithNewline = true;
		return this;
	}

	public final CsvBuilder addField(String newField) {
		// A null field becomes fieldEmpty and is still enclosed; with the defaults, null is
		// written as " " in quotes.
		if (null == newField) {
			newField = fieldEmpty;
		}
		if (false == endsWithNewline) {
			sb.append(fieldSeparator);
		}
		// Only the double-quote is doubled, whatever enclosure was configured; for example a"b
		// becomes "a""b" with the defaults.
		sb.append(fieldEnclosureChars).append(newField.replace("\"", "\"\"")).append(fieldEnclosureChars);
		endsWithNewline = false;
		return this;
	}

	public final CsvBuilder addFields(String... newFields) {
		if (null == newFields) {
			return this;
		}
		for (String newField : newFields) {
			addField(newField);
		}
		return this;
	}

	public final CsvBuilder addEmptyField() {
		return addField(fieldEmpty);
	}

	/**
	 * A count of zero or less adds nothing.
	 */
	public final CsvBuilder addEmptyFields(int no) {
		for (; no > 0; no--) {
			addEmptyField();
		}
		return this;
	}

	public final String getCsvString() {
		return sb.toString();
	}
}
