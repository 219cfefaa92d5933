/*
 * Looks up module texts in the ru.torteza.module.messages bundle, returning the key itself when
 * missing; type names use keys "type.<id>".
 */
package ru.torteza.module;

import java.util.ResourceBundle;

public class ModuleMessage {
    
    private static ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.module.messages");
    
    public static String get(String id){
        try{
            return bundle.getString(id);
        }catch(Exception ex){
            return id;
        }
    }
    
    public static String getModuleType(int id){
        return get("type." + id);
    }
    
}
