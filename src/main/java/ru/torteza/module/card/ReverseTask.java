/*
 * Retries reversal of the last card operation every 20 seconds until the store reports success.
 */
package ru.torteza.module.card;

import java.util.concurrent.Callable;

import ru.torteza.system.util.ThreadUtil;

public class ReverseTask implements Callable<Object>
{
    public Object call() throws Exception
    {
        while( ! CardModuleStore.getInstance().reverse() )
            ThreadUtil.sleep( 20000L );
        return null;
    }
}
