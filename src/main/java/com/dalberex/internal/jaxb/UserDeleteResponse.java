/*
 * Adds no fields of its own; it only names the UserDeleteResponse root element.
 */
package com.dalberex.internal.jaxb;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UserDeleteResponse")
public class UserDeleteResponse extends AbstratResponseInfo {
}
