/*
 * Lets the advanced input model send requests through the application's ClientInterface: each
 * request is forwarded unchanged and its response returned, and a ConnectorException from the
 * client passes through to the caller.
 */
package ru.torteza.module.input.advanced;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.srv.connector.ClientInterface;

public class ConnectorAdapter implements ServerConnector{

    private ClientInterface connector;

    public ConnectorAdapter(ClientInterface connector) {
        this.connector = connector;
    }

    @Override
    public Response<Data> request(RequestData data) throws ConnectorException {
        return connector.request(data);
    }
}
