/*
 * Holds an ordered list of tracks for a date range, with a flag marking the default playlist and a
 * cursor that getNextTrack advances in a loop. resetNextTrackId and decNextTrackId move the cursor
 * back. equals and hashCode compare the contents and the dates but ignore track order, the flag
 * and the cursor.
 */
package ru.torteza.module.utils.managerpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class PlayList {

  private boolean defaultPL;
  private ArrayList<Track> tracks;
  private Date dStart;
  private Date dEnd;
  /**
   * Index of the track that getNextTrack returns next; it can be past the end after removals and
   * wraps to 0 on the next read.
   */
  private int nextTrackId;

  public PlayList(Date dStart, Date dEnd, boolean defaultPL) {
    this.defaultPL = defaultPL;
    this.tracks = new ArrayList<>();
    this.dStart = dStart;
    this.dEnd = dEnd;
    this.nextTrackId = 0;
  }

  public boolean isDefaultPL() {
    return defaultPL;
  }

  public ArrayList<Track> getTracks() {
    return tracks;
  }

  /**
   * The new list replaces the old one without resetting nextTrackId.
   */
  public void setTracks(ArrayList<Track> tracks) {
    this.tracks = tracks;
  }

  public Date getdStart() {
    return dStart;
  }

  public void setdStart(Date dStart) {
    this.dStart = dStart;
  }

  public Date getdEnd() {
    return dEnd;
  }

  public void setdEnd(Date dEnd) {
    this.dEnd = dEnd;
  }

  public void addTrack(Track track) {
    tracks.add(track);
  }

  public void addTrack(int index, Track track) {
    tracks.add(index, track);
  }

  public int size() {
    return tracks.size();
  }

  /**
   * With 3 tracks, successive calls return indexes 0, 1, 2, 0; an empty list throws
   * IndexOutOfBoundsException.
   */
  public Track getNextTrack() {
    if (nextTrackId >= tracks.size())
      nextTrackId = 0;
    return tracks.get(nextTrackId++);
  }

  public void removeTrack(Track track) {
    tracks.remove(track);
  }

  public void removeTrack(int index) {
    tracks.remove(index);
  }

  public void resetNextTrackId() {
    nextTrackId = 0;
  }

  /**
   * Steps the cursor back by one and wraps from 0 to the last index; on an empty list the cursor
   * becomes -1.
   */
  public void decNextTrackId() {
    if (nextTrackId > 0)
      nextTrackId--;
    else
      nextTrackId = tracks.size() - 1;
  }

  @Override
  public String toString() {
    return "PlayList{" +
            "tracks=" + tracks +
            ", dStart=" + dStart +
            ", dEnd=" + dEnd +
            ", nextTrackId=" + nextTrackId +
            '}';
  }

  @Override
  public boolean equals(Object obj) {
    // Sizes and dates must match, and each track in either list must have an equal track in the
    // other, so [a,a,b] equals [a,b,b].
    if (obj == null)
      return false;
    if (!this.getClass().equals(obj.getClass()))
      return false;
    PlayList pl = (PlayList) obj;
    if (this.tracks.size() != pl.getTracks().size())
      return false;
    // Dates are compared by value, so equal Date copies keep the playlists equal.
    if (!Objects.equals(this.dStart, pl.dStart)) {
      return false;
    }
    if (!Objects.equals(this.dEnd, pl.dEnd)) {
      return false;
    }
    for (Track t : this.getTracks()) {
      boolean isFind = false;
      for (Track tt : pl.getTracks()) {
        if (t.equals(tt)) {
          isFind = true;
          break;
        }
      }
      if (!isFind)
        return false;
    }
    // The reverse pass is needed because the first pass alone would let this [a,a] match [a,b].
    for (Track t : pl.getTracks()) {
      boolean isFind = false;
      for (Track tt : this.getTracks()) {
        if (t.equals(tt)) {
          isFind = true;
          break;
        }
      }
      if (!isFind)
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The hash uses only the track count and the dates, which equals also compares, so equal
    // playlists hash alike.
    return Objects.hash(tracks.size(), dStart, dEnd);
  }
}
