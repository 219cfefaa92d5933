package ru.torteza.srv.queue;

public class QueueData {
}
