/*
 * Builds a URL string by having a subclass write the method part first and then the parameters,
 * both into the same StringBuilder.
 */
package com.fenravo.mozi24.xml.provider;

public abstract class UrlBuilder {

    public String buildUrl(Object... params) {
        StringBuilder builder = new StringBuilder();
        appendMethod(builder);
        appendParamsAndValues(builder, params);
        return builder.toString();
    }

    abstract void appendMethod(StringBuilder builder);
    abstract void appendParamsAndValues(StringBuilder builder, Object... params);
}
