/*
 * Splits a large colon-separated defectors file into numbered bucket files so a lookup only has to
 * read one of them, and caches the results. processDefectors rebuilds the buckets when the file's
 * CRC32 differs from the value stored in the crc file, or when the bucket set looks incomplete.
 * findDefector reads the bucket chosen by the number modulo the bucket count. patchDefectorsFile
 * rewrites the main file from a plain or gzip patch. A single-permit semaphore stops lookups from
 * reading buckets while they are being rebuilt.
 */
package ru.torteza.module.input.mobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.PathUtils;

public class MobileDefectorsManager {

	public static final String DEFECTORS_FILE_NAME = "defectors.csv";
	public static final String DEFECTORS_ZIP_FILE_NAME = DEFECTORS_FILE_NAME + ".gz";

	public static final String DEFECTORS_CRC_FILE_NAME = "crc";
	public static final String DEFECTORS_PATCH_FILE_NAME = "patch";
	
	/**
	 * Bucket count setting, defaulting to 50. Splitting and lookup must see the same value, or a
	 * number is looked up in a bucket it was not written to.
	 */
	private static final String DEFECTOR_FILES_COUNT = "Defector.files.count";	
	
	private static final String resourcesMobilePath = "/resources/mobile/";	
	private static final String utf8 = "utf-8";
	
	private static MobileDefectorsManager instance = new MobileDefectorsManager();
	 
	/**
	 * Maps a number to its id. Soft references let the JVM drop entries under memory pressure, and
	 * each successful rebuild clears the map.
	 */
	private Map<String, SoftReference<Integer>> defectors = new ConcurrentHashMap<String, SoftReference<Integer>>();
	
	/**
	 * processDefectors waits for this permit. findDefector waits at most one second for it and
	 * returns null if it does not get it.
	 */
	private final Semaphore semaphore = new Semaphore(1);
	
	private final Logger log = Logger.getLogger("app");
	
	private MobileDefectorsManager() {
		log.setAdditivity(false);
	}
	
	public static MobileDefectorsManager getInstance() {
		return instance;
	}	

