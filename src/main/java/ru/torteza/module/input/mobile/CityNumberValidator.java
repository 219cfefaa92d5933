/*
 * Maps a city number to a provider by testing it against a list of LocalCapacityElement patterns,
 * in array order.
 */
package ru.torteza.module.input.mobile;

public class CityNumberValidator
{
    private LocalCapacityElement lces[];

    public CityNumberValidator()
    {
    }

    public void setLces(LocalCapacityElement[] lces)
    {
        this.lces = lces;
    }

    public Integer getProvider(String number)
    {
        // No configured elements, or a null or empty number, gives null instead of a provider.
        if(lces == null || lces.length == 0)
        {
            return null;
        }
        if(number == null || number.isEmpty())
        {
            return null;
        }

        for(LocalCapacityElement lce : lces)
        {
            // Only replaceRegex is tested, against the whole number; the first element that
            // matches wins, so earlier entries take priority over later ones.
            if(number.matches(lce.getReplaceRegex()))
            {
                return lce.getProvider();
            }
        }

        return null;
    }
}
