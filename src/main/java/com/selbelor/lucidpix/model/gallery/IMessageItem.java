/*
 * Contract for a message with a type, a creation time string and a payload that callers may
 * replace.
 */
package com.selbelor.lucidpix.model.gallery;

public interface IMessageItem {

    String getCreatedAt();
    Object getPayload();
    void setPayload(Object payload);
    String getType();
}
