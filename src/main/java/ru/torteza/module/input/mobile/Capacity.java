/*
 * Holder that pairs the list of number ranges with the required number length.
 * FederalNumberValidator fills it from CapacityUpdater and rejects numbers of any other length.
 */
package ru.torteza.module.input.mobile;

import java.util.List;

public class Capacity {
    
    private List<CapacityElement> elements;
    private int numberLenght;

    public List<CapacityElement> getElements()
    {
        return elements;
    }

    public void setElements(List<CapacityElement> elements)
    {
        this.elements = elements;
    }

    public int getNumberLenght()
    {
        return numberLenght;
    }

    public void setNumberLenght(int numberLenght)
    {
        this.numberLenght = numberLenght;
    }

}
