package ru.torteza.application.collection;

/**
 * Who started a money collection; the note acceptor values are the ones handled as CashIn in
 * reports.
 */
public enum MoneyCollectionInitiator {
    /**
     * Инициатор - купюроприемник
     */
    CashInHardware,
    /**
     * Инициатор - оператор
     */
    CashInPerson,
    /**
     * Инициатор - монетоприемник
     */
    CoinHardware,
    /**
     * Инициатор - оператор
     */
    CoinInPerson,
}
