/*
 * Runs as a background thread that keeps local banner images and advertising videos matching the
 * reference data. It downloads any file that is missing or whose CRC32 differs from the expected
 * value. The update(Banner[]) and update(int) callbacks only set flags, and run() reads them each
 * time it wakes, every five minutes. Each pass fetches banners under the update URL's banners
 * path, then videos under its ad path, making up to five attempts per list. The outcome goes to
 * the client interface through sendUpdateStatus, which drops repeats of the same state.
 */
package ru.torteza.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.adv.Movie;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.api.adv.BannerObserver;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.EventNotifier;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.UpdateItem;
import ru.torteza.update.updater.UpdateLocks;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public class BannerUpdater implements Runnable, BannerObserver, RemoteStatusObserver {

	/**
	 * Dedicated "update" logger; the constructor turns additivity off so its messages do not also
	 * reach the parent loggers' appenders.
	 */
	private Logger log;
	
	/**
	 * Set by the banner observer callback and cleared at the end of every pass; while true it
	 * forces a pass regardless of the interval.
	 */
	private boolean needUpdate;
	
	/**
	 * Wall-clock millis when the last pass ended; 0 means no pass yet, which makes the first
	 * allowed loop iteration run a pass.
	 */
	private long lastCheck;
	
	/**
	 * Gates every pass; false until update(int) receives a status with bit 0x80, so nothing is
	 * downloaded before that.
	 */
	private boolean allowUpdate;
	
	private ClientInterface clientInterface;
	
	/**
	 * Last state sent to the client; null until the first send, so the first call always goes out.
	 */
	private Short lastState;

	/**
	 * Rejects a null client at once, since every status report in run() goes through it.
	 */
	public BannerUpdater(ClientInterface clientInterface){
		if(clientInterface==null){
			throw new NullPointerException("ClientInteface is null");
		}
		this.clientInterface = clientInterface;
		log = Logger.getLogger("update");
		log.setAdditivity(false);
	}
	
	@Override
	public void update(Banner[] banners) {
		needUpdate = true;
	}
	
	/**
	 * For example, status 0x81 masks to 0x80 and allows updates, while 0x7F masks to 0 and blocks
	 * them.
	 */
	public void update(int remoteStatus) {
		// бит 0x80 разрешает обновление рекламы
		allowUpdate = (remoteStatus&0x80)>0;
	}

	@Override
	public void run() {
		log.info("Start thread");
		// Reports idle state 0 on start; lastState is still null here, so this is always sent.
		sendUpdateStatus((short) 0);
		ThreadUtil.sleep(1000*60); // задержка перед первым обновлением
		
		// Interval in hours between routine passes: set to 3 after a successful list and to 1
		// after a failed one, so failures are retried sooner.
		int hours = 3;
		
		while(!Thread.currentThread().isInterrupted()){
			// обновляем пакет рекламы если пришла такая команда
			if(allowUpdate && (lastCheck == 0 || needUpdate || (System.currentTimeMillis() - lastCheck) > hours*60*60*1000)){
				// если идет системное обновление, то пропускаем этот цикл
				if(UpdateLocks.getInstance().isSoftwareLocked() || UpdateLocks.getInstance().isBdpnLocked()){
					// Neither lastCheck nor needUpdate is touched, so the pass is tried again once
					// the locks clear; continue skips the sleep at the loop end, so the wait is
					// five minutes in total.
					ThreadUtil.sleep(1000*60*5);
					continue;
				}

				try{
					File bannerDir = new File(Configuration.getInstance().getApplicationDir() + "/banners");
					FileUtil.checkDir(bannerDir.getAbsolutePath());
					File moviesDir = new File(Configuration.getInstance().getApplicationDir() + "/ad");
					FileUtil.checkDir(moviesDir.getAbsolutePath());
				
					UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
					Point p = ReferenceManager.getInstance().getPoint();
					// With no point configured, 0 is passed to the store as the point id.
					int point = p==null?0:p.getId();
					// Without a non-empty update URL only an error is logged, yet lastCheck is
					// still set below, so the next try waits out the interval.
					if(uo != null && uo.getUpdateUrl() != null && uo.getUpdateUrl().length()>0){
						String vPath = "/banners/";
						if(!uo.getUpdateUrl().endsWith("/")){
							vPath = "/"+ vPath;
						}						
						// Shared by the banner and video stages; a failure in either makes the
						// final status 3.
						boolean isErrorStatus = false;
						// Built from CRC checks against the reference data, so it holds only files
						// still needing download and shrinks as attempts succeed.
						List<UpdateItem> downloadList = getDownloadList(bannerDir);
						if(downloadList.size() > 0){
							HttpUpdateStore us = new HttpUpdateStore(uo.getUpdateUrl()+vPath, uo.getUpdateLogin(), uo.getUpdatePassword(), point, AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout"));
							
							sendUpdateStatus((short) 1);
							// Existing files are deleted only on the first attempt; on later
							// attempts an existing file is left in place before downloading again.
							boolean firstTime = true;
							int number = 1;
							// Holds the message of the last remote-not-found error, used in the
							// fault event text.
							String fileName = "";
							do{
								log.info("\u041f\u043e\u043f\u044b\u0442\u043a\u0430 "+number+", \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0441\u043a\u0430\u0447\u0430\u0442\u044c: "+ downloadList);
								for(UpdateItem ui: downloadList){
									File bannerFile = new File(bannerDir, ui.getFilename());
									// A file whose parent directories cannot be created is skipped
									// for this attempt and stays on the list.
									try{
										if(!bannerFile.exists()){
											FileUtil.mkParentDirs(bannerFile);
										}else if(firstTime){
											boolean deleted = bannerFile.delete();
											log.info("Delete file result: "+deleted);
										}
									}catch(FileUtilException fue){
										log.error(fue.getMessage(), fue);
										continue;
									}
									log.info("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u0435\u043c \u0444\u0430\u0439\u043b "+ui.getFilename());
									// Only logged; success is judged afterwards by rebuilding the
									// list from checksums.
									boolean res = true;
									try{
										bannerFile.setLastModified(0);
										us.download(ui, bannerFile, null, null);
									}catch(RemoteFileNotFoundException ex){
										log.error("Error: remote file not found, "+ex.getMessage());
										fileName = ex.getMessage();
										res = false;
									}catch(IOException ex){
										log.error(ex);
										res = false;
									}
									log.info("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442: "+res);
								}
								firstTime = false;
								// Re-scans after each attempt; files that now exist with a
								// matching CRC drop out.
								downloadList = getDownloadList(bannerDir);
								if(downloadList.size() > 0){
									log.info("\u041d\u0435\u0443\u0434\u0430\u0447\u043d\u0430\u044f \u043f\u043e\u043f\u044b\u0442\u043a\u0430 "+number+". \u0421\u043f\u0438\u043c 20 \u0441\u0435\u043a\u0443\u043d\u0434");
									ThreadUtil.sleep(1000*20);
								}
							}while(downloadList.size() > 0 && number++ < 5);
							if(downloadList.size() > 0){
								log.error("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043d\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
								// Reported only once per error type; --number turns the
								// post-increment value back into the attempt count, e.g. 6 becomes
								// 5.
								EventNotifier.notifyErrorTypeOnce(EventType.UpdateFault, "Advertisement: failed to download the file "+fileName+" for "+(--number)+" attempts");
								isErrorStatus = true;
								hours = 1;
							}else{
								log.info("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0448\u043b\u043e \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
								hours = 3;
							}
						}
						
						vPath = "/ad/";
						if(!uo.getUpdateUrl().endsWith("/")){
							vPath = "/"+ vPath;
						}						
						// Videos are handled after banners in the same pass, with the same retry
						// scheme.
						downloadList = getDownloadMoviesList(moviesDir);
						if(downloadList.size() > 0){
							HttpUpdateStore us = new HttpUpdateStore(uo.getUpdateUrl()+vPath, uo.getUpdateLogin(), uo.getUpdatePassword(), point, AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout"));
							
							sendUpdateStatus((short) 1);
							boolean firstTime = true;
							int number = 1;
							String fileName = "";
							// Unlike the banner loop, this one can end early: the lock check below
							// breaks out with files still pending, which is then reported as a
							// failure.
							while(true){
								log.info("\u041f\u043e\u043f\u044b\u0442\u043a\u0430 "+number+", \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u0440\u043e\u043b\u0438\u043a\u0438: "+ downloadList);
								for(UpdateItem ui: downloadList){
									File movieFile = new File(moviesDir, ui.getFilename());
									try{
										if(!movieFile.exists()){
											FileUtil.mkParentDirs(movieFile);
										}else if(firstTime){
											movieFile.delete();
										}
									}catch(FileUtilException fue){
										log.error(fue.getMessage(), fue);
										continue;
									}
									log.info("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u0435\u043c \u0440\u043e\u043b\u0438\u043a "+ui.getFilename());
									boolean res = true;
									try{
										movieFile.setLastModified(0);
										us.download(ui, movieFile, null, null);
									}catch(RemoteFileNotFoundException ex){
										log.error("Error: remote file not found, "+ex.getMessage());
										fileName = ex.getMessage();
										res = false;
									}catch(IOException ex){
										log.error(ex);
										res = false;
									}
									log.info("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442: "+res);
								}
								firstTime = false;
								downloadList = getDownloadMoviesList(moviesDir);
								if(downloadList.size() > 0){
									log.info("\u041d\u0435\u0443\u0434\u0430\u0447\u043d\u0430\u044f \u043f\u043e\u043f\u044b\u0442\u043a\u0430 "+number+". \u0421\u043f\u0438\u043c 20 \u0441\u0435\u043a\u0443\u043d\u0434");
									log.info("\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u0440\u043e\u043b\u0438\u043a\u0438:"+downloadList);                   
								    					    // для обновления пакета рекламы посмотрим заблокирована ли система перед каждым спаньем в 20 секунд.
								    					    // в случае блокировки обновление рекламы прерывается, выполняется более приоритетное обновление пакета
													    UpdateLocks locks = UpdateLocks.getInstance();
													    if(locks.isSoftwareLocked() || locks.isBdpnLocked()){
														   log.info("\u0417\u0430\u043f\u0443\u0449\u0435\u043d \u0431\u043e\u043b\u0435\u0435 \u043f\u0440\u0438\u043e\u0440\u0438\u0442\u0435\u0442\u043d\u044b\u0439 \u043f\u043e\u0442\u043e\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f. \u041f\u0440\u0435\u0440\u044b\u0432\u0430\u044e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0431\u0430\u043d\u043d\u0435\u0440\u043e\u0432.");
														   break;
													    }									
									ThreadUtil.sleep(1000*20);
								}
								// Same counting as the banner stage: at most five attempts,
								// leaving number one past the last attempt.
								if(downloadList.size() > 0 && (number++ < 5)){
									continue;
								}
								break;
							}
							if(downloadList.size() > 0){
								log.error("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043d\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
								EventNotifier.notifyErrorTypeOnce(EventType.UpdateFault, "Advertisement: failed to download the video "+fileName+" for "+(--number)+" attempts");
								isErrorStatus = true;
								hours = 1;
							}else{
								log.info("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0448\u043b\u043e \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
								hours = 3;
							}
						}
						// Sends 2 when both stages succeeded or had nothing to fetch, and 3 when
						// either failed.
						sendUpdateStatus((short) (isErrorStatus ? 3 : 2));
					}else{
						log.error("\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u0442\u044c\u0441\u044f, \u043d\u043e \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043e\u043f\u0446\u0438\u0439: "+uo);
					}
				}catch(Exception e){
					log.error("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u043e \u0438\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438", e);
					sendUpdateStatus((short) 3);
				}
				// Set after failures too, so the next pass waits hours (1 or 3) unless a new
				// banner callback arrives first.
				lastCheck = System.currentTimeMillis();
				needUpdate = false;
			}else{
				// Reports idle when no pass is due; repeats are dropped, so this is sent only on a
				// change of state.
				sendUpdateStatus((short) 0);
			}
			ThreadUtil.sleep(1000*60*5);
		}
		log.info("Stop thread");
	}
	
	/**
	 * Sends a state only when it differs from the last one sent, so repeated calls in the loop do
	 * not flood the client.
	 */
	private void sendUpdateStatus(short state) {
		if (lastState == null || lastState.shortValue() != state) { 
			lastState = state;
			clientInterface.sendUpdateStatus(new UpdateState(state, (short)1));
		}
	}
	
	/**
	 * Lists banner files to fetch: only banners with a positive id, each main file when missing or
	 * its CRC differs, and the popup file only when its URL is set and its CRC is non-zero. On an
	 * exception the list built so far is returned.
	 */
	private List<UpdateItem> getDownloadList(File bannerDir) {
		List<UpdateItem> result = new ArrayList<UpdateItem>();
		try {
			Banner[] banners = ReferenceManager.getInstance().getBanners();
			if (banners!=null) {
				for (Banner b:banners) {
					if (b.getId() > 0) {
						File file = new File(bannerDir, b.getUrl());
						UpdateItem ui = new UpdateItem(b.getUrl(), b.getCrc(), 0, 0);
						if (!file.exists() || b.getCrc() != calculateChecksum(file)) {
							// Skips an item already present, so two banners sharing one file yield
							// a single download.
							if(!result.contains(ui)) {
								result.add(ui);
							}
						}
						ui = new UpdateItem(b.getPopupUrl(), b.getCrc(), 0, 0);
						if(b.getPopupUrl()!=null && b.getPopupCrc()!=0 ) {
                                                	File file2 = new File(bannerDir, b.getPopupUrl());
                                                	if (!file2.exists() || b.getPopupCrc() != calculateChecksum(file2)) {
								if(!result.contains(ui)) {
                                					result.add(ui);
								}
                                        		}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0447\u0442\u0435\u043d\u0438\u0438 \u0441\u043f\u0438\u0441\u043a\u0430 \u0444\u0430\u0439\u043b\u043e\u0432", e);
		}
		return result;
	}

	/**
	 * Lists video files to fetch: only movies with a positive id and a non-zero CRC, each when
	 * missing or its CRC differs.
	 */
	private List<UpdateItem> getDownloadMoviesList(File moviesDir) {
		List<UpdateItem> result = new ArrayList<UpdateItem>();
		try {
			Movie[] movies = ReferenceManager.getInstance().getMovies();
			if (movies!=null) {
				for (Movie b:movies) {
					if (b.getId() > 0 && b.getCrc() != 0) {
						File file = new File(moviesDir, b.getUrl());
						long bCrc = b.getCrc();
						// Computed before the existence test; for a missing file this logs an
						// error and yields 0.
						long crcFile = calculateChecksum(file);
						UpdateItem ui = new UpdateItem(b.getUrl(), bCrc, 0, 0);
						if (!file.exists() || bCrc != crcFile) {
							if(!result.contains(ui)) {
								log.info("Bad file: "+b.getUrl()+". References crc="+bCrc+", download file crc="+crcFile);
								result.add(ui);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0447\u0442\u0435\u043d\u0438\u0438 \u0441\u043f\u0438\u0441\u043a\u0430 \u0440\u043e\u043b\u0438\u043a\u043e\u0432", e);
		}
		return result;
	}
	
	/**
	 * Streams the file through CRC32 in 1 KB chunks; any failure, including a missing file, is
	 * logged and gives 0.
	 */
	private long calculateChecksum(File file) {
		FileInputStream fis = null;
		try {
			CRC32 cs = new CRC32();
			cs.reset();
			fis = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int l = 0;
			while ((l=fis.read(buf))>=0) {
				cs.update(buf, 0, l);
			}
			fis.close();
			// Nulling the stream after closing it keeps closeQuietly in finally from closing it
			// again.
			fis = null;
			return cs.getValue();
		} catch (FileNotFoundException ex) {
			log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u0434\u0441\u0447\u0435\u0442\u0435 crc32, "+ex.getMessage());
		} catch (Exception e) {
			log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u0434\u0441\u0447\u0435\u0442\u0435 crc32", e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return 0;
	}

}
