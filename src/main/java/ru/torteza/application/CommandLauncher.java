package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.command.CommandResultType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.ProcessExecutor;

/**
 * Исполнитель команд сервера (поток "CommandLauncher"). Команды берутся из хранилища и
 * исполняются, пока терминал не занят клиентом (модуль типа 0 или 1); результат кладется в
 * очередь на отправку серверу, команда удаляется из хранилища. Виды команд:
 * <ul>
 * <li>reboot - перезагрузка терминала;</li>
 * <li>poweroff - выключение;</li>
 * <li>restart - перезапуск ПО, параметр - причина;</li>
 * <li>exec - запуск команды системы, параметр - командная строка (аргументы через пробел),
 * успех - код выхода 0.</li>
 * </ul>
 * Команда другого вида получает результат Error.
 */
public class CommandLauncher implements Runnable, ModuleTypeListener {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger("app");

	private final transient CommandStore commandStore;
	private final transient ClientInterface clientInterface;
	private final transient ProcessExecutor executor;
	private volatile int moduleType;

	/**
	 * @param commandStore    хранилище команд
	 * @param clientInterface клиент сервера (очередь результатов)
	 * @param printerQueue    очередь печати (командами не используется)
	 * @param executor        исполнитель процессов
	 * @param modemPort       порт модема или null (командами не используется)
	 */
	public CommandLauncher(CommandStore commandStore, ClientInterface clientInterface, PrinterQueue printerQueue,
			ProcessExecutor executor, SerialPort modemPort) {
		if (commandStore == null) {
			throw new IllegalArgumentException("Нуждаюсь в CommandStore");
		}
		this.commandStore = commandStore;
		this.clientInterface = clientInterface;
		this.executor = executor;
	}

	@Override
	public void onChange(int type) {
		moduleType = type;
	}

	private boolean isIdle() {
		return moduleType == 0 || moduleType == 1;
	}

	@Override
	public void run() {
		log.info("CommandLauncher start");
		while (!Thread.currentThread().isInterrupted()) {
			try {
				commandStore.await(10000L);
				if (!isIdle()) {
					Thread.sleep(5000L);
					continue;
				}
				for (Command c : commandStore.getCommands()) {
					CommandResultType result = execute(c);
					log.info("Команда " + c + " исполнена: " + result);
					clientInterface.getQueue().putCommandResult(new CommandResult(c.getId(), result));
					commandStore.remove(c);
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} catch (Exception ex) {
				log.error("Ошибка исполнения команд", ex);
			}
		}
	}

	private CommandResultType execute(Command c) throws InterruptedException {
		String type = c.getType() == null ? "" : c.getType().trim().toLowerCase();
		String params = c.getParams() == null ? "" : c.getParams().trim();
		switch (type) {
			case "reboot":
				SafeReboot.getInstance().reboot();
				return CommandResultType.Ok;
			case "poweroff":
				SafeReboot.getInstance().poweroff();
				return CommandResultType.Ok;
			case "restart":
				SafeReboot.getInstance().restart(params.isEmpty() ? "server command" : params);
				return CommandResultType.Ok;
			case "exec":
				if (params.isEmpty() || executor == null) {
					return CommandResultType.Error;
				}
				try {
					int code = executor.execute(params.split("\\s+"));
					return code == 0 ? CommandResultType.Ok : CommandResultType.Error;
				} catch (java.io.IOException ex) {
					log.error("Ошибка запуска " + params, ex);
					return CommandResultType.Error;
				}
			default:
				log.error("Неизвестная команда: " + c);
				return CommandResultType.Error;
		}
	}
}
