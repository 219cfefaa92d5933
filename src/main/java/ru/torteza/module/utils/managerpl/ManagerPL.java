/*
 * A single shared Runnable that connects over a socket to an external player at a host and port
 * taken from AppDefaults, retrying until it connects, and then opens object streams on that
 * socket. The socket and its output stream are fields shared by run, which sends EXIT and closes
 * them after each pass, and onExit, which sends EXIT while the socket is open. As a listener it
 * records screen changes and service ids in stateFlag, which getStatus also sets before polling
 * playerStatus. initMovies and updatePLS rebuild the playlists from an array of movies through
 * PlayListHelper.
 */
package ru.torteza.module.utils.managerpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Movie;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class ManagerPL implements Runnable, ModuleTypeListener, ServiceIdListener, Serializable {

  /**
   * Built once at class load from the application home, with backslashes turned into slashes; for
   * example, a home of C:\app gives C:/app/ad.
   */
  public static final String TRACKS_DIR = PathUtils.getAppHome().replace("\\", "/") + "/ad";
  public static final String DEFAULT_TRACK_NAME = "default.mp4";

  public static final String PLAYER_HOST_NAME = "advplayer.hostname";
  public static final String PLAYER_PORT = "advplayer.port";
  public static final int SOCKET_PORT = 8189;

  /**
   * EXIT is the code that run and onExit write to the socket; MANAGERPL, MENU, SERVICE, PAYMENT
   * and GET_STATUS are the values that stateFlag takes.
   */
  public static final int UNKNOWN = 0;
  public static final int PLAY = 1;
  public static final int STOP = 2;
  public static final int EXIT = 3;
  public static final int PLAYING = 4;
  public static final int ENDPLAY = 5;
  public static final int ERROR = 6;
  public static final int MANAGERPL = 7;
  public static final int MENU = 8;
  public static final int SERVICE = 9;
  public static final int PAYMENT = 10;
  public static final int GET_STATUS = 11;

  /**
   * Created by the first getInstance call and reused by every later call.
   */
  private static ManagerPL instance;
  private ArrayList<PlayList> playLists;
  private PlayList currPL;
  private Track currTrack;
  private Movie[] movies;
  private int stateFlag;
  private int idService;
  private int playerStatus;
  private Logger log = Logger.getLogger("adv");
  /**
   * Replaced by each connection attempt in connectToPlayer; onExit writes to objOut only while
   * isConnected holds and objOut is set.
   */
  private Socket s;
  private ObjectOutputStream objOut;

  private ManagerPL() {
    // Turning off additivity sends the messages of the adv logger only to its own appenders, not
    // to the parent loggers.
    log.setAdditivity(false);
  }

  public static ManagerPL getInstance() {
    if (instance == null) {
      instance = new ManagerPL();
    }
    return instance;
  }

  @Override
  public void run() {
    log.info("Запущен менеджер плейлистов");
    try {
      // The returned instance is discarded, so the call is made only for the effects of
      // getInstance before the loop starts.
      ReferenceManager.getInstance();
      movies = null;
      currPL = null;
      stateFlag = MANAGERPL;
      while (!Thread.currentThread().isInterrupted()) {
        connectToPlayer();

        InputStream inStream = null;
        OutputStream outStream = null;
        ObjectInputStream objIn = null;
        objOut = null;
        try {
          inStream = s.getInputStream();
          outStream = s.getOutputStream();
          // The output stream is created before the input stream because the ObjectInputStream
          // constructor blocks until it reads the peer's stream header, and writing our header
          // first keeps both sides from waiting on each other.
          objOut = new ObjectOutputStream(outStream);
          objIn = new ObjectInputStream(inStream);

          return;
        } catch (IOException e) {
          // stream setup failed: close and reconnect on the next pass
          log.error(e, e);
        } finally {
          // The finally block runs on every pass and sends EXIT, flushes and closes the socket; if
          // objOut was never created, the write throws and the catch below logs it before s.close
          // is reached.
          log.debug("finally");
          try {
            objOut.writeInt(EXIT);
            objOut.flush();
            s.close();
          } catch (Exception e) {
            log.error(e, e);
          }
        }

      }
    } catch (Exception e) {
      // Any exception outside the stream setup ends run after it is logged.
      log.error(e, e);

    }
  }

  /**
   * A write or flush failure is logged and not rethrown, so shutdown continues.
   */
  public void onExit() {
    if (isConnected()) {
      log.debug("isConnected = true");
      try {
        if (objOut != null) {
          log.debug("create objOut");
          objOut.writeInt(EXIT);
          log.debug("write EXIT to objOut");
          objOut.flush();
          log.debug("flush objOut");
        }
      } catch (IOException e) {
        log.error(e, e);
      }
    } else
      log.debug("isConnected = false");

  }

  /**
   * Retries every ten seconds with no limit, so this returns only once a connection is made or
   * the thread is interrupted.
   */
  private void connectToPlayer() {
    log.info("Устанавливаю соединение с плеером...");
    String hostName = AppDefaults.getInstance().getStringValue(PLAYER_HOST_NAME, "127.0.0.1");
    int port = AppDefaults.getInstance().getIntegerValue(PLAYER_PORT, SOCKET_PORT);
    log.debug("Hostname: " + hostName + ", port: " + port);

    log.info("Ожидаю открытия плеером порта " + port);
    while (!Thread.currentThread().isInterrupted()) {
      // Each attempt needs a new Socket because a socket whose connect has failed is closed and
      // cannot be reused.
      s = new Socket();
      try {
        // Each attempt waits up to 10000 ms and then sleeps 10000 ms after a failure, so a failed
        // cycle takes up to about twenty seconds.
        s.connect(new InetSocketAddress(hostName, port), 10000);
      } catch (IOException e) {
        ThreadUtil.sleep(10000L);
        continue;
      }
      log.info("Соединение установлено");
      break;
    }
  }

  private boolean isConnected() {
    // Before the first connection s is null and this returns false.
    return s != null && s.isConnected() && !s.isClosed();
  }

  /**
   * The same array reference means nothing has changed, and a single movie with a null begin also
   * clears this.movies; either way the playlists are rebuilt unless the reference was unchanged.
   */
  private void initMovies(Movie[] movies) {
    boolean updateFlag = true;
    if (this.movies != null && this.movies == movies) {
      log.info("Обновлений нет");
      updateFlag = false;
    }
    if (updateFlag) {
      this.movies = null;
      if (movies != null)
        if (movies.length == 1 && movies[0].getBegin() == null) {
          log.info("Обновлений нет");
        } else {
          log.info("Обновление есть");
          this.movies = movies;
        }
      ArrayList<PlayList> pl = this.playLists;
      this.playLists = updatePLS();
      // currPL is dropped only when earlier playlists existed and differ from the new ones in
      // order or by PlayList.equals; the first load leaves currPL as it is.
      if (pl != null && !pl.equals(playLists))
        currPL = null;
    }
  }

  /**
   * With movies, it creates the playlists and fills them; without movies, it keeps the current
   * list only when that list's default playlist equals a freshly created default, and otherwise
   * returns null.
   */
  private ArrayList<PlayList> updatePLS() {
    ArrayList<PlayList> pls = null;
    if (this.movies != null) {
      pls = PlayListHelper.createPlayLists(movies, log);
      PlayListHelper.fillPlayLists(pls, movies, log);
    } else {
      if (playLists != null && PlayListHelper.getDefaultPL(playLists) != null && PlayListHelper.getDefaultPL(playLists).equals(PlayListHelper.createDefaultPL())) {
        return playLists;
      }
    }
    return pls;
  }

  /**
   * Example: if nothing sets playerStatus, the loop runs for i from 5 down to 1, sleeps five times
   * and returns -1.
   */
  public int getStatus() throws InterruptedException {
    playerStatus = -1;
    stateFlag = GET_STATUS;
    // wait up to five seconds for the player to report its status
    for (int i = 5; playerStatus < 0 && i > 0; i--) {
      ThreadUtil.sleep(1000L);
    }
    return playerStatus;
  }

  @Override
  public void onChange(int mode) {
    // Only modes 1 and 3 change stateFlag; any other mode leaves the previous state in place.
    if (mode == 1) {
      stateFlag = MENU;
      log.debug("Перешли в меню");
    } else if (mode == 3) {
      stateFlag = PAYMENT;
      log.debug("Перешли на экран внесения средств");
    }
  }

  @Override
  public void onServiceIdChange(int idService) {
    // Any id switches the state to SERVICE and is stored, even when it equals the current one.
    stateFlag = SERVICE;
    log.debug("Перешли в сервис. idService=" + idService);
    this.idService = idService;
  }

}
