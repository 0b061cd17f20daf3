package com.telmerex.webservices.extension;

public interface WebserviceExtension {
    /**
     * @return the type of this extension
     */
    WebserviceExtensionType getExtensionType();

    /**
     * Returns the name of this extension.
     */
    String getExtensionName();

}
