/*
 * Connector lifecycle states; ConnectorStateController only moves between them along the
 * transitions in its jump table.
 */
package ru.torteza.app.html.connector.model;

public enum ConnectorState { none, load, begin, payment, cancel, finish, cbcactivate, ping, demand, reinit }
