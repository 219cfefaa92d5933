/*
 * Mutable holder for a provider id and three pattern strings; CityNumberValidator reads only
 * provider and replaceRegex.
 */
package ru.torteza.module.input.mobile;

public class LocalCapacityElement
{

    private int provider;
    private String validateRegex;
    private String replaceRegex;
    private String replaceValue;

    /**
     * Leaves provider at 0 and all three strings null; a null replaceRegex makes
     * CityNumberValidator's matches call throw NullPointerException.
     */
    public LocalCapacityElement()
    {
    }

    public LocalCapacityElement(int provider, String validateRegex, String replaceRegex, String replaceValue)
    {
        this.provider = provider;
        this.validateRegex = validateRegex;
        this.replaceRegex = replaceRegex;
        this.replaceValue = replaceValue;
    }

    public int getProvider()
    {
        return provider;
    }

    public void setProvider(int provider)
    {
        this.provider = provider;
    }

    public String getReplaceRegex()
    {
        return replaceRegex;
    }

    public void setReplaceRegex(String replaceRegex)
    {
        this.replaceRegex = replaceRegex;
    }

    public String getValidateRegex()
    {
        return validateRegex;
    }

    public void setValidateRegex(String validateRegex)
    {
        this.validateRegex = validateRegex;
    }

    public String getReplaceValue()
    {
        return replaceValue;
    }

    public void setReplaceValue(String replaceValue)
    {
        this.replaceValue = replaceValue;
    }

    @Override
    public String toString()
    {
        // Lists all four fields, for example
        // LocalCapacityElement[provider=0,validateRegex=null,replaceRegex=null,replaceValue=null]
        // for a default instance.
        return "LocalCapacityElement[provider="+provider+",validateRegex="+validateRegex+",replaceRegex="+replaceRegex+",replaceValue="+replaceValue+']';
    }
}
