/*
 * Callbacks for leaving the calculator: onNext for pay, onPrev for previous, onRestore for exit
 * and errors.
 */
package ru.torteza.module.input.calculate;

public interface PaySumCalculatorListener {

    public void onNext();
    public void onRestore();
    public void onPrev();

}
