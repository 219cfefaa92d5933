package ru.torteza.srv.connector;

public interface AppStateWatcher {
}
