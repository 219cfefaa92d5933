/*
 * One number range, given by begin and end strings, mapped to a service id, read from the "f", "t"
 * and "p" attributes.
 */
package ru.torteza.module.input.mobile;

public class CapacityElement {

    private String begin;
    private String end;
    private int service;

    public CapacityElement(String begin, String end, int service)
    {
        this.begin = begin;
        this.end = end;
        this.service = service;
    }

    public String getBegin()
    {
        return begin;
    }

    public String getEnd()
    {
        return end;
    }

    public int getService()
    {
        return service;
    }
    
    /**
     * Compares strings lexically, not numerically, so it only matches as expected for digit
     * strings of equal length. Example: begin "9000000000" and end "9009999999" include
     * "9001234567".
     */
    public boolean includeRange(String b, String e){
        return getBegin().compareTo(b)<=0 && getEnd().compareTo(e)>=0;
    }

    @Override
    public String toString() {
        return "begin="+begin+" end="+end+" serv="+service;
    }
}
