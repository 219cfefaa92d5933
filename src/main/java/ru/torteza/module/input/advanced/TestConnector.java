/*
 * Answers every request with the same canned response after a two-second pause, without contacting
 * a server. The response holds one Data whose nested data, named "services", lists two Data
 * records. Each record is built from seven InputElement entries with the same names.
 */
package ru.torteza.module.input.advanced;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.ThreadUtil;

public class TestConnector implements ServerConnector{

    private ClientInterface connector;

    public TestConnector(ClientInterface connector) {
        this.connector = connector;
    }

    @Override
    public Response<Data> request(RequestData da) throws ConnectorException {
        // Blocks the calling thread for 2000 ms before the answer is built.
        ThreadUtil.sleep(2000L);
        List<Data> data = new LinkedList<Data>();
        List<InputElement> els = new LinkedList<InputElement>();
        els.add(new InputElement("title", "Заголовок", "service1", "Оплата услуги 1", 0));
        els.add(new InputElement("inn", "ИНН", "6662096739", "6662096739", 0));
        els.add(new InputElement("name", "Наименование учреждения", "МОУ ДОД ДДТ", "МОУ ДОД ДДТ", 0));
        els.add(new InputElement("kpp", "КПП", "666201001", "666201001", 0));
        els.add(new InputElement("account", "Номер лицевого счета", "1502631106310106", "1502631106310106", 0));
        els.add(new InputElement("kbk", "КБК", "90630201040040000130", "90630201040040000130", 0));
        els.add(new InputElement("admin_code", "admin_code", "15", "158", 0));
        data.add(new Data(els));
        
        // The second record reuses the element names and most values of the first; only the title
        // and kbk values differ.
        els = new LinkedList<InputElement>();
        els.add(new InputElement("title", "Заголовок", "service2", "Оплата услуги 2", 0));
        els.add(new InputElement("inn", "ИНН", "6662096739", "6662096739", 0));
        els.add(new InputElement("name", "Наименование учреждения", "МОУ ДОД ДДТ", "МОУ ДОД ДДТ", 0));
        els.add(new InputElement("kpp", "КПП", "666201001", "666201001", 0));
        els.add(new InputElement("account", "Номер лицевого счета", "1502631106310106", "1502631106310106", 0));
        els.add(new InputElement("kbk", "КБК", "90630399040040000180", "90630399040040000180", 0));
        els.add(new InputElement("admin_code", "admin_code", "15", "158", 0));
        data.add(new Data(els));

        // The records go under the nested key "services" of one outer Data instead of being
        // returned as a plain list.
        Data d = new Data();
        d.setNestedData(new NestedData("services", data));

        return new Response<Data>(0, 0, d);
    }
}
