package ru.torteza.command;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.connector.JsonCodec;

public class CommandStoreTest {

	/** Commands from the server are kept across a reload, once each, until done */
	@Test
	public void keepsCommandsAcrossReload() throws Exception {
		File file = new File(Files.createTempDirectory(TestHome.get().toPath(), "commands").toFile(), "commands.obj");
		Command[] sent = (Command[]) JsonCodec.decode(new JSONArray(
				"[{\"id\":5,\"type\":\"reboot\"},{\"id\":6,\"type\":\"exec\",\"params\":\"ls\"}]"), Command[].class);
		CommandStore store = new CommandStore(file.getPath());
		store.add(sent);
		// Adding a command the store already holds does not add it a second time.
		store.add(new Command[] {sent[0]});

		CommandStore reloaded = new CommandStore(file.getPath());
		// Two commands after the reload: id 5 is kept once.
		assertEquals(2, reloaded.getCommands().length);
		// The order of adding is kept.
		assertEquals("exec", reloaded.getCommands()[1].getType());
		reloaded.remove(sent[0]);
		// A fresh store on the same file shows that the removal was saved.
		Command[] left = new CommandStore(file.getPath()).getCommands();
		assertEquals(1, left.length);
		assertEquals(6, left[0].getId());
	}
}
