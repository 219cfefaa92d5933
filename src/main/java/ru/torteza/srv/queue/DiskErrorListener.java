package ru.torteza.srv.queue;

public interface DiskErrorListener {
}
