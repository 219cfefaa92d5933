/*
 * Reads an XML rules file and turns the single rule that fits a from/to pair into an ordered list
 * of Rule steps. getRules first looks for a rule matching both ids, then one matching only the
 * from id, and then a rule-default element. It demands exactly one hit at the first level that
 * matches anything. That element's clear and modify children become Clear and Modify objects in
 * document order, and children with other names are skipped. Failures in lookup or reading surface
 * as ParseException.
 */
package ru.torteza.module.reinit.redirect;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import ru.torteza.input.model.InputElement;
import ru.torteza.parser.ParseException;

public class RulesParser {
    
    public static List<Rule> getRules(File file, String fromId, String toId) throws ParseException {
        try {
            SAXReader reader=new SAXReader();
            disableExternalEntities(reader);
            Document document=reader.read(file);
            // Both ids pass through xpathLiteral, so quotes inside an id cannot break the
            // expression.
            List <Element> list=document.selectNodes("//rule[@from="+xpathLiteral(fromId)+"][@to="+xpathLiteral(toId)+" ]");
            if (list==null||list.isEmpty()) {
                list=document.selectNodes("//rule[@from="+xpathLiteral(fromId)+"]");
            }
            if (list==null||list.isEmpty()) {
                list=document.selectNodes("//rule-default");
            }
            
            // Two matching elements at the chosen level are an error, not a choice of the first
            // one.
            if (list==null||list.size()!=1) {
                if (list==null||list.isEmpty()) {
                    throw new ParseException("Rule not found");
                } else throw new ParseException("Too many Rules found. Count="+list.size());
            }
            Element element=list.get(0);
            List<Element> childs=element.elements();
            // A rule with no child elements fails here, but a rule whose children all have unknown
            // names yields an empty list.
            if (childs==null||childs.isEmpty()) throw new ParseException("Rule has no elements");
            List <Rule> rules=new LinkedList<Rule>();
            for (Element e:childs) {
                if ("clear".equals(e.getName())) rules.add(getClear(e)); else
                if ("modify".equals(e.getName())) rules.add(getModify(e));
            }
            return rules;
        } catch (DocumentException ex) {
            throw new ParseException(ex);
        }
    }
    // builds an XPath string literal that stays a literal whatever quotes the value holds
    private static String xpathLiteral(String s) {
        // A null id becomes the text null. Example: a'b"c holds both quote kinds, so the replace
        // gives a',"'",'b"c and the result is concat('a',"'",'b"c').
        String v=String.valueOf(s);
        if (!v.contains("'")) return "'"+v+"'";
        if (!v.contains("\"")) return "\""+v+"\"";
        return "concat('"+v.replace("'", "',\"'\",'")+"')";
    }
    /**
     * Turns off external general entities, external parameter entities and external DTD loading,
     * so it must run before read. If the parser rejects a feature, the features after it in the
     * try are not set and parsing goes on.
     */
    private static void disableExternalEntities(SAXReader reader) {
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            // the underlying parser does not support these features
        }
    }
    private static Rule getClear (Element e) {
        Clear clear=new Clear();
        // valueOf evaluates regex as an XPath relative to the element, so the pattern is the text
        // of a regex child, not an attribute.
        clear.setRegex(e.valueOf("regex"));
        return clear;
    }
    private static Rule getModify (Element e) {
        Modify modify=new Modify();
        // Attributes prefixed t- fill the pattern element and those prefixed v- fill the
        // replacement element. An absent attribute gives null, and Modify then leaves that field
        // unchanged.
        modify.setSrcKey(e.attributeValue("src-key"));
        InputElement ie=new InputElement();
        ie.setKey(e.attributeValue("t-key"));
        ie.setKeyTitle(e.attributeValue("t-key-title"));
        ie.setOriginalValue(e.attributeValue("t-original-value"));
        ie.setValue(e.attributeValue("t-value"));
        ie.setValueTitle(e.attributeValue("t-value-title"));
        modify.setTarget(ie);
        ie=new InputElement();
        ie.setKey(e.attributeValue("v-key"));
        ie.setKeyTitle(e.attributeValue("v-key-title"));
        ie.setOriginalValue(e.attributeValue("v-original-value"));
        ie.setValue(e.attributeValue("v-value"));
        ie.setValueTitle(e.attributeValue("v-value-title"));
        modify.setValue(ie);
        return modify;
    }
    
}
