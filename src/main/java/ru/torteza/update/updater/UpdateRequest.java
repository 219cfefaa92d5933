package ru.torteza.update.updater;

import java.io.File;

/**
 * Запрос на обновление: откуда брать файлы, кто принимает решения, куда (домашняя папка) и
 * где готовить обновление (папка update), кому сообщать о ходе.
 */
public class UpdateRequest {

	private final UpdateStore store;
	private final UpdateControl control;
	private final File home;
	private final File updateDir;
	private final StateListener listener;

	/**
	 * listener may be null, because UpdateHandler skips null listeners. store, control, home and
	 * updateDir are used without null checks.
	 */
	public UpdateRequest(UpdateStore store, UpdateControl control, File home, File updateDir, StateListener listener) {
		this.store = store;
		this.control = control;
		this.home = home;
		this.updateDir = updateDir;
		this.listener = listener;
	}

	public UpdateStore getStore() {
		return store;
	}

	public UpdateControl getControl() {
		return control;
	}

	public File getHome() {
		return home;
	}

	public File getUpdateDir() {
		return updateDir;
	}

	public StateListener getListener() {
		return listener;
	}
}
