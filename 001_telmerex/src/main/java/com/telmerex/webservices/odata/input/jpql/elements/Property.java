package com.telmerex.webservices.odata.input.jpql.elements;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.TemplateMeta;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * Property represents a property of a given entity, used in HQL as a part of a filter.
 * Property resolves property names based on mapping provided by {@link #MAPPINGS}
 */
public class Property extends ElementBase{

    private final String name;
    private final Class<? extends BaseEntity> persistentClass;

    static private final Map<Class<? extends BaseEntity>,Map<String,String>> MAPPINGS = new HashMap();

    // mappings for names property resolution
    static{

        Map<String, String> binaryVariantMappings = new HashMap();
        binaryVariantMappings.put("PublicationId", "binaryVariantId/publicationId");
        binaryVariantMappings.put("BinaryId", "binaryVariantId/BinaryId");
        binaryVariantMappings.put("VariantId", "binaryVariantId/VariantId");
        binaryVariantMappings.put("URLPath", "url");

        MAPPINGS.put(BinaryVariant.class, binaryVariantMappings);

        Map<String, String> binaryMetaMappings = new HashMap();
        binaryMetaMappings.put("BinaryId", "itemId");
        binaryMetaMappings.put("Type", "binaryType");

        MAPPINGS.put(BinaryMeta.class, binaryMetaMappings);

        Map<String, String> componentMappings = new HashMap();
        componentMappings.put("Author", "trustee");

        MAPPINGS.put(ComponentMeta.class, componentMappings);

        Map<String, String> pageMappings = new HashMap();
        pageMappings.put("Author","trustee");
        pageMappings.put("PagePath", "fileName");

        MAPPINGS.put(PageMeta.class, pageMappings);

        Map<String, String> keywordsMappings = new HashMap();
        keywordsMappings.put("Title", "name");

        MAPPINGS.put(Keyword.class, keywordsMappings);

        Map<String, String> cpMappings = new HashMap();
        cpMappings.put("PresentationContent", "content");

        MAPPINGS.put(ComponentPresentation.class, cpMappings);

        Map<String, String> templateMetaMappings = new HashMap();
        templateMetaMappings.put("TemplatePriority", "priority");
        templateMetaMappings.put("Author","trustee");

        MAPPINGS.put(TemplateMeta.class, templateMetaMappings);

        Map<String, String> cmMappings = new HashMap();
        cmMappings.put("Id", "customMetaValueId");

        MAPPINGS.put(CustomMetaValue.class, cmMappings);
    }

    /**
     * Creates Property out of a name of a property and class that this property belongs to.
     */
    public Property(Class<? extends BaseEntity> clazz, String name){
        this.persistentClass = clazz;
        this.name = resolveProperty(clazz, name);
    }

    /**
     *
     * @return Property as represented in Java.
     */
    String getBeanPropertyName() {
        StringBuilder ret = new StringBuilder();

        String[] propPaths = this.name.split("/");
        for (int i = 0; i < propPaths.length; i++) {
            String propPathPart = propPaths[i];
            ret.append(propPathPart.substring(0, 1).toLowerCase());
            ret.append(propPathPart.substring(1));
            ret.append(i < (propPaths.length - 1) ? "." : "");
        }

        return ret.toString();
    }

    /**
     *
     * @return Type of this property. E.g String, Long, Float...
     */
    public Class<?> getType() {
        return getPropertyType(persistentClass, this.name);
    }

    /**
     *
     * @return Type of the property on given class which is passed as an argument.
     */
    static public Class<?> getPropertyType(Class<? extends BaseEntity> clazz, String propertyName) {

        String[] path = propertyName.split("/");

        Class<?> resolvedProperty = clazz;
        for (String aPath : path) {
             resolvedProperty = resolvePropertyType(resolvedProperty, aPath);
        }
        return resolvedProperty;
    }

    /**
     *
     * @return Property name as a Java Property Name
     */
    static public String resolveProperty(Class<? extends BaseEntity> clazz, String propertyName) {

        Map<String, String> mapping = MAPPINGS.get(clazz);

        if ((mapping != null) && (mapping.get(propertyName) != null)) {
            return mapping.get(propertyName);
        }
        return propertyName;
    }

    /**
     *
     * @return Capitalized version of an argument passed to this method.
     */
    static public String capitalizeProperty(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1, text.length());
    }

    /**
     *
     * @return Type of a property passed as an argument.
     */
    static private Class<?> resolvePropertyType(Class<?> clazz, String propertyName) {

        PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(clazz);

        if (descriptors != null) {
            for (PropertyDescriptor descriptor : descriptors) {
                if (descriptor.getName().equalsIgnoreCase(propertyName)) {
                    return descriptor.getPropertyType();
                }
            }
        }
        return null;
    }

    /**
     * HQL representation of a property
     */
    @Override
    public StringBuilder getHql() {
        return new StringBuilder(this.getBeanPropertyName());
    }

    public String getName() {
        return name;
    }

    public Class<? extends BaseEntity> getPersistentClass() {
        return persistentClass;
    }

}
