package ru.torteza.input.model.advanced.actions.validator.sequence.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
import ru.torteza.system.util.PathUtils;

/**
 * The counters of scenarios by name, kept in sequence/scenario.properties of the home (name =
 * current value); a counter not there starts at 0.
 */
public class SequenceManager {

	private static final Logger log = Logger.getLogger(SequenceManager.class);
	private static SequenceManager instance;

	private final File file;
	private final Map<String, Sequence> sequences = new HashMap<String, Sequence>();

	private SequenceManager(File file) {
		this.file = file;
		Properties p = new Properties();
		// A missing file makes every counter start at 0; a read error is logged and loading goes
		// on with whatever was read.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException ex) {
				log.error("Can't read " + file, ex);
			}
		}
		// A value that isn't a whole number is skipped with a warning; that counter restarts at 0,
		// and the next save drops the bad entry.
		for (String name : p.stringPropertyNames()) {
			try {
				sequences.put(name, new Sequence(name, Long.parseLong(p.getProperty(name).trim()), this));
			} catch (NumberFormatException ex) {
				log.warn("Wrong value of sequence " + name + ": " + p.getProperty(name));
			}
		}
	}

	public static synchronized SequenceManager getInstance() {
		if (instance == null) {
			// The path is fixed on the first call; a home set afterwards is not used. Without a
			// home, the application home is used.
			String home = RuntimeConfiguration.getInstance().getHomePath();
			if (home == null) {
				home = PathUtils.getAppHome();
			}
			instance = new SequenceManager(new File(home + File.separator + "sequence" + File.separator + "scenario.properties"));
		}
		return instance;
	}

	/**
	 * A new counter starts at 0 and reaches the file only on the next save.
	 */
	public synchronized Sequence getSequence(String name) {
		Sequence s = sequences.get(name);
		if (s == null) {
			s = new Sequence(name, 0, this);
			sequences.put(name, s);
		}
		return s;
	}

	/**
	 * Rewrites the whole file from the map. A write error is only logged, so the counters in
	 * memory run ahead of the file.
	 */
	synchronized void save() {
		Properties p = new Properties();
		for (Sequence s : sequences.values()) {
			p.setProperty(s.getName(), String.valueOf(s.current()));
		}
		// If the folder can't be made, opening the stream fails and is logged.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "scenario sequences");
		} catch (IOException ex) {
			log.error("Can't write " + file, ex);
		}
	}
}
