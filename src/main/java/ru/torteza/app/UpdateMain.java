package ru.torteza.app;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.postproc.Maintenance;

public class UpdateMain {

	private static Logger log;

	static {
		log = Logger.getLogger(LoggerId.ID_START);
	}

	public static void main(String[] args) throws InterruptedException {
		try {

			// The result is ignored; the call is made only for its side effects.
			DaemonUtil.getUpdateBuild();

			Maintenance maintenance = new Maintenance();

			log.info("=== Start update ==========================================");
			File src = new File(PathUtils.getAppHome() + File.separator + "update");
			File dst = new File(PathUtils.getAppHome());
			log.info("Source      : " + src.getAbsolutePath());
			log.info("Destination : " + dst.getAbsolutePath());
			// Files from the update folder are copied over the install, then the folder is
			// emptied, and list.xml and maintenance.rules are moved into it.
			if (src.exists() && src.isDirectory()) {
				try {
					FileUtils.copyDirectory(src, dst);
					log.info("Complete, clean update directory");
					FileUtils.cleanDirectory(src);
					log.info("Complete, move list.xml to update folder");
					// The move creates the folder if needed, and it fails if list.xml is missing,
					// which sends control to the IOException handler.
					FileUtils.moveToDirectory(PathUtils.getFilePath("list.xml"), src, true);
					File mf = PathUtils.getFilePath("maintenance.rules");
					if (mf.exists()) {
						log.info("Complete, move maintenance.rules to update folder");
						FileUtils.moveToDirectory(mf, src, true);
						log.info("Copy complete");
					}
					// The exit flag is written only after a full copy, so a failed update does not
					// signal that it ran.
					DaemonUtil.createExitFlag("_flag_sftupdate_exec");
					log.info("Exit flag created");
				} catch (IOException ex) {
					try {
						// The exception is saved to a file, so another process can report the
						// failure.
						DaemonUtil.saveObject(ex, "_update_exception");
					} catch (Exception ignore) {
					}
					log.error("An error occurred while updating", ex);
				}
			}
			File flag = new File(PathUtils.getAppHome() + File.separator + "updated.ready");
			if (flag.exists()) {
				log.info("Flag        : " + flag.getAbsolutePath());
				if (flag.delete()) {
					log.info("Flag successfully removed");
				} else {
					log.info("An error occurred while removing the flag");
				}
			}
			log.info("=== Maintenance software ==================================");
			// Maintenance runs even if the copy failed; its result sets the exit code, 0 or 1.
			boolean success = maintenance.serve(new File(PathUtils.getAppHome()), new File(PathUtils.getAppHome(), "/update/"));
			if (!success) {
				log.info("Some files could not be removed");
			}
			log.info("=== Update finished =======================================");
			System.exit(success ? 0 : 1);
		} catch (Throwable tw) {
			log.error(tw, tw);
			try {
				DaemonUtil.saveObject(new Exception(tw), "_update_exception");
			} catch (Exception ignore) {
			}
		}
		// Reached only after an unexpected Throwable; it still exits with 0.
		System.exit(0);
	}
}
