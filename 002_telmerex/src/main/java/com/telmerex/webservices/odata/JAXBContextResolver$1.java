/*
 * Declares an empty package-private class that holds no state and has no behaviour.
 */
package com.telmerex.webservices.odata;

class JAXBContextResolver$1
{
}
