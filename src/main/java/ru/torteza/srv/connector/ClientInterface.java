package ru.torteza.srv.connector;

public class ClientInterface {
}
