/*
 * Turns movies with date ranges into a list of dated playlists, fills them with weighted tracks
 * and picks what to play now. createPlayLists drops movies with repeated begin/end pairs and
 * passes each remaining range to addPlayListsForMovie, which loops over sequenceFound, addBefore,
 * addMiddle and addAfter. These split and insert PlayList pieces in the shared list and hand back
 * the still uncovered tail of the range, or null when done. fillPlayLists then adds each movie's
 * track to the pieces its range covers, relying on start-date order. selectCurrentPL, isRelevantPL
 * and selectCurrentTrack check today's date and file existence under ManagerPL.TRACKS_DIR, falling
 * back to a default playlist.
 */
package ru.torteza.module.utils.managerpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.Movie;

public class PlayListHelper {
	
	/**
	 * One day in milliseconds (86,400,000); ranges are inclusive by day, so a split ends the
	 * earlier piece at start - DAY or starts the next one at end + DAY.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Returns one playlist per range piece plus a default playlist as the last element; a null
	 * array yields a list holding only the default playlist.
	 */
	public static ArrayList<PlayList> createPlayLists(Movie[] movies, Logger log) {
		if(log!=null) {
			log.info("Создание плейлистов");
		}
		ArrayList<PlayList> pls = new ArrayList<>();
		if(movies == null) {
			if(log != null) {
				log.info("Массив мувиков пуст, добавляю дефолтный плейлист, возвращаю результат");
			}
			pls.add(createDefaultPL());
			return pls;
		}
		// Keeps only the first movie of each begin/end pair, with two nulls counting as equal, so
		// a repeated range is split only once.
		ArrayList<Movie> tmp = new ArrayList<>();
		for(Movie m : movies) {
			boolean f = true;
			for(Movie t : tmp) {
				if(((t.getBegin()==null && m.getBegin()==null) ||
						(t.getBegin()!=null && t.getBegin().equals(m.getBegin()))) &&
						((t.getEnd()==null && m.getEnd()==null) ||
						(t.getEnd()!=null && t.getEnd().equals(m.getEnd())))) {
					f = false;
					break;
				}
			}
			if(f) {
				tmp.add(m);
			}
		}
		for(Movie m : tmp) {
			addPlayListsForMovie(m, pls); 
		}
		if(log!=null) {
			log.info("Создание плейлистов завершено, добавляю дефолтный плейлист");
		}
		pls.add(createDefaultPL());
		return pls;
	}
	
