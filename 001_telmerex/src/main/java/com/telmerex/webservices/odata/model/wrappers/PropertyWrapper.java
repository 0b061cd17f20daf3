/*
 * Empty abstract base class that declares no members, so it serves only as a common supertype.
 */
package com.telmerex.webservices.odata.model.wrappers;

public abstract class PropertyWrapper {
}
