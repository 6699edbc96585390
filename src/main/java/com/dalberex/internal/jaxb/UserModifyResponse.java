/*
 * Adds no fields of its own; it only names the UserModifyResponse root element.
 */
package com.dalberex.internal.jaxb;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UserModifyResponse")
public class UserModifyResponse extends AbstratResponseInfo {
}