	private static void addPlayListsForMovie(Movie movie, ArrayList<PlayList> pls) {
		if(movie == null) {
			return;
		}
		// Works on a copy because the helpers move the begin date forward as parts of the range
		// get covered, so the caller's movie keeps its dates.
		Movie m = new Movie();
		m.setBegin(movie.getBegin());
		m.setEnd(movie.getEnd());
		// With nothing to compare against, the whole range becomes the first playlist.
		if(pls.isEmpty()) {
			pls.add(new PlayList(m.getBegin(), m.getEnd(), false));
			return;
		}
		while(true) { //бесконечный цикл с контролируемыми этапами выхода
			{ //проверка среди списка плейлистов на наличие плейлиста с такими же границами дат что и у нового плейлиста
				boolean f = false;
				for(PlayList playList : pls) {
					if(((playList.getdStart() == null && m.getBegin() == null)||
							(playList.getdStart() != null && playList.getdStart().equals(m.getBegin()))) &&
							((playList.getdEnd() == null && m.getEnd() == null) || 
							(playList.getdEnd() != null && playList.getdEnd().equals(m.getEnd())))) {
						f = true; //такой плейлист найден, дальше дополнять нечего
						break;
					}
				}
				if(f) {
					return; //выходит сразу из двух вложенных циклов, завершение метода
				}
			} //так как выполнение метода продолжилось, следовательно есть необходимость дальнейшего анализа
			// sequenceFound may advance m's begin past the pieces it matched before returning
			// false, and the steps below work with that advanced begin.
			if(sequenceFound(m, pls, 0)) { //период нового плейлиста уже непрерывно покрыт существующими плейлистами
				return;
			}
			
			//обработка и установка границ нового плейлиста m относительно периода, уже заданного плейлистами (при помощи нехитрых вычислений и вставки его в список плейлистов pls)
			PlayList pl = pls.get(0);
			// A range starting before the first playlist, or open at the start, goes to addBefore;
			// the first start is non-null here, which addBefore relies on. Each branch returns the
			// remaining tail, or null to stop, and the loop repeats all checks on that tail.
			if(pl.getdStart()!=null && (m.getBegin()==null || pl.getdStart().after(m.getBegin()))) {
				m = addBefore(m, pls);
				if(m==null) {
					return;
				}
				continue;
			}
			pl = pls.get(pls.size()-1);
			// A range starting after the last playlist's end is appended whole by addAfter.
			if(pl.getdEnd()!=null && (m.getBegin()==null || (pl.getdEnd().before(m.getBegin())))) {
				m = addAfter(m, pls);
				if(m==null) {
					return;
				}
				continue;
			}
			m = addMiddle(m, pls);
			if(m==null) {
				return;
			}
		}
	}
	
	
	/**
	 * Walks the list from index, skipping pieces that start before m's begin; a piece starting on
	 * m's begin either ends on m's end (true) or moves m's begin to its end + DAY and the walk
	 * goes on. A gap, or a piece ending past m's end, gives false. Example with day numbers:
	 * pieces [1–5],[6–10] and m [1–10]: the first matches, begin becomes 6, the second ends at 10,
	 * result true.
	 */
	private static boolean sequenceFound(Movie m, ArrayList<PlayList> pls, int index) { //рекурсивный поиск конкретной последовательности границ плейлистов относительно итогового периода для их полноты и отсутствия пустот
		if(index < pls.size()) {
			PlayList pl = pls.get(index); //текущий плейлист последовательности
			if(index == 0) { //поиск начала последовательности (вида  "плейлист_нач ... плейлист_кон")
				if((pl.getdStart() == null && m.getBegin() == null) ||
						(pl.getdStart() != null && pl.getdStart().equals(m.getBegin()))) { //случай совпадения границ начального плейлиста с границами нового плейлиста
					if((pl.getdEnd() == null && m.getEnd() == null) ||
							(pl.getdEnd() != null && pl.getdEnd().equals(m.getEnd()))) { //случай совпадения границ конечного плейлиста с границами нового плейлиста, такой плейлист уже имеется в списке плейлистов и создавать новых не нужно 
						return true;
					} else { //случай несовпадения границ конечного плейлиста с границами нового плейлиста, потенциально конечный плейлист еще появится
						if(pl.getdEnd() != null && (m.getEnd() == null || !pl.getdEnd().after(m.getEnd()))) {
							m.setBegin(new Date(pl.getdEnd().getTime() + DAY));
							return sequenceFound(m, pls, 1);
						} else {
							return false;
						}
					}
				} else { //случай несовпадения границ начального плейлиста с границами нового плейлиста
					if(pl.getdStart() != null && (m.getBegin() == null || !pl.getdStart().before(m.getBegin()))) {
						return false;
					} else {
						return sequenceFound(m, pls, 1);
					}
				}
			} else {
				if((pl.getdStart() == null && m.getBegin() == null) ||
						(pl.getdStart() != null && pl.getdStart().equals(m.getBegin()))) { //случай совпадения границ текущего плейлиста с границами нового плейлиста
					if((pl.getdEnd() == null && m.getEnd() == null) || 
							(pl.getdEnd() != null && pl.getdEnd().equals(m.getEnd()))) { //случай совпадения границ конечного плейлиста с границами нового плейлиста
						return true;
					} else {
						if(pl.getdEnd() != null && (m.getEnd() == null || !pl.getdEnd().after(m.getEnd()))) {
							m.setBegin(new Date(pl.getdEnd().getTime() + DAY));
							return sequenceFound(m, pls, index+1);
						} else { //текущий плейлист выходит за границу нового плейлиста, конечный плейлист не появится
							return false;
						}
					}
				} else {
					if(pl.getdStart() == null || (m.getBegin() != null && pl.getdStart().before(m.getBegin()))) { //случай если текущий плейлист не может принадлежать последовательности, едем дальше
						return sequenceFound(m, pls, index+1);
					} else {
						return false; //выходим сразу при выявлении пустоты, так как такой случай внутри последовательности не может появиться
					}
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Example with day numbers: first piece starts at 10 and m is [1–20], so [1–9] is inserted at
	 * the front and m comes back as [10–20]; if m were [1–5], it is inserted whole and null is
	 * returned.
	 */
	private static Movie addBefore(Movie m, ArrayList<PlayList> pls) {
		PlayList pl = pls.get(0);
		if(m.getEnd()==null || pl.getdStart().before(m.getEnd()) || pl.getdStart().equals(m.getEnd())) {
			pls.add(0, new PlayList(m.getBegin(), new Date(pl.getdStart().getTime() - DAY), false));
			m.setBegin(pl.getdStart());
		} else {
			pls.add(0, new PlayList(m.getBegin(), m.getEnd(), false));
			m = null;
		}
		return m;
	}

	/**
	 * equalsPL is the first piece starting on m's begin; beforePL ends up as the last piece seen
	 * before that whose start is null or earlier than m's begin.
	 */
	private static Movie addMiddle(Movie m, ArrayList<PlayList> pls) { //вставка нового плейлиста в список плейлистов "центр"
		PlayList equalsPL=null, beforePL=null; 
		for(PlayList pl : pls) {
			if((pl.getdStart() == null && m.getBegin() == null) ||
					(pl.getdStart() != null && pl.getdStart().equals(m.getBegin()))) {
				equalsPL = pl;
				break;
			} else {
				if(pl.getdStart() != null && (m.getBegin() == null || !pl.getdStart().before(m.getBegin()))) {
					continue;
				} else {
					beforePL = pl;
				}
			}
		}
		if(equalsPL!=null) {
			// If the matching piece ends before m does, m is moved to start the day after it and
			// returned; otherwise the piece is split at m's end, e.g. piece [5–20] and m [5–8]
			// become [5–8] and [9–20].
			if(equalsPL.getdEnd() != null && (m.getEnd() == null || equalsPL.getdEnd().before(m.getEnd()))) {
				m.setBegin(new Date(equalsPL.getdEnd().getTime() + DAY));
				return m;
			}
			int index = pls.indexOf(equalsPL);
			pls.remove(equalsPL);
			pls.add(index, new PlayList(equalsPL.getdStart(), m.getEnd(), false));
			pls.add(index+1, new PlayList(new Date(m.getEnd().getTime() + DAY), equalsPL.getdEnd(), false));
			return null;
		} else {
			if(beforePL!=null) {
				int index = pls.indexOf(beforePL);
				// m starts in a gap after beforePL and is filled up to the next piece: e.g.
				// beforePL [1–3], next [10–15], m [5–12] give [5–9], then next split into [10–12]
				// and [13–15], and null is returned.
				if(beforePL.getdEnd()!=null && m.getBegin()!=null && beforePL.getdEnd().before(m.getBegin())) {
					PlayList nextPL = pls.get(index+1);
					if(m.getEnd()!=null && nextPL.getdStart().after(m.getEnd())) {
						pls.add(index+1, new PlayList(m.getBegin(), m.getEnd(), false));
						return null;
					}
					if(m.getEnd()==null || nextPL.getdStart().equals(m.getEnd()) || nextPL.getdStart().before(m.getEnd())) {
						pls.remove(nextPL);
						pls.add(index+1, new PlayList(m.getBegin(), new Date(nextPL.getdStart().getTime() - DAY), false));
						if((nextPL.getdEnd()==null && m.getEnd()==null) ||
								(nextPL.getdEnd()!=null && nextPL.getdEnd().equals(m.getEnd()))) {
							pls.add(index+2, new PlayList(nextPL.getdStart(), nextPL.getdEnd(), false));
							return null;
						} else {
							if(nextPL.getdEnd()!=null && (m.getEnd()==null || !nextPL.getdEnd().after(m.getEnd()))) {
								pls.add(index+2, new PlayList(nextPL.getdStart(), nextPL.getdEnd(), false));
								m.setBegin(new Date(nextPL.getdEnd().getTime() + DAY));
								return m;
							} else {
								pls.add(index+2, new PlayList(nextPL.getdStart(), m.getEnd(), false));
								pls.add(index+3, new PlayList(new Date(m.getEnd().getTime() + DAY), nextPL.getdEnd(), false));
								return null;
							}
						}
					}
				} else {
					// beforePL overlaps m's begin and is cut there: beforePL [1–10] with m [5–7]
					// gives [1–4], [5–7], [8–10]; if m reaches past 10, the pieces are [1–4] and
					// [5–10], and m comes back starting at 11.
					pls.remove(beforePL);
					if(m.getEnd()!=null && (beforePL.getdEnd()==null || m.getEnd().before(beforePL.getdEnd()))) {
						pls.add(index, new PlayList(beforePL.getdStart(), new Date(m.getBegin().getTime() - DAY), false));
						pls.add(index+1, new PlayList(m.getBegin(), m.getEnd(), false));
						pls.add(index+2, new PlayList(new Date(m.getEnd().getTime() + DAY), beforePL.getdEnd(), false));
						return null;
					} else {
						if((m.getEnd()==null && beforePL.getdEnd()==null) ||
								(beforePL.getdEnd() != null && beforePL.getdEnd().equals(m.getEnd()))) {
							pls.add(index, new PlayList(beforePL.getdStart(), new Date(m.getBegin().getTime() - DAY), false));
							pls.add(index+1, new PlayList(m.getBegin(), m.getEnd(), false));
							return null;
						} else {
							pls.add(index, new PlayList(beforePL.getdStart(), new Date(m.getBegin().getTime() - DAY), false));
							pls.add(index+1, new PlayList(m.getBegin(), beforePL.getdEnd(), false));
							m.setBegin(new Date(beforePL.getdEnd().getTime() + DAY));
							return m;
						}
					}
				}
			}
		}
		return m;
	}

	/**
	 * Reached only when m begins after the last piece ends, so the whole range is appended and
	 * nothing remains.
	 */
	private static Movie addAfter(Movie m, ArrayList<PlayList> pls) {
		pls.add(pls.size(), new PlayList(m.getBegin(), m.getEnd(), false));
		return null;
	}

	/**
	 * Adds each movie's track, weight times, to every non-default piece lying inside the movie's
	 * range, with a null bound counting as open.
	 */
	public static void fillPlayLists(ArrayList<PlayList> pls, Movie[] movies, Logger log) {
		if(log!=null) {
			log.info("Заполняю плейлисты");
		}
		for(Movie m : movies) {
			for(PlayList pl : pls) {
				if(pl.isDefaultPL()) {
					continue;
				}
				// Skips pieces that start before the movie does.
				if((pl.getdStart() == null && m.getBegin() != null) ||
						(pl.getdStart() != null && m.getBegin() != null && m.getBegin().after(pl.getdStart()))) {
					continue;
				} else {
					//плейлисты упорядочены, дальше идут плейлисты за пределами периода ролика
					if((pl.getdEnd() == null && m.getEnd() != null) || 
							(pl.getdEnd() != null && m.getEnd() != null && m.getEnd().before(pl.getdEnd()))) {
						break;
					}
				}
				// Path is TRACKS_DIR plus the movie's url, type is the url's extension, with one
				// repeat and 30 seconds.
				addTrackToPlayList(pl, new Track(m.getId(), m.getIdService(), ManagerPL.TRACKS_DIR + "/" + m.getUrl(), 
						getFileType(m.getUrl()), m.getCrc(), 1, 30), m.getWeight());
			}
		}
		if(log!=null) {
			log.info("Заполнение завершено");
		}
	}
	
	/**
	 * Inserts t weight times, each at a random index in [0, size): with 4 tracks the index is 0 to
	 * 3, so an insert never lands after the last track, and an empty playlist takes index 0. A
	 * weight of zero or less adds nothing.
	 */
	private static void addTrackToPlayList(PlayList pl, Track t, int weight) {
		Random r = new Random(new Date().getTime());
		for(int i=0; i<weight; i++) {
			int index = (int)(r.nextFloat() * pl.size());
			pl.addTrack(index, t);
		}
	}
	
	/**
	 * Drops every default playlist from pls, then appends defaultPL at the end.
	 */
	public static void setDefaultPL(PlayList defaultPL, ArrayList<PlayList> pls) {
		Iterator<PlayList> it = pls.iterator();
		while(it.hasNext()) {
			if(it.next().isDefaultPL()) {
				it.remove();
			}
		}
		pls.add(defaultPL);
	}

	/**
	 * Returns the first default playlist, creating and appending one if none is present.
	 */
	public static PlayList getDefaultPL(ArrayList<PlayList> pls) {
		for(PlayList pl : pls) {
			if(pl.isDefaultPL()) {
				return pl;
			}
		}
		PlayList defPL = createDefaultPL();
		pls.add(defPL);
		return defPL;
	}
	
	/**
	 * Builds a dateless default playlist with one entry per file in TRACKS_DIR, skipping folders
	 * and the file named playlist, each with id 0, no service and 7 seconds; with no such files it
	 * holds a single default.mp4 entry of 30 seconds.
	 */
	public static PlayList createDefaultPL() {
		PlayList defPL = new PlayList(null, null, true);
		File file = new File(ManagerPL.TRACKS_DIR);
		boolean isEmpty = true;
		if(file.exists()) {
			File[] files = file.listFiles();
			for(File f : files) {
				if(f.isDirectory() || f.getName().equals("playlist")) {
					continue;
				}
				addTrackToPlayList(defPL, new Track(0, null, f.getAbsolutePath(), 
						getFileType(f.getAbsolutePath()), 0, 1, 7), 1);
				isEmpty = false;
			}
		}
		if(isEmpty) {
			addTrackToPlayList(defPL, new Track(0, null, ManagerPL.TRACKS_DIR + "/default.mp4", 
					"mp4", 0, 1, 30), 1);
		}
		return defPL;
	}
	
	/**
	 * Returns the text after the last dot, e.g. "a.b.mp4" gives "mp4"; a url without a dot comes
	 * back whole.
	 */
	private static String getFileType(String url) {
		if(url == null) {
			throw new IllegalArgumentException("Передан пустой url");
		}
		String[] tmp = url.split("\\.");
		return tmp[tmp.length-1];
	}

	/**
	 * Picks the first relevant playlist in list order, else the default one, which getDefaultPL
	 * may append to pls; a null list gets a fresh default that is not stored.
	 */
	public static PlayList selectCurrentPL(ArrayList<PlayList> pls) {
		PlayList pl = null;
		
		if(pls == null) {
			return createDefaultPL();
		}
		
		for(PlayList playList : pls) {
			if(isRelevantPL(playList)) {
				pl = playList;
				break;
			}
		}
		
		if(pl == null) {
			pl = getDefaultPL(pls);
		}
		
		return pl;
	}
	
	/**
	 * If the next track's file is missing but some track of the playlist exists on disk, keeps
	 * calling getNextTrack until one with an existing file comes up; returns null when no file of
	 * the playlist exists.
	 */
	public static Track selectCurrentTrack(PlayList pl) {
		if(pl == null) {
			return null;
		}
		Track t = null;
		
		t = pl.getNextTrack();
		File track = new File(t.getFilePath());
		if(track.exists()) {
			return t;
		} else {
			if(isTracksAvailableOnDisk(pl)) {
				do {
					t = pl.getNextTrack();
					track = new File(t.getFilePath());
				} while(!track.exists());
				return t;
			} else {
				return null;
			}
		}
	}

	/**
	 * Copies source's dates into a new non-default playlist with only tracks of idService, in
	 * source order; returns null if none match or the result fails isRelevantPL.
	 */
	public static PlayList buildServicePL(int idService, PlayList source, Logger log) {
			if(log!=null) {
				log.info("Формирую сервисный плейлист. idService=" + idService);
			}
			PlayList pl = new PlayList(source.getdStart(), source.getdEnd(), false);
			for(Track track : source.getTracks()) {
				// Integer.equals against the autoboxed int; tracks with a null service never
				// match.
				if(track.getIdService()!=null && track.getIdService().equals(idService)) {
					pl.addTrack(track);
				}
			}
			if(pl.size()==0) {
				if(log!=null) {
					log.info("Нет роликов для данного сервиса");
				}
				return null;
			}
			if(isRelevantPL(pl)) {
				if(log!=null) {
					log.info("Формирование успешно завершено");
				}
				return pl;
			} else {
				if(log!=null) {
					log.info("Ролики для данного сервиса не найдены на диске");
				}
				return null;
			}
	}
	
	/**
	 * True for a non-default playlist whose dates cover today and which has at least one file on
	 * disk.
	 */
	public static boolean isRelevantPL(PlayList pl) {
		if(pl==null) {
			return false;
		}
		
		if(pl.isDefaultPL()) {
			return false;
		}
		
		Date nowB = new Date();
		// setSeconds(-1) rolls back past midnight, so nowB is one second before today begins;
		// setHours(24) makes nowE the next midnight, both in local time.
		nowB.setHours(0); nowB.setMinutes(0); nowB.setSeconds(-1);
		Date nowE = new Date();
		nowE.setHours(24); nowE.setMinutes(0); nowE.setSeconds(0);
		
		// A piece with equal start and end counts only if that instant falls today, e.g. today's
		// 00:00 lies after nowB and before nowE.
		if(pl.getdStart() != null && pl.getdStart().equals(pl.getdEnd())) { //проверка на полное слипание промежутков
			if(pl.getdStart().after(nowB)&&pl.getdStart().before(nowE)) {
				if(isTracksAvailableOnDisk(pl)) {
					return true;
				}
			}
		} else if((pl.getdStart() == null && pl.getdEnd() == null) || //проверка на вхождение плейлиста в диапазон дат, видимых на данный день
				(pl.getdStart() == null && nowB.before(pl.getdEnd())) ||
				(pl.getdEnd()== null && nowE.after(pl.getdStart())) ||
				(pl.getdStart()!=null && pl.getdEnd() != null && nowB.before(pl.getdEnd()) && nowE.after(pl.getdStart()))) {
			// Reached when the range overlaps today: it ends after nowB and starts before nowE,
			// with a null bound treated as open.
			if(isTracksAvailableOnDisk(pl)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True once any track's file exists; a null or empty playlist gives false.
	 */
	public static boolean isTracksAvailableOnDisk(PlayList pl) {
		boolean fenabled = false;
		if(pl==null) {
			return false;
		}
		for(Track t : pl.getTracks()) {
			File track = new File(t.getFilePath());
			if(track.exists()) {
				fenabled = true;
				break;
			}
		}
		return fenabled;
	}
}
