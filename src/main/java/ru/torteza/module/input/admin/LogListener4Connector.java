/*
 * Keeps recent log lines in a bounded buffer for later collection. It holds at most lineCount
 * lines, each cut to lineMaxLen characters, with defaults of 300 and 200 when null is passed.
 * getLogs hands back the lines and empties the buffer.
 */
package ru.torteza.module.input.admin;

import java.util.LinkedList;

import ru.torteza.module.input.admin.log.ViewAppenderListener;

public class LogListener4Connector implements ViewAppenderListener {

	private int lineCount;
	private int lineMaxLen;
	private LinkedList<String> buffer = new LinkedList<String>();


	public LogListener4Connector(Integer lineCount, Integer lineMaxLen) {
		super();
		this.lineCount = lineCount == null ? 300 : lineCount.intValue();
		this.lineMaxLen = lineMaxLen == null ? 200 : lineMaxLen.intValue();
	}

	@Override
	public synchronized void onLine(final String string) {
		if (string == null || string.isEmpty()){
			return;
		}
		append(string);
	}

	public synchronized void append(final String string) {

		// Example: with lineCount 300 and 300 lines held, the oldest line is dropped first. A
		// 250-character line is stored as its first 200 characters.
		if (buffer.size() >= lineCount) {
			buffer.removeFirst();
		}
		buffer.addLast(string.length() >= lineMaxLen ? string.substring(0, lineMaxLen) : string);
	}

	public synchronized LinkedList<String> getLogs(){
		LinkedList<String> result = new LinkedList<String>(buffer);
		buffer.clear();
		return new LinkedList<String>(result);
	}

}
