package ru.torteza.srv.api.cbc;

public interface CashBackCardInterface {
}