	public void processDefectors() {
		try {
			semaphore.acquire();
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return;
		}		
		
		try {
			log.info("Начинаю разбиение файла перебежчиков");
			
			File defFile = new File(PathUtils.getAppHome() + resourcesMobilePath + DEFECTORS_FILE_NAME);
		
			if (defFile.exists()) {
				
				DefectorsVersion localVersion = getLocalDefectorsVersion();
				long fileCRC = HashUtils.calculateCRC32Checksum(defFile);
				
				boolean flag = localVersion.getCrc() != fileCRC;
				
				Integer suffix = AppDefaults.getInstance().getIntegerValue(MobileDefectorsManager.DEFECTOR_FILES_COUNT, 50);
				
				// Even with matching CRCs, bucket suffix-1 must exist and bucket suffix must not.
				// With the default 50, this means 49.csv must exist and 50.csv must not. A changed
				// count fails this check and forces a rebuild.
				if (!flag) {
					File lastFile = new File(PathUtils.getAppHome() + resourcesMobilePath + (suffix - 1) + ".csv");
					File nextFile = new File(PathUtils.getAppHome() + resourcesMobilePath + suffix + ".csv");
					if (!lastFile.exists() || nextFile.exists()) {
						flag = true;	
					}
				}
				
				if (flag) {
					File dir = new File(PathUtils.getAppHome() + resourcesMobilePath);
					// Removes every old bucket named with one to five digits plus .csv, so files
					// left from a larger count are gone.
					File[] listFiles = dir.listFiles((java.io.FileFilter) new RegexFileFilter("^\\d{1,5}\\.csv$"));
					for (File f: listFiles) {
						f.delete();
					}
					
					PrintWriter[] writers = new PrintWriter[suffix];
					
					BufferedReader br = null;
					
					try {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(defFile), utf8));
						
						for (int j = 0; j < suffix; j++) {
							writers[j] = new PrintWriter(new OutputStreamWriter(new FileOutputStream(PathUtils.getAppHome() + resourcesMobilePath + j + ".csv"), utf8));
						}
						
						String s = null;
						while ((s = br.readLine()) != null) {
							String[] split = s.split(":");
							if (split.length == 3) {
								try {
									// Only lines with exactly three fields are used. The first
									// field, parsed as a long modulo the count, picks the bucket,
									// so 79161234567 with 50 buckets goes to 17.csv. A line that
									// fails to parse is logged and skipped.
									int index = (int)(Long.parseLong(split[0]) % suffix); 
									writers[index].println(s);								
								}
								catch (Exception e) {
									log.error(e, e);
								}
							}
						}
						
						// The new CRC is stored only after every line has been distributed. If the
						// split fails, the stored CRC stays unchanged and the next call splits
						// again.
						localVersion.setCrc(fileCRC);
						writeLocalDefectorsVersion(localVersion);
						defectors.clear();
						
						log.info("Разбиение файла перебежчиков успешно завершено");
					}
					catch(Exception e) {
						log.error(e, e);
					}
					finally {
						IOUtils.closeQuietly(br);
						for(int i=0; i<suffix; i++) {
							IOUtils.closeQuietly(writers[i]);
						}
					}
				}
				else {
					log.info("Разбиение не требуется");
				}
			}
			else {
				log.info("File not exist: " + defFile.getAbsolutePath());
			}
		}
		catch(Exception e) {
			log.error(e, e);
		}
		
		semaphore.release();
	}

	public Integer findDefector(String number) {
		if (number == null) {
			return null;
		}
		
		SoftReference<Integer> cachedRef = defectors.get(number);
		if (cachedRef != null) {
			Integer id = cachedRef.get();
			if (id !=  null) {
				return id;
			}
			defectors.remove(number);
		}
		
		boolean locked = false;
		
		try {
			locked = semaphore.tryAcquire(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.error("An error occurred while searching for the defector: " + e.getMessage());
			Thread.currentThread().interrupt();
		}
		
		if (locked) {
			try {
				long numb = Long.parseLong(number);
				
				// Uses the same modulo as the split. A non-numeric number, or a non-numeric id
				// field, is logged and the method returns null.
				int suffix = (int) (numb % AppDefaults.getInstance().getIntegerValue(MobileDefectorsManager.DEFECTOR_FILES_COUNT, 50));
				 
				String path = PathUtils.getAppHome() + resourcesMobilePath + suffix + ".csv";

				try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), utf8))) {
					for (String s; (s = br.readLine()) != null;) {
						String[] split = s.split(":");
						if (split.length == 3) {
							// The number is compared as text, so it must match the first field
							// exactly, including any leading zeros. The second field is returned
							// and cached.
							if (number.equals(split[0])) {
								Integer id = Integer.parseInt(split[1]);
								defectors.put(number, new SoftReference<Integer>(id));
								return id;
							}
						}
					}
				}
				catch(IOException e) {
					log.error("An error occurred while searching for the defector: " + e.getMessage());
				}
			}
			catch (NumberFormatException e) {
				log.error("An error occurred while searching for the defector: " + e.getMessage());
			}
			finally {
				semaphore.release();
			}
			
		}

		return null;
	}

	public DefectorsVersion getLocalDefectorsVersion() {
		DefectorsVersion version = new DefectorsVersion();
		
		InputStream is = null;
		BufferedReader br  = null;
		
		try {	
			is = new FileInputStream(new File(PathUtils.getAppHome() 
					+ resourcesMobilePath 
					+ DEFECTORS_CRC_FILE_NAME)); 
			br = new BufferedReader(new InputStreamReader(is, utf8));
			// The checksum is on the first line and the version on the second, the same layout
			// writeLocalDefectorsVersion writes. If the file is missing or malformed, the error is
			// logged and the object is returned with only the fields that were read.
			version.setCrc(Long.parseLong(br.readLine()));
			version.setVersion(Long.parseLong(br.readLine()));
		} catch (IOException | NumberFormatException e) {
			log.error(e, e);
		}
		finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(br);
		}
		
		return version;
	}
	
	public void writeLocalDefectorsVersion(DefectorsVersion dv) {
		try {
			FileUtils.write(new File(PathUtils.getAppHome() + resourcesMobilePath + DEFECTORS_CRC_FILE_NAME), dv.getCrc() + "\n" + dv.getVersion());
		}
		catch (IOException ex) {
			log.error(ex, ex);
		}
	}
	
	/**
	 * First copies each patch line that does not start with "-" into a temporary file, and
	 * collects the remaining lines, minus the dash, as prefixes to drop. It then appends each
	 * current line whose first ten characters are not among those prefixes. Added lines end up
	 * before kept ones, and the method returns true only when the temporary file replaced the main
	 * file.
	 */
	public boolean patchDefectorsFile(File file) {
		HashSet<String> toRemove = new HashSet<String>();
		
		boolean res = false; 
		File tmpFile = new File(PathUtils.getAppHome() + resourcesMobilePath + DEFECTORS_FILE_NAME + ".tmp");
		File defectorsFile = new File(PathUtils.getAppHome() + resourcesMobilePath + DEFECTORS_FILE_NAME);
		
		PrintWriter pw = null;
		BufferedReader br = null;
		
		boolean firstPartSuccess = false;
		
		try {
			log.info("Начинаю процесс патча defectors");
			
			// A .gz patch is decoded with the platform default charset, while a plain patch is
			// read as UTF-8.
			if (file.getName().endsWith(".gz")) {
				br = new BufferedReader(new InputStreamReader(new GzipCompressorInputStream(new FileInputStream(file))));
			}
			else {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), utf8));
			}
			
			pw = new PrintWriter(new FileWriterWithEncoding(tmpFile, "UTF-8"));
			
			String line = null;
			
			log.info("Читаю файл с патчем");
			while ((line = br.readLine()) != null) {
				if (line.startsWith("-")) {
					toRemove.add(line.substring(1));
				}
				else {
					pw.println(line);	
				}
			}
			
			firstPartSuccess = true;
			
			log.info("Первый этап пройден, начинаю второй этап");
			
			IOUtils.closeQuietly(br); br = null;
			line = null;
			
			log.info("Дописываю строки в файл");
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(defectorsFile), utf8));
			
			while ((line = br.readLine()) != null) {
				String prefix = new String(line.substring(0, 10));
				if (!toRemove.contains(prefix)) {
					pw.println(line);
				}
			}
			
			res = true;
			toRemove = null;
			
			log.info("Заканчиваю процесс патча defectors");
		}
		catch(Exception e) {
			// If the patch was not fully read, the temporary file is deleted here and false is
			// returned. Failures after that point are cleaned up in the finally block.
			if (firstPartSuccess) {
				log.error(e, e);
			}
			else {
				log.error(e, e);
				tmpFile.delete();
				return false;
			}
		}
		finally {
			if (firstPartSuccess) {
				// файлы закрываются до удаления и переименования
				IOUtils.closeQuietly(br);
				br = null;
				IOUtils.closeQuietly(pw);
				// The writers must be closed before the main file is deleted and the temporary
				// file renamed over it. If the run failed, only the temporary file is deleted.
				if (res) {
					defectorsFile.delete();
					tmpFile.renameTo(defectorsFile);
				}
				else {
					tmpFile.delete();
				}
			}
			
			IOUtils.closeQuietly(pw);
			IOUtils.closeQuietly(br);
		}
		
		return res;
	}
}
