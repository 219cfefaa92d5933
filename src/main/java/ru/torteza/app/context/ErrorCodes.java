package ru.torteza.app.context;

public class ErrorCodes {
    //Статус по умолчанию (успешное выполнение)
    public static final int OK = 0;
    //Элемент не найден
    public static final int ITEM_NOT_FOUND = 1;
    /**
     * Codes 2 to 7 carry no comment in this file; only the numbers are fixed here.
     */
    public static final int CANCEL_SUM_NOT_ENOUGH = 2;
    public static final int CANCEL_SUM_ENOUGH = 3;
    //Некорректное состояние для выполнения операции
    public static final int INCORRECT_STATE = 4;

    public static final int CM_NEED_REVERSE = 5;
    public static final int CM_EMPTY_SUM = 6;
    public static final int CM_ERROR = 7;


}
