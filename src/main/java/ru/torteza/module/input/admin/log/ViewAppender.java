package ru.torteza.module.input.admin.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that hands each formatted line to its listeners, for log views in the service
 * menu. Without a layout the rendered message is passed with a line break; a log4j configuration may
 * give it one (requiresLayout is true so that PropertyConfigurator reads it).
 */
public class ViewAppender extends AppenderSkeleton {

	/**
	 * Copy-on-write, so listeners can be added or removed while append iterates over them on a
	 * logging thread.
	 */
	private final List<ViewAppenderListener> listeners = new CopyOnWriteArrayList<ViewAppenderListener>();

	public void addListener(ViewAppenderListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(ViewAppenderListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void append(LoggingEvent event) {
		// No formatting work while no view is listening.
		if (listeners.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (layout != null) {
			sb.append(layout.format(event));
			// A layout that ignores throwables leaves the stack trace out of format(), so its
			// lines are added here, one per line.
			if (layout.ignoresThrowable() && event.getThrowableStrRep() != null) {
				for (String s : event.getThrowableStrRep()) {
					sb.append(s).append('\n');
				}
			}
		} else {
			sb.append(event.getRenderedMessage()).append('\n');
		}
		String line = sb.toString();
		for (ViewAppenderListener l : listeners) {
			l.onLine(line);
		}
	}

	@Override
	public void close() {
		// Marks the appender closed for AppenderSkeleton and drops every listener.
		closed = true;
		listeners.clear();
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}
}
