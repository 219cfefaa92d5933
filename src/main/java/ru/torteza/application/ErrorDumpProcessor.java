package ru.torteza.application;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.AppUtils;

/**
 * Класс проверяет наличие файлов с сообщениями об ошибках виртуальной машины. Если таких файлов больше одного,
 * отправит событие на сервер и удалит все файлы, кроме последнего.
 * 
 */
public class ErrorDumpProcessor implements Runnable{
    
    private ClientInterface clientInterface;

    public ErrorDumpProcessor(ClientInterface clientInterface) {
        if (clientInterface == null)
            throw new NullPointerException("clientInterface");
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {
        // Assumes getDumps returns a non-null list ordered with the newest dump last, since the
        // last entry is the one kept.
        List<File> res = AppUtils.getDumps();
        Logger log = Logger.getLogger("app");
        for (File f : res) {
            log.info("Found java dump: " + f.getAbsolutePath());
        }
        if (res.size() > 1) {
            // The count reported is the number of dumps being deleted, not the total found; two
            // dumps report count=1.
            clientInterface.sendEvent(new Event(EventType.SoftwareFault,"error dump count="+(res.size()-1)));
            //хранится последний
            for (int i = 0; i < res.size() - 1; i++) {
                res.get(i).delete();
            }
        }
    }
}
